/*
 * Manages one Android sensor on behalf of a subclass, which supplies the sensor type and handles
 * the SensorEventListener callbacks. The constructor gets the SensorManager from the application
 * context. start() looks up the default sensor of that type and registers this object at game
 * rate, and stop() unregisters it.
 */
package com.renvozo.library.camera.component.focusmanager.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

/**
 * 传感器监听抽象类
 *
 */

public abstract class AbstractSensorMonitor implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;

    AbstractSensorMonitor(@NonNull Context context) {
        this.context = context;
        sensorManager = (SensorManager) this.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @AnyThread
    @CallSuper
    public void start() {
        // A second start() while registered unregisters first, so it restarts the listening.
        if (sensor != null) {
            stop();
        }
        sensor = sensorManager.getDefaultSensor(getSensorType());
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @AnyThread
    @CallSuper
    public void stop() {
        if (sensor != null && sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
        }
        // Clearing the field marks the monitor as stopped, so a later stop() or start() does not
        // unregister a second time.
        sensor = null;
    }

    abstract int getSensorType();

}
