package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

/**
 * Property search form (tab 1). The search button opens PropList with the form as the extras
 * PropList reads; an empty field is sent as "" and adds no filter there.
 */
public class PropSearcher extends Fragment {

    Activity activity;
    View rootView;

    Spinner spinnerDistrict, spinnerType, spinnerSort;
    EditText editTextBuilding, editTextGross1, editTextGross2, editTextPrice1, editTextPrice2, editTextRent1, editTextRent2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken again in onViewCreated, for the case where the view is created on a later attach.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is recreated, so the form keeps
        // what was entered.
        if (rootView != null) {
            return rootView;
        } else {
            // Inflated only once. onViewCreated looks its fields up through rootView.
            rootView = inflater.inflate(R.layout.propsearcher, container, false);
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        // The fields come from the reused rootView, so whatever was typed before a view recreation
        // is still there.
        spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict);
        spinnerType = rootView.findViewById(R.id.spinnerType);
        spinnerSort = rootView.findViewById(R.id.spinnerSort);
        editTextBuilding = rootView.findViewById(R.id.editTextBuilding);
        editTextGross1 = rootView.findViewById(R.id.editTextGross1);
        editTextGross2 = rootView.findViewById(R.id.editTextGross2);
        editTextPrice1 = rootView.findViewById(R.id.editTextPrice1);
        editTextPrice2 = rootView.findViewById(R.id.editTextPrice2);
        editTextRent1 = rootView.findViewById(R.id.editTextRent1);
        editTextRent2 = rootView.findViewById(R.id.editTextRent2);

        Button buttonSearch = rootView.findViewById(R.id.buttonSearch);
        // Set again on each view creation, replacing the earlier listener.
        buttonSearch.setOnClickListener(
                v -> search()
        );
    }

    /**
     * Reads the form at the moment of the tap. Trimming makes a field of spaces count as empty,
     * that is as no filter.
     */
    public void search() {
        Intent intent = new Intent(activity, PropList.class);
        Bundle bundle = new Bundle();
        // The spinner positions are PropList's codes: district 0..4 = ALL NYL NTM NTS OTH, lstype
        // 0 all, 1 sale, 2 lease, and sort the index of listing_sort_list.
        bundle.putInt("district", spinnerDistrict.getSelectedItemPosition());
        bundle.putInt("lstype", spinnerType.getSelectedItemPosition());
        // Sent as strings for PropList to parse, with "" meaning no bound on that side of the
        // range.
        bundle.putString("building", editTextBuilding.getText().toString().trim());
        bundle.putString("gross1", editTextGross1.getText().toString().trim());
        bundle.putString("gross2", editTextGross2.getText().toString().trim());
        // Prices are entered in 萬; PropList converts them for the search.
        bundle.putString("price1", editTextPrice1.getText().toString().trim());
        bundle.putString("price2", editTextPrice2.getText().toString().trim());
        bundle.putString("rent1", editTextRent1.getText().toString().trim());
        bundle.putString("rent2", editTextRent2.getText().toString().trim());
        // The position in the sort spinner, not a value from it.
        bundle.putInt("sort", spinnerSort.getSelectedItemPosition());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
