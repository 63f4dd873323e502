/*
 * Shows a countdown ring in the bottom-left corner of a map screen for timed location sharing with
 * one target. initialize must run first: it sizes the view, installs the ring drawable and the
 * click handler, and sets the flag that updateProgress checks. A click plays a three-beat pulse
 * whose last beat opens a time picker. Confirming a future time stores the share window in
 * UserPrefs, broadcasts a start message and draws the elapsed fraction, while cancelling
 * broadcasts a stop. updateProgress also broadcasts a stop once the target time has passed.
 */
package co.ralvazo.custom.maps;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.ralvazo.custom.CountdownDrawable;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import java.util.Calendar;

// Custom View for Maps timed sharing
public class MapsTimeView extends ImageView implements View.OnClickListener{

    private String logTag = "MapsTimewView";
    /**
     * Key under which share times are read and written in UserPrefs; null until initialize runs.
     */
    String shareTarget;

    public MapsTimeView(Context context) {
        super(context);
    }

    public MapsTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapsTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapsTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Guards updateProgress so it does nothing before ringDrawable exists.
     */
    public boolean initialized = false;

    public void initialize (String share){
        shareTarget = share;

        setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // Both sides are 30% of the screen width, so the view stays square; a 1080 px wide display
        // gives 324 x 324 px.
        int height = (int)(displaymetrics.widthPixels * 0.3);
        int width = (int)(displaymetrics.widthPixels * 0.3);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        // Gravity and margins take effect only when the parent is a FrameLayout, and the margins
        // are raw pixels.
        params.gravity= Gravity.BOTTOM|Gravity.LEFT;
        params.setMargins(10, 0, 0, 30);
        setLayoutParams(params);


        ringDrawable = new CountdownDrawable(getContext().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.drawable_ring_size),
                getResources().getColor(android.R.color.darker_gray),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_red_dark));
        // Setting the drawable as the image lets the pulse and progress animators change what is
        // drawn.
        setImageDrawable(ringDrawable);

        this.setOnClickListener(this);
        initialized = true;
    }

    /**
     * Null until initialize; both animator factories dereference it.
     */
    CountdownDrawable ringDrawable;

    /**
     * Creates a pulse animation on the ring drawable.
     */
    Animator createPulseAnimator() {


        float scale = ringDrawable.getScale();
        float toSmall = 1.08f;
        float toBigger = 1.13f;
        float toRegular = 1.05f;

        // CycleInterpolator(1) swings each beat above and below its start value and ends back at
        // the start, so the ring does not stay enlarged. The first beat starts from the current
        // scale with the largest peak. Later beats start from 1 with smaller peaks, giving a
        // fading pulse of about 900 ms.
        Animator count1 = ObjectAnimator.ofFloat(ringDrawable, "circleScale", scale, toBigger);
        count1.setDuration(300);
        count1.setInterpolator(new CycleInterpolator(1));

        Animator count2 = ObjectAnimator.ofFloat(ringDrawable, "circleScale", 1, toSmall);
        count2.setDuration(300);
        count2.setInterpolator(new CycleInterpolator(1));

        Animator count3 = ObjectAnimator.ofFloat(ringDrawable, "circleScale", 1, toRegular);
        count3.setDuration(300);
        count3.setInterpolator(new CycleInterpolator(1));
        // The listener fires as the third beat starts, so the time picker opens about 600 ms after
        // the click.
        count3.addListener(new PulseStartListener());

        AnimatorSet set = new AnimatorSet();

        set.playSequentially(count1, count2, count3);
        return set;
    }

    Animator createProgressAnimator(float targetProgress, int minutes) {

        // targetProgress is a percentage from 0 to 100, and dividing by 100 gives the 0–1 fraction
        // the drawable uses. Sweep angle and minute count jump at once, while progress and color
        // animate over 3.6 s.
        Log.i(logTag, "Setting progress to  " + targetProgress/100 + " with minutes left " +  minutes);

        ringDrawable.setSweepAngle(targetProgress/100);
        ringDrawable.setCount(minutes);

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator progress = ObjectAnimator.ofFloat(ringDrawable, "progress", 0, targetProgress/100);
        progress.setDuration(3600);
        progress.setInterpolator(new AccelerateDecelerateInterpolator());


        ObjectAnimator ringColor;
        // Color tiers by percentage: above 70 goes to red, above 50 to dark orange, above 30 from
        // light orange to green, and otherwise to green. For example, 60 lands in the dark-orange
        // tier. With a single value, ObjectAnimator starts from the drawable's current ringColor.
        if (targetProgress > 70) { // Raise to Red
            ringColor = ObjectAnimator.ofInt(ringDrawable, "ringColor", getResources().getColor(android.R.color.holo_red_light));
        } else
        if (targetProgress > 50) { // Raise to Orange
            ringColor = ObjectAnimator.ofInt(ringDrawable, "ringColor", getResources().getColor(android.R.color.holo_orange_dark));
        } else
        if (targetProgress > 30) { // Raise to Orange

            ringColor = ObjectAnimator.ofInt(ringDrawable, "ringColor",
                    getResources().getColor(android.R.color.holo_orange_light),
                    getResources().getColor(android.R.color.holo_green_light));
        } else { // Green
            ringColor = ObjectAnimator.ofInt(ringDrawable, "ringColor", getResources().getColor(android.R.color.holo_green_light));
        }
        // ArgbEvaluator blends each color channel, whereas plain integer interpolation would pass
        // through unrelated colors.
        ringColor.setEvaluator(new ArgbEvaluator());
        ringColor.setDuration(3600);

        set.playTogether(progress, ringColor);

        return set;
    }


    @Override
    public void onClick(View v) {
        Animator pulseAnimator = createPulseAnimator();
        pulseAnimator.start();
    }


    /**
     * Both arguments are epoch milliseconds, and a targetTime below 1 means there is no share, so
     * the ring resets to empty.
     */
    public void updateProgress(long targetTime, long starttime){
        if (initialized){
            try {
                if (targetTime < 1) {// No target time, reset progress
                    Animator runProgressAnim = createProgressAnimator(0, 0);
                    runProgressAnim.start();
                } else {
                    Calendar now = Calendar.getInstance();
                    long nowtimeinmills = now.getTimeInMillis();
                    if (targetTime > nowtimeinmills){
                        long millisLeft = (targetTime - nowtimeinmills);
                        long millisGone = nowtimeinmills - starttime;
                        // Percent elapsed is computed in long arithmetic and truncated before it
                        // becomes a float. For example, start 0, now 15 min and target 60 min give
                        // 100*900000/3600000 = 25, and 2700000/60000 = 45 minutes left.
                        float progress = (100 * millisGone / (targetTime - starttime));
                        createProgressAnimator(progress, (int)(millisLeft/(60*1000))).start();
                    } else { // Time should have passed, thus stop.
                        // Past the target the ring fills, the counter shows zero, and a stopshare
                        // broadcast tells the location receiver to end sharing.
                        Animator runProgressAnim = createProgressAnimator(100, 0);
                        runProgressAnim.start();
                        Log.i(logTag, "Time has passed for the time picker !");
                        Intent intent = new Intent("com.kronos.androidapp.xmpp.hereiam.locationreceiver");
                        intent.putExtra("result", "stopshare");
                        getContext().sendBroadcast(intent);
                    }
                }
            } catch (Exception e){

            }
        }

    }

    /**
     * Listens to the last pulse animation and shows the time picker when it starts.
     */
    class PulseStartListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            // Opening on start rather than end shows the dialog while the last beat is still
            // playing.
            showTimePicker();

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Starts dialog to pick time to share
     *
     */

    public void showTimePicker(){

        // The picker defaults to the current time, or to the stored end time while an earlier
        // share with this target is still running.
        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);


        final long now = cal.getTimeInMillis();

        long existingShareTillSecMillisec = UserPrefs.getSecMapChat(shareTarget);
        if (existingShareTillSecMillisec > now){
            cal.setTimeInMillis(existingShareTillSecMillisec);
            hours = cal.get(Calendar.HOUR_OF_DAY);
            minutes = cal.get(Calendar.MINUTE);
        }
        Dialog.Builder builder = new TimePickerDialog.Builder(com.rey.material.R.style.Material_App_Dialog_TimePicker, hours, minutes){
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                TimePickerDialog dialog = (TimePickerDialog)fragment.getDialog();

                int hour = dialog.getHour();
                int minute = dialog.getMinute();
                super.onPositiveActionClicked(fragment);
                // The picked hour and minute are applied to today's date, keeping the current
                // seconds.
                Calendar settime = Calendar.getInstance();

                settime.set(Calendar.HOUR_OF_DAY, hour);
                settime.set(Calendar.MINUTE, minute);

                long checksetwhen = settime.getTimeInMillis();

                // A time earlier than when the picker opened means tomorrow, so opening at 23:50
                // and picking 00:10 gives a 20-minute share.
                if (checksetwhen < now){
                    settime.set(Calendar.DAY_OF_YEAR, settime.get(Calendar.DAY_OF_YEAR) + 1);
                    checksetwhen = settime.getTimeInMillis();
                }
                long minutesDiff = (checksetwhen - now)/ (60 * 1000);

                // minutesDiff is in whole minutes, so a window under one minute stores and
                // broadcasts nothing.
                if (minutesDiff < 1){
                    Log.i(logTag, "Lucky! No time to share");
                } else {

                    // Save share times
                    UserPrefs.setSecMapChat(shareTarget, checksetwhen);
                    // The end and start times are stored so later updateProgress calls can rebuild
                    // the fraction. The global maximum end time is only ever raised.
                    UserPrefs.setSecMapOrigChat(shareTarget, now);

                    if (checksetwhen > UserPrefs.getTimeMaxShare()){
                        UserPrefs.setTimeMaxShare(checksetwhen);
                    }


                    // Notify location receiver
                    Intent intent = new Intent("com.kronos.androidapp.xmpp.hereiam.locationreceiver");
                    intent.putExtra("result", "startshare");
                    MapsTimeView.this.getContext().sendBroadcast(intent);


                    // Uses the new window right away; with now as the start, the ring begins near
                    // zero.
                    updateProgress(checksetwhen, now);
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Cancel ends sharing rather than just closing the dialog, and it broadcasts
                // stopshare even if no share was running.
                super.onNegativeActionClicked(fragment);
                Intent intent = new Intent("com.kronos.androidapp.xmpp.hereiam.locationreceiver");
                intent.putExtra("result", "stopshare");
                MapsTimeView.this.getContext().sendBroadcast(intent);
            }



        };

        builder.title(getResources().getString(R.string.shareuntil));
        builder.positiveAction(getResources().getText(R.string.share))
                .negativeAction(getResources().getText(R.string.sharestop));

        DialogFragment fragment = DialogFragment.newInstance(builder);

        Log.i(logTag, "Attempting to show from " + getContext());
        // The cast throws unless the view's context is a FragmentActivity; the fragment is shown
        // without a tag.
        fragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), null);
    }
}
