package toast.safe.support.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the SafeToast library (toast.safe.support.widget), which no registry serves: the
 * members the album's ToastUtils calls, handed on to android.widget.Toast.
 */
public class SafeToast {
    private final Toast toast;

    private SafeToast(Toast toast) {
        this.toast = toast;
    }

    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        return new SafeToast(Toast.makeText(context, text, duration));
    }

    public void setText(int resId) {
        toast.setText(resId);
    }

    public void setText(CharSequence text) {
        toast.setText(text);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
