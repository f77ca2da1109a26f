package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.base.Optional;

/**
 * Utilities for get direction of compass - this utility is using TYPE_ORIENTATION
 */
public class CompassHandlerTypeOrientation extends CompassHandler {

    private final SensorManager mSensorManager;
    private final Sensor mOrientationSensor;
    private final SensorEventListenerTypeOrientationWrapper mSensorEventListener;
    private CompassHandler.CompassCallback mCompassCallback;

    /**
     * Package private constructor
     *
     * @param context               context
     * @param sensorEventListener sensor even listener wrapper
     */
    CompassHandlerTypeOrientation(Context context, SensorEventListenerTypeOrientationWrapper sensorEventListener) {
        // The base handler gets no listener. register and unregister are overridden here, so the
        // base listener is never used.
        super(context, null);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Uses the single orientation sensor, whose values[0] is already the azimuth in degrees,
        // instead of combining two sensors.
        mOrientationSensor = mSensorManager.getDefaultSensor(getTypeOrientation());
        mSensorEventListener = sensorEventListener;
    }

    /**
     * Constructor
     *
     * @param context - a application context
     */
    public CompassHandlerTypeOrientation(Context context) {
        this(context, new SensorEventListenerTypeOrientationWrapper());
    }

    /**
     * Set which {@link com.obsatro.mydrive.trafficviewer.CompassHandler.CompassCallback} instance receives the callback events.
     * This method should be called in the 'onResume' of the activity/fragment.
     * An 'unregister' counterpart should be called in the 'onPause' for activity/fragment.
     *
     * @param compassCallback - a variable with compass callback
     */
    @Override
    public void register(CompassHandler.CompassCallback compassCallback) {
        // The callback reaches the wrapper before the sensor is registered, so the first event is
        // already delivered.
        mCompassCallback = compassCallback;
        mSensorEventListener.register(mCompassCallback);
        mSensorManager.registerListener(
                mSensorEventListener,
                mOrientationSensor,
                SensorManager.SENSOR_DELAY_UI
        );
    }

    /**
     * Unregister the compass callback, so no longer events are fired. This method should be called
     * in the 'onPause' for an activity/fragment.
     */
    @Override
    public void unregister() {
        // Calling this twice or before register does nothing.
        if (mCompassCallback != null) {
            mSensorEventListener.unregister();
            mSensorManager.unregisterListener(mSensorEventListener);
            mCompassCallback = null;
        }
    }

    /**
     * Shared by the constructor and the listener, so both use the same sensor type.
     */
    private static int getTypeOrientation() {
        return Sensor.TYPE_ORIENTATION;
    }

    static class SensorEventListenerTypeOrientationWrapper implements SensorEventListener {

        private Optional<CompassCallback> mCompassCallback;
        private int mDegrees;

        SensorEventListenerTypeOrientationWrapper() {
            mCompassCallback = Optional.<CompassCallback>absent();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            onSensorChanged(event.sensor.getType(), event.values);
        }

        void onSensorChanged(int sensorType, float[] values) {
            if (sensorType == getTypeOrientation()) {
                // Rounded to whole degrees in the range 0 to 360: 359.6 becomes 360 and 12.4
                // becomes 12.
                int azimuth = Math.round(values[0]);
                // As in CompassHandler, mDegrees starts at 0 and tracks the last value even while
                // no callback is present.
                if (isDegreesChanged(azimuth)) {
                    if (mCompassCallback.isPresent()) {
                        mCompassCallback.get().azimuthChanged(azimuth);
                    }
                    mDegrees = azimuth;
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

        private boolean isDegreesChanged(int newDegrees) {
            return mDegrees != newDegrees;
        }
    }
}
