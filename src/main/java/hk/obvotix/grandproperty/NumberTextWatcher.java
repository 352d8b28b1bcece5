/*
 * Rewrites the watched EditText after each edit with comma-grouped digits, then puts the caret
 * back at the same distance from the end.
 */
package hk.obvotix.grandproperty;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * Groups the digits of the field's whole number as it is typed ("5000000" becomes "5,000,000").
 * Readers of the field strip the commas again.
 */
public class NumberTextWatcher implements TextWatcher {

    private final DecimalFormat format = new DecimalFormat("#,###");
    private final EditText editText;
    private boolean formatting = false;

    public NumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll(",", "");
        // formatting is set while setText below fires this method again; returning here stops that
        // recursion. An emptied field is left alone.
        if (formatting || digits.isEmpty())
            return;
        String grouped;
        try {
            // Text that is not a whole number within long range, such as "12.5" or "-", stays as
            // typed.
            grouped = format.format(Long.parseLong(digits));
        } catch (NumberFormatException e) {
            return;
        }
        if (grouped.equals(s.toString()))
            return;
        // Example: inserting 0 after the 2 in "1,234" gives "1,2034" with the caret at 4, so
        // fromEnd is 2; "12,034" then puts the caret right after the 0.
        int fromEnd = s.length() - editText.getSelectionEnd();
        formatting = true;
        editText.setText(grouped);
        editText.setSelection(Math.max(0, Math.min(grouped.length(), grouped.length() - fromEnd)));
        formatting = false;
    }
}
