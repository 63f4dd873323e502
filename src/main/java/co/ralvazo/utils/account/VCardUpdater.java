/*
 * Pushes the user's profile to the XMPP server as a vCard, off the main thread. It reads the
 * profile image from the path held in preferences. It then loads the current vCard, or keeps an
 * empty one if the server answers item_not_found. It overwrites the JID, avatar, display name,
 * nickname, account number and os fields, and saves the card back. Every error is logged and
 * swallowed, so the caller gets no sign of failure.
 */
package co.ralvazo.utils.account;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;

import java.io.File;
import java.io.FileInputStream;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardUpdater extends AsyncTask<String, Void, String> {

    private Context context;

    public VCardUpdater( Context appContext ) {
        context = appContext;
    }


    private void updateVCard(Context appContext ) {

        try {
            XMPPTCPConnection conn =
            XmppConnectionManager.getInstance( appContext ).getAuthenticatedConnection();
            UserPrefs.getInstance( appContext );
            String path = UserPrefs.getProfileImage();
            byte [] bytes = null;
            // An empty path skips the avatar; a null path would throw here and end in the generic
            // catch without saving anything.
            if( path.length() > 0 ) {
                File f = new File( path );
                if( f.exists() ) {
                    // The buffer is sized from the file length cast to int and is filled by a
                    // single read call.
                    bytes = new byte[(int)f.length()];
                    FileInputStream in = new FileInputStream( f );
                    in.read( bytes );
                    in.close();
                }
            }

            VCard vcard = new VCard();
            try {
                vcard.load(conn);
            }
            catch( XMPPException.XMPPErrorException e ) {
                // A new account has no vCard yet: it starts from the empty one.
                if( e.getXMPPError().getCondition() != XMPPError.Condition.item_not_found ) throw e;
            }
            vcard.setJabberId( UserPrefs.getJid() );

            // With no image bytes, the avatar stays as it was loaded from the server.
            if( null != bytes ) {
                vcard.setAvatar( bytes );
            }
            vcard.setField( "displayName", UserPrefs.getPersonName() );
            vcard.setNickName( UserPrefs.getPersonName() );
            // Plain concatenation with no separator: country code "44" and number "7700900123"
            // give "447700900123".
            vcard.setField( "accountNumber", UserPrefs.getCountryCode() + UserPrefs.getMobileNumber() );
            vcard.setField( "os", "android");
            vcard.save( conn );
        }
        catch( XMPPException exc ) {
            Log.w( "proofiledate", Log.getStackTraceString( exc ) );
        }
        catch( Exception ex ) {
            Log.w( "proofiledate", Log.getStackTraceString( ex ) );
        }
    }


    protected String runUpdate( String... params ) {
        updateVCard( context );
        return null;
    }


    @Override
    protected String doInBackground( String... params ) {
        return runUpdate( params );
    }

}
