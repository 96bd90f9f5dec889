/*
 * Shows a just-recorded video in a looping player and lets the user go back, save it, or save and
 * share it. The VideoResult comes from the "key_bundle_video_result" argument whenever the view is
 * created or the fragment is shown again. After recreation it also comes from MMKV, where
 * onSaveInstanceState stores it off the UI thread. Save and share both copy the temp video to a
 * new file on a pool thread and media-scan it, then on the UI thread either close the page or open
 * the share panel with the new path. Hiding the fragment releases the player and clears the save
 * state, so the next result is saved afresh.
 */
package com.renvozo.boxxcam.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.bean.VideoResult;
import com.renvozo.boxxcam.utils.DeviceUtil;
import com.renvozo.boxxcam.utils.MediaScanUtil;
import com.renvozo.boxxcam.utils.MediaStoreUtil;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.StoragePaths;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.task.NamedRunnable;
import com.renvozo.boxxcam.utils.task.ThreadPoolHelper;
import com.renvozo.boxxcam.widget.view.CheckButton;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.mtplayer.PlayerInstance;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.tencent.mmkv.MMKV;

public class CameraResultFragment extends BaseSharePanelFragment {

  public static final String TAG = CameraResultFragment.class.getSimpleName();

  private MTVideoView videoPlayer;

  private CheckButton saveButton;

  private TextView backButton;

  private TextView shareButton;

  private VideoResult videoResult;

  /**
   * Written and read on the UI thread once a save completes. Together with
   * savedPath it lets a repeat save skip the file copy.
   */
  private volatile boolean hasSaved = false;

  /**
   * Path of the last copy made by saveVideo; a non-empty value together with hasSaved lets a
   * repeat tap reuse that file instead of copying again.
   */
  private String savedPath = null;

