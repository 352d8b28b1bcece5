package hk.obvotix.grandproperty;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Builds the layout and fragment in onChangeLocale rather than onCreate, so a locale change
 * replaces the list with a fresh BranchList. onCreate sets the layout too, so a BranchList
 * retained across a rotation finds its container.
 */
public class BranchListActivity extends ABActivity {

	Fragment fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mortactivity);

	}

	@Override
	public void onChangeLocale(){
		
		super.onChangeLocale();
		setContentView(R.layout.mortactivity);

		fragment = new BranchList();
			
		setFragment();
		
	}

	@Override
	public void onResume() {	
		super.onResume();
	}

	public void setFragment() {
		
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// replace drops any earlier fragment held in flContent.
			fragmentTransaction.replace(R.id.flContent, fragment);
			fragmentTransaction.commit();
		}
		
	}
	
}
