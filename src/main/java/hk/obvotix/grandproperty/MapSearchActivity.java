/*
 * Hosts MapSearchV2 in the flContent container, setting the layout and fragment in onChangeLocale
 * rather than onCreate, so each call to it rebuilds both.
 */
package hk.obvotix.grandproperty;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MapSearchActivity extends ABActivity {
    Fragment fragment = null;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale(){
        super.onChangeLocale();
        setContentView(R.layout.mortactivity);
        fragment = new MapSearchV2();
        setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setFragment() {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace removes any fragment already in flContent, so repeated calls leave only the
            // newest MapSearchV2.
            ft.replace(R.id.flContent, fragment);
            ft.commit();
        }
    }
}
