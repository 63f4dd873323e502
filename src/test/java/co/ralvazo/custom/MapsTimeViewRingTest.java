/*
 * Checks that MapsTimeView shows a share that began four minutes ago and ends in one minute by
 * turning its CountdownDrawable ring to the red colour. The check runs once four seconds of
 * main-looper time have passed.
 */
package co.ralvazo.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import co.ralvazo.custom.maps.MapsTimeView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapsTimeViewRingTest {

    @Test
    public void shareProgressAnimatesTheRing() {
        Context context = RuntimeEnvironment.getApplication();
        MapsTimeView view = new MapsTimeView(context);
        view.initialize("bob@localhost");
        long now = System.currentTimeMillis();

        // 4 of 5 minutes gone: past 70 %, so the ring turns red
        view.updateProgress(now + 60000, now - 240000);
        // Moves the paused looper's clock ahead four seconds, so the posted animation frames run
        // before the ring colour is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        CountdownDrawable ring = (CountdownDrawable) view.getDrawable();
        assertEquals(context.getResources().getColor(android.R.color.holo_red_light), ring.getRingColor());
    }
}
