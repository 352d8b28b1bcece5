/*
 * A plain RadioGroup subtype; both constructors pass straight through, so it can be built in code
 * or from layout XML.
 */
package hk.obvotix.grandproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ActionBarRadioGroup extends RadioGroup {

    public ActionBarRadioGroup(Context context) {
        super(context);
    }

    public ActionBarRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
