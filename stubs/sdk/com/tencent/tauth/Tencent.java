// Stand-in for QQ's login SDK (served by no registry). login() starts the QQ app for a result;
// the result handlers turn the extras that app returns into the listener's calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** The QQ app's login screen answers this action. */
    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";
    public static final int REQUEST_LOGIN = 10100;
    /** The result code with which the QQ app hands back a login. */
    public static final int RESULT_LOGIN = 11101;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("appid", appId).putExtra("scope", scope);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return;
        }
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    /** Handles a login the QQ app did not hand back (cancelled); handleResultData takes the rest. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || resultCode == RESULT_LOGIN) {
            return false;
        }
        listener.onCancel();
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (data == null) {
            listener.onCancel();
        } else if (data.hasExtra("openid")) {
            try {
                listener.onComplete(new JSONObject().put("openid", data.getStringExtra("openid")));
            } catch (JSONException e) {
                listener.onError(new UiError(-2, e.getMessage(), null));
            }
        } else {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg"), null));
        }
    }
}
