/*
 * Opens AdminLogin with a branch name extra and drives its one password form. The prompt names
 * that branch. A click with an empty password brings up an alert and leaves the activity running.
 * A click after a password is typed finishes the activity with RESULT_OK and hands the typed text
 * back as the "password" extra.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminLoginTest {

    @Test
    public void blankPasswordIsRefusedAndATypedOneGoesBackToTheCaller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminLogin.class).putExtra("cbranch", "大棠分行");
        AdminLogin login = Robolectric.buildActivity(AdminLogin.class, intent).setup().get();
        TextView message = login.findViewById(R.id.message);
        assertEquals("請輸入「大棠分行」密碼", message.getText().toString());
        // The send button has no id lookup here: it is taken as the last child of the prompt's
        // parent layout, so the test depends on the button staying the final view in that
        // container.
        ViewGroup form = (ViewGroup) message.getParent();
        View button = form.getChildAt(form.getChildCount() - 1);

        button.performClick();
        assertEquals("請輸入密碼", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The blank click must not end the screen; only the second click, after text is set, is
        // expected to finish it.
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.editTextPassword)).setText("s3cret");
        button.performClick();
        assertTrue(login.isFinishing());
        // The result code and result intent are read through the shadow, which records what the
        // activity set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("s3cret", shadowOf(login).getResultIntent().getStringExtra("password"));
    }
}
