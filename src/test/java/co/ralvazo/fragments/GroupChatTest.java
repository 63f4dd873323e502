/*
 * Covers group chats against the local server: building a room through CreateGroup,
 * AddGroupParticipants and AddedGroupParticipants, accepting another account's invitation, keeping
 * ticks across a search, and refusing to go on without a name or a member. Robolectric records
 * started activities without launching them, so each screen is built by hand from the intent the
 * one before it started. Contacts are written straight into the CONTACT table. A second account,
 * "bob", plays the other member through Smack's MUC API, and work on both sides is awaited by
 * polling the database or blocking queues with timeouts.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.group.AddGroupParticipants;
import co.ralvazo.activities.group.AddedGroupParticipants;
import co.ralvazo.activities.group.CreateGroup;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;
import co.ralvazo.play.R;
import co.ralvazo.service.InTouchService;
import co.ralvazo.utils.group.GroupInviter;
import co.ralvazo.utils.messaging.TextSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * JUnit makes a new instance per test, so account, room and message ids built from this value
     * differ between tests.
     */
    private final String id = Long.toString(System.nanoTime());
    private Application app;
    private String me;
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        app = RuntimeEnvironment.getApplication();
        me = LocalServer.signIn(app, "me" + id);
        db = DatabaseManager.getInstance(app);
    }

    /**
     * Marks each contact in touch so it appears in the participant picker; the number is "555"
     * plus the name's length, so Bob gets "5553" and Carl "5554".
     */
    private void contact(String name, String jid) {
        ContentValues cv = new ContentValues();
        cv.put("CONTACTS_NAME", name);
        cv.put("CONTACTS_NUMBER", "555" + name.length());
        cv.put("JID", jid);
        cv.put("ISINTOUCH", "Y");
        db.replaceRow("CONTACT", cv);
    }

    private static List<String> bodies(List<Message2> messages) {
        List<String> bodies = new ArrayList<String>();
        for (Message2 message : messages)
            bodies.add(message.body);
        return bodies;
    }

    /**
     * Polls up to 100 times every 200 ms (20 seconds) until the thread holds at least count rows,
     * then returns whatever is stored, so a timeout shows up as the caller's index or assertion
     * failing.
     */
    private List<Message2> waitForMessages(String thread, int count) throws InterruptedException {
        for (int i = 0; i < 100 && db.getMessages(thread).size() < count; i++)
            Thread.sleep(200);
        return db.getMessages(thread);
    }

    @Test
    public void newGroupIsCreatedConfiguredAndInvitedAndCarriesMessages() throws Exception {
        XMPPTCPConnection bob = LocalServer.newAccount("bob" + id);
        String bobJid = bob.getUser().asBareJid().toString();
        contact("Bob", bobJid);
        contact("Carl", "carl" + id + "@localhost");
        // Filled on Smack's thread when Bob is invited; the test polls it with a 20 second limit.
        final BlockingQueue<MultiUserChat> invited = new LinkedBlockingQueue<MultiUserChat>();
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation) {
                invited.add(room);
            }
        });

        ActivityController<MainActivity> chats = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = chats.get();
        // The listener acts on the clicked view's id, so a plain View given the new-group button's
        // id sends it down that path, which starts CreateGroup.
        View newGroup = new View(main);
        newGroup.setId(R.id.btn_new_group_chat);
        new ChatsFragment.FabClickListener(main).onClick(newGroup);
        chats.pause(); // under the group screens
        // The name is entered with spaces around it; the stored group name is later "Team", so it
        // is trimmed before it is saved.
        CreateGroup create = Robolectric.buildActivity(CreateGroup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) create.findViewById(R.id.create_room_name)).setText(" Team ");
        create.onNextClick(null);
        Intent next = shadowOf(create).getNextStartedActivity();
        // SENDER_ID on the next intent carries the room JID, which is the thread key for the
        // group's messages and info.
        String room = next.getStringExtra("SENDER_ID");

        AddGroupParticipants picker = Robolectric.buildActivity(AddGroupParticipants.class, next).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.intouch_contact_list_container);
        // Both in-touch contacts are listed; searching "bo" leaves only Bob, and clicking position
        // 0 ticks him.
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.searchfield)).setText("bo");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.onCreateClick(null);
        AddedGroupParticipants added = Robolectric.buildActivity(AddedGroupParticipants.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // The last create starts room setup, and idling lets its posted steps run; all three
        // screens must finish, the group info must hold the name "Team", and the first message
        // must be the groupSetup text.
        added.onCreateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(create.isFinishing() && picker.isFinishing() && added.isFinishing());
        assertEquals("Team", db.getGroupInfoJson(room).getString("group_name"));
        assertEquals(app.getString(R.string.groupSetup), bodies(db.getMessages(room)).get(0));
        // Main is resumed only after the group exists, so its chat list reloads and shows the one
        // new conversation.
        chats.resume();
        RecyclerView chatList = (RecyclerView) main.findViewById(R.id.chats_list);
        LocalServer.await(() -> chatList.getAdapter().getItemCount() == 1);

        // Bob's invitation names the same room, which the server reports as named Team,
        // members-only and persistent.
        MultiUserChat bobRoom = invited.poll(20, TimeUnit.SECONDS);
        assertEquals(room, bobRoom.getRoom().toString());
        RoomInfo info = MultiUserChatManager.getInstanceFor(bob).getRoomInfo(bobRoom.getRoom());
        assertEquals("Team", info.getName());
        assertTrue(info.isMembersOnly() && info.isPersistent());
        // Reads the app's "intouch" database directly: Bob's member row for the room must have
        // group_status 1.
        Cursor member = app.openOrCreateDatabase("intouch", 0, null).rawQuery(
                "SELECT group_status FROM GROUP_MEMBERS_TABLE WHERE group_id = ? AND group_member = ?", new String[] {room, bobJid});
        assertTrue(member.moveToFirst());
        assertEquals(1, member.getInt(0));
        member.close();

        // The service is started so incoming group messages get stored; Bob joins with his bare
        // JID as nickname, and his message must become row 1, after the setup row, with msgType 1.
        Robolectric.buildService(InTouchService.class).create();
        bobRoom.join(Resourcepart.from(bobJid));
        bobRoom.sendMessage("hello team");
        List<Message2> messages = waitForMessages(room, 2);
        assertEquals("hello team", messages.get(1).body);
        assertEquals(1, messages.get(1).msgType);

        Message2 mine = new Message2();
        mine.body = "hi bob";
        mine.messageId = "m" + id;
        mine.fromId = me;
        mine.toId = room;
        mine.extra = room;
        mine.msgType = 1;
        mine.direction = 1;
        mine.status = 2;
        // The outgoing row is built by hand, direction 1, status 2 and msgType 1, and sent by
        // TextSender on the shared thread pool.
        new TextSender(mine, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        Message got;
        // Bob may receive other room messages first, so it reads until "hi bob" arrives or a
        // 20-second wait returns null.
        do {
            got = bobRoom.nextMessage(20000);
        } while (got != null && !"hi bob".equals(got.getBody()));
        assertNotNull(got);
        assertEquals(Message.Type.groupchat, got.getType());
        bob.disconnect();
    }

    @Test
    public void invitationFromAnotherIsStoredAndJoined() throws Exception {
        // The latch opens on the first presence the app sends; it is registered before the service
        // starts so that presence cannot be missed.
        final CountDownLatch available = new CountDownLatch(1);
        XmppConnectionManager.getInstance(app).getConnection().addPacketSendingListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza presence) {
                available.countDown();
            }
        }, StanzaTypeFilter.PRESENCE);
        Robolectric.buildService(InTouchService.class).create();
        assertTrue(available.await(20, TimeUnit.SECONDS));
        XMPPTCPConnection bob = LocalServer.newAccount("bob" + id);
        // Bob creates an instant room and invites the user with the reason "Friends", which the
        // app stores as the group name.
        String room = "room" + id + "@muc.localhost";
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room));
        bobRoom.create(Resourcepart.from("bob")).makeInstant();
        bobRoom.invite(JidCreate.entityBareFrom(me), "Friends");

        // The app joining shows as the occupant count reaching 2, polled up to 100 times every 200
        // ms.
        for (int i = 0; i < 100 && bobRoom.getOccupantsCount() < 2; i++)
            Thread.sleep(200);
        assertEquals(2, bobRoom.getOccupantsCount());
        assertEquals("Friends", db.getGroupInfoJson(room).getString("group_name"));
        assertTrue(bodies(db.getMessages(room)).contains(app.getString(R.string.groupSetup)));
        bob.disconnect();
    }

    @Test
    public void ticksOutliveASearchAndAllGoToTheGroup() throws Exception {
        contact("Bob", "bob" + id + "@localhost");
        contact("Carl", "carl" + id + "@localhost");
        AddGroupParticipants picker = Robolectric.buildActivity(AddGroupParticipants.class, new Intent()).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.intouch_contact_list_container);
        // Carl is ticked at position 1 before the search; after filtering to "bo", Bob is at
        // position 0, so the tick has to stay with the contact and not the position.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0); // Carl
        ((EditText) picker.findViewById(R.id.searchfield)).setText("bo");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // Bob
        ((EditText) picker.findViewById(R.id.searchfield)).setText("");
        // With the search cleared, both ticks go to the next screen in the ADDED_PARTICIPANTS JSON
        // array.
        picker.onCreateClick(null);
        assertEquals(2, new JSONArray(shadowOf(picker).getNextStartedActivity().getStringExtra("ADDED_PARTICIPANTS")).length());
    }

    @Test
    public void noInvitesGoOutWhenTheRoomCannotBeMade() throws Exception {
        LocalServer.down = true; // no connection is ready
        // The room JID and participant list are given directly, so only AddedGroupParticipants
        // runs.
        Intent members = new Intent().putExtra("ADDED_PARTICIPANTS", "[{\"JID\":\"bob" + id + "@localhost\"}]")
                .putExtra("SENDER_ID", "g" + id + "@muc.localhost").putExtra("MY_JID", me + "/Smack");
        Robolectric.buildActivity(AddedGroupParticipants.class, members).setup().get().onCreateClick(null);
        // Waits until no thread whose class name ends in GroupCreateThread is left, so the
        // creation attempt has finished before the log is read.
        LocalServer.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("GroupCreateThread")));
        // An empty log for GroupInviter's tag shows no invitation was attempted after the room
        // failed.
        assertTrue(ShadowLog.getLogsForTag(GroupInviter.class.getName()).isEmpty());
    }

    @Test
    public void groupNeedsANameAndAMember() throws Exception {
        CreateGroup create = Robolectric.setupActivity(CreateGroup.class);
        ((EditText) create.findViewById(R.id.create_room_name)).setText("  ");
        // A name of only spaces counts as empty: no next screen starts and a toast asks for a
        // name.
        create.onNextClick(null);
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());

        Intent none = new Intent().putExtra("ADDED_PARTICIPANTS", "[]").putExtra("SENDER_ID", "g" + id + "@muc.localhost");
        AddedGroupParticipants added = Robolectric.buildActivity(AddedGroupParticipants.class, none).setup().get();
        // An empty participant array is refused with a toast, nothing is stored for the room, and
        // the screen stays open.
        added.onCreateClick(null);
        assertEquals("Add at least one participant", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getMessages("g" + id + "@muc.localhost").size());
        assertTrue(!added.isFinishing());
    }
}
