package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stands in for Google Cloud Messaging: registering gives a new registration id, and a push
 * intent's type is read from its "message_type" extra ("gcm" when absent), as in GCM.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) {
        // A new random id on each call, with no network registration and no IOException.
        return UUID.randomUUID().toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
