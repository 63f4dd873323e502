/*
 * Shows a popup reply screen for one conversation, either an XMPP chat or an SMS thread, chosen by
 * the "is_xmpp" intent extra. onCreate copies the extras into static fields, builds the matching
 * list adapter and the emoji popup, then starts loader 0; onCreateLoader picks an XMPP or SMS
 * cursor, and bindCursor fills the toolbar title and avatar and, for SMS, hands the cursor to the
 * adapter. The send button sends the trimmed text over the chosen channel and closes the popup,
 * which also closes on pause unless a result is pending or the configuration is changing.
 */
package co.ralvazo.ui.popup;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.model.Conversation;
import co.ralvazo.SmsMms.data.ConversationLoader;
import co.ralvazo.SmsMms.data.MessageUris;
import co.ralvazo.SmsMms.prompt.DefaultSmsPrompt;
import co.ralvazo.SmsMms.sending.MessageDraft;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.SmsMms.ui.SmoothScrollLinearLayoutManager;
import co.ralvazo.chat.ChatAdapter;
import co.ralvazo.chat.ChatMessageAdapter;
import co.ralvazo.custom.emojicon.EmojiGrid;
import co.ralvazo.custom.emojicon.EmojiPopup;
import co.ralvazo.database.ContactCursorLoader;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.model.Contact;
import co.ralvazo.model.Message2;
import co.ralvazo.play.R;
import co.ralvazo.ui.base.BaseActivity;
import co.ralvazo.ui.message.ChatMessages;
import co.ralvazo.utils.CursorUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.messaging.TextSender;

