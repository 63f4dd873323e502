/*
 * Imports the device's phone contacts into the local CONTACT table and then asks the XMPP server
 * which of them are registered users, all on its own thread. Each phone-number row of the contacts
 * provider is normalised to a full international number, turned into a JID and stored, and a fixed
 * support entry is written afterwards. The sync step pages through the contacts counted by
 * countNonContacts, submits each page to the server's user search and marks matches as in touch.
 * It then loads vCards for the in-touch contacts to store avatars and nicknames. Progress reaches
 * listeners only through broadcast intents.
 */
package co.ralvazo.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.PhoneUtils;
import co.ralvazo.utils.image.PhotoUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public final class ContactSyncTask extends Thread {

    /**
     * Shared database singleton for this context; every load and sync step reads and writes
     * through it.
     */
    DatabaseManager contactStore;
    private Context context;
    /**
     * Chosen at construction and read once in run(); runTasks acts only on the first task it is
     * given.
     */
    private ContactSyncTask.TaskType taskType;
    private static String TAG = "ContactUtils";

    /**
     * SYNC_CONTACTS already ends with a vCard refresh, so SYNC_VC is the vCard step alone and
     * ALL_TASKS is loading followed by SYNC_CONTACTS.
     */
    public enum TaskType {
        LOAD_CONTACTS, SYNC_CONTACTS, SYNC_VC, ALL_TASKS;
    }

    public ContactSyncTask(Context context, ContactSyncTask.TaskType taskType) {
        this.context = context;
        this.taskType = taskType;
        this.contactStore = DatabaseManager.getInstance(context);
    }

    /**
     * Writes one database row per phone-number row, keyed by the JID derived from the normalised
     * number; numbers that normalise alike get the same JID, which is the primary key of CONTACT.
     */
    private void loadContacts(Context context) {
        /**
         * Load all contacts and then normalise them.
         */
        Log.i(TAG, "loading  contacts... ");

        Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        TimingLogger logger = new TimingLogger(TAG, "loading contacts");
        Cursor contactsCursor = context.getContentResolver().query(contentUri, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, null, null);
        Log.i(TAG, "found contacts " + contactsCursor.getCount());
        // With no rows the cursor is closed and nothing is written, not even the support entry
        // below.
        if (contactsCursor.getCount() < 1) {
            contactsCursor.close();
        } else {
            // May be null when the telephony lookup fails; see getCountryIso.
            String country_iso = this.getCountryIso();
            String country_code = PhoneUtils.getCountryCode(context, country_iso);
            UserPrefs.getInstance(context);
            Log.i(TAG, "found couuntry ISO code " + country_iso + "couuntry code :" + country_code + " from preferences " + UserPrefs.getCountryCode());

            PhoneNumberUtil phoneUtil = PhoneNumberUtil
                    .getInstance();
            UserPrefs.getInstance(context);
            String pref_country_code = UserPrefs.getCountryCode();

            // The cursor is known to be non-empty here, so the do-while reads the first row before
            // advancing.
            contactsCursor.moveToFirst();
            do {
                int type = contactsCursor.getInt(contactsCursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                int displayNameIndex = contactsCursor
                        .getColumnIndex("display_name");
                int dataIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String customLabel = contactsCursor.getString(contactsCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                int contactForUri = contactsCursor.getColumnIndex("_id");
                int versionIndex = contactsCursor.getColumnIndex("version");
                // Turns the numeric TYPE into a display label, using customLabel when the type is
                // the custom one.
                String nativeContactType = (String) ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(context.getResources(), type,
                                customLabel);
                String nativeContactName = contactsCursor
                        .getString(displayNameIndex);
                String no = contactsCursor.getString(dataIndex);
                String cid = contactsCursor.getString(contactForUri);
                String version = contactsCursor.getString(versionIndex);
                String image_uri = contactsCursor.getString(contactsCursor
                        .getColumnIndex("photo_uri"));

                // Numbers shorter than three characters are skipped entirely: no JID, no photo
                // copy and no row.
                if (no.length() >= 3) {
                    String full_number;
                    // Without a preferred country code the number is parsed against the ISO from
                    // getCountryIso; if parsing fails, buildFullNumber is called with the empty
                    // preference instead.
                    if (TextUtils.isEmpty(pref_country_code)) {
                        try {
                            Phonenumber.PhoneNumber l = phoneUtil
                                    .parse(no, country_iso);
                            // Country code followed by national number with no plus sign, e.g. +44
                            // 7911 123456 gives "447911123456".
                            full_number = "" + l.getCountryCode() + l.getNationalNumber();
                        } catch (Exception e) {
                            Log.w(TAG,
                                    "Unable to parse number " + e.getMessage());
                            full_number = ContactUtils.buildFullNumber(pref_country_code,
                                    no);
                        }
                    } else {
                        try {
                            String new_number;
                            // Numbers already carrying an international prefix are passed on
                            // unchanged; others get the preferred code prepended, e.g. code "44"
                            // and "7911123456" become "+447911123456", which parses to
                            // "447911123456" below.
                            if (no.startsWith("+") || no.startsWith("00")) {
                                new_number = no;
                            } else {
                                new_number = "+" + pref_country_code + no;
                            }

                            // with no region the number has to carry its own country code
                            Phonenumber.PhoneNumber l = phoneUtil
                                    .parse(new_number, null);

                            full_number = "" + l.getCountryCode() + l.getNationalNumber();
                        } catch (Exception e) {
                            full_number = ContactUtils.buildFullNumber(pref_country_code,
                                    no);

                        }
                    }

                    String local_xmpp_jid = ContactUtils
                            .toJid(full_number);
                    Log.i(TAG, nativeContactName + " / " + no + " / "
                            + nativeContactType + " / " + cid + " / " + version
                            + " =>" + local_xmpp_jid);

                    // if we do not have an existing photo for that user,
                    // copy the one from the device contact
                    if (TextUtils.isEmpty(PhotoUtils.getThumbPath(local_xmpp_jid))) {

                        Log.i(TAG, "No existing thumbnail for "
                                + local_xmpp_jid);

                        // A contact without a device photo has a null photo_uri and gets no
                        // thumbnail here; syncVCards can supply one later from the server avatar.
                        if (image_uri != null) {
                            PhotoUtils.copyUriToFile(context, image_uri,
                                    local_xmpp_jid);
                        }
                    }

                    // ISINTOUCH is not set, so a newly inserted row takes the column default 'N'
                    // until a search match marks it through markInTouch.
                    ContentValues localContentValues = new ContentValues();
                    localContentValues
                            .put("CONTACTS_FULL_NUMBER",
                                    full_number);
                    localContentValues.put("CONTACTS_NUMBER", no);
                    localContentValues.put("CONTACTS_NAME",
                            nativeContactName);
                    localContentValues.put("TYPE",
                            nativeContactType);
                    localContentValues.put("VERSION", version);
                    localContentValues.put("CONTACTID", cid);
                    localContentValues.put("JID",
                            local_xmpp_jid);
                    localContentValues.put("IMAGE_URI", image_uri);

                    contactStore.insertOrUpdate("CONTACT",
                            localContentValues);

                }
            } while (contactsCursor.moveToNext());

            // After the loop a fixed support contact is written with ISINTOUCH already 'Y', so it
            // starts out flagged without any server search; its JID is built from the configured
            // server host.
            ContentValues localContentValues = new ContentValues();
            localContentValues
                    .put("CONTACTS_NUMBER", "team");
            localContentValues.put("CONTACTS_NAME",
                    "Example Support");
            localContentValues.put("ISINTOUCH", "Y");
            localContentValues.put("TYPE", "mobile");
            localContentValues.put("VERSION", "1");
            localContentValues.put("CONTACTID", "team");
            localContentValues.put("JID", "team@" + AppConfig.serverHost);

            contactStore.replaceRow("CONTACT", localContentValues);

            contactsCursor.close();
            // TimingLogger only prints when its tag is enabled for VERBOSE logging.
            logger.dumpToLog();

        }
    }

    /**
     * Any exception from the telephony service or PhoneUtils is swallowed and null returned; with
     * a null region libphonenumber only accepts numbers written with a leading '+', so other
     * numbers then reach the buildFullNumber fallback.
     */
    private String getCountryIso() {
        String pref_country_iso = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            pref_country_iso = PhoneUtils.getCountryIso(telephonyManager);
        } catch (Exception e) {
        }
        return pref_country_iso;
    }


    /**
     * Runs the server search in pages and then the vCard refresh; every exception, including a
     * failed connection, ends here as a single warning.
     */
    private void syncContacts(Context context) {
        try {

            int total_contacts = contactStore.countNonContacts();
            int i = 0;
            int max_page_items = 50;
            // Zero means nothing to search: listeners still get the sync broadcast and no
            // connection is requested.
            if (0 == total_contacts) {
                context.sendBroadcast(new Intent(
                        "KRONOS_ACTION_CONTACTSYNC"));
            } else {
                XmppConnectionManager localXmppManager = XmppConnectionManager.getInstance(context);
                XMPPTCPConnection xmppConnection = localXmppManager.getAuthenticatedConnection();
                // the search query is sent in pages of max_page_items

                while (i < total_contacts) {

                    // The boolean result is ignored, so a failed page does not stop the pages
                    // after it.
                    syncSearchPage(context, i, max_page_items, xmppConnection);
                    i += max_page_items;
                }
            }

            // Reached after the paging whether or not any page matched, so contacts marked in
            // touch just now are included.
            syncVCards(context);

        } catch (Exception e) {
            Log.w(TAG, "Error syncing contacts " + e.getMessage());
        }

    }

    /**
     * Returns false only when the search throws; a null or blank page sends no request and still
     * counts as success.
     */
    private boolean syncSearchPage(Context context, int offset, int max_per_page, XMPPConnection xmppConnection) {
        String other_contacts;
        boolean searchOk;

        UserPrefs.getInstance(context);
        other_contacts = contactStore.getOtherJids(UserPrefs.getJid(), offset,
                max_per_page);

        // Either way the branch ends with the sync broadcast, so listeners hear once per page.
        if (other_contacts != null && other_contacts.trim().length() >= 1) {

            try {

                UserSearchManager userSearchManager = new UserSearchManager(xmppConnection);
                // Create a new form to submit a search
                Form searchForm = new Form(DataForm.Type.submit);
                // A multi-line text field carries the whole page string as the one search answer.
                FormField searchField = new FormField("search");
                searchField.setType(FormField.Type.text_multi);

                searchForm.addField(searchField);
                searchForm.setAnswer("search", other_contacts);

                // The search service is addressed as the bare server host domain.
                org.jxmpp.jid.DomainBareJid searchService = JidCreate.domainBareFrom(AppConfig.serverHost);
                // Get the search results
                ReportedData data = userSearchManager.getSearchResults(
                        searchForm, searchService);

                if (data != null && data.getRows() != null) {
                    for (ReportedData.Row row : data.getRows()) {

                        // If a row holds several jid values, the last one wins.
                        Iterator<?> values = row.getValues("jid").iterator();
                        String tjid = null;
                        while (values.hasNext()) {
                            tjid = values.next().toString();
                        }

                        values = row.getValues("number").iterator();
                        boolean isContact = false;
                        while (values.hasNext()) {
                            // Boolean.parseBoolean is true only for "true" in any letter case, so
                            // any other value, or no number value at all, leaves the contact
                            // unmarked.
                            isContact = Boolean.parseBoolean(values.next().toString());
                        }
                        if (isContact && tjid != null) {
                            contactStore.markInTouch(tjid);
                        }

                    }
                }
                searchOk = true;
            } catch (Exception e) {
                Log.w(TAG, "error in subsync contacts " + e.getMessage());
                searchOk = false;
            }


            context.sendBroadcast(new Intent("KRONOS_ACTION_CONTACTSYNC"));
        } else {

            context.sendBroadcast(new Intent("KRONOS_ACTION_CONTACTSYNC"));
            searchOk = true;

        }
        return searchOk;
    }

    /**
     * Connection errors propagate to the caller, while a failure for one contact is logged and the
     * loop moves on to the next.
     */
    private void syncVCards(Context context) throws Exception {


        JSONArray all_contacts = this.contactStore.getInTouchContactsJson();

        XmppConnectionManager localXmppManager = XmppConnectionManager.getInstance(context);
        XMPPTCPConnection xmppConnection = localXmppManager.getAuthenticatedConnection();

        VCardManager localVCardManager = VCardManager.getInstanceFor(xmppConnection);

        for (int x = 0; x < all_contacts.length(); x++) {
            try {
                JSONObject contact = all_contacts.getJSONObject(x);

                String local_xmpp_jid = contact.getString("JID");


                BareJid mjid = JidCreate.bareFrom(local_xmpp_jid);


                // The cast throws for a JID without a local part; the catch below then skips only
                // that contact.
                VCard vcard = localVCardManager.loadVCard((EntityBareJid) mjid);
                // Image path and nickname are stored only when the vCard has an avatar; contacts
                // without one keep their old nickname.
                if (vcard.getAvatar() != null) {
                    Log.i(TAG, "Upating vcard for JID:" + mjid + " vcard is " + vcard.getAvatarMimeType());
                    String image_uri = PhotoUtils.saveThumbnail(local_xmpp_jid, vcard.getAvatar());
                    this.contactStore.updateContactImage(local_xmpp_jid, image_uri);
                    String nickname = vcard.getNickName();
                    this.contactStore.updateContactNick(local_xmpp_jid, nickname);

                    // One update broadcast per contact whose avatar was saved.
                    context.sendBroadcast(new Intent("KRONOS_ACTION_CONTACTUPDATE"));
                }
            } catch (Exception e) {
                Log.w(TAG, "error in subsync VCARD contacts " + e.getMessage());
            }
        }
    }


    /**
     * An empty array or a null entry throws inside the try and is logged like any other failure.
     */
    protected void runTasks(ContactSyncTask.TaskType... tasks) {
        try {
            switch (tasks[0]) {
                // Loading runs before syncing so the search pages cover the contacts just
                // imported.
                case ALL_TASKS:
                    this.loadContacts(this.context);
                    syncContacts(this.context);
                    break;
                case LOAD_CONTACTS:
                    this.loadContacts(this.context);
                    break;
                case SYNC_CONTACTS:
                    syncContacts(this.context);
                    break;
                case SYNC_VC:
                    syncVCards(this.context);
                    break;
                default:
            }
            return;
        } catch (Exception e) {
            Log.w(TAG, "error in backgrond sync contacts " + e.getMessage());
        }
    }

    @Override
    public void run() {
        // The thread has no Runnable target, so super.run() does nothing; the work is done by
        // runTasks on this thread once start() is called.
        super.run();

        this.runTasks(taskType);


    }
}
