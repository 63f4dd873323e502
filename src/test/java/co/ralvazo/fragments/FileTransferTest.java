/*
 * Tests file sending and receiving between the signed-in user and a second account, "bob", on the
 * local server, under Robolectric. Test files are written into external storage's DCIM folder and,
 * where the picker has to list them, registered in the media store. Bob's side goes straight
 * through Smack's file-transfer manager, either accepting into a temp file and queuing the final
 * status, or refusing. Transfers and database writes happen on other threads, so the tests block
 * on the done queue or poll the newest message row with timeouts, and idle the main looper so the
 * picker's posted results reach its grid.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.GridView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.FilePickerActivity;
import co.ralvazo.chat.ChatMessageAdapter;
import co.ralvazo.chat.ChatMessageViewHolder;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;
import co.ralvazo.network.FileTransferSender;
import co.ralvazo.play.R;
import co.ralvazo.service.InTouchService;
import co.ralvazo.utils.FileItem;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * JUnit makes a new instance for each test method, so this nanoTime value gives each test its
     * own account names, file names and received path.
     */
    private final String id = Long.toString(System.nanoTime());
    private Application app;
    private String me;
    private XMPPTCPConnection bob;
    private String bobJid;
    private DatabaseManager db;
    /**
     * Bob's accepting listener writes into this temp file; tests read it only after done has
     * reported a status.
     */
    private final File received = new File(System.getProperty("java.io.tmpdir"), "received" + id);
    /**
     * Filled on Smack's listener thread and polled by the test thread with a 30 second limit; an
     * empty poll returns null and fails the status assertion.
     */
    private final BlockingQueue<FileTransfer.Status> done = new LinkedBlockingQueue<FileTransfer.Status>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
        AppConfig.initThumbsDir(app); // as the app's service does
        // signIn returns the user's bare JID; tests add "/Smack" to it when a full JID is needed
        // and use bobJid as the thread key in the message table.
        me = LocalServer.signIn(app, "me" + id);
        db = DatabaseManager.getInstance(app);
        bob = LocalServer.newAccount("bob" + id);
        bobJid = bob.getUser().asBareJid().toString();
    }

    private File file(String name, String text) throws Exception {
        // Puts test files in the DCIM folder of external storage, where the picker's file tab
        // later finds them.
        return file(new File(Environment.getExternalStorageDirectory(), "DCIM"), name, text);
    }

    private File file(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        // The folder is created first because FileOutputStream cannot create missing parents.
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Bob's phone takes (saving to "received", then telling "done") or refuses every file sent to it. */
    private void bobTakesFiles(final boolean take) {
        // The listener runs on Smack's thread: on accept it saves to received, checks isDone every
        // 50 ms, then queues the final status; on refuse it rejects so the sender sees the
        // refusal.
        FileTransferManager.getInstanceFor(bob).addFileTransferListener(new FileTransferListener() {
            @Override
            public void fileTransferRequest(FileTransferRequest request) {
                try {
                    if (take) {
                        IncomingFileTransfer transfer = request.accept();
                        transfer.recieveFile(received);
                        while (!transfer.isDone())
                            Thread.sleep(50);
                        done.add(transfer.getStatus());
                    } else
                        request.reject();
                } catch (Exception e) {
                    // An exception here is raised only on Smack's thread, so the test sees it as
                    // done.poll timing out.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Looks only at the newest row of the thread, up to 150 times 200 ms (30 seconds), and returns
     * it once its status equals the given number; an earlier row with that status does not count,
     * and a timeout returns null.
     */
    private Message2 waitForRow(String thread, int status) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            List<Message2> rows = db.getMessages(thread);
            if (!rows.isEmpty() && rows.get(rows.size() - 1).status == status)
                return rows.get(rows.size() - 1);
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * The picker fills its grid from a worker that posts to the main looper, so each of up to 100
     * rounds sleeps 50 ms and then idles the looper; it returns quietly after 5 seconds even if
     * the grid is still empty.
     */
    private void loaded(FilePickerActivity picker) throws InterruptedException {
        GridView grid = (GridView) picker.findViewById(R.id.filegrids);
        for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pickedFileGoesByTransferToTheOtherPhone() throws Exception {
        bobTakesFiles(true);
        File photo = file("photo" + id + ".jpg", "picture " + id);
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        // Registering the photo in the images store lets the picker, opened on no chosen tab, show
        // it as item 0.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openChat(bobJid, "Bob", -1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The attach button only records a request for a result; the test builds
        // FilePickerActivity from that intent itself and later hands the picker's result back with
        // receiveResult.
        main.findViewById(R.id.attach_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        loaded(picker);
        GridView grid = (GridView) picker.findViewById(R.id.filegrids);
        assertEquals(photo.getName(), ((FileItem) grid.getAdapter().getItem(0)).name);
        // Clicking item 0 sets the result and finishes the picker; the result delivered to main
        // starts the transfer that Bob accepts.
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(FileTransfer.Status.complete, done.poll(30, TimeUnit.SECONDS));
        assertEquals("picture " + id, text(received));
        // After Bob holds the exact bytes, the sender's newest row must reach status 8 with
        // contentType 34.
        Message2 row = waitForRow(bobJid, 8);
        assertNotNull(row);
        assertEquals(34, row.contentType);
    }

    @Test
    public void pickerTabsListTheMediaStoreAndTheFileTabBrowsesStorage() throws Exception {
        File song = file("song" + id + ".mp3", "la");
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DATA, song.getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
        FilePickerActivity picker = Robolectric.setupActivity(FilePickerActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.filegrids);

        // The audio tab lists only the song registered in the audio store; the video tab, with
        // nothing registered, ends up empty once the looper is idled.
        picker.findViewById(R.id.iv_attach_audio).performClick();
        loaded(picker);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(song.getName(), ((FileItem) grid.getAdapter().getItem(0)).name);
        picker.findViewById(R.id.iv_attach_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getAdapter().getCount());

        // The file tab lists storage at once with DCIM first; entering DCIM puts ".." first and
        // the song after it, and clicking the song returns its absolute path as the "file" extra.
        picker.findViewById(R.id.iv_attach_file).performClick();
        assertEquals("DCIM", ((FileItem) grid.getAdapter().getItem(0)).name);
        grid.performItemClick(null, 0, 0);
        assertEquals("..", ((FileItem) grid.getAdapter().getItem(0)).name);
        assertEquals(song.getName(), ((FileItem) grid.getAdapter().getItem(1)).name);
        grid.performItemClick(null, 1, 0);
        assertEquals(song.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void mediaTabListChangesOnlyOnTheMainThread() throws Exception {
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DATA, file("tune" + id + ".mp3", "la").getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
        FilePickerActivity picker = Robolectric.setupActivity(FilePickerActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.filegrids);
        picker.findViewById(R.id.iv_attach_audio).performClick();
        Thread.sleep(1000); // the loader's thread has read the media store
        // The grid is still empty here because the result is waiting on the paused main looper; it
        // appears only when loaded() idles the looper.
        assertEquals(0, grid.getAdapter().getCount());
        loaded(picker);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void fileFromTheOtherPhoneIsStored() throws Exception {
        // The app's connection is made and logged in first so that it is online as "me/Smack" when
        // Bob's transfer starts.
        XmppConnectionManager.getInstance(app).getAuthenticatedConnection();
        OutgoingFileTransfer transfer = FileTransferManager.getInstanceFor(bob)
                .createOutgoingFileTransfer(JidCreate.entityFullFrom(me + "/Smack"));
        transfer.sendFile(file("note" + id + ".txt", "note " + id), "note");

        // The incoming row reaches status 5 with contentType 34, and its body is the path of a
        // stored file holding the sent text.
        Message2 row = waitForRow(bobJid, 5);
        assertNotNull(row);
        assertEquals(34, row.contentType);
        assertEquals("note " + id, text(new File(row.body)));
    }

    @Test
    public void refusedTransferIsUploadedAndTheLinkSentAndDownloaded() throws Exception {
        bobTakesFiles(false);
        // The collector captures every chat message Bob receives, so the test can read what the
        // app sends once Bob refuses the transfer.
        StanzaCollector chats = bob.createStanzaCollector(MessageTypeFilter.CHAT);
        File photo = file("shot" + id + ".jpg", "shot " + id);
        new FileTransferSender(app).sendFile(photo.getAbsolutePath(), null, JidCreate.bareFrom(bobJid), "Bob", 0);

        // When the transfer is refused, the app sends a chat message whose subject is a link under
        // fetchUrl and whose body repeats that subject.
        Message link = chats.nextResult(20000);
        assertTrue(link.getSubject().startsWith(AppConfig.fetchUrl));
        assertEquals(link.getSubject(), link.getBody());
        int sent = db.getMessages(bobJid).get(0).status;
        assertTrue(sent == 0 || sent == 3); // sent, or already acked by the server

        // The row's subject names the sender's local copy; deleting it makes the later check prove
        // the file came back by download and not from the copy.
        new File(db.getMessages(bobJid).get(0).subject).delete();
        // The service is started so the app handles incoming chat messages, and the two-second
        // sleep lets it start before Bob sends.
        Robolectric.buildService(InTouchService.class).create();
        Thread.sleep(2000);
        // Bob echoes the link back as the subject of a chat; the app downloads it and the newest
        // row reaches status 5 with a file of the photo's name and contents.
        Message back = new Message(JidCreate.from(me + "/Smack"), Message.Type.chat);
        back.setBody("look");
        back.setSubject(link.getSubject());
        bob.sendStanza(back);
        Message2 row = waitForRow(bobJid, 5);
        assertNotNull(row);
        assertEquals(photo.getName(), new File(row.subject).getName());
        assertEquals("shot " + id, text(new File(row.subject)));
    }

    @Test
    public void newFileWhoseCopyCannotBeKeptLeavesNoEmptyConversation() throws Exception {
        File photo = file("busy" + id + ".jpg", "busy " + id);
        new File(PhotoUtils.getThumbDir(), photo.getName()).mkdirs(); // a folder stands where the copy goes
        // Because the copy cannot be written, the send must leave no message row at all in the
        // table.
        new FileTransferSender(app).sendFile(photo.getAbsolutePath(), null, JidCreate.bareFrom(bobJid), "Bob", 0);
        assertEquals(0, db.getCursorAll().getCount());
    }

    @Test
    public void failedRowOffersRetryAndSendingRowOffersCancel() throws Exception {
        bobTakesFiles(true);
        Message2 failed = new Message2();
        failed.messageId = "f" + id;
        // a failed row names the copy the sender keeps in the app's folder
        failed.body = file(PhotoUtils.getThumbDir(), "again" + id + ".jpg", "again " + id).getAbsolutePath();
        failed.fromId = me;
        failed.toId = bobJid;
        failed.extra = bobJid;
        failed.contentType = 34;
        failed.direction = 1;
        failed.status = 34;
        // The failed row is saved first so that the adapter built from the database shows it at
        // position 0 with its retry control.
        db.saveMessage(failed);
        ChatMessageAdapter adapter = new ChatMessageAdapter(app, db.getMessages(bobJid));
        ChatMessageViewHolder holder = adapter.createHolder(new FrameLayout(app), 0);
        adapter.bindMessage(holder, 0);
        // Retry sends the kept copy again; Bob accepts it, the bytes match, and the newest row
        // reaches status 8.
        holder.attachRetry.performClick();
        assertEquals(FileTransfer.Status.complete, done.poll(30, TimeUnit.SECONDS));
        assertEquals("again " + id, text(received));
        assertNotNull(waitForRow(bobJid, 8));

        // The same object is saved again under a new id with status 2 and bound alone, so binding
        // shows the cancel control instead of retry.
        failed.messageId = "s" + id;
        failed.status = 2;
        db.saveMessage(failed);
        adapter = new ChatMessageAdapter(app, Collections.singletonList(failed));
        adapter.bindMessage(holder, 0);
        holder.attachCancel.performClick();
        // Cancel stores status 34 for that message, the same value the failed row started with.
        assertEquals(34, db.getStatus(failed.messageId));
    }
}
