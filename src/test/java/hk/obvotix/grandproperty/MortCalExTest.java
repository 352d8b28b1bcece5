/*
 * Drives the mortgage calculator tab through its defaults, which come from the server or are built
 * in when the server is unreachable. It covers the three modes (monthly payment, years, and price
 * from payment), the order of validation messages, and keeping the launch price when the view is
 * rebuilt. open selects the tab and waits until a monthly payment is shown. fields joins the
 * monthly-payment form into one string, so a whole form state is compared at once.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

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
public class MortCalExTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** Tab 3 of the app, once its defaults have arrived. */
    private static MortCalEx open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        MortCalEx f = a.mortCalEx;
        StandIn.waitUntil(() -> f.textViewMonthlyPayment.getText().length() > 0);
        return f;
    }

    private static String message() {
        // Reads the message of the most recent alert dialog, which is where failed checks on
        // Calculate appear.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void defaultsFromServerThenCalculateOpensDetail() {
        MortCalEx f = open();
        // stubs/data/mortgage_defaults.tsv: 6,000,000, 60%, 30 years, 3.625%
        assertEquals("6,000,000|60|3,600,000|30|3.625|HK$ 2,400,000|HK$ 16,418", fields(f));

        f.editTextPrice.setText("1000000");
        // Reset puts the server default price back over the typed 1,000,000.
        f.rootView.findViewById(R.id.buttonReset).performClick();
        assertEquals("6,000,000", f.editTextPrice.getText().toString());

        f.rootView.findViewById(R.id.buttonCal).performClick();
        Intent i = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(MortCalExDetail.class.getName(), i.getComponent().getClassName());
        // The detail screen gets the values unformatted, without thousands separators.
        assertEquals("6000000 60 30 3.625", i.getStringExtra("price") + " " + i.getStringExtra("loan") + " "
                + i.getStringExtra("years") + " " + i.getStringExtra("interestrate"));
    }

    private static String fields(MortCalEx f) {
        return f.editTextPrice.getText() + "|" + f.editTextLoan.getText() + "|" + f.editTextLoanAmount.getText() + "|"
                + f.editTextYears.getText() + "|" + f.editTextInterestRate.getText() + "|"
                + f.textViewDownPayment.getText() + "|" + f.textViewMonthlyPayment.getText();
    }

    @Test
    public void builtInDefaultsWhenServerUnreachable() {
        StandInServer.stop();
        try {
            // Built-in defaults: 70% of 5,000,000 is a 3,500,000 loan with 1,500,000 down, paid as
            // 18,234 a month over 25 years at 3.875%.
            assertEquals("5,000,000|70|3,500,000|25|3.875|HK$ 1,500,000|HK$ 18,234", fields(open()));
        } finally {
            // The server is restarted in finally, so later tests find it running even if the
            // assertion fails.
            StandIn.start();
        }
    }

    @Test
    public void threeModesCompute() {
        MortCalEx f = open();
        // monthly payment: 60% of 4,000,000 over 30 years at 3.625%
        f.editTextPrice.setText("4000000");
        // The loan and payment scale with the price: 4,000,000 is two thirds of 6,000,000, and
        // 16,418 × 2/3 gives 10,945.
        assertEquals("2,400,000 HK$ 1,600,000 HK$ 10,945", f.editTextLoanAmount.getText() + " "
                + f.textViewDownPayment.getText() + " " + f.textViewMonthlyPayment.getText());

        // years: 308 months of 12,000 repay it, partial years dropped; 7,000 never does (-1)
        f.rootView.findViewById(R.id.btnYears).performClick();
        assertEquals(View.VISIBLE, f.viewYears.getVisibility());
        assertEquals(View.GONE, f.viewMP.getVisibility());
        f.editTextMonthlyPayment3.setText("12000");
        assertEquals("25", f.textViewYears3.getText().toString());
        f.editTextMonthlyPayment3.setText("7000");
        // When no term repays the loan, the years field shows the error text, and Calculate raises
        // the same text in a dialog.
        assertEquals("輸入不正確！", f.textViewYears3.getText().toString());
        f.rootView.findViewById(R.id.buttonCal).performClick();
        assertEquals("輸入不正確！", message());

        // price from payment: 20,000 a month for 30 years is a 4,385,472 loan, 60% of the price
        f.rootView.findViewById(R.id.btnPrice).performClick();
        f.editTextYears2.setText("30");
        f.editTextMonthlyPayment2.setText("20000");
        // The price is the loan over the 60% share, about 4,385,472 / 0.6 = 7,309,120, and the
        // down payment is the other 40%, 2,923,648.
        assertEquals("4,385,472 HK$ 2,923,648 HK$ 7,309,119", f.editTextLoanAmount2.getText() + " "
                + f.textViewDownPayment2.getText() + " " + f.textViewPrice2.getText());
    }

    @Test
    public void validationOrder() {
        MortCalEx f = open();
        View cal = f.rootView.findViewById(R.id.buttonCal);
        // empty values (defaults not yet known): the first empty field in form order is named
        f.default_price = "";
        f.default_monthlyPayment = "";
        f.resetData(true);
        cal.performClick();
        assertEquals("請輸入樓價", message());
        f.default_price = "5000000";
        f.resetData(true);
        cal.performClick();
        assertEquals("請輸入每月供款", message());
        // an unreachable term (-1 years) wins over an empty field
        f.default_years = "-1";
        f.resetData(true);
        cal.performClick();
        assertEquals("輸入不正確！", message());
        // None of the three failed clicks started the detail screen.
        assertEquals(null, shadowOf(f.getActivity()).getNextStartedActivity());
    }

    @Test
    public void clearedYearsOrLoanThenModeSwitch() {
        MortCalEx f = open();
        // no years: no payment, and no payment never repays the loan
        f.editTextYears.setText("");
        assertEquals("HK$ 0", f.textViewMonthlyPayment.getText().toString());
        f.rootView.findViewById(R.id.btnYears).performClick();
        assertEquals("輸入不正確！", f.textViewYears3.getText().toString());

        // no loan percentage: no price follows from the payment
        f.rootView.findViewById(R.id.buttonReset).performClick();
        f.rootView.findViewById(R.id.btnPrice).performClick();
        f.editTextLoan2.setText("");
        assertEquals("HK$ 0", f.textViewPrice2.getText().toString());
        f.rootView.findViewById(R.id.btnMP).performClick();
        // Switching back to monthly-payment mode carries the zero price and zero loan percentage
        // over, so loan, down payment and payment all read 0 while years and rate keep their
        // defaults.
        assertEquals("0|0|0|30|3.625|HK$ 0|HK$ 0", fields(f));
    }

    @Test
    public void typingOrSwitchingModeBeforeDefaultsArrive() {
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the defaults' fetch never runs
        MortCalEx f = Robolectric.buildActivity(MainActivity.class).setup().get().mortCalEx;
        // With no fetch run, the form keeps its built-in 70%, 25 years and 3.875%, and typing
        // still computes from them: 70% of 4,000,000 is 2,800,000, and 18,234 × 0.8 gives 14,587.
        f.editTextPrice.setText("4000000");
        assertEquals("2,800,000 HK$ 14,587", f.editTextLoanAmount.getText() + " " + f.textViewMonthlyPayment.getText());
        f.rootView.findViewById(R.id.btnYears).performClick();
        // Switching modes before the defaults arrive carries the computed payment across, and that
        // payment solves back to the built-in 25 years.
        assertEquals("25", f.textViewYears3.getText().toString());
    }

    @Test
    public void recreatedViewKeepsTheLaunchPrice() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("price", "500");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        MortCalEx f = a.mortCalEx;
        StandIn.waitUntil(() -> f.textViewMonthlyPayment.getText().length() > 0);
        FragmentManager fm = a.getSupportFragmentManager(); // view destroyed and made again, as from the back stack
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
        StandIn.settle();
        // After the view is destroyed and rebuilt, the field shows 5,000,000 from the launch extra
        // of 500, not the server default of 6,000,000.
        assertEquals("5,000,000", f.editTextPrice.getText().toString());
    }
}
