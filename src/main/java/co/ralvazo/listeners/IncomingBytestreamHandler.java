/*
 * Answers every incoming bytestream request it is given with a refusal and logs the request's
 * session id and sender.
 */
package co.ralvazo.listeners;

import android.util.Log;

import org.jivesoftware.smackx.bytestreams.BytestreamListener;
import org.jivesoftware.smackx.bytestreams.BytestreamRequest;

/**
 * Takes the SOCKS5 bytestream requests that no file transfer asked for. Files come in through
 * FileTransferHandler (Smack's file transfer opens its own bytestreams and keeps them from this
 * listener), and the app opens no other bytestreams, so these are refused at once.
 */
public class IncomingBytestreamHandler implements BytestreamListener {

    @Override
    public void incomingBytestreamRequest(BytestreamRequest request) {
        Log.i("KronosKonnection", "Refusing bytestream " + request.getSessionID() + " from " + request.getFrom());
        try {
            // reject answers the requester with an error, so the other side learns the stream was
            // refused instead of waiting.
            request.reject();
        } catch (Exception e) {
            Log.w("KronosKonnection", "Error refusing bytestream " + e.getMessage());
        }
    }
}