import com.bumptech.glide.Glide;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class IMReplyActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnDismissListener {
    /**
     * Static conversation state copied from the intent in onCreate and read by the loader, adapter
     * setup and send listener; being static, it is shared by every instance of this activity.
     */
    public static boolean isXmpp;
    public static String threadId;
    public static String messageId;
    public static String userId;
    public static String userName;
    public static int msgType;
    public static boolean resumed = false;
    private static EmojiPopup emojiconPopup;
    /**
     * Either a ChatMessageAdapter for XMPP or a ChatAdapter for SMS; bindCursor casts it to
     * ChatAdapter only on the SMS path.
     */
    private static RecyclerView.Adapter adapter;
    public Contact xmppContact;
    public AvatarFactory smsContact;
    public DatabaseManager xmppDatabase;
    private String tag = "IMReplyActivity";
    private CircleImageView avatar;
    private TextView titleView;
    private RecyclerView messageList;
    private Cursor cursor;
    /**
     * Assigned only here, so the SMS loader always restricts rows to unread messages.
     */
    private boolean unreadOnly = true;
    /**
     * Set when another activity is started for a result and cleared in onResume; while set, send
     * taps are ignored and onPause leaves the popup open.
     */
    private boolean waitingForResult = false;
    private ImageButton sendButton;
    private ImageButton emojiButton;
    private AvatarLoader avatarLoader;

    private Conversation recipients;
    private ConversationLoader smsThread;
    /**
     * Static so the static EmojiconInsertListener and BackspaceListener can edit it without an
     * activity reference.
     */
    private static EmojiconEditText inputField;

    private SmsSender smsSender;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class inflates R.layout.activity_reply here, so every findViewById below
        // depends on this call coming first.
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        isXmpp = extras.getBoolean("is_xmpp", false);
        threadId = extras.getString("thread_id");
        messageId = extras.getString("message_id");

        if (isXmpp ) {
            userId = extras.getString("userId");
            userName = extras.getString("userName");
            msgType = extras.getInt("msgType",0);
        } else {
            // thread_id must parse as a decimal long; any other value, including a missing extra,
            // makes Long.parseLong throw and onCreate fail.
            smsThread = ConversationLoader.get(this, Long.parseLong(threadId), false);
            recipients = new Conversation(this, Long.parseLong(threadId));
        }
        smsSender = new SmsSender(this);

        avatar = (CircleImageView) findViewById(R.id.toolbar_image);
        titleView = (TextView) findViewById(com.rey.material.R.id.title);
        messageList = (RecyclerView) findViewById(R.id.contentView);
        sendButton = (ImageButton) findViewById(R.id.textSendButton);
        emojiButton = (ImageButton) findViewById(R.id.emojiButton);
        inputField = (EmojiconEditText) findViewById(R.id.textinput);
        sendButton.setOnClickListener(sendClickListener);

        xmppDatabase = DatabaseManager.getInstance(this);
        avatarLoader = new AvatarLoader(this);
        SmoothScrollLinearLayoutManager mLinearLayoutManager = new SmoothScrollLinearLayoutManager(this);
        // Stacking from the end anchors the list at its bottom, where the SMS loader's ascending
        // date order puts the newest messages.
        mLinearLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(mLinearLayoutManager);
        setupAdapter(messageList);

        emojiButton.setImageDrawable(null);
        emojiButton.setImageResource(R.drawable.ic_action_smiley);
        // The popup is anchored to the window's decor view, and its listeners are wired before the
        // emoji button can open it.
        emojiconPopup = new EmojiPopup(getWindow().getDecorView(), this);
        emojiconPopup.trackKeyboardSize();
        emojiconPopup.setOnEmojiSelectedListener(new EmojiconInsertListener());
        emojiconPopup.setOnBackspaceListener(new BackspaceListener());
        emojiconPopup.setOnDismissListener(new SmileyDismissListener(emojiButton));
        emojiconPopup.setOnKeyboardListener(new KeyboardVisibilityListener(emojiconPopup));
        emojiButton.setOnClickListener(emojiClickListener);

        // Started last because onCreateLoader reads isXmpp, userId, messageId and recipients, all
        // set above.
        initLoader();
    }

    private void setupAdapter(RecyclerView rv) {
        if (isXmpp) {
            // XMPP messages are read once from the database here; bindCursor never replaces this
            // adapter's data.
            List<Message2> chatMessages = DatabaseManager.getInstance(this).getMessagesForJid(userId);
            adapter = new ChatMessageAdapter(this, chatMessages);
            messageList.setAdapter(adapter);
        } else {
            // The SMS adapter gets its rows later, when bindCursor passes it the loaded cursor.
            adapter = new ChatAdapter(this, recipients.getAddress(),
                    recipients.loadRecipients(true));
            messageList.setAdapter(adapter);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reply;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    private void initLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // threadId is cleared on pause and set again on resume. The popup closes unless a started
        // activity's result is pending or the activity is being recreated for a configuration
        // change.
        resumed = false;
        threadId = "";
        if (!waitingForResult && !isChangingConfigurations()) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        // Restores the thread id that onPause cleared, taking it again from the launching intent.
        threadId = getIntent().getStringExtra("thread_id");

        // Any pending result has returned by now, so the next pause finishes the popup again.
        waitingForResult = false;

    }

    @Override
    public void finish() {
        // Closes the stored cursor before the activity goes away; the zero transition below
        // removes the exit animation.
        closeCursor();
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while another activity's result is pending.
            if (!waitingForResult) {
                // SMS replies need this app to be the default SMS app; otherwise the prompt is
                // shown and nothing is sent. XMPP replies skip that check.
                if (isXmpp || DefaultSmsPrompt.isDefaultSmsApp(IMReplyActivity.this)) {
                    String message = inputField.getText().toString().trim();
                    // Text that is empty or only whitespace after trimming is ignored and the
                    // popup stays open.
                    if (!message.isEmpty()) {
                        // These locals hold the sender's own id and nickname and shadow the static
                        // fields, which hold the recipient and are reached below as
                        // IMReplyActivity.userId and IMReplyActivity.userName.
                        String userId = UserPrefs.getJid();
                        String userName = UserPrefs.getNickName();
                        inputField.setText("");
                        if (!isXmpp) {
                            MessageDraft draft = new MessageDraft(message, recipients.getAddress());
                            // threadId holds a value here because clicks arrive while resumed,
                            // after onResume restored it.
                            smsSender.send(draft, Long.parseLong(threadId));
                        } else {
                            // Builds the outgoing XMPP message with a fresh id, both parties and
                            // the current time; the recipient id goes into both toId and extra.
                            Message2 newMsg = new Message2();
                            newMsg.body = message;
                            newMsg.messageId = IdUtils.generateId();
                            newMsg.fromId = userId;
                            newMsg.fromName = userName;
                            newMsg.toId = IMReplyActivity.userId;
                            newMsg.extra = IMReplyActivity.userId;
                            newMsg.toName = IMReplyActivity.userName;
                            newMsg.msgType = IMReplyActivity.msgType;
                            newMsg.contentType = 0;
                            newMsg.timestamp = System.currentTimeMillis();
                            newMsg.direction = 1;
                            newMsg.status = 2;
                            // The shared thread-pool executor lets several sends run at once
                            // instead of queueing on AsyncTask's serial default; no parameters are
                            // passed.
                            new TextSender(newMsg, IMReplyActivity.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                        // Both paths close the popup once the send has been started.
                        finish();
                    }
                } else {
                    DefaultSmsPrompt.show(IMReplyActivity.this, true);
                }
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null selection would return every message; with unreadOnly only rows whose read column
        // is 0 are kept.
        String selection = unreadOnly ? "read = 0" : null;
        // XMPP rows come from ContactCursorLoader for the user and message id. SMS rows come from
        // the conversations uri with the thread id appended, for thread 42 CONVERSATIONS_URI/42,
        // using ChatMessages.PROJECTION sorted by normalized_date ascending.
        return isXmpp
                ? new ContactCursorLoader(this, userId, messageId)
                : new CursorLoader(this, Uri.withAppendedPath(MessageUris.CONVERSATIONS_URI, "" + recipients.getThreadId()), ChatMessages.PROJECTION, selection, null, "normalized_date ASC");
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty result changes nothing: title, avatar, adapter and stored cursor stay as
        // they were, so with unreadOnly a thread with no unread messages is not bound.
        if (cursor != null && cursor.moveToFirst()) {
            if (isXmpp) {
                xmppContact = xmppDatabase.getContact(userId);
                if (xmppContact == null) {
                    Log.e(tag, "Cannot resolve contact");
                } else {
                    // The title prefers the nickname, then the name, then the number; a null or
                    // empty nickname with a non-empty name shows the name.
                    String title =
                            (xmppContact.nickName != null && !xmppContact.nickName.isEmpty())
                                    ? xmppContact.nickName
                                    : (xmppContact.name != null && !xmppContact.name.isEmpty())
                                    ? xmppContact.name
                                    : xmppContact.number;
                    // imageUri is treated as a file path; a null path or a missing file falls back
                    // to the default profile image.
                    if (xmppContact.imageUri != null) {
                        File file = new File(xmppContact.imageUri);
                        if (file.exists()) {
                            Glide.with(this).load(file).into(avatar);
                        } else {
                            avatar.setImageResource(R.drawable.profile);
                        }
                    } else {
                        avatar.setImageResource(R.drawable.profile);
                    }
                    titleView.setText(title);
                }
            } else {
                ((ChatAdapter) adapter).changeCursor(cursor);
                smsContact = AvatarFactory.get(recipients.getAddress(), false);
                if (smsContact == null) {
                    Log.e(tag, "Cannot resolve contact");
                } else {
                    // With no avatar drawable the default profile image is shown, and an empty
                    // name also asks the contact to reload.
                    Drawable temp = smsContact.getAvatar(this, null);
                    if (temp == null) {
                        if (smsContact.getName().isEmpty()) {
                            smsContact.reload();
                        }
                        avatar.setImageResource(R.drawable.profile);
                    } else {
                        avatar.setImageDrawable(temp);
                    }
                    titleView.setText(smsContact.getName());
                }

            }

            // Kept only after a non-empty result, so closeCursor can close it on finish or loader
            // reset.
            this.cursor = cursor;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        closeCursor();
    }

    public void closeCursor() {
        // Closes only a cursor that CursorUtils.isValid accepts, then always drops the reference,
        // so repeated calls have nothing left to close.
        if (CursorUtils.isValid(cursor)) {
            cursor.close();
        }
        cursor = null;
    }

    public static void exitApp() {
        System.exit(0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        // Marks a result as pending so the coming onPause keeps the popup open; the fade-in is
        // used as the enter transition.
        waitingForResult = true;
        overridePendingTransition(com.rey.material.R.anim.abc_fade_in, 0);
    }

    private static class SmileyDismissListener implements PopupWindow.OnDismissListener {
        private final ImageButton button;

        public SmileyDismissListener(ImageButton button) {
            this.button = button;
        }

        @Override
        public void onDismiss() {
            // Runs on every dismissal, whatever its cause, and puts the smiley icon back in place
            // of the keyboard icon.
            button.setImageDrawable(null);
            button.setImageResource(R.drawable.ic_action_smiley);
        }
    }

    private static class KeyboardVisibilityListener implements EmojiPopup.EmojiPopupListener {
        private final EmojiPopup popup;

        public KeyboardVisibilityListener(EmojiPopup popup) {
            this.popup = popup;
        }

        @Override
        public void onKeyboardOpen(int height) {
        }

        @Override
        public void onKeyboardClose() {
            // When the keyboard closes while the popup is showing over it, the popup is dismissed
            // as well.
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    private static class EmojiconInsertListener implements EmojiGrid.EmojiSelectListener {
        @Override
        public void onEmojiSelected(Emojicon emojicon) {
            if (emojicon != null) {
                // append changes the field's own Editable and returns it; setting it back and
                // moving the selection to its length leaves the caret after the emoji, which is
                // always added at the end of the text rather than at the caret.
                Editable endText = inputField.getText().append(emojicon.getEmoji());
                inputField.setText(endText);
                inputField.setSelection(endText.length());
            }
        }
    }

    private static class BackspaceListener implements EmojiPopup.EmojiBackspaceListener {
        @Override
        public void onBackspace(View v) {
            // A synthetic DEL key-down flagged as coming from the soft keyboard, so the field
            // deletes as if backspace had been pressed; no key-up is sent.
            KeyEvent event =
                    new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputField.dispatchKeyEvent(event);
        }

    }

    private View.OnClickListener emojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A showing popup is dismissed. With the keyboard open, the popup is shown over it;
            // otherwise the field takes focus, the keyboard is requested and the popup waits for
            // it to open. Both opening cases swap in the keyboard icon and set a multi-line,
            // sentence-capitalized text input type, the first also turning suggestions off.
            if (!emojiconPopup.isShowing()) {
                if (emojiconPopup.isKeyboardOpen()) {
                    emojiconPopup.showOverKeyboard();
                    emojiButton.setImageDrawable(null);
                    emojiButton.setImageResource(R.drawable.ic_action_keyboard);
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    inputField.setFocusableInTouchMode(true);
                    inputField.requestFocus();
                    emojiconPopup.showWhenKeyboardOpens();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) IMReplyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    emojiButton.setImageDrawable(null);
                    emojiButton.setImageResource(R.drawable.ic_action_keyboard);
                    inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_CLASS_TEXT);
                }
            } else {
                emojiconPopup.dismiss();
            }
        }
    };
}
