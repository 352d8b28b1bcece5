/*
 * Checks ArtList's article list against the StandIn server, which is started before each test. The
 * tests cover the row contents and the WebViewer intent a tap sends, paging in requests of twenty,
 * and the empty and failed loads. They also check that a load ending after the activity is
 * recreated shows no dialog. The helper loaded opens the list for an author code and waits until a
 * given view is visible, which is how each test tells which outcome the load reached.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArtListTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** ArtList as More starts it (author_code ""), or for one author. */
    private static ArtList open(String authorCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtList.class).putExtra("author_code", authorCode);
        return Robolectric.buildActivity(ArtList.class, intent).setup().get();
    }

    /**
     * shown is a view id: android.R.id.list for a filled list, or R.id.layoutNoRecord for an empty
     * or failed load.
     */
    private static ArtList loaded(String authorCode, int shown) {
        ArtList list = open(authorCode);
        StandIn.waitUntil(() -> list.findViewById(shown).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void articlesNewestFirstAndATapOpensThePage() {
        ArtList list = loaded("", android.R.id.list);
        // getView with a null convertView builds a fresh row for position 0, so the check reads
        // the adapter's data without depending on the ListView having laid out children.
        View row = list.lv.getAdapter().getView(0, null, list.lv);
        assertEquals("2026-08-27", ((TextView) row.findViewById(R.id.textWritedate)).getText().toString());
        assertEquals("物業估價的方法", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());

        list.lv.performItemClick(row, 0, 0);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), page.getComponent().getClassName());
        assertEquals("物業估價的方法", page.getStringExtra("title"));
        assertEquals("https://app.listings.example/agent/article.php?pid=327", page.getStringExtra("link"));
        // The page width travels as an int extra; the default 0 would show if it were absent.
        assertEquals(570, page.getIntExtra("pagewidth", 0));
    }

    @Test
    public void pagesOfTwentyUntilAShortPageThenAnEmptyOneEndsTheList() {
        // Cleared first so the request log holds only this test's article searches.
        StandInServer.requests.clear();
        ArtList list = loaded("", android.R.id.list);
        ListAdapter adapter = list.lv.getAdapter();
        // 21 rows are the first page of 20 plus a trailing row whose loading layout is visible;
        // once that row at position 20 is rendered, the count grows to 28, which is 27 articles
        // plus the trailing row.
        assertEquals(21, adapter.getCount());
        View pending = adapter.getView(20, null, list.lv);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.layoutLoading).getVisibility());
        StandIn.waitUntil(() -> adapter.getCount() == 28);

        // Position 27 is the trailing row again; the second page brought only 7 articles, so its
        // loading layout is gone, and the count then drops to 27 once the third request comes back
        // empty.
        pending = adapter.getView(27, null, list.lv);
        assertEquals(View.GONE, pending.findViewById(R.id.layoutLoading).getVisibility());
        StandIn.waitUntil(() -> adapter.getCount() == 27);
        StandIn.settle();
        List<String> starts = new ArrayList<>();
        for (String request : StandInServer.requests)
            if (request.contains("article_search.php"))
                starts.add(request.replaceAll(".*&start=(\\d+)&count=(\\d+)$", "$1/$2"));
        assertEquals("[0/20, 20/20, 27/20]", starts.toString());
    }

    @Test
    public void noArticleShowsNoRecordAndAnUnreachableServerTheFailedDialog() {
        // Author code ZZ gets no articles, so the no-record layout shows and no dialog appears; an
        // empty result is kept apart from a failure.
        ArtList none = loaded("ZZ", R.id.layoutNoRecord);
        assertEquals(View.GONE, none.lv.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the server stopped the same no-record layout appears, now with the
        // failed-connection dialog; finally restarts the server for later tests.
        StandInServer.stop();
        try {
            loaded("", R.id.layoutNoRecord);
            assertEquals("網絡連線失敗，請稍後再試。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void aPageWithABlankFieldFailsWholeWithTheFailedDialog() {
        // An empty title in the served records must fail the whole page, with the same layout and
        // dialog as a network failure; the override is cleared in finally.
        StandInServer.fieldValues.put("title", "");
        try {
            ArtList blank = loaded("", R.id.layoutNoRecord);
            assertEquals(View.GONE, blank.lv.getVisibility());
            assertEquals("網絡連線失敗，請稍後再試。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StandInServer.fieldValues.clear();
        }
    }

    @Test
    public void aLoadThatEndsAfterARotationLeavesTheOldActivityAlone() {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so the first activity's load is started by
        // hand only after recreate has replaced that activity; with the server stopped, that load
        // then fails.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        StandInServer.stop();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtList.class).putExtra("author_code", "");
            Robolectric.buildActivity(ArtList.class, intent).setup().recreate();
            new Thread(held.get(0)).start();
            StandIn.settle();
            // No dialog may come from a load whose activity has already been replaced.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            StandIn.start();
        }
    }
}
