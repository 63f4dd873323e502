/*
 * Checks whether this package is the system's default SMS app and, if it is not, opens the
 * platform dialog that changes it, either directly or from a snackbar action.
 */
package co.ralvazo.SmsMms.prompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Asks the user to make this app the default SMS app, which Android requires for sending and
 * storing SMS: from a snackbar with a message, or right away.
 */
public class DefaultSmsPrompt {
    private final Activity activity;
    private final View.OnClickListener action;
    /**
     * A string resource id, passed straight to Snackbar.make.
     */
    private final int message;

    /** With a null action, the snackbar's button asks to become the default SMS app. */
    public DefaultSmsPrompt(Activity activity, View.OnClickListener action, int message) {
        this.activity = activity;
        this.action = action;
        this.message = message;
    }

    public static boolean isDefault(Context context) {
        // Comparing in this order gives false rather than an exception when no default SMS package
        // is set.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public static boolean isDefaultSmsApp(Context context) {
        return isDefault(context);
    }

    /** Opens the system dialog that changes the default SMS app, for a result if forResult. */
    public static void show(Activity activity, boolean forResult) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        if (forResult) {
            // Request code 0; the user's choice arrives in that activity's onActivityResult.
            activity.startActivityForResult(intent, 0);
        } else {
            activity.startActivity(intent);
        }
    }

    /** Shows the message in a snackbar on the view, unless this app is the default already. */
    public void show(View view) {
        // Checked on every call, so the prompt is skipped once the user has switched.
        if (isDefault(activity)) {
            return;
        }
        // The fallback action opens the dialog without asking for a result, so the activity is not
        // told of the user's choice.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(android.R.string.ok, (action != null) ? action : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(activity, false);
                    }
                })
                .show();
    }
}
