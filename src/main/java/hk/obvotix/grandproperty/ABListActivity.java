/*
 * List-activity base that shares the locale tracking of the other base classes. The cached locale
 * is compared with Language.getLocale on each resume. It is reapplied through Language.setLocale
 * when different or not yet set, and also after every configuration change.
 */
package hk.obvotix.grandproperty;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

//****** Base ListActivity Class **********************************************************
public class ABListActivity extends ListActivity {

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
        // A locale changed while this activity was in the background is picked up here.
        if ((locale == null) || !locale.equals(Language.getLocale(this)))
            onChangeLocale();
        super.onResume();
    }

    public void onChangeLocale() {
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
