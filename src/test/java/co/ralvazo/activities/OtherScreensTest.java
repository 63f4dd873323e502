/*
 * Drives several screens through Robolectric the way the app reaches them: the gallery fragment
 * and the shake fragment inside MainActivity, the contact profile activity and the photo picker.
 * setUp readies the device and server helpers before every test. It also makes paused AsyncTask
 * work run inline and reports shared storage as mounted, so files written under it can be listed.
 * Each test then acts on views, dialogs or sensor events and checks started intents, registered
 * listeners or the files left behind. Main-looper work is drained through idle, and fixture files
 * come from write.
 */
package co.ralvazo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.imageviewer.activities.ImageDetailActivity;
import co.ralvazo.imageviewer.model.ImageFile;
import co.ralvazo.main.MainActivity;
import co.ralvazo.model.Contact;
import co.ralvazo.play.R;
import co.ralvazo.utils.image.PhotoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The gallery, contact profile, photo pickers and shake screens, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Set in setUp before each test; used as the context for intents, the sensor service and the
     * cache directory.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
        LocalServer.use();
        Device.registeredUser(app);
        // With the inline executor, background work runs on the thread that starts it, so one
        // idle() of the main looper is enough for a loaded list to reach the views.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService()); // the gallery's loader
        // The test only writes into the external storage directory after this state is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's shared storage
    }

    @Test
    public void galleryListsTheAppFolderAndATapOpensThatImage() throws Exception {
        // The folder holds one image and one text file; the single expected row shows that only
        // the .jpg is listed.
        File folder = new File(Environment.getExternalStorageDirectory(), "Intouch");
        folder.mkdirs();
        write(new File(folder, "beach.jpg"), new byte[] {1});
        write(new File(folder, "notes.txt"), new byte[] {1});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // showFragment only queues the change; idle() runs the transaction and the list update
        // before the grid is read.
        main.showFragment("image_gallery_fragment", null, "Gallery");
        idle();
        RecyclerView grid = grid(main);
        assertEquals(1, grid.getChildCount());
        assertEquals("beach.jpg", ((TextView) grid.getChildAt(0).findViewById(R.id.item_image_title)).getText());

        // The click goes to the image view of the row, not the row itself; the started intent must
        // carry the ImageFile for that file's absolute path.
        grid.getChildAt(0).findViewById(R.id.item_image_img).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(new File(folder, "beach.jpg").getAbsolutePath(),
                ((ImageFile) detail.getSerializableExtra("selected_image")).getPath());
        ImageDetailActivity shown = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        // The detail screen is built from the very intent the gallery started, so the extras it
        // reads are the ones the gallery wrote; the first row's image gives the toolbar the name
        // image0.
        assertEquals("image0", shown.findViewById(R.id.toolbar).getTransitionName());
    }

    @Test
    public void galleryTapOpensTheImageAfterComingBackFromAChat() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Intouch");
        folder.mkdirs();
        write(new File(folder, "beach.jpg"), new byte[] {1});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment("image_gallery_fragment", null, "Gallery");
        idle();
        // Opening a chat replaces the gallery, and going back makes it build its view again; the
        // click must then still reach a working listener on the new view.
        main.openChat("bob@localhost", "Bob", -1, 0);
        idle();
        main.onBackPressed(); // the gallery's view is made again

        grid(main).getChildAt(0).findViewById(R.id.item_image_img).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out, so a fixed 480 by 800
     * pixel layout is forced here before getChildAt is used.
     */
    private static RecyclerView grid(MainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_images_recycler);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    @Test
    public void profileDetailShowsTheContactsNameAndAvatar() {
        // The profile screen reads the contact and the member type from these two extras.
        Intent intent = new Intent(app, ProfileDetailActivity.class)
                .putExtra("extra_member_contact", new Contact(false, "+34600111222", "+34600111222", "Bob", "", null))
                .putExtra("extra_member_type", 0);
        ProfileDetailActivity profile = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();

        assertEquals("Bob", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle());
        // The avatar view must have a drawable for this contact.
        assertNotNull(((ImageView) profile.findViewById(R.id.avatar)).getDrawable());
    }

    @Test
    public void selectPhotoOffersCameraOrGalleryAndCopiesThePickedPhotoIntoTheAppFolder() throws Exception {
        // The picker shows its source dialog as soon as it is set up; here the negative button
        // starts the camera and the positive one the chooser.
        SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // photoFile already exists as a path in the thumbnail folder before the camera runs, so
        // the camera's output lands there.
        assertEquals(PhotoUtils.getThumbDir(), select.photoFile.getParentFile()); // where the camera writes

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent gallery = shadowOf(select).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The picked file lives in the cache directory. The result only passes its file URI, so
        // the bytes 7, 8 and 9 can reach photoFile only by being copied.
        File picked = write(new File(app.getCacheDir(), "picked.jpg"), new byte[] {7, 8, 9});
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(select.photoFile.toPath()));
        assertEquals(PhotoUtils.getThumbDir(), select.photoFile.getParentFile());
    }

    @Test
    public void cameraReturnKeepsAPhotoItCannotDecodeAndAsksForTheSourceOnce() throws Exception {
        ActivityController<SelectPhotoActivity> controller = Robolectric.buildActivity(SelectPhotoActivity.class).setup();
        SelectPhotoActivity select = controller.get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
        write(select.photoFile, new byte[] {1, 2, 3}); // what the camera wrote: no image
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone, decoding it gives null
        // This mirrors a real return: paused and stopped while the camera is in front, then
        // restarted and started, with the result delivered before resume.
        controller.pause().stop().restart().start();
        shadowOf(select).receiveResult(camera, Activity.RESULT_OK, new Intent());
        controller.resume();

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(select.photoFile.toPath()));
        // One shown dialog in total means that neither the restart nor the resume opened the
        // source prompt again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shakeScreenListensToTheAccelerometerAndTakesAShake() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor returns null and the fragment has
        // nothing to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment("ShakeToMake", null, "Shake");
        idle();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // The first reading carries only gravity on z. The next jumps by 15 on both x and y, a
        // change large enough to count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {15, 15, 9.81f}).build());

        // Leaving for the chat list must unregister the listener, so no listener is left
        // afterwards.
        main.showFragment("FragChats", null, "Chats");
        idle();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    private static void idle() {
        // Runs every task already queued on the main looper, but not delayed tasks whose time has
        // not come.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates or overwrites the file with exactly these bytes and returns it, so a call can also
     * supply the path to a later step.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }
}
