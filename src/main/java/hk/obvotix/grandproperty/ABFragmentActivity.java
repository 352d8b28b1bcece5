/*
 * Fragment-capable base activity with the same locale tracking as ABActivity. The last applied
 * locale is cached, and Language.setLocale is called again on configuration changes or on a resume
 * whose locale differs. It also provides two click handlers shared by subclasses.
 */
package hk.obvotix.grandproperty;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

//****** Base FragmentActivity Class **********************************************************
public class ABFragmentActivity extends FragmentActivity {

    private Locale  locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }

    @Override
    public void onResume() {
        // A null cache, as on the first resume, counts as a change.
        if ((locale == null) || !locale.equals(Language.getLocale(this)))
            onChangeLocale();
        super.onResume();
    }

    public void onChangeLocale() {
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }

    /**
     * Starts MainActivity as a new activity on top of the current one; this activity is not
     * finished.
     */
    public void btnBackMainMenuOnClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void btnMoreOnClick(View view) {}

}