  /**
   * Bumped each time the fragment is hidden. A save captures it when it starts and records its
   * result only if it is unchanged. Example: a save starts at 3, the page is hidden (now 4), the
   * copy finishes, 3 != 4, so hasSaved and savedPath stay cleared.
   */
  private int saveSession = 0;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_camera_result, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (videoPlayer != null) {
      videoPlayer.release();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Clearing hasSaved and savedPath and bumping saveSession make the next result start with no
    // saved copy; the two analytics events mark the switch from this page back to the camera page.
    if (hidden) {
      hasSaved = false;
      savedPath = null;
      saveSession++;
      if (videoPlayer != null) {
        videoPlayer.release();
      }
      Teemo.recordEndEvent("CameraVideoResultFragment");
      Teemo.recordStartEvent("CameraFragment", new IntentSpec.Rule[0]);
    } else {
      // Playback is rebuilt from the arguments because the player was released when the fragment
      // was hidden.
      loadResultFromArguments();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // There is nothing to persist before a result has been shown; the pool-thread write is what
    // onViewCreated reads back after recreation.
    if (videoResult == null) {
      return;
    }
    ThreadPoolHelper.execute(new NamedRunnable("VideoResultSaveThread") {
      @Override
      public void work() {
        MMKV.defaultMMKV().encode("key_video_result", videoResult);
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // fragment 可能处于隐藏状态，隐藏时不播放
    if (videoPlayer != null && !videoPlayer.isPlaying() && !isHidden()) {
      videoPlayer.startPlayback();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (videoPlayer != null) {
      videoPlayer.pause();
    }
  }

  @Override
  protected void onSharePanelStateChanged(boolean hidden) {
    setControlsVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    // Arguments are applied first; when the fragment is being recreated, a stored result with a
    // non-empty path is then shown over them.
    loadResultFromArguments();
    // 从 MMKV 恢复重建前保存的结果
    if (savedInstanceState != null) {
      VideoResult videoResult = MMKV.defaultMMKV()
          .decodeParcelable("key_video_result", VideoResult.class, null);
      if (videoResult != null && !TextUtils.isEmpty(videoResult.getPath())) {
        showVideo(videoResult);
      }
    }
  }

  @Override
  protected void prepareShow() {
    setControlsVisibility(View.INVISIBLE);
  }

  @Override
  protected void onPanelHidden() {
    setControlsVisibility(View.VISIBLE);
  }

  private void initViews(@NonNull View view) {
    view.setBackgroundColor(getResources().getColor(R.color.white));
    ViewStub videoStub = view.findViewById(R.id.stub_video);
    // The stub has to be inflated before video_player can be found, otherwise videoPlayer stays
    // null.
    videoStub.inflate();
    videoPlayer = view.findViewById(R.id.video_player);
    backButton = view.findViewById(R.id.btn_back);
    saveButton = view.findViewById(R.id.btn_save);
    shareButton = view.findViewById(R.id.btn_share);
    setClickListeners(view);
  }

  private void loadResultFromArguments() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      showVideo((VideoResult) bundle.getParcelable("key_bundle_video_result"));
    }
  }

  /**
   * Ignores null. Otherwise it stores the result, applies its layout and button theme, and points
   * the player at the file to loop without autoplay; the prepared callback starts playback.
   * initViews must have run first, since videoPlayer is used without a null check.
   */
  private void showVideo(VideoResult result) {
    if (result == null) {
      return;
    }
    videoResult = result;
    adjustVideoLayout(videoResult);
    setButtonTheme(videoResult.isDarkBackground());
    videoPlayer.setStreamType(2);
    videoPlayer.setVideoPath(videoResult.getPath());
    videoPlayer.setLooping(true);
    videoPlayer.setAutoPlay(false);
    videoPlayer.setOnPreparedListener(new PlayerInstance.PreparedListener() {
      @Override
      public void onPrepared(PlayerInstance player) {
        player.start();
      }
    });
    videoPlayer.setOnPlayListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    videoPlayer.setOnErrorListener(new PlayerInstance.ErrorListener() {
      @Override
      public boolean onError(PlayerInstance player, int what, int extra) {
        return false;
      }
    });
    videoPlayer.startPlayback();
    videoPlayer.createRenderView(activity, 1);
  }

  /**
   * Reads the aspect ratio from videoResult, so a result must already be shown; the share panel
   * receives the file path and that ratio.
   */
  private void openVideoPage(String path) {
    Bundle bundle = new Bundle();
    bundle.putString("key_video_path", path);
    bundle.putFloat("key_aspect_ratio", videoResult.getAspectRatio());
    showSharePanel(bundle);
  }

  private void setClickListeners(View view) {
    // Every listener here drops the tap when RateLimiter.isThrottled(500L) returns true, so a
    // burst of taps acts once. A tap on the background hides the share panel.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (RateLimiter.isThrottled(500L)) {
          return;
        }
        hideSharePanel();
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (RateLimiter.isThrottled(500L)) {
          return;
        }
        if (isActivityAlive()) {
          hideSelf();
        }
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (RateLimiter.isThrottled(500L)) {
          return;
        }
        // false saves and then closes the page; the share button passes true to save and then open
        // the share panel.
        saveVideo(false);
      }
    });
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (RateLimiter.isThrottled(500L)) {
          return;
        }
        saveVideo(true);
      }
    });
  }

  private void adjustVideoLayout(VideoResult videoResult) {
    // Width is the screen's short side, and height follows the aspect ratio: multiplied for
    // upright results, divided otherwise. Example: width 1080 and ratio 1.5 give 1620 when upright
    // and 720 when not.
    int videoWidth = DeviceUtil.getShortSide(BaseApplication.getApplication());
    int videoHeight;
    if (videoResult.isUpright()) {
      videoHeight = (int) (videoWidth * videoResult.getAspectRatio());
    } else {
      videoHeight = (int) (videoWidth / videoResult.getAspectRatio());
    }
    videoPlayer.setOverrideSize(videoWidth, videoHeight);
    // The player's layout params must be MarginLayoutParams or this cast throws.
    ViewGroup.MarginLayoutParams params =
        (ViewGroup.MarginLayoutParams) videoPlayer.getLayoutParams();
    // 设置视频顶部位置
    params.topMargin = videoResult.getTopMargin();
    videoPlayer.setLayoutParams(params);
  }

  private void saveVideo(final boolean shareToAnotherPage) {
    // With too little free space, as judged by StorageUtils for 51200, only a toast is shown and
    // nothing is copied.
    if (!StorageUtils.hasEnoughSpace(51200)) {
      ToastUtils.showToast(R.string.storage_insufficient);
      return;
    }
    // 重复保存不再重复弹toast
    if (hasSaved && !TextUtils.isEmpty(savedPath)) {
      if (shareToAnotherPage) {
        openVideoPage(savedPath);
      } else {
        hideSelf();
      }
      return;
    }
    // Snapshot of the session so the UI job can tell whether the page was hidden during the copy.
    final int session = saveSession;
    ThreadPoolHelper.execute(new NamedRunnable("VideoSaveThread") {
      @Override
      public void work() {
        //创建保存成功后的视频文件
        final String targetPath = StoragePaths.createVideoFilePath();
        //拉取临时视频文件路径
        String sourcePath = StoragePaths.getTempVideoPath();
        // An empty temp path ends the task with no copy, no toast and no navigation.
        if (!TextUtils.isEmpty(sourcePath)) {
          boolean moveSuccess = MediaStoreUtil.copyFile(sourcePath, targetPath);
          final Runnable uiJob;
          if (moveSuccess) {
            // The state is set on the UI thread, and only if the page was not hidden meanwhile.
            MediaScanUtil.scanFile(targetPath, BaseApplication.getApplication());
            uiJob = new Runnable() {
              @Override
              public void run() {
                if (session == saveSession) {
                  hasSaved = true;
                  savedPath = targetPath;
                }
                // Navigation happens even when the session changed; only the saved state depends
                // on the check above.
                if (shareToAnotherPage) {
                  openVideoPage(targetPath);
                } else {
                  hideSelf();
                  ToastUtils.showToast(R.string.video_edit_save_success);
                }
              }
            };
          } else {
            uiJob = new Runnable() {
              @Override
              public void run() {
                ToastUtils.showToast(R.string.save_failed);
              }
            };
          }
          ThreadUtils.runOnUiThread(uiJob);
        }
      }
    });
  }

  private void setTopDrawable(int resId, TextView view) {
    Drawable drawable = getResources().getDrawable(resId);
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
  }

  private void setButtonTheme(boolean darkColor) {
    int blackColor = getResources().getColor(R.color.color_696969);
    int whiteColor = getResources().getColor(R.color.white);
    // A dark background gets white text and light icons, and anything else gets gray text and dark
    // icons; the save button is not themed here.
    if (darkColor) {
      backButton.setTextColor(whiteColor);
      setTopDrawable(R.drawable.ic_result_back_light, backButton);
      shareButton.setTextColor(whiteColor);
      setTopDrawable(R.drawable.ic_result_share_light, shareButton);
    } else {
      backButton.setTextColor(blackColor);
      setTopDrawable(R.drawable.ic_result_back_dark, backButton);
      shareButton.setTextColor(blackColor);
      setTopDrawable(R.drawable.ic_result_share_dark, shareButton);
    }
  }

  private void setControlsVisibility(int visibility) {
    // The buttons are null until initViews runs, and the panel callbacks can arrive before that,
    // so each one is checked.
    if (backButton != null) {
      backButton.setVisibility(visibility);
    }
    if (shareButton != null) {
      shareButton.setVisibility(visibility);
    }
    if (saveButton != null) {
      saveButton.setVisibility(visibility);
    }
  }
}
