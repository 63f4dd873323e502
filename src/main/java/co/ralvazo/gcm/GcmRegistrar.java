/*
 * Obtains a GCM registration ID, reusing the one RegistrationStore returns or, when that is empty,
 * registering with GCM and reporting the new ID to the XMPP server in a Registration IQ.
 * checkRegistration must run first, because it sets gcmClient and registrationId, which the other
 * two methods read. The ID is saved only after the IQ gets a result, so any failure leaves the
 * store empty and the next check registers again.
 */
package co.ralvazo.gcm;

import android.content.Context;
import android.util.Log;

import co.ralvazo.main.XmppConnectionManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.iqregister.packet.Registration;

public final class GcmRegistrar {
	
	private static GoogleCloudMessaging gcmClient;
    static String registrationId;
	
	public static void checkRegistration(Context context){
		gcmClient = GoogleCloudMessaging.getInstance(context);
		registrationId = RegistrationStore.getRegistrationId(context);
		Log.i("GCM Connection", "Already Registered with ID " + registrationId);
        // The store returns an empty string both when nothing is saved and when the saved ID
        // belongs to another app version, so either case triggers a new registration.
        if (registrationId.isEmpty()) {registerWithGcm(context);}
	}
	
    private static String registerWithGcm(Context c) {
        String regmsg;
      try {
          registrationId = gcmClient.register("YOUR_GCM_SENDER_ID");
          regmsg = "Device registered, registration ID= " + registrationId;
          Log.i("GCM Connection", regmsg);
          // Pass the new registration ID on to the XMPP server
          sendRegistrationIq(c);

          // Saving comes after sendRegistrationIq, so an exception there skips the save.
          RegistrationStore.saveRegistrationId(c, registrationId);
      } catch (Exception ex) {
          Log.w("GCM Connection", Log.getStackTraceString(ex));
          regmsg = "Error :" + ex.getMessage();
          Log.w("GCM Connection", regmsg);
      }
      // On failure this holds "Error :" plus the exception message; checkRegistration ignores the
      // returned text either way.
      return regmsg;
  }
    private final static void sendRegistrationIq(Context context) throws Exception {
    	// The registration ID is sent under the "email" key
    	final Map<String, String> data = new HashMap<String, String>();
        data.put("email", registrationId);
        Registration toSend = new Registration(data);
        toSend.setType(IQ.Type.get);
        toSend.setTo(XmppConnectionManager.getInstance(context).getAuthenticatedConnection().getServiceName()); 

        // Filtering on the packet ID makes the collector accept only the reply to this request.
        final StanzaCollector collector = XmppConnectionManager.getInstance(context).getAuthenticatedConnection().createStanzaCollectorAndSend(
                new PacketIDFilter(toSend.getPacketID()), toSend);
        // Blocks until the matching reply arrives, and throws if the server answers with an error
        // or no reply comes in time; registerWithGcm catches either case.
        final Registration received = collector.nextResultOrThrow();

        Log.i("GCM Connection", "GCM Registration succeded with code: "+ received.getInstructions());
    }

}
