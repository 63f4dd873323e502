/*
 * Robolectric tests of the chat screen's location drawer, run against a local XMPP server. The app
 * user signs in, and a second account, the friend, publishes and fetches locations through an
 * XmppLocationClient. The tests check four things: the map's markers and route, the tracking
 * alarm, the share ring's time picker, and the start and stop of AndroidLocationService. setUp
 * must run before each test. It resets the device, signs in, registers the location IQ provider,
 * creates the friend account and enables GPS. tearDown drops the friend's connection.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.extentions.hereiam.AndroidLocationService;
import co.ralvazo.extentions.hereiam.LocationIqSender;
import co.ralvazo.extentions.hereiam.LocationUtil;
import co.ralvazo.extentions.hereiam.XmppLocationClient;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

    /**
     * The nanoTime suffix makes both usernames new for each test instance, so no account left on
     * the server by an earlier run is signed into again.
     */
    private final String id = Long.toString(System.nanoTime());
    private Application app;
    private XMPPTCPConnection friend;
    private String friendJid;
    private XmppLocationClient friendClient;

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
        LocalServer.signIn(app, "me" + id);
        // Registers LocationIqProvider for query elements in the jabber:iq:location namespace, so
        // location IQ replies reaching the friend's connection are parsed by it.
        ProviderManager.addIQProvider("query", "jabber:iq:location", new LocationIqSender.LocationIqProvider());
        friend = LocalServer.newAccount("friend" + id);
        friendJid = friend.getUser().asBareJid().toString();
        friendClient = new XmppLocationClient(friend);
        // With GPS enabled on the shadow LocationManager, simulateLocation in the tests below
        // reports fixes from an enabled provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        friend.disconnect();
    }

    private MainActivity openChatDrawer() {
        // setup() runs the activity through create, start and resume. The idle that follows runs
        // what openChat posted, so the chat screen and its toggle exist before the drawer is
        // opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openChat(friendJid, "Friend", -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        toggleDrawer(main);
        return main;
    }

    /** The toolbar's location toggle; the drawer slides as the display's frames call computeScroll. */
    static void toggleDrawer(MainActivity main) {
        ((ToggleButton) main.findViewById(R.id.toggle_drawer_layout)).performClick();
        View drawer = main.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms advance the looper clock by 960 ms. computeScroll is called after
        // each frame because nothing else steps the drawer's scroller here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static GoogleMap map(MainActivity main) {
        // The map only arrives through a callback, so a one-element array lets the lambda store
        // it. The idle runs the callback, and the result is null if it never ran.
        final GoogleMap[] map = new GoogleMap[1];
        MapFragment fragment = (MapFragment) main.getFragmentManager().findFragmentById(R.id.mapview);
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The contacts' tracking alarm (the server ping has its own). */
    private ShadowAlarmManager.ScheduledAlarm trackingAlarm() {
        // Picks the first scheduled alarm whose PendingIntent's saved intent targets LocationUtil,
        // and returns null when there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (LocationUtil.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The friend publishes a fix and only then adds the app user to its sharing list, so the
     * drawer's first fetch finds one stored location.
     */
    @Test
    public void openDrawerDrawsTheContactsRouteUntilClosed() throws Exception {
        friendClient.sendLocation("localhost", at(52.5, 13.25));
        friendClient.setSharing("localhost", UserPrefs.getJid(), "add");

        MainActivity main = openChatDrawer();
        GoogleMap map = map(main);
        // await polls until the condition holds, because the fetch answers asynchronously through
        // the server.
        LocalServer.await(() -> map.markers.size() == 1);
        assertEquals(52.5, map.markers.get(0).position.latitude, 0);

        // the friend moves; the tracking alarm fetches again and the route grows
        friendClient.sendLocation("localhost", at(52.75, 13.5));
        ShadowAlarmManager.ScheduledAlarm alarm = trackingAlarm();
        // fireAlarm runs the alarm's operation at once, without waiting for its trigger time. The
        // second fetch then yields two points: the first fix and the new one.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        LocalServer.await(() -> map.polylines.size() == 1 && map.polylines.get(0).points.size() == 2);

        // Toggling again closes the drawer, which is expected to cancel the tracking alarm's
        // PendingIntent.
        toggleDrawer(main);
        // the alarm's intent is cancelled, which ends its alarm on a phone
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }

    /** Taps the ring and answers its time picker with the given button. */
    private static void pickShareTime(MainActivity main, int action, int minutes) {
        // The one-second idle lets the picker dialog fragment be shown. The cast assumes it is the
        // first support fragment.
        main.findViewById(R.id.mapsTymeView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The target time is now plus the given minutes, rolled by Calendar so hour and midnight
        // boundaries carry: 10:59 plus 2 gives 11:01. Seconds are dropped, so the picked time can
        // be just under that many minutes ahead.
        Calendar until = Calendar.getInstance();
        until.add(Calendar.MINUTE, minutes);
        TimePickerDialog dialog = ((TimePickerDialog) picker.getDialog()).hour(until.get(Calendar.HOUR_OF_DAY)).minute(until.get(Calendar.MINUTE));
        dialog.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rowsFor(String jid) throws Exception {
        // Counts the rows the server returns for one bare JID. 1 means a fix is stored, 0 means
        // none or withdrawn.
        return friendClient.fetchLocations("localhost", Collections.singleton(JidCreate.bareFrom(jid))).getRows().size();
    }

    @Test
    public void ringSharesMyLocationUntilStopped() throws Exception {
        // The collector is made before the drawer opens, so the chat message sent when sharing
        // starts cannot arrive unseen.
        StanzaCollector inbox = friend.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        MainActivity main = openChatDrawer();
        pickShareTime(main, Dialog.ACTION_POSITIVE, 2);

        Message[] said = new Message[1];
        LocalServer.await(() -> (said[0] = inbox.pollResult()) != null);
        assertTrue(said[0].getBody().startsWith("Location Shared for "));
        // Runs the service that the share started, with flags 0 and start id 1, so the simulated
        // fix below has a listener to reach.
        Robolectric.buildService(AndroidLocationService.class, Device.startedService(AndroidLocationService.class)).create().startCommand(0, 1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(48.25, 2.5));
        LocalServer.await(() -> rowsFor(UserPrefs.getJid()) == 1);
        assertEquals("48.25", friendClient.fetchLocations("localhost", Collections.singleton(JidCreate.bareFrom(UserPrefs.getJid())))
                .getRows().get(0).getValues("lat").get(0).toString());

        // The negative button withdraws the share: the stored row is expected to be gone at once
        // and the service stopped.
        pickShareTime(main, Dialog.ACTION_NEGATIVE, 2);
        assertEquals(0, rowsFor(UserPrefs.getJid()));
        assertEquals(AndroidLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The share's end time is set one second in the past after the fix is stored, so opening the
     * drawer should find it expired and remove the row.
     */
    @Test
    public void aShareWhoseTimeHasPassedIsWithdrawnWhenTheDrawerOpens() throws Exception {
        LocationUtil.startSharingWith(JidCreate.bareFrom(friendJid), app);
        LocationUtil.sendLocation(at(48.25, 2.5), app);
        assertEquals(1, rowsFor(UserPrefs.getJid()));
        UserPrefs.setSecMapChat(friendJid, System.currentTimeMillis() - 1000);

        openChatDrawer();
        assertEquals(0, rowsFor(UserPrefs.getJid()));
    }

    @Test
    public void aPausedAndResumedChatStillHandlesTheRingsSignals() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().openChat(friendJid, "Friend", -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        toggleDrawer(screen.get());
        // Pausing and resuming checks that the ring's broadcast receiver still answers after that
        // lifecycle round.
        screen.pause().resume();

        // A share one minute ahead is stored first, so the stopshare broadcast has something to
        // end; -1 is what it is expected to leave.
        UserPrefs.setSecMapChat(friendJid, System.currentTimeMillis() + 60000);
        app.sendBroadcast(new Intent("com.kronos.androidapp.xmpp.hereiam.locationreceiver").putExtra("result", "stopshare"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, UserPrefs.getSecMapChat(friendJid));
    }

    @Test
    public void aTimeLessThanAMinuteAheadSharesNothing() throws Exception {
        MainActivity main = openChatDrawer();
        // With 0 minutes the picked time is the current minute, under a minute ahead, so nothing
        // may be stored above 0 and no contact shares.
        pickShareTime(main, Dialog.ACTION_POSITIVE, 0);

        assertTrue(UserPrefs.getSecMapChat(friendJid) < 1);
        assertTrue(LocationUtil.sharingContacts.isEmpty());
    }

    @Test
    public void aLocationAfterTheShareEndStopsTheBroadcast() throws Exception {
        // The maximum share time is one second in the past before sharing starts, so the first fix
        // the service receives should make it stop itself.
        UserPrefs.setTimeMaxShare(System.currentTimeMillis() - 1000);
        LocationUtil.startSharingWith(JidCreate.bareFrom(friendJid), app);
        // getNextStartedService takes the intent that startSharingWith sent, so the service is
        // built as the app started it.
        Robolectric.buildService(AndroidLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(48.25, 2.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
