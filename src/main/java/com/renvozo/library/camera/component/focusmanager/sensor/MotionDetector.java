/*
 * Turns accelerometer samples into motion and still events. Each sample's vector magnitude is
 * compared with the previous sample's magnitude. A change above the threshold reports onMotion
 * with that change and marks the device moving. Once no such change has been seen for more than
 * stillTimeoutMs while moving, onStill fires once and the moving flag is cleared.
 */
package com.renvozo.library.camera.component.focusmanager.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 监听设备加速器，判断是否处于运动状态
 *
 */

public class MotionDetector extends AbstractSensorMonitor {

    private final long sampleIntervalMs = 2000;
    private final long stillTimeoutMs = 2000;//超过这个时间没有运动，则判定为无持续运动，立即触发静止动作

    private MotionListener listener;
    private boolean moving = false;
    private long lastMotionTime = System.currentTimeMillis();
    /**
     * Starting at standard gravity keeps the first sample of a resting device from counting as
     * motion: a first reading of 9.81 gives a delta of about 0.003, below the default threshold of
     * 0.299.
     */
    private float lastMagnitude = SensorManager.GRAVITY_EARTH;
    private float threshold = 0.299f;


    /**
     * 监听器，结果在主线程中返回，{@link MotionDetector#onSensorChanged(SensorEvent)}
     */
    @AnyThread
    public interface MotionListener {
        /**
         * 监听是否处于拖动状态
         *
         * @param velocity 加速度矢量模的变化量
         */
        void onMotion(float velocity);

        /**
         * 监听是否处于静止状态
         * 设备由运动转为静止时通知一次
         */
        void onStill();
    }

    public MotionDetector(@NonNull Context context, @Nullable MotionListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @MainThread
    @Override
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        float lastMagnitudeOld = lastMagnitude;
        //开方，求的当前加速度矢量的模
        lastMagnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        //与上一次信号的矢量模的差值
        float delta = Math.abs(lastMagnitude - lastMagnitudeOld);

        if (delta > threshold) {//大于设定的值，判定为处于拖动状态
            lastMotionTime = System.currentTimeMillis();
            moving = true;
            if (listener != null) {
                listener.onMotion(delta);
            }
        } else if (System.currentTimeMillis() - lastMotionTime > stillTimeoutMs && moving) {//若未检测到加速，持续stillTimeoutMs个时间，认为静止
            moving = false;
            if (listener != null) {
                listener.onStill();
            }
        }
    }
}
