package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.base.Optional;

/**
 * Utiities for get direction of compass
 */
public class CompassHandler {

    /**
     * Smoothing factor of the low-pass filter
     */
    private static final float ALPHA = 0.25f;
    /**
     * Converts radians to degrees: an azimuth of 1.5708 rad gives about 90.0, which rounds to 90.
     */
    private static final float RADIAN_TO_DEGREE = 57.295826f;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final Sensor mMagnetometer;
    private final SensorEventListenerWrapper mSensorEventListener;
    private CompassCallback mCompassCallback;

    /**
     * Package private constructor
     *
     * @param context               context
     * @param sensorEventListenerWrapper sensor even listener wrapper
     */
    CompassHandler(Context context, SensorEventListenerWrapper sensorEventListenerWrapper) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor type. Both readings are
        // needed before any azimuth is produced.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorEventListener = sensorEventListenerWrapper;
    }

    /**
     * Set which {@link CompassCallback} instance receives the callback events.
     * This method should be called in the 'onResume' of the activity/fragment.
     * An 'unregister' counterpart should be called in the 'onPause' for activity/fragment.
     *
     * @param compassCallback - a variable with compass callback
     */
    public void register(CompassCallback compassCallback) {
        mCompassCallback = compassCallback;
        // The wrapper gets the callback before the sensors are registered, so the first events
        // already reach it. One listener serves both sensors and tells them apart by type.
        mSensorEventListener.register(mCompassCallback);
        mSensorManager.registerListener(
                mSensorEventListener,
                mAccelerometer,
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(
                mSensorEventListener,
                mMagnetometer,
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Unregister the compass callback, so no longer events are fired. This method should be called
     * in the 'onPause' for an activity/fragment.
     */
    public void unregister() {
        // Guarded by the stored callback, so calling this twice or before register does nothing.
        // unregisterListener without a sensor detaches the listener from both sensors.
        if (mCompassCallback != null) {
            mSensorEventListener.unregister();
            mSensorManager.unregisterListener(mSensorEventListener);
            mCompassCallback = null;
        }
    }

    /**
     * The compass callback interface
     */
    public interface CompassCallback {
        /**
         * Called when the azimut changes.
         *
         * @param angle .. the measured angle
         */
        void azimuthChanged(int angle);

        /**
         * Called when the accuracy changes.
         * Follows the signature of {@link SensorEventListener}
         * Accuracy value can be
         * {@link SensorManager#SENSOR_STATUS_UNRELIABLE},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_LOW},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_MEDIUM},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_HIGH}.
         * <p/>
         * These constants are back compatible with
         * {@link SensorManager#SENSOR_STATUS_NO_CONTACT},
         * {@link SensorManager#SENSOR_STATUS_UNRELIABLE},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_LOW},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_MEDIUM},
         * {@link SensorManager#SENSOR_STATUS_ACCURACY_HIGH}
         *
         * @param accuracy - a value accuracy
         */
        void accuracyChanged(int accuracy);
    }

    /**
     * Combines smoothed accelerometer and magnetometer readings into an azimuth in whole degrees,
     * and reports it only when it changes.
     */
    static class SensorEventListenerWrapper implements SensorEventListener {

        private final SensorFunctions mSensorFunctions;
        private float[] mGravity;
        private float[] mGeomagnetic;
        private Optional<CompassCallback> mCompassCallback;
        private int mDegrees;

        SensorEventListenerWrapper(SensorFunctions sensorFunctions) {
            mCompassCallback = Optional.absent();
            mSensorFunctions = sensorFunctions;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            onSensorChanged(event.sensor.getType(), event.values);
        }

        /**
         * Takes the type and raw values instead of a SensorEvent, so this can be driven directly.
         * No azimuth is computed until each sensor has delivered at least one reading.
         */
        void onSensorChanged(int sensorType, float[] values) {
            float degrees;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // The values are cloned because the first reading becomes the stored state itself,
                // and the framework may reuse the event's array.
                mGravity = lowPass(values.clone(), mGravity);
            }
            if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = lowPass(values.clone(), mGeomagnetic);
            }
            if (mGravity != null && mGeomagnetic != null) {
                float[] homeMatrix = new float[9];
                float[] inclinationMatrix = new float[9];
                boolean success = mSensorFunctions.getRotationMatrix(homeMatrix, inclinationMatrix, mGravity, mGeomagnetic);
                // getRotationMatrix returns false when the readings give no usable matrix. That
                // reading is then dropped without a callback.
                if (success) {
                    float[] orientation = new float[3];
                    orientation = mSensorFunctions.getOrientation(homeMatrix, orientation);
                    // orientation[0] is the azimuth in radians, from -π to π, so degrees fall
                    // between -180 and 180.
                    degrees = orientation[0] * RADIAN_TO_DEGREE;
                    int azimuth = Math.round(degrees);

                    // mDegrees starts at 0 and is updated even when no callback is present, so
                    // after re-registering an unchanged angle is not sent again.
                    if (isDegreesChanged(azimuth)) {
                        if (mCompassCallback.isPresent()) {
                            mCompassCallback.get().azimuthChanged(azimuth);
                        }
                        mDegrees = azimuth;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if(mCompassCallback.isPresent()) {
                mCompassCallback.get().accuracyChanged(accuracy);
            }
        }

        /**
         * Register compass callback.
         * @param compassCallback compass callback
         */
        public void register(CompassCallback compassCallback) {
            mCompassCallback = Optional.of(compassCallback);
        }

        /**
         * Unregister compass callback.
         */
        public void unregister() {
            mCompassCallback = Optional.absent();
        }

        /**
         * Regression smoothing
         * <p/>
         * Moves each output value towards the input by ALPHA of the difference.
         * Without a previous output the input is returned as is.
         *
         * @param input  input value
         * @param output output value
         * @return output
         */
        private static float[] lowPass(float[] input, float[] output) {
            // Mutates and returns the stored array. With ALPHA 0.25, a previous 8.0 and an input
            // of 10.0 give 8.0 + 0.25 × 2.0 = 8.5.
            if (output != null) {
                for (int i = 0; i < input.length; i++) {
                    output[i] = output[i] + ALPHA * (input[i] - output[i]);
                }
                return output;
            } else {
                return input;
            }
        }

        private boolean isDegreesChanged(int newDegrees) {
            return mDegrees != newDegrees;
        }
    }

    /**
     * Package private class
     * Static SensorManager functions
     * Package private accessibility - same as used CompassHandler.SensorEventListenerWrapper
     */
    static class SensorFunctions {
        /**
         * Instance wrappers around the static SensorManager calls. The listener uses whichever
         * SensorFunctions it was built with.
         */
        boolean getRotationMatrix(float[] R, float[] I, float[] gravity, float[] geomagnetic) {
            return SensorManager.getRotationMatrix(
                    R,
                    I,
                    gravity,
                    geomagnetic
            );
        }

        float[] getOrientation(float[] R, float[] values) {
            return SensorManager.getOrientation(R, values);
        }
    }
}
