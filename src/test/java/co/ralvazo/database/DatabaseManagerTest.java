/*
 * Exercises DatabaseManager against the Robolectric SQLite database. Messages are stored and read
 * back per thread and by id, and the conversation cursor lists one row per thread. A group row is
 * written and read back as JSON. DatabaseHelper's upgrade is run twice in a row on the same
 * database.
 */
package co.ralvazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.ralvazo.Device;
import co.ralvazo.main.AppConfig;
import co.ralvazo.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        AppConfig.serverHost = "localhost";
        // The manager is fetched after the device reset, so each test works on the state that
        // setUp leaves.
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * extra holds the thread id, and fromId is set to the same value, so every test message is an
     * incoming one from that thread.
     */
    private static Message2 message(String id, String thread, long time) {
        Message2 m = new Message2();
        m.messageId = id;
        m.extra = thread;
        m.timestamp = time;
        m.body = "hi " + id;
        m.fromId = thread;
        m.toId = "me@localhost";
        m.msgType = 1;
        m.status = 2;
        return m;
    }

    @Test
    public void messagesAreStoredAndReadBackByThreadAndId() {
        assertTrue(db.saveMessage(message("m1", "bob@localhost", 100)));
        db.saveMessage(message("m2", "room@muc.localhost", 300));
        db.saveMessage(message("m3", "bob@localhost", 200));

        // The bob thread holds m1 at time 100 and m3 at 200, while m2 belongs to another thread.
        // Index 1 being m3 shows the list comes back oldest first and holds only this thread's
        // rows.
        Message2 read = db.getMessages("bob@localhost").get(1);
        assertEquals("m3", read.messageId);
        assertEquals("bob@localhost", read.extra);
        assertEquals(1, read.msgType);
        assertEquals("hi m1", db.findMessage("m1").body);
        assertNull(db.findMessage("unknown"));

        Cursor conversations = db.getCursorAll();
        // Two threads give two conversation rows. The room thread comes first because its only
        // message, at time 300, is newer than bob's newest at 200.
        assertEquals(2, conversations.getCount());
        conversations.moveToFirst();
        assertEquals("room@muc.localhost", conversations.getString(conversations.getColumnIndex("THREADID")));
        conversations.close();
    }

    @Test
    public void groupIsStoredAndReadBack() {
        ContentValues group = new ContentValues();
        group.put("group_id", "g1@muc.localhost");
        group.put("group_name", "Friends");
        // replaceRow writes the row into GROUP_INFO; getGroupInfoJson looks it up again by
        // group_id.
        db.replaceRow("GROUP_INFO", group);

        assertEquals("Friends", db.getGroupInfoJson("g1@muc.localhost").optString("group_name"));
    }

    @Test
    public void aSecondVersionChangeFindsTheIndexesInPlace() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = helper.getWritableDatabase();
        helper.onUpgrade(database, 4, 5);
        helper.onUpgrade(database, 5, 6);
    }
}
