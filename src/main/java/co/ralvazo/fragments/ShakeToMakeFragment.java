/*
 * Detects a shake from the accelerometer while the fragment's view exists: onCreateView seeds the
 * filter state and registers sensorListener, and onDestroyView unregisters it. Each sensor event
 * updates a smoothed change in acceleration magnitude. When that value exceeds 12, the listener
 * reads the last known GPS location, falling back to the network provider, and gets the UserPrefs
 * instance.
 */
package co.ralvazo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

public class ShakeToMakeFragment extends Fragment {

    /**
     * Filter state shared by onCreateView, which seeds it, and onSensorChanged, which updates it
     * on every event.
     */
    private float smoothedAcceleration;
    private float currentAcceleration;
    private float lastAcceleration;

    private SensorManager sensorManager;

    private final SensorEventListener sensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            lastAcceleration = currentAcceleration;
            // The magnitude of the acceleration vector, including gravity, is about 9.81 for a
            // device at rest.
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = currentAcceleration - lastAcceleration;
            // Old values decay by 10% per event while new changes add in full; e.g. the magnitude
            // jumping from 9.81 to 25 gives a delta of 15.19, which lifts the value from 0 past
            // 12.
            smoothedAcceleration = smoothedAcceleration * 0.9f + delta; // perform
                                                                        // low-cut
                                                                        // filter
            if (smoothedAcceleration > 12) {

                LocationManager locationManager = (LocationManager) getActivity()
                        .getSystemService(Context.LOCATION_SERVICE);
                Location loc = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The network provider is tried only when GPS has no fix, and loc can still be
                // null after both.
                if (loc == null) {
                    loc = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                UserPrefs ap = UserPrefs.getInstance(getActivity());

            }
        }

        @Override
        public void onAccuracyChanged(Sensor s, int accuracy) {
        }
    };

    public ShakeToMakeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MainActivity mainActivity = (MainActivity) activity;
        // The toolbar is set at attach time, and the cast requires the host to be MainActivity.
        mainActivity.configureToolbar(getClass());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shake_to_make, container,
                false);
        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        smoothedAcceleration = 0.00f;
        // Seeding both magnitudes at gravity gives a near-zero first delta for a device at rest,
        // instead of about 9.8.
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        lastAcceleration = SensorManager.GRAVITY_EARTH;
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterListener with only the listener removes it from all sensors it was registered
        // for.
        sensorManager.unregisterListener(sensorListener);
    }

}
