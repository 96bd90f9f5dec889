/*
 * Shows countdown ticks as digit images in a container view. Callbacks can arrive on the timer
 * thread, so every view change is posted to the UI thread. The container starts hidden, becomes
 * visible on the first tick and is hidden again on cancel. A cancelled flag, set by onCancel and
 * cleared by onStart, stops ticks already queued from showing the container again. Each tick can
 * also replay an optional ObjectAnimator on the image.
 */
package com.renvozo.boxxcam.utils.timer;

import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.boxxcam.utils.ThreadUtils;

public class TimerImageDisplay implements TimerListener{

    private ViewGroup container;
    private ImageView imageView;
    private boolean animated;
    private String propertyName;
    private float[] animValues;
    private boolean cancelled;
    private final int digit1Res = R.drawable.ic_num_1;
    private final int digit2Res = R.drawable.ic_num_2;
    private final int digit3Res = R.drawable.ic_num_3;
    private long animDuration;


    public TimerImageDisplay(ViewGroup containerView, ImageView target) {
        this.container = containerView;
        this.imageView = target;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (container != null){
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        Logger.debug("TimerImageDisplayProgram","onStart ");
        cancelled = false;

    }

    @Override
    public void onTick(final long ms) {
        Logger.debug("TimerImageDisplayProgram","onTick " + ms);
        if (container != null && imageView != null){
            // Checked here and again inside the posted task, since onCancel may run between
            // posting and execution.
            if (cancelled){
                return;
            }
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cancelled){
                        return;
                    }
                    if (container.getVisibility() != View.VISIBLE){
                        container.setVisibility(View.VISIBLE);
                    }

                    // Only exactly 1000, 2000 and 3000 ms change the image, to 1, 2 and 3; any
                    // other value keeps the previous image but still shows the container and
                    // animates.
                    switch ((int)ms){
                        case 1000:
                            imageView.setImageResource(digit1Res);
                            break;
                        case 2000:
                            imageView.setImageResource(digit2Res);
                            break;
                        case 3000:
                            imageView.setImageResource(digit3Res);
                            break;
                    }

                    // Runs only after setAnimated(true) and a setAnimation call with a property
                    // name and values, e.g. setAnimation("alpha", 500, 1f, 0f) fades each digit
                    // out over 500 ms.
                    if (animated && !TextUtils.isEmpty(propertyName) && animValues != null){
                        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView,
                                propertyName, animValues);
                        anim.setDuration(animDuration);
                        anim.start();
                    }
                }
            });
        }
    }

    /**
     * The property name and values go straight to ObjectAnimator.ofFloat on the image view, so the
     * name must match a float setter the ImageView has.
     */
    public void setAnimation(String property, long duration, float... values){
        this.propertyName = property;
        this.animValues = values;
        this.animDuration = duration;
    }


    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public void onCancel() {
        Logger.debug("TimerImageDisplayProgram","onCancel ");
        // Only onCancel hides the container; this listener has no callback for the countdown
        // finishing.
        cancelled = true;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (container != null){
                    container.setVisibility(View.GONE);
                }
            }
        });
    }
}
