package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranSearcherTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void tabTwoListsTheLatestTransactionsNewestFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        View page = activity.tranSearcher.getView();
        ListView list = page.findViewById(R.id.listView);
        // The adapter appears only after the background load, so this polls for it, running the
        // main looper, for up to 20 s.
        StandIn.waitUntil(() -> list.getAdapter() != null);

        assertEquals(View.GONE, page.findViewById(R.id.layoutLoading).getVisibility());
        assertEquals(15, list.getAdapter().getCount());
        // A null convertView asks the adapter for a fresh row, which can be read without the list
        // laying rows out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2026-11-28", ((TextView) first.findViewById(R.id.textDate)).getText().toString());
        assertEquals("朗屏花園 2座", ((TextView) first.findViewById(R.id.textBuilding)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.textSize)).getText().toString().endsWith("呎"));
        assertTrue(((TextView) first.findViewById(R.id.textPrice)).getText().toString().endsWith("萬"));
    }
}
