/*
 * Selects the tab at index 4 of the main screen and clicks three entries on that tab's menu view
 * in turn, checking that each click starts its own screen; the entries and screens arrays pair up
 * by index.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void moreTabOpensBranchesArticlesAndMapSearch() {
        StandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        assertEquals(4, activity.viewPager.getCurrentItem());
        View menu = activity.more.getView();

        int[] entries = {R.id.textBranch, R.id.textArticle, R.id.textMapSearch};
        Class<?>[] screens = {BranchListActivity.class, ArtList.class, MapSearchActivity.class};
        for (int i = 0; i < 3; i++) {
            menu.findViewById(entries[i]).performClick();
            // getNextStartedActivity removes the intent it hands back, so each pass sees only the
            // screen its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The article list gets an empty author_code, not a missing one.
            if (screens[i] == ArtList.class)
                assertEquals("", started.getStringExtra("author_code"));
        }
    }
}
