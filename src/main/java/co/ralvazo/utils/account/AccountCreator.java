/*
 * Registers a new XMPP account in the background, then logs in with the same credentials, marks
 * the user verified in preferences and asks the scheduler to run all contact-sync tasks with a
 * delay of 500. The constructor only stores the credentials and context, and doInBackground hands
 * straight to createAccount. Any failure during registration, login or the follow-up steps is
 * logged and announced as a broadcast, so a listener can show a retry status. The task returns
 * null in every case.
 */
package co.ralvazo.utils.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import co.ralvazo.contacts.ContactSyncTask;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.network.ConnectionScheduler;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

/**
 * The class runs in the background and creates account on the server.
 *
 */
public class AccountCreator extends AsyncTask<String, Void, String> {

    private Context context;
    private String username;
    private String password;
    private String email;

    public AccountCreator( String aUsername,
                           String aPassword,
                           String aEmailId,
                           Context appContext ) {
        password = aPassword;
        username = aUsername;
        email = aEmailId;
        context = appContext;
    }


    protected String createAccount( String... params ) {

        XmppConnectionManager xmppConnectionMgr = XmppConnectionManager.getInstance( context );
        AccountManager accountManager = AccountManager.getInstance( xmppConnectionMgr.getConnection() );
        Map<String, String> attrs = new HashMap<String, String>();
        // The email goes to the server as an extra registration attribute, next to the user name
        // and password.
        attrs.put( "email", email );

        try {
            // Validates the user name before registering
            Localpart localpart = Localpart.from( username );
            accountManager.createAccount( localpart, password, attrs);
            // A false return from login becomes an exception, so it takes the same logging and
            // broadcast path as a failed registration.
            if ( !xmppConnectionMgr.loginWith( username, password ) )
                throw new SmackException.NotLoggedInException();
            // getInstance is called only for its effect before the static setter; its return value
            // is discarded.
            UserPrefs.getInstance( context );
            UserPrefs.setVerified( "YES" );
            ConnectionScheduler.scheduleConnectionTask( this.context,
                                                        ContactSyncTask.TaskType.ALL_TASKS,
                                                        500 );
        }
        catch( Exception e ) {
            Log.w( "CREATEACCOUNT.class",
                   "Unable to create account.." + e.getMessage() );
            // The broadcast carries false as the connection flag plus a status text telling
            // listeners that registration failed.
            Intent i = new Intent();
            i.setAction( "KRONOS_ACTION_CONNECTION" );
            i.putExtra( "KRONOS_ACTION_CONNECTION", false );
            i.putExtra( "KRONOS_CONEXION_STATUS", "Registration Failed. Retrying ..." );
            context.sendBroadcast( i );
        }

        return null;
    }


    @Override
    protected String doInBackground( String... params ) {
        return createAccount( params );
    }

}
