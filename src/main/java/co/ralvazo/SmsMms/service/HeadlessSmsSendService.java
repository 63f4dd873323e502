/*
 * A service that accepts no bindings: onBind returns null and nothing else is overridden.
 */
package co.ralvazo.SmsMms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
