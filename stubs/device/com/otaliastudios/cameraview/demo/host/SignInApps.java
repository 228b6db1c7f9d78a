// Stand-in for the sign-in apps installed on the phone: WeChat, QQ and Weibo. Each shows its
// signed-in account's consent screen (button1 grants, button2 cancels) and answers the app the way
// its SDK expects: WeChat through the SDK's own channel back to the app's WXEntryActivity, QQ and
// Weibo with an activity result.
package com.otaliastudios.cameraview.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.UUID;

public final class SignInApps {
    /** The activity WeChat's SDK starts in the WeChat app. */
    private static final ComponentName WECHAT = new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");

    /** The accounts signed in to each app on this phone. */
    public static String wechatAccount = "wxuser1";
    public static String qqAccount = "qquser1";
    public static String weiboAccount = "12345678";

    static void install() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(WECHAT);
        install(packages, new ComponentName("com.tencent.mobileqq", QQ.class.getName()), Tencent.ACTION_LOGIN);
        install(packages, new ComponentName("com.sina.weibo", Weibo.class.getName()), SsoHandler.ACTION_AUTHORIZE);
    }

    private static void install(ShadowPackageManager packages, ComponentName app, String action) {
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            packages.addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity class that runs an intent on this phone: one of these apps', or the app's own. */
    public static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        ActivityInfo activity = info != null ? info.activityInfo : null;
        String name = activity != null ? activity.name : intent.getComponent().getClassName();
        return name.equals(WECHAT.getClassName()) ? WeChat.class : Class.forName(name).asSubclass(Activity.class);
    }

    /** A consent screen: button1 grants, button2 cancels. */
    public abstract static class App extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout screen = new LinearLayout(this);
            screen.setOrientation(LinearLayout.VERTICAL);
            Button grant = new Button(this);
            grant.setId(android.R.id.button1);
            grant.setText("同意");
            grant.setOnClickListener(v -> answer(true));
            Button cancel = new Button(this);
            cancel.setId(android.R.id.button2);
            cancel.setText("取消");
            cancel.setOnClickListener(v -> answer(false));
            screen.addView(grant);
            screen.addView(cancel);
            setContentView(screen);
        }

        abstract void answer(boolean granted);
    }

    public static class WeChat extends App {
        @Override
        void answer(boolean granted) {
            SendAuth.Req req = new SendAuth.Req(getIntent().getExtras());
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.state = req.state;
            resp.errCode = granted ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            if (granted) {
                resp.code = wechatAccount + "." + UUID.randomUUID();
            }
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = getIntent().getStringExtra("_mmessage_appPackage");
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            MMessageActV2.send(this, args);
            finish();
        }
    }

    public static class QQ extends App {
        @Override
        void answer(boolean granted) {
            if (granted) {
                String openid = UUID.nameUUIDFromBytes((getIntent().getStringExtra("appid") + ":" + qqAccount).getBytes()).toString();
                setResult(Tencent.RESULT_LOGIN, new Intent().putExtra("openid", openid));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    public static class Weibo extends App {
        @Override
        void answer(boolean granted) {
            if (granted) {
                setResult(RESULT_OK, new Intent().putExtra("uid", weiboAccount)
                        .putExtra("access_token", UUID.randomUUID().toString()).putExtra("expires_in", "86400"));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    private SignInApps() {
    }
}
