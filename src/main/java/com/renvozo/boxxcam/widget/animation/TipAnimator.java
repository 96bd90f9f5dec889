/*
 * Shows a three-part tip of title, icon and subtitle on views registered through setViews, using
 * static state shared by all callers. show cancels any tip still playing, sets the texts and
 * starts three staggered enter animations. When the subtitle's animation finishes, a delayed
 * fade-out hides all three views. setViews must run before show, because show does nothing while
 * any view is null; reset cancels every animator and drops the view references.
 */
package com.renvozo.boxxcam.widget.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.View;

import com.renvozo.boxxcam.R;
import com.renvozo.library.util.device.DeviceUtils;

public class TipAnimator {

  @SuppressLint("StaticFieldLeak")
  private static AppCompatTextView titleView;

  @SuppressLint("StaticFieldLeak")
  private static View iconView;

  @SuppressLint("StaticFieldLeak")
  private static AppCompatTextView subtitleView;

  private static AnimatorSet mainAnimator;

  private static AnimatorSet subAnimator;

  /**
   * The delayed fade-out, created only when the subtitle animation ends.
   */
  private static AnimatorSet fadeOutAnimator;

  /**
   * After this, show does nothing until setViews registers views again.
   */
  public static void reset() {
    if (mainAnimator != null) {
      mainAnimator.cancel();
      mainAnimator = null;
    }
    if (subAnimator != null) {
      subAnimator.cancel();
      subAnimator = null;
    }
    if (fadeOutAnimator != null) {
      fadeOutAnimator.cancel();
      fadeOutAnimator = null;
    }
    subtitleView = null;
    iconView = null;
    titleView = null;
  }

  public static void setViews(AppCompatTextView textView, View imageView,
      AppCompatTextView textView1) {
    titleView = textView;
    iconView = imageView;
    subtitleView = textView1;
    // On one device model, a zero-radius shadow layer is set on both text views, which removes
    // their text shadow; textView and textView1 must be non-null here.
    if (Build.MODEL.equals("OPPO A59s")) {
      titleView.getPaint().setShadowLayer(0, 0, 0, R.color.black_05);
      subtitleView.getPaint().setShadowLayer(0, 0, 0, R.color.black_05);
    }
  }

