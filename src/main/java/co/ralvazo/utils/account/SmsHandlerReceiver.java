/*
 * Reports SMS sending results as toasts and logs incoming SMS broadcasts. The result code set by
 * the sender of the broadcast picks the toast, and only RESULT_OK sets the shared messageSent
 * flag. Separately, an intent whose action is the incoming-SMS action is logged.
 */
package co.ralvazo.utils.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

public class SmsHandlerReceiver extends BroadcastReceiver {

    /**
     * Static and process-wide: it is set to true on a successful send and is never reset in this
     * receiver.
     */
    public static boolean messageSent = false;

    @Override
    public void onReceive( Context context, Intent intent ) {

        Log.i( "SMSBroadCastReceiver", "Received SMS " + intent );

        // Codes not listed here, such as other SmsManager error codes, fall through to the default
        // branch without any toast.
        switch( getResultCode() )
        {
            case Activity.RESULT_OK:
                Toast.makeText( context,
                                "Message has been sent",
                                Toast.LENGTH_LONG).show();
                messageSent = true;
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText( context,
                                "Message could not be Sent",
                                Toast.LENGTH_LONG).show();
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText( context,
                                "No Service is Available",
                                Toast.LENGTH_LONG).show();
                break;
            default:
                // Do nothing
                break;
        }

        // The null check comes first because String.matches throws NullPointerException when given
        // null.
        if( null != intent.getAction() ) {
            if( Telephony.Sms.Intents.SMS_RECEIVED_ACTION.matches( intent.getAction() )) {
                Log.i( "SMSBroadCastReceiver", "Receiving incoming message !" );
            }
        }
    }
}
