/*
 * A plain RadioGroup subtype; both constructors pass straight through, so it can be built in code
 * or from layout XML.
 */
package hk.obvotix.grandproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
