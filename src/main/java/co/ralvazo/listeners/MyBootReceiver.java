/*
 * On the broadcast it receives, starts InTouchService if a username and a password are both saved;
 * otherwise it does nothing.
 */
package co.ralvazo.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.ralvazo.main.UserPrefs;
import co.ralvazo.service.InTouchService;

public class MyBootReceiver extends BroadcastReceiver {
    public MyBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UserPrefs.getInstance(context);
        String userName = UserPrefs.getUsername();
        String password = UserPrefs.getPassword();
        // TextUtils.isEmpty is true for both null and "", so missing credentials mean the service
        // is not started.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            //start InTouch service
            Intent serviceIntent = new Intent(context, InTouchService.class);
            context.startService(serviceIntent);
        }

    }
}
