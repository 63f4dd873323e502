/*
 * Keeps one shared contact object per SMS address in a static map, so every caller asking for the
 * same address gets the same object and sees a lookup done by any of them. init must run first,
 * because reload resolves the address through the stored context's content resolver. get makes a
 * placeholder with an empty name and runs reload only when the caller allows blocking; reload asks
 * the contacts phone lookup for the display name and photo URI and decodes the photo into memory.
 */
package co.ralvazo.SmsMms.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One contact of an SMS thread, found by address in the phone's contacts. One object per address
 * is kept; its name stays empty until it is looked up.
 */
public class AvatarFactory {
    private static final String TAG = "AvatarFactory";
    /**
     * Keyed by the address string exactly as given, so two spellings of one number are two entries
     * with separate lookups.
     */
    private static final Map<String, AvatarFactory> contacts = new HashMap<>();
    private static Context context;

    private final String address;
    /**
     * An empty name marks a contact not yet looked up; reload always replaces it with the name
     * found or the address.
     */
    private String name = "";
    private Bitmap photo;

    private AvatarFactory(String address) {
        this.address = address;
    }

    /** Keeps the application context for the lookups and starts with no contacts known. */
    public static synchronized void init(Context context) {
        AvatarFactory.context = context.getApplicationContext();
        contacts.clear();
    }

    /** The contact for this address; with canBlock it is looked up now if it was not yet. */
    public static synchronized AvatarFactory get(String address, boolean canBlock) {
        AvatarFactory contact = contacts.get(address);
        if (contact == null) {
            contact = new AvatarFactory(address);
            contacts.put(address, contact);
        }
        // The lookup runs while the class lock is held, so concurrent get calls wait for it. An
        // empty address still gives an empty name after reload, so it is looked up again on every
        // blocking get.
        if (canBlock && contact.name.isEmpty()) {
            contact.reload();
        }
        return contact;
    }

    public static AvatarFactory create(String address, boolean canBlock) {
        return get(address, canBlock);
    }

    /** Looks the address up: the contact's name and photo, or the address as name. */
    public void reload() {
        String found = null;
        Bitmap bitmap = null;
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                found = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI));
                if (photoUri != null) {
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        // An unreadable photo leaves bitmap null, but the name found is still
                        // kept.
                        Log.w(TAG, "No photo for " + address, e);
                    }
                }
            }
            cursor.close();
        }
        // With no cursor, no matching row or a null name, the address itself becomes the name, so
        // an unknown number shows as that number.
        name = (found != null) ? found : address;
        photo = bitmap;
    }

    /** The contact's photo, or defaultAvatar when it has none. */
    public Drawable getAvatar(Context context, Drawable defaultAvatar) {
        return (photo != null) ? new BitmapDrawable(context.getResources(), photo) : defaultAvatar;
    }

    public Drawable toDrawable(Context context, Drawable defaultAvatar) {
        return getAvatar(context, defaultAvatar);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return getName();
    }

    public String getAddress() {
        return address;
    }
}
