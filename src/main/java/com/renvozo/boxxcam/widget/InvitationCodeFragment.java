/*
 * Shows an invitation-code screen with a four-cell captcha input. The confirm button always shows
 * a toast saying the invitation code is wrong and asking for it again, whatever was typed. Neither
 * input callback does anything.
 */
package com.renvozo.boxxcam.widget;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.captcha.CaptchaView;
import com.renvozo.boxxcam.R;
import com.renvozo.library.util.ui.toast.ToastHelper;

public class InvitationCodeFragment extends BaseFragment {
  public static final String TAG = InvitationCodeFragment.class.getSimpleName();

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.invitation_code, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    CaptchaView captchaView = view.findViewById(R.id.captcha);
    // Four input cells, spaced by a divider width of 20 and centred; the input type arguments on
    // the next line are passed as they stand.
    captchaView.setDivideWidth(20);
    captchaView.setNumber(4);
    captchaView.setGravity(Gravity.CENTER);
    captchaView.setInputType(0, "1234efcsf*");
    captchaView.setOnInputCompleteListener(new CaptchaView.OnInputCompleteListener() {
      @Override
      public void onInputComplete(String text) {
      }

      @Override
      public void onInputChanged(String text) {

      }
    });
    view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ToastHelper is initialised with this fragment's context on every tap, before the message
        // is shown.
        ToastHelper.init(getContext());
        ToastHelper.show("邀请码错误，请重新输入。");
      }
    });
  }
}
