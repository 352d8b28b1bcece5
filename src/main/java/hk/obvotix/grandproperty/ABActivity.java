/*
 * Keeps this activity's language in step with the locale kept by Language. The locale last applied
 * is cached. Configuration changes and resumes with a changed or never-set locale pass the current
 * locale back to Language.setLocale.
 */
package hk.obvotix.grandproperty;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

//****** Base Activity Class **********************************************************
public class ABActivity extends AppCompatActivity {

    /**
     * Locale last applied. It is null until the first resume or configuration change, so the first
     * onResume always applies it.
     */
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
        // Runs before super.onResume so the locale is applied before the activity returns to the
        // screen.
        if ((locale == null) || !locale.equals(Language.getLocale(this)))
            onChangeLocale();
        super.onResume();
    }

    public void onChangeLocale() {
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }
}
