/*
 * Plays a shutter animation on one view and swaps the captured bitmap into a preview image partway
 * through. The shutter swells, then shrinks to nothing while fading out. It then spins half a turn
 * back to its angle while growing past full size and fading in, settles, and bounces once, about
 * 1030 ms in all. A single static AnimatorSet is kept, so a new call cancels a running one, whose
 * cancel handler still shows its bitmap and resets its shutter.
 */
package com.renvozo.boxxcam.widget.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class CaptureAnimator {

  /**
   * Holds only the set from the latest call and is cleared when that set ends.
   */
  private static AnimatorSet animatorSet;

  public static void playCaptureAnimation(final View shutterView, final ImageView previewView,
      final Bitmap bitmap) {
    if (shutterView == null || previewView == null) {
      return;
    }
    // Cancelling fires the old set's cancel listener, which restores that call's shutter view and
    // shows its bitmap.
    if (animatorSet != null && animatorSet.isRunning()) {
      animatorSet.cancel();
    }
    animatorSet = new AnimatorSet();
    ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(shutterView, "scaleX", 1f, 1.1f);
    scaleXIn.setDuration(30);
    ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(shutterView, "scaleY", 1f, 1.1f);
    scaleYIn.setDuration(30);
    ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(shutterView, "scaleX", 1.1f, 0.0f);
    scaleXOut.setDuration(200);
    ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(shutterView, "scaleY", 1.1f, 0.0f);
    scaleYOut.setDuration(200);
    ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(shutterView, "alpha", 1f, 0f);
    fadeInOut.setDuration(200);
    animatorSet.play(scaleXIn).with(scaleYIn);
    // Timing: the shutter swells over 0–30 ms, then shrinks to scale 0 and fades to alpha 0 over
    // 30–230 ms.
    animatorSet.play(scaleXOut).with(scaleYOut).with(fadeInOut).after(scaleXIn);

    float rotation = shutterView.getRotation();
    // From 230 ms the shutter spins 180 degrees back to its starting angle and fades in over 430
    // ms. Its scale grows to 1.5 by 500 ms and returns to 1 by 660 ms.
    ObjectAnimator rotate = ObjectAnimator.ofFloat(shutterView, "rotation", rotation - 180, rotation);
    rotate.setDuration(430);
    // The bitmap is swapped in as the spin starts, while the shutter is still at scale 0 and alpha
    // 0.
    rotate.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        if (previewView != null) {
          previewView.setImageBitmap(bitmap);
        }
      }
    });
    ObjectAnimator fadeInOut1 = ObjectAnimator.ofFloat(shutterView, "alpha", 0f, 1f);
    fadeInOut1.setDuration(430);
    ObjectAnimator scaleXIn1 = ObjectAnimator.ofFloat(shutterView, "scaleX", .0f, 1.5f);
    scaleXIn1.setDuration(270);
    ObjectAnimator scaleYIn1 = ObjectAnimator.ofFloat(shutterView, "scaleY", .0f, 1.5f);
    scaleYIn1.setDuration(270);
    ObjectAnimator scaleXOut1 = ObjectAnimator.ofFloat(shutterView, "scaleX", 1.5f, 1.0f);
    scaleXOut1.setDuration(160);
    ObjectAnimator scaleYOut1 = ObjectAnimator.ofFloat(shutterView, "scaleY", 1.5f, 1.0f);
    scaleYOut1.setDuration(160);
    animatorSet.play(rotate).with(fadeInOut1).with(scaleXIn1).with(scaleYIn1).after(fadeInOut);
    animatorSet.play(scaleXOut1).with(scaleYOut1).after(scaleXIn1);

    //再来一组弹动
    ObjectAnimator scaleXIn2 = ObjectAnimator.ofFloat(shutterView, "scaleX", 1f, 1.2f);
    scaleXIn2.setDuration(200);
    ObjectAnimator scaleYIn2 = ObjectAnimator.ofFloat(shutterView, "scaleY", 1f, 1.2f);
    scaleYIn2.setDuration(200);
    ObjectAnimator scaleXOut2 = ObjectAnimator.ofFloat(shutterView, "scaleX", 1.2f, 1.0f);
    scaleXOut2.setDuration(170);
    ObjectAnimator scaleYOut2 = ObjectAnimator.ofFloat(shutterView, "scaleY", 1.2f, 1.0f);
    scaleYOut2.setDuration(170);
    // The bounce waits for the fade-in to end at 660 ms, scaling up to 1.2 by 860 ms and back to 1
    // by 1030 ms.
    animatorSet.play(scaleXIn2).with(scaleYIn2).after(fadeInOut1);
    animatorSet.play(scaleXOut2).with(scaleYOut2).after(scaleXIn2);

    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        if (previewView != null) {
          previewView.setImageBitmap(bitmap);
        }
        if (shutterView != null) {
          // Rotation resets to 0, not to the angle read when the call started.
          shutterView.setScaleX(1.0f);
          shutterView.setScaleY(1.0f);
          shutterView.setAlpha(1f);
          shutterView.setRotation(0.0f);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        animatorSet = null;
      }
    });

    animatorSet.start();
  }
}
