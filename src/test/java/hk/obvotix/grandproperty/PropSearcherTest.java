/*
 * Fills the search form on the tab at index 1 and checks that the search button starts PropList
 * with the form as extras: spinner positions as ints, text fields as strings.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropSearcherTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void searchButtonOpensPropListWithTheFormAsItsExtras() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        android.view.View form = activity.propSearcher.getView();
        ((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(3);
        ((Spinner) form.findViewById(R.id.spinnerType)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinnerSort)).setSelection(2);
        ((EditText) form.findViewById(R.id.editTextBuilding)).setText(" 天頌苑 ");
        ((EditText) form.findViewById(R.id.editTextGross1)).setText("400");
        ((EditText) form.findViewById(R.id.editTextPrice2)).setText("600");
        ((EditText) form.findViewById(R.id.editTextRent1)).setText("10000");
        // Spinner positions 3, 1 and 2 are sent unchanged as the district, lstype and sort extras.
        form.findViewById(R.id.buttonSearch).performClick();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropList.class.getName(), search.getComponent().getClassName());
        Bundle extras = search.getExtras();
        // The -1 fallbacks make a missing extra fail instead of reading as 0.
        assertEquals(3, extras.getInt("district", -1));
        assertEquals(1, extras.getInt("lstype", -1));
        assertEquals(2, extras.getInt("sort", -1));
        // The building name arrives with its surrounding spaces trimmed.
        assertEquals("天頌苑", extras.getString("building"));
        assertEquals("400", extras.getString("gross1"));
        // Untouched fields arrive as empty strings, not as missing extras, so getString returns ""
        // rather than null.
        assertEquals("", extras.getString("gross2"));
        assertEquals("", extras.getString("price1"));
        assertEquals("600", extras.getString("price2"));
        // Rent and price bounds pass through as typed; the conversion of prices seen in
        // PropListTest, such as 500 to 5.0, happens later in PropList.
        assertEquals("10000", extras.getString("rent1"));
        assertEquals("", extras.getString("rent2"));
    }
}
