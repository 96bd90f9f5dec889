/*
 * Drives a countdown on a java.util.Timer. start checks the duration and period, replaces any
 * running timer, reports onStart, then runs a task at a fixed rate from time zero. The task
 * reports the full duration first and subtracts 1000 ms on each later run. Listener callbacks
 * therefore arrive on the timer thread, and stop ends the timer with onCancel.
 */
package com.renvozo.boxxcam.utils.timer;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    private Timer timer;
    private long duration;
    private TimerListener tickListener;
    private long period;
    private FinishListener finishListener;

    public void start() {
        // Both must be set above zero first; otherwise start does nothing and no onStart is sent.
        if (duration <= 0 || period <= 0) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (tickListener != null) {
            tickListener.onStart();
        }
        this.timer = new Timer();
        CountdownTask countdownTask = new CountdownTask();
        timer.scheduleAtFixedRate(countdownTask, 0, period);
    }

    public void setDuration(long ms){
        this.duration = ms;
    }

    public void setTickListener(TimerListener tickListener) {
        this.tickListener = tickListener;
    }


    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }


    public void stop() {
        if (timer != null) {
            timer.cancel();
            if (tickListener != null){
                tickListener.onCancel();
            }
        }
    }

    public void setPeriod(long ms) {
        this.period = ms;
    }

    public interface FinishListener {
        void onFinish();
    }

    private class CountdownTask extends TimerTask {

        /**
         * -1 marks the first run, which reports the whole duration.
         */
        long remaining = -1;

        // 每次触发按固定的 1000 毫秒递减剩余时间
        @Override
        public void run() {
            if (remaining < 0) {
                this.remaining = duration;
                if (tickListener != null){
                    tickListener.onTick(this.remaining);
                }
            } else {
                // Example with duration 3000 and period 1000: runs report 3000, 2000 and 1000,
                // then the fourth calls onFinish. A duration that is not a multiple of 1000, like
                // 2500, ticks 2500, 1500 and 500, then stops reporting without finishing.
                if (remaining == 1000L){
                    this.remaining -= 1000L;
                    if (finishListener != null){
                        finishListener.onFinish();
                        // The timer is cancelled only when a finish listener exists; without one
                        // it keeps firing empty runs.
                        timer.cancel();
                    }
                    return;
                }
                if (remaining <= 1000L){
                    return;
                }
                this.remaining -= 1000L;
                if (tickListener != null){
                    tickListener.onTick(this.remaining);
                }
            }

        }
    }
}
