/*
 * Checks that BranchDetail follows the locale stored through Language. It starts in zh_HK and
 * picks up a locale stored from another context once it is paused and resumed. It keeps that
 * stored locale when a configuration change brings in a different system locale.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static Locale localeOf(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void storedLocaleIsAppliedOnResumeAndAfterAConfigurationChange() {
        ActivityController<BranchDetail> controller = Robolectric.buildActivity(BranchDetail.class).setup();
        BranchDetail activity = controller.get();
        assertEquals(new Locale("zh", "HK"), localeOf(activity));

        // stored from elsewhere in the app: this activity picks it up when it comes back
        Context elsewhere = RuntimeEnvironment.getApplication().createConfigurationContext(new Configuration());
        // The locale is stored through a separate configuration context, so the activity's
        // resources stay unchanged until it resumes.
        Language.setLocale(elsewhere, Locale.UK);
        controller.pause().resume();
        assertEquals(Locale.UK, localeOf(activity));
        // getLang gives the language of the stored locale, "en" for Locale.UK.
        assertEquals("en", Language.getLang(activity));

        Configuration system = new Configuration(activity.getResources().getConfiguration());
        system.setLocale(Locale.JAPAN);
        // The system locale is switched to Japanese on the activity's resources before the change
        // callback runs.
        activity.getResources().updateConfiguration(system, null);
        activity.onConfigurationChanged(system);
        // After onConfigurationChanged the stored UK locale must win over the Japanese one just
        // set.
        assertEquals(Locale.UK, localeOf(activity));
    }
}
