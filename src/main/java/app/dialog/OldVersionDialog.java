/*
 * Shows a warning with one continue button when the device runs Android below LOLLIPOP_MR1 (API
 * level 22); on later releases the call does nothing.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;

import com.cynorex.papp.R;

import app.util.AppUtils;

public abstract class OldVersionDialog {

    public static void showOldVersionWarning(Context context) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            AppUtils.createAlertBuilder(context)
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.text_old_version)
                    .setPositiveButton(R.string.action_continue, null)
                    .show();
        }
    }

}
