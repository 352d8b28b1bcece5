/*
 * Mortgage calculator screen with three modes picked from a radio group: monthly payment from
 * price, loan percentage, years and rate; price from monthly payment; and years from price and
 * monthly payment. All three layouts read and write one shared set of string fields, so a value
 * entered in one mode carries over to the others. Each enabled input has a watcher that parses its
 * text into those strings and calls reloadActivity. reloadActivity runs the current mode's cal*
 * methods and then its show* method, which writes results back, with the allowEditTextChange flag
 * keeping those writes from re-entering the watchers. Defaults come from a server through InitTask
 * on the first view creation, and cal opens a detail screen with the current values.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MortCalEx extends Fragment implements RadioGroup.OnCheckedChangeListener {

    Activity activity;
    View rootView;

    //Main UI
    ActionBarRadioGroup actionBarOption;
    EditText editTextPrice,editTextLoan,editTextLoanAmount,editTextYears,editTextInterestRate;
    TextView textViewDownPayment,textViewMonthlyPayment;
    //Price UI
    EditText editTextMonthlyPayment2,editTextLoan2,editTextLoanAmount2,editTextYears2,editTextInterestRate2;
    TextView textViewDownPayment2,textViewPrice2;
    //Years UI
    EditText editTextPrice3,editTextLoan3,editTextLoanAmount3;
    EditText editTextMonthlyPayment3,editTextInterestRate3;
    TextView textViewDownPayment3,textViewYears3;

    //layout options
    View viewMP,viewPrice,viewYears;

    /**
     * Guards against watcher re-entry. A watcher clears it before reloading, so the show* methods
     * skip the fields the user is typing in, and every show* method sets it back to true when
     * done. When it is true, show* rewrites every field. Each setText then fires that field's
     * watcher, which runs a nested reload with the flag cleared.
     */
    boolean allowEditTextChange = true;
    /**
     * Current mode: 1 computes the monthly payment, 2 computes the price, 3 computes the years.
     * onCheckedChanged sets it and reloadActivity switches on it.
     */
    private int selectType = 1;
    /**
     * Working values, kept as plain digit strings without grouping commas, for example "5000000".
     * The watchers, the cal* methods and resetData all write them, and all three modes read them.
     */
    private String price="",loan="",loanAmount="",years="",interestRate="";
    private String downPayment="",monthlyPayment="";
    /**
     * Built-in defaults. getDefaultData replaces them with server values, and resetData copies
     * them into the working strings.
     */
    String default_price = "5000000";
    String default_loan = "70";
    String default_loanAmount = "3500000";
    String default_years = "25";
    String default_interestRate = "3.875";
    String default_downPayment = "1500000";
    String default_monthlyPayment = "18234";
    /**
     * Rounds to a whole number with no grouping, so 3500000.4 becomes "3500000". It keeps the
     * working strings parseable by Double.parseDouble and Integer.parseInt.
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    /**
     * Display format for the result labels, for example 1500000 becomes "HK$ 1,500,000".
     */
    DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
    DecimalFormat amountToFormatCurrency = new DecimalFormat("#,###.###");

    //get from intent
    String pPrice;
    double intentPrice = 0;
    /**
     * Tells the show* methods which dependent field they may still write during a watcher-driven
     * reload. "Loan" is set when price or loan changes, and reloadActivity clears it after every
     * reload.
     */
    String editField = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this.getActivity();
        // Keeps the soft keyboard hidden when the screen opens, so it does not cover the
        // calculator before the user taps a field.
        activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // An optional "price" extra from the launching intent pre-fills the price. resetData
        // multiplies it by 10000, so "500" becomes 5000000. Text that does not parse leaves
        // intentPrice at 0, and the default is used instead.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            pPrice = bundle.getString("price");
            if (pPrice != null) {
                try {
                    intentPrice = Float.parseFloat(pPrice);
                } catch (NumberFormatException nfe) {}
            }
        }
        selectType = 1;
        allowEditTextChange = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated before, so a returning fragment keeps its field contents and
        // attached watchers instead of inflating a fresh, empty layout.
        if (rootView != null) {
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.mortcalex, container, false);
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewMP = rootView.findViewById(R.id.layoutMP);
        viewPrice = rootView.findViewById(R.id.layoutPrice);
        viewYears = rootView.findViewById(R.id.layoutYears);

        editTextPrice = rootView.findViewById(R.id.editTextPrice);
        editTextLoan = rootView.findViewById(R.id.editTextLoan);
        editTextLoanAmount = rootView.findViewById(R.id.editTextLoanAmount);
        editTextYears = rootView.findViewById(R.id.editTextYears);
        editTextInterestRate = rootView.findViewById(R.id.editTextInterestRate);
        textViewDownPayment = rootView.findViewById(R.id.textViewDownPayment);
        textViewMonthlyPayment = rootView.findViewById(R.id.textViewMonthlyPayment);

        editTextMonthlyPayment2 = rootView.findViewById(R.id.editTextMonthlyPayment2);
        editTextLoan2 = rootView.findViewById(R.id.editTextLoan2);
        editTextLoanAmount2 = rootView.findViewById(R.id.editTextLoanAmount2);
        editTextYears2 = rootView.findViewById(R.id.editTextYears2);
        editTextInterestRate2 = rootView.findViewById(R.id.editTextInterestRate2);
        textViewDownPayment2 = rootView.findViewById(R.id.textViewDownPayment2);
        textViewPrice2 = rootView.findViewById(R.id.textViewPrice2);

        editTextPrice3 = rootView.findViewById(R.id.editTextPrice3);
        editTextMonthlyPayment3 = rootView.findViewById(R.id.editTextMonthlyPayment3);
        editTextLoan3 = rootView.findViewById(R.id.editTextLoan3);
        editTextLoanAmount3 = rootView.findViewById(R.id.editTextLoanAmount3);
        editTextInterestRate3 = rootView.findViewById(R.id.editTextInterestRate3);
        textViewDownPayment3 = rootView.findViewById(R.id.textViewDownPayment3);
        textViewYears3 = rootView.findViewById(R.id.textViewYears3);

        actionBarOption = rootView.findViewById(R.id.actionBarOption);
        // Switching modes goes through onCheckedChanged, which shows the matching layout and
        // recalculates.
        actionBarOption.setOnCheckedChangeListener(this);

        Button buttonReset = rootView.findViewById(R.id.buttonReset);
        Button buttonCal = rootView.findViewById(R.id.buttonCal);

        buttonReset.setOnClickListener(
                v -> reset()
        );
        buttonCal.setOnClickListener(
                v -> cal()
        );

        // A reused view (see onCreateView) keeps its watchers and values, so the rest runs once.
        if (initTask != null) return;

        setupMP();
        setupPrice();
        setupYears();

        //Reset Data (Get Default Data)
        resetData(true);
        initTask = new InitTask();
        // Server defaults are fetched in the background. onPostExecute then fills in the fields,
        // so the values are the built-in defaults until it finishes.
        initTask.execute(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setupMP() {
        // This watcher is registered before the recalculating watcher below, so TextView calls it
        // first on every change to the price field.
        editTextPrice.addTextChangedListener(new NumberTextWatcher(editTextPrice));
        editTextPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Commas are stripped and the value is truncated to an integer, so "5,000,000.9"
                // stores "5000000". Blank or unparseable text stores "0", never an empty string.
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                price = (int)tempDouble + "";

                // Only a change typed by the user passes this check. Changes made by show* while
                // the flag is false just update the string and stop here, which keeps the reload
                // from looping.
                if(allowEditTextChange == true){
                    // Price feeds the loan amount, so "Loan" lets showMP rewrite the disabled
                    // loan-amount field while leaving the price field the user is editing alone.
                    editField = "Loan";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                // The loan percentage is kept as a whole number, so "70.5" becomes "70".
                loan = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    editField = "Loan";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });
        //Read-only, calculated
        editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));
        // The loan amount is derived from price and loan percentage, so the field is disabled and
        // only show* writes to it.
        editTextLoanAmount.setEnabled(false);

        editTextYears.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    // Years are parsed without stripping commas, and the value is truncated, so
                    // "25.9" stores "25".
                    tempDouble = Double.parseDouble(s.toString());
                } catch (java.lang.NumberFormatException e) {}
                years = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout
                    editField = "";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }

            }
        });

        editTextInterestRate.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString());
                } catch (java.lang.NumberFormatException e) {}
                // The rate keeps its fraction, so "3.875" stays "3.875". Blank input stores "0.0",
                // because a double is concatenated here instead of an int.
                interestRate = tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout
                    editField = "";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }

            }
        });
    }

    /**
     * Wires the mode-2 layout, where the monthly payment is an input and the price is computed. It
     * writes the same shared strings as setupMP.
     */
    public void setupPrice() {
        editTextMonthlyPayment2.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment2));
        editTextMonthlyPayment2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                monthlyPayment = (int)tempDouble + "";

                if(allowEditTextChange == true){

                    // editField is left as it is here. reloadActivity cleared it after the last
                    // reload, so showPrice rewrites the loan field with the same value.
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                loan = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    // In this mode "Loan" keeps showPrice from writing loan back into the field
                    // being edited, because showPrice's loan check runs even when the flag is
                    // false.
                    editField = "Loan";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });
        //Read-only, calculated
        editTextLoanAmount2.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount2));
        editTextLoanAmount2.setEnabled(false);

        editTextYears2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString());
                } catch (java.lang.NumberFormatException e) {}
                // Truncated like the mode-1 years field. A value of 0 makes the interest factor 0,
                // so the loan amount and price come out as 0.
                years = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout

                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }

            }
        });

        editTextInterestRate2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString());
                } catch (java.lang.NumberFormatException e) {}
                interestRate = tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }

            }
        });
    }

    /**
     * Wires the mode-3 layout, where price, loan percentage, monthly payment and rate are inputs
     * and the years are shown in a read-only label.
     */
    public void setupYears() {

        editTextPrice3.addTextChangedListener(new NumberTextWatcher(editTextPrice3));
        editTextPrice3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                // Same parsing as the mode-1 price field. "Loan" below lets showYears refresh the
                // loan amount.
                price = (int)tempDouble + "";
                if(allowEditTextChange == true){
                    editField = "Loan";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                loan = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    editField = "Loan";
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });
        //Read-only, calculated
        editTextLoanAmount3.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount3));
        editTextLoanAmount3.setEnabled(false);

        editTextMonthlyPayment3.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment3));
        editTextMonthlyPayment3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (java.lang.NumberFormatException e) {}
                // The monthly payment is the divisor in calYears, so a stored "0" here makes the
                // loan-to-payment ratio infinite or NaN.
                monthlyPayment = (int)tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }
            }
        });

        editTextInterestRate3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double tempDouble = 0;
                try {
                    tempDouble = Double.parseDouble(s.toString());
                } catch (java.lang.NumberFormatException e) {}
                interestRate = tempDouble + "";

                if(allowEditTextChange == true){
                    //update others layout
                    allowEditTextChange = false;
                    reloadActivity();
                    allowEditTextChange = true;
                }

            }
        });
    }

    /**
     * Each branch computes first and displays last, because show* only formats the strings the
     * cal* methods have just written. Mode 3 has no years input, so calYears overwrites years, and
     * that carries into modes 1 and 2.
     */
    public void reloadActivity() {
        if(selectType==1) {
            calLoanAmount_MP();
            calMonthlyPayment();
            showMP();
        }else if(selectType==2) {
            calLoanAmountFromMonthlyPayment();
            calPrice();
            showPrice();
        }else if(selectType==3) {
            calLoanAmount_Years();
            calYears();
            showYears();
        }
        // Limits editField to this one reload, so the next reload, such as a mode switch, starts
        // with no field marked.
        editField = "";
    }

    /**
     * Writes the mode-1 results. The inputs are written only when the flag is true, meaning a
     * reset, mode switch or server load, and the read-only payment and down-payment labels are
     * always refreshed.
     */
    public void showMP(){
        try {
            // Years left at "-1" by mode 3, or at 0, become "0". The payment is then recomputed,
            // so it shows 0 instead of the value computed with the negative years.
            if(Integer.parseInt(years)<=0){
                years = "0";
                calMonthlyPayment();
            }

            if (allowEditTextChange == true) {
                editTextPrice.setText(price);
                editTextYears.setText(years);
                editTextInterestRate.setText(interestRate);
            }
            if(editField.equals("LoanAmount") || allowEditTextChange == true){
                editTextLoan.setText(loan);
            }
            // During a price or loan edit editField is "Loan", so only the disabled loan-amount
            // field is rewritten, for example 5000000 at 70 shows 3500000.
            if(editField.equals("Loan") || allowEditTextChange == true) {
                editTextLoanAmount.setText(loanAmount);
            }

            double cDownPayment = Double.parseDouble(downPayment);
            textViewDownPayment.setText(amountToFormat.format(cDownPayment));

            double cMonthlyPayment = Double.parseDouble(monthlyPayment);
            textViewMonthlyPayment.setText(amountToFormat.format(cMonthlyPayment));
        }catch (Exception e) {
            Log.d("TEST", e.toString());
        }
        allowEditTextChange = true;
    }

    /**
     * Writes the mode-2 results. The monthly payment, years and rate inputs are written only when
     * the flag is true, while the loan amount and the price and down-payment labels are always
     * refreshed.
     */
    public void showPrice(){
        try {
            if(Integer.parseInt(years)<=0){
                years = "0";
                calPrice();
            }

            if(allowEditTextChange == true) {
                editTextMonthlyPayment2.setText(monthlyPayment);
                editTextYears2.setText(years);
                editTextInterestRate2.setText(interestRate);
            }
            // Unlike showMP, this check ignores the flag. Loan is rewritten on every reload except
            // one started by editing loan2.
            if(!editField.equals("Loan")) {
                editTextLoan2.setText(loan);
            }

            // The loan amount is disabled in this mode, so it is always rewritten from the value
            // calLoanAmountFromMonthlyPayment produced.
            editTextLoanAmount2.setText(loanAmount);

            double cDownPayment = Double.parseDouble(downPayment);
            textViewDownPayment2.setText(amountToFormat.format(cDownPayment));

            double cPrice = Double.parseDouble(price);
            textViewPrice2.setText(amountToFormat.format(cPrice));
        }catch (Exception e) {
            Log.d("TEST", e.toString());
        }

        allowEditTextChange = true;
    }

    /**
     * Writes the mode-3 results. There is no try block here, so a parse failure propagates to the
     * caller instead of being logged.
     */
    public void showYears(){
        if(allowEditTextChange == true){
            editTextPrice3.setText(price);
            editTextMonthlyPayment3.setText(monthlyPayment);
            editTextInterestRate3.setText(interestRate);
        }
        if(editField.equals("LoanAmount") || allowEditTextChange == true){
            editTextLoan3.setText(loan);
        }
        if(editField.equals("Loan") || allowEditTextChange == true) {
            editTextLoanAmount3.setText(loanAmount);
        }

        double cDownPayment = Double.parseDouble(downPayment);
        textViewDownPayment3.setText(amountToFormat.format(cDownPayment));

        // getYears returns -1 when the payment cannot cover the loan within its iteration cap, and
        // the label then shows the localized error text instead of a number.
        if(Integer.parseInt(years) == -1 ) {
            textViewYears3.setText(Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM));
        } else {
            textViewYears3.setText(years);
        }

        allowEditTextChange = true;
    }

    //action bar
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // All three layouts are hidden first, so exactly one is visible after a checked change
        // from actionBarOption.
        viewMP.setVisibility(View.GONE);
        viewPrice.setVisibility(View.GONE);
        viewYears.setVisibility(View.GONE);

        if (radioGroup == actionBarOption) {
            if (checkedId == R.id.btnMP) {
                selectType = 1;
                viewMP.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.btnPrice) {
                selectType = 2;
                viewPrice.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.btnYears) {
                selectType = 3;
                viewYears.setVisibility(View.VISIBLE);
            }

            // The flag is normally true here, so the new layout's inputs are all filled from the
            // shared strings before the user sees them.
            reloadActivity();
        }
    }

    /**
     * Loan amount is price times loan percentage, for example 5000000 × 70 / 100 = 3500000. A zero
     * or negative price or percentage leaves it at 0.
     */
    public void calLoanAmount_MP(){
        double cPrice = Double.parseDouble(price);
        double cLoan = Double.parseDouble(loan);
        double cLoanAmount = 0;

        if((cPrice > 0)&&(cLoan > 0)) {
            cLoanAmount = (cPrice * cLoan ) / 100.0;
        }

        loanAmount = roundToFormat.format(cLoanAmount);
    }

    /**
     * Computes the down payment and monthly payment from price, loan percentage, years and rate.
     * Years, loan percentage and rate must already hold parseable strings, and a parse failure
     * throws out of this method.
     */
    public void calMonthlyPayment(){
        double cPrice = Double.parseDouble(price);
        double cLoan = Double.parseDouble(loan);
        double cYears = Double.parseDouble(years);
        double cInterestRate = Double.parseDouble(interestRate);

        //compound interest formula
        double monthlyInterest = 0;
        // downPaymentRate is the share not borrowed. With loan 70 it is 0.3, so a 5000000 price
        // gives a 1500000 down payment, matching the defaults.
        double downPaymentRate = (100 - cLoan) / 100.0;
        double cDownPayment = cPrice*downPaymentRate;
        double cMonthlyPayment = 0;

        // An annual percentage becomes a monthly fraction: 3.875 becomes 0.03875 and then about
        // 0.0032292 a month.
        cInterestRate = cInterestRate/100.0;
        monthlyInterest = cInterestRate/12;

        // Loan divided by the factor. Under a year the factor is 0, so the payment stays 0.
        if(cYears >= 1) {
            // With the defaults, a loan of 3500000 over 300 months at about 0.0032292 gives a
            // factor of about 191.96, so the payment is about 18233.
            cMonthlyPayment = (cPrice - cDownPayment) / getInterestFactor(cYears, monthlyInterest);
        }

        downPayment = roundToFormat.format(cDownPayment);
        monthlyPayment = roundToFormat.format(cMonthlyPayment);
    }

    /**
     * Inverts the payment formula: loan amount equals monthly payment times the interest factor.
     * Years below 1 give a factor of 0, so the loan amount is 0.
     */
    public void calLoanAmountFromMonthlyPayment(){
        double cMonthlyPayment = Double.parseDouble(monthlyPayment);
        double cYears = Double.parseDouble(years);
        double cInterestRate = Double.parseDouble(interestRate);
        double cLoanAmount = 0;

        //compound interest formula
        double monthlyInterest = 0;
        cInterestRate = cInterestRate/100.0;
        monthlyInterest = cInterestRate/12;

        // For example 18234 × about 191.96 gives roughly 3500000 for 25 years at 3.875%.
        cLoanAmount = cMonthlyPayment * getInterestFactor(cYears, monthlyInterest);
        loanAmount = roundToFormat.format(cLoanAmount);
    }

    /**
     * Computes the price from the monthly payment. It first recomputes the same loan amount as
     * calLoanAmountFromMonthlyPayment, then adds the down payment implied by the loan percentage.
     */
    public void calPrice(){
        double cMonthlyPayment = Double.parseDouble(monthlyPayment);
        double cLoan = Double.parseDouble(loan);
        double cYears = Double.parseDouble(years);
        double cInterestRate = Double.parseDouble(interestRate);
        double cPrice = 0;
        double cDownPayment = 0;

        //compound interest formula
        double monthlyInterest = 0;
        double downPaymentRate = (100 - cLoan) / 100.0;

        cInterestRate = cInterestRate/100.0;
        monthlyInterest = cInterestRate/12;

        cPrice = cMonthlyPayment * getInterestFactor(cYears, monthlyInterest);
        // Down payment = loan × (100−loan%)/loan%. With loan 70 and a 3500000 loan this gives
        // 3500000 × 0.3/0.7 = 1500000, so the price comes to 5000000. A loan percentage of 0
        // gives no price, so price and down payment are 0.
        if(cLoan > 0) {
            cDownPayment = cPrice*(downPaymentRate/(cLoan/100.0));
            cPrice = cPrice + cDownPayment;
        } else {
            cPrice = 0;
        }

        downPayment = roundToFormat.format(cDownPayment);
        price = roundToFormat.format(cPrice);
    }

    /**
     * Same formula and zero handling as calLoanAmount_MP, used for mode 3.
     */
    public void calLoanAmount_Years(){
        double cPrice = Double.parseDouble(price);
        double cLoan = Double.parseDouble(loan);
        double cLoanAmount = 0;

        if((cPrice > 0)&&(cLoan > 0)) {
            cLoanAmount = (cPrice * cLoan ) / 100.0;
        }

        loanAmount = roundToFormat.format(cLoanAmount);
    }

    /**
     * Computes the whole years needed for the monthly payment to repay the loan part of the price.
     * It stores "-1" when getYears gives up, and also rewrites the down payment.
     */
    public void calYears(){
        double cPrice = Double.parseDouble(price);
        double cLoan = Double.parseDouble(loan);
        double cInterestRate = Double.parseDouble(interestRate);
        double cMonthlyPayment = Double.parseDouble(monthlyPayment);
        int cYears = 0;
        double cDownPayment = 0;

        //compound interest formula
        double downPaymentRate = (100 - cLoan) / 100.0;
        cDownPayment = cPrice*downPaymentRate;

        double monthlyInterest = 0;
        double result = 0;
        // The borrowed part, equal to price × loan% / 100, for example 5000000 × 0.7 = 3500000.
        double main = cPrice - cDownPayment;

        cInterestRate = cInterestRate /100.0;
        monthlyInterest = cInterestRate / 12;

        // By Java double rules a zero payment with a positive loan gives Infinity, which runs
        // getYears to its cap and returns -1. A zero loan with a zero payment gives NaN, which
        // stops the loop at once and returns 0.
        result = main / cMonthlyPayment;
        cYears = getYears(result, monthlyInterest);

        downPayment = roundToFormat.format(cDownPayment);
        years = roundToFormat.format(cYears);
    }

    /**
     * Counts the months whose discounted payments add up to loanRatio, the loan divided by the
     * payment, and returns whole years. Each month adds 1/(1+r)^k, the same terms
     * getInterestFactor sums.
     */
    public int getYears(double loanRatio, double monthlyInterest){

        double ratio = monthlyInterest + 1;
        double remaining = loanRatio;
        double tempRatio=ratio ;
        int count=0;

        // The loop stops after this many months. Reaching it means the payment never covered the
        // loan, which is reported as -1.
        int limit = 1189;

        // count months until the discounted payments cover the loan-to-payment ratio
        while(remaining > 0 && count <limit ){
            // Subtracts the present value of month count+1, and tempRatio grows by one factor of
            // (1 + monthly rate) each pass. With a zero rate every term is 1, so 3500000 / 18234 ≈
            // 191.95 needs 192 months.
            remaining -= 1/tempRatio ;
            tempRatio *= ratio ;
            count++;
        }

        // Interest alone on 3500000 at 3.875% is about 11302 a month, so any payment at or below
        // that never brings remaining to 0 and ends here.
        if( count >=limit ){

            return -1 ;
        }else {

            // Partial years are dropped: 300 months gives 25, and 311 months still gives 25.
            return (int) Math.floor(count/12.0);
        } //end if
    }

    /**
     * true restores the default price. false uses the intent price when one was given. intentPrice
     * is multiplied in place, so calling this twice with false would scale it twice.
     */
    public void resetData(boolean useDefaultPrice) {
        if(useDefaultPrice) {
            price = default_price;
        }else {
            if (intentPrice > 0) {
                intentPrice = intentPrice * 10000;
                price = (int) intentPrice + "";
            } else {
                price = default_price;
            }
        }
        // Every value except the price always comes from the defaults, which are either built in
        // or replaced by the server.
        loan = default_loan;
        loanAmount = default_loanAmount;
        years = default_years;
        interestRate = default_interestRate;
        downPayment = default_downPayment;
        monthlyPayment = default_monthlyPayment;
    }

    /**
     * Used by the reset button and by InitTask when the server load fails. It always restores the
     * default price, ignoring any intent price, and rewrites every field because the flag is true.
     */
    public void reset() {
        resetData(true);
        reloadActivity();
    }

    /**
     * Runs on InitTask's background thread. It posts the app's agent code and the platform name,
     * and it replaces all seven default_* fields when the reply holds at least one row. Any
     * network or JSON error, or an empty array, returns false and leaves the defaults unchanged.
     */
    public boolean getDefaultData() {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost("https://app.realestate-listing.example/others/mortgagecaldefault_json.php");
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("agcode",
                    this.getResources().getString(R.string.app_agtcode)));
            postParams.add(new BasicNameValuePair("os","android"));
            httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
            HttpResponse httpResp = httpClient.execute(httpPost, localContext);
            HttpEntity entity = httpResp.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, StandardCharsets.UTF_8));
            // Only the first line of the response is read, so the whole JSON array has to be on
            // that line.
            String responseBody = reader.readLine();
            reader.close();
            // Shuts down the connection manager once the body is read, so each call uses a fresh
            // client.
            httpClient.getConnectionManager().shutdown();
            JSONArray rows = new JSONArray(responseBody);

            if(rows.length() > 0) {
                // Takes the first row as text and parses it again as an object. Later rows are
                // ignored.
                JSONObject defaults = new JSONObject(rows.getString(0));
                //set default values
                default_price = defaults.optString("price");
                default_loan = defaults.optString("loan");
                default_loanAmount = defaults.optString("loanAmount");
                default_years = defaults.optString("years");
                default_interestRate = defaults.optString("interestRate");
                default_downPayment = defaults.optString("downPayment");
                default_monthlyPayment = defaults.optString("monthlyPayment");

                return true;
            }

        }catch(Exception e){
            Log.d("TEST", e.toString());
        }
        return false;
    }

    /**
     * Checks the working strings and either shows an alert naming the first problem or opens
     * MortCalExDetail with price, loan, years and rate as extras.
     */
    public void cal(){
        String strMessage = "";

        // Only the first empty value is reported, in the order price, loan, monthly payment,
        // years, rate. The watchers store "0" for blank input, so only empty server defaults reach
        // these messages.
        if(price.length() == 0) {
            strMessage = Language.MyLocalizedString(activity,R.string.Please_input_the_price);
        } else if(loan.length() == 0) {
            strMessage = Language.MyLocalizedString(activity,R.string.Please_input_the_loan_amount);
        } else if(monthlyPayment.length() == 0 ) {
            strMessage = Language.MyLocalizedString(activity,R.string.Please_input_the_monthly_payment);
        } else if(years.length() == 0 ) {
            strMessage = Language.MyLocalizedString(activity,R.string.Please_input_the_year);
        } else if(interestRate.length() == 0 ) {
            strMessage = Language.MyLocalizedString(activity,R.string.Please_input_the_interest_rate);
        }

        // The -1 from getYears replaces any earlier message, so an uncoverable loan is reported in
        // place of a missing value.
        if(years.length() > 0 && Integer.parseInt(years) == -1 ) {
            strMessage = Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM);
        }

        if(strMessage.length() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(Language.MyLocalizedString(activity, R.string.Mortgage_Cal));
            dialog.setMessage(strMessage);
            dialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
            dialog.show();
            return;
        }

        // The extras hold the raw digit strings, for example price "5000000" and interestrate
        // "3.875".
        Intent i = new Intent(activity, MortCalExDetail.class);
        Bundle data = new Bundle();

        data.putString("price", price);
        data.putString("loan", loan);
        data.putString("years", years);
        data.putString("interestrate", interestRate);

        i.putExtras(data);
        startActivity(i);
    }

    /**
     * Sums the discount factors 1/(1+r)^k for each month k. Dividing a loan by it gives the level
     * monthly payment, and multiplying a payment by it gives the loan.
     */
    public double getInterestFactor(double nYears, double monthlyInterestRate) {
        // The cast binds to nYears before the multiply, so 25.9 years gives 300 months, and
        // anything below 1 gives 0 months and a factor of 0.
        int nMonths = (int)nYears * 12;
        double result = 0.0d;
        double temp = monthlyInterestRate + 1;
        // Each pass multiplies temp by (1 + r) again, so term k is 1/(1+r)^k. At a zero rate the
        // factor equals the month count, for example 300.
        for (int i = 0; i < nMonths; i++) {
            result += 1.0 / temp;
            temp = temp * (monthlyInterestRate + 1);
        }
        return result;
    }

    /**
     * Non-null once onViewCreated has wired the watchers and started the load, and its check makes
     * a later onViewCreated skip that one-time setup.
     */
    InitTask initTask;
    /**
     * Runs getDefaultData off the main thread and applies the result on it. It reports "COMPLETE"
     * or "ERROR" as its result string.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... ctx) {
            if(getDefaultData()) {
                return "COMPLETE";
            } else {
                return "ERROR";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the server load fails the built-in defaults are restored through reset, and any
            // intent price is not applied.
            if(result.equals("ERROR")) {
                reset();
            } else {
                // With server defaults loaded, the intent price, when one was given, replaces the
                // default price. This is the only resetData(false) call in this class, and the
                // first reload with the flag true then fills every field.
                resetData(false);
                reloadActivity();
            }
        }
    }
}
