/*
 * Answers an incoming SIP call from the broadcast intent straight away, with no user action. It
 * then starts audio on the speaker and unmutes if needed. The listener also answers when ringing
 * is reported. On any exception the call is closed if one was taken.
 */
package co.ralvazo.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;

public class IncomingCallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        SipAudioCall incomingCall = null;
        try
        {
            SipAudioCall.Listener listener = new SipAudioCall.Listener()
            {
                @Override
                public void onRinging(SipAudioCall call, SipProfile caller)
                {
                    try
                    {
                        // The 30 is the answer timeout in seconds.
                        call.answerCall(30);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            };
            incomingCall = SipManager.newInstance(context).takeAudioCall(intent, listener);

            // The call is answered here as well as in onRinging, with the same timeout.
            incomingCall.answerCall(30);
            incomingCall.startAudio();
            incomingCall.setSpeakerMode(true);
            // toggleMute flips the state, so it is called only when the call is muted, and the
            // call always ends up unmuted.
            if (incomingCall.isMuted())
            {
                incomingCall.toggleMute();
            }


        } catch (Exception e)
        {
            e.printStackTrace();
            // The call is still null if takeAudioCall threw, so there is nothing to close.
            if (incomingCall != null)
            {
                incomingCall.close();
            }
        }
    }
}