  public static void show(String mainTip, String subTip, boolean rightStart) {
    if (titleView != null && iconView != null && subtitleView != null) {
      //取消上一个动画的执行
      if (subAnimator != null) {
        subAnimator.cancel();
      }
      if (fadeOutAnimator != null) {
        fadeOutAnimator.cancel();
      }
      if (mainAnimator != null) {
        mainAnimator.cancel();
      }
      //重新拉起标题动画
      if (containsCjk(mainTip)) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
      } else {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
      }
      titleView.setText(mainTip);
      subtitleView.setText(subTip);
      float taggetX = DeviceUtils.dpToPx(88);
      // The title slides 88dp into place: with rightStart it starts at +88dp, to the right of its
      // resting spot, otherwise at -88dp.
      float startX = rightStart ? taggetX : -taggetX;
      ObjectAnimator titleMove = ObjectAnimator.ofFloat(titleView, "translationX", startX, 0);
      ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(titleView, "alpha", 0, 1);
      AnimatorSet mainTipAnimator = new AnimatorSet();
      mainTipAnimator.playTogether(titleMove, titleAlpha);
      mainTipAnimator.setDuration(300);
      mainTipAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // The title is made visible only as its animation begins, because the fade-out leaves it
          // INVISIBLE.
          titleView.setVisibility(View.VISIBLE);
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
      });
      mainTipAnimator.start();
      mainAnimator = mainTipAnimator;
      //拉起图标动画
      float taggetLeft = DeviceUtils.dpToPx(17);
      // The icon moves 17dp and grows horizontally from the side it enters. Its pivot is at the
      // left edge when it comes from the left, and at its width when it comes from the right (0 if
      // it has not been laid out yet).
      if (!rightStart) {
        taggetLeft = -taggetLeft;
        iconView.setPivotX(0);
      } else {
        iconView.setPivotX(iconView.getWidth());
      }
      ObjectAnimator iconMove = ObjectAnimator.ofFloat(iconView, "translationX", taggetLeft, 0);
      ObjectAnimator iconAlpha1 = ObjectAnimator.ofFloat(iconView, "scaleX", 0, 1);
      ObjectAnimator iconAlpha2 = ObjectAnimator.ofFloat(iconView, "alpha", 0, 1);
      AnimatorSet iconTipAnimator = new AnimatorSet();
      iconTipAnimator.playTogether(iconMove, iconAlpha1, iconAlpha2);
      iconTipAnimator.setDuration(300);
      iconTipAnimator.setStartDelay(50);
      iconTipAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // This set's start listener reveals the subtitle at alpha 0, so the subtitle stays
          // unseen until its own fade-in runs; the subtitle set's listener reveals the icon in the
          // same way.
          subtitleView.setVisibility(View.VISIBLE);
          subtitleView.setAlpha(0);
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
      });
      iconTipAnimator.start();
      mainAnimator = iconTipAnimator;
      //副标题动画
      float taggetTop = DeviceUtils.dpToPx(12);
      ObjectAnimator subtitleMove = ObjectAnimator.ofFloat(subtitleView, "translationY", taggetTop, 0);
      ObjectAnimator subAlpha = ObjectAnimator.ofFloat(subtitleView, "alpha", 0, 1);
      AnimatorSet subtitleAnimator = new AnimatorSet();
      subtitleAnimator.playTogether(subtitleMove, subAlpha);
      subtitleAnimator.setDuration(300);
      subtitleAnimator.setStartDelay(100);
      subtitleAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          iconView.setVisibility(View.VISIBLE);
          iconView.setAlpha(0);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // The fade-out waits 600 ms, then takes all three views from alpha 1 to 0 over 400 ms,
          // ending about 1400 ms after show, and finally marks them INVISIBLE.
          ObjectAnimator mainAlpha = ObjectAnimator.ofFloat(titleView, "alpha", 1, 0);
          ObjectAnimator iconAlpha = ObjectAnimator.ofFloat(iconView, "alpha", 1, 0);
          ObjectAnimator subAlpha = ObjectAnimator.ofFloat(subtitleView, "alpha", 1, 0);
          AnimatorSet alphaAnimator = new AnimatorSet();
          alphaAnimator.playTogether(mainAlpha, iconAlpha, subAlpha);
          alphaAnimator.setDuration(400);
          alphaAnimator.setStartDelay(600);
          alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              titleView.setVisibility(View.INVISIBLE);
              iconView.setVisibility(View.INVISIBLE);
              subtitleView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
          });
          alphaAnimator.start();
          // Kept so that the next show or reset can cancel a pending fade-out.
          fadeOutAnimator = alphaAnimator;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      subtitleAnimator.start();
      subAnimator = subtitleAnimator;
    }
  }

  /**
   * Each char is matched by its Unicode block. The blocks are CJK ideographs plus general
   * punctuation, CJK symbols and punctuation, and halfwidth/fullwidth forms, so a fullwidth Latin
   * letter or a curly quote also counts.
   */
  private static boolean isCjkChar(char charter) {
    return Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
        || Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
        || Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
        || Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.GENERAL_PUNCTUATION
        || Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        || Character.UnicodeBlock.of(charter) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
  }

  private static boolean containsCjk(String content) {
    // null and empty strings give false; otherwise the result is true at the first matching char.
    if (content == null) {
      return false;
    }
    char[] contentCharArray = content.toCharArray();
    for (char c : contentCharArray) {
      if (isCjkChar(c)) {
        return true;
      }
    }
    return false;
  }
}
