/*
 * Carries an outcome code and a user-facing message for handler callbacks; SUCCESS is zero, the
 * error constants are negative, and fromCode fills the message from this library's string
 * resources.
 */
package com.renvozo.libmtsns.framwork.result;

import android.content.Context;

import com.renvozo.libmtsns.R;

public class ShareResult {

    public static final int SUCCESS = 0;

    public static final int ERROR_AUTHORIZE = -1002;
    public static final int ERROR_LOGIN = -1003;
    public static final int ERROR_PARAMETER = -1004;
    public static final int ERROR_REQUEST = -1005;
    public static final int ERROR_MISC = -1006;
    public static final int ERROR_SUPPORT = -1009;
    public static final int ERROR_SUPPORT_CODE = -1010;
    public static final int ERROR_USER_CANCEL = -1012;


    /**
     * A result starts as SUCCESS unless a code is given.
     */
    private int code = SUCCESS;
    private String message;

    public ShareResult() {
        this(SUCCESS, null);
    }

    public ShareResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * ERROR_SUPPORT, ERROR_SUPPORT_CODE and ERROR_USER_CANCEL get an empty message and do not
     * touch the Context; any other unlisted code, such as -1007, falls to share_error_unknow.
     */
    public static ShareResult fromCode(Context context, int code) {
        String message;
        switch (code){
            case ERROR_SUPPORT_CODE:
            case ERROR_SUPPORT:
            case ERROR_USER_CANCEL:
                message = "";
                break;
            case SUCCESS : {
                message = context.getString(R.string.share_success);
            }break;
            case ERROR_REQUEST: {
                message = context.getString(R.string.share_error_connect);
            }break;
            case ERROR_AUTHORIZE: {
                message = context.getString(R.string.login_again);
            }break;
            case ERROR_LOGIN: {
                message = context.getString(R.string.login_first);
            }break;
            case ERROR_PARAMETER: {
                message = context.getString(R.string.share_error_params);
            }break;
            default: {
                message = context.getString(R.string.share_error_unknow);
            }
        }
        return new ShareResult(code, message);
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
