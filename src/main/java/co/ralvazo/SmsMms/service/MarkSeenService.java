/*
 * Handles each intent by first marking all messages seen through PhoneNormalizer and then clearing
 * notifications via NotificationHelper. The intent's content is not read.
 */
package co.ralvazo.SmsMms.service;

import android.app.IntentService;
import android.content.Intent;

import co.ralvazo.SmsMms.util.NotificationHelper;
import co.ralvazo.SmsMms.util.PhoneNormalizer;

public class MarkSeenService extends IntentService {

    private final String tag = "MarkSeenService";

    public MarkSeenService() {
        super("MarkSeenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PhoneNormalizer.markAllSeen(this);

        NotificationHelper.clearNotifications(this);

    }
}
