// Stand-in for net.xpece.android:support-preference (CheckBoxPreference), which no registry serves:
// the androidx check box preference; preference XML names it by its full class name.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }
}
