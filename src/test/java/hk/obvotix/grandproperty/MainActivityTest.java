/*
 * Checks MainActivity's five tabs. It verifies each custom tab's label and icon resource, white
 * text on the selected tab and the unselected colour on the rest. It also checks that selecting a
 * tab moves the ViewPager and the fragments' visibility hints. Pressing back first returns to tab
 * 0 and only then finishes.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void fiveTabsSwitchPagesAndBackReturnsToTheFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        int white = ContextCompat.getColor(activity, R.color.white);
        int unselected = ContextCompat.getColor(activity, R.color.tabUnselected);

        String[] labels = {"主目錄", "樓盤搜尋", "最新成交", "按揭計算", "更多..."};
        int[] icons = {R.drawable.ic_tab_hotlist, R.drawable.ic_tab_search, R.drawable.ic_tab_tran, R.drawable.ic_tab_mortcal, R.drawable.ic_tab_more};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.textView2);
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.imageView);
            assertEquals(labels[i], label.getText().toString());
            // getCreatedFromResId ties each icon to its drawable resource, and each icon must be
            // loaded as a bitmap.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertTrue(icon.getDrawable() instanceof BitmapDrawable);
            // Only tab 0 starts selected, so only its label is white.
            assertEquals(i == 0 ? white : unselected, label.getCurrentTextColor());
        }
        assertTrue(activity.viewPager.getCurrentItem() == 0 && activity.mainPage.isAdded());

        tabs.getTabAt(3).select();
        assertEquals(3, activity.viewPager.getCurrentItem());
        // The user-visible hint moves with the page: mortCalEx gains it and mainPage loses it.
        assertTrue(activity.mortCalEx.getUserVisibleHint() && !activity.mainPage.getUserVisibleHint());
        assertEquals(white, activity.tabText[3].getCurrentTextColor());
        assertEquals(unselected, activity.tabText[0].getCurrentTextColor());

        // The first back press on tab 3 only switches to tab 0 and recolours its label; the
        // second, now on tab 0, finishes the activity.
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(white, activity.tabText[0].getCurrentTextColor());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
