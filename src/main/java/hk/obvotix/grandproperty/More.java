/*
 * Inflates its menu layout once and keeps it in rootView. On each view creation it attaches click
 * listeners, and each listener starts one activity with an explicit Intent.
 */
package hk.obvotix.grandproperty;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The "更多..." tab: a plain menu that opens the branch list, the articles and the map search.
 */
public class More extends Fragment {

    /**
     * Outlives view destruction, so a recreated view is the same object, and setOnClickListener
     * simply replaces the earlier listeners.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the view already built, as MainPage does.
        if (rootView != null) {
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.more, container, false);
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //branches
        rootView.findViewById(R.id.textBranch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getActivity is read at click time, so whichever activity is attached then starts
                // the new one.
                startActivity(new Intent(getActivity(), BranchListActivity.class));
            }
        });

        //articles of every author
        rootView.findViewById(R.id.textArticle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ArtList.class);
                Bundle bundle = new Bundle();
                // The key is sent with an empty value rather than left absent.
                bundle.putString("author_code", "");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //map search
        rootView.findViewById(R.id.textMapSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MapSearchActivity.class));
            }
        });
    }
}
