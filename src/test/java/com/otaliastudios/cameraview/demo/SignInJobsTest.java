package com.otaliastudios.cameraview.demo;

import static com.otaliastudios.cameraview.demo.Driver.await;
import static com.otaliastudios.cameraview.demo.Driver.awaitDialog;
import static com.otaliastudios.cameraview.demo.Driver.logIn;
import static com.otaliastudios.cameraview.demo.Driver.nextScreen;
import static com.otaliastudios.cameraview.demo.Driver.open;
import static com.otaliastudios.cameraview.demo.Driver.passTime;
import static com.otaliastudios.cameraview.demo.Driver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.otaliastudios.cameraview.demo.host.SignInApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

/** Sign in and bind with WeChat, QQ and Weibo, through the real screens and the sign-in apps' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The three arrays pair by index for WeChat, QQ and Weibo: the login button, the bind switch
     * and the userinfo key that holds that app's account id.
     */
    private static final int[] LOGINS = {R.id.wechatlogin, R.id.qqlogin, R.id.weibologin};
    private static final int[] SWITCHES = {R.id.weixin_check, R.id.qq_check, R.id.weibo_check};
    private static final String[] IDS = {"unionid", "QQid", "Weiboid"};

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        SplashActivity.setfromid(0);
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /** The person answers the sign-in app that the screen started, and comes back to the screen. */
    private static void answer(ActivityController<? extends Activity> screen, boolean grant) {
        // Takes the intent the screen started before anything else is started, then pauses the
        // screen as it would be while the sign-in app is in front.
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause();
        Activity app = open(new Intent(started));
        // button1 is the dialog's positive button, button2 its negative one.
        app.findViewById(grant ? android.R.id.button1 : android.R.id.button2).performClick();
        // WeChat answers by starting another activity of the app rather than with a result, so
        // that activity is opened and awaited until it finishes; QQ and Weibo answer with a
        // result, handed back to the screen as for startActivityForResult.
        if (app instanceof SignInApps.WeChat) {
            Activity entry = open(shadowOf(app).getNextStartedActivity());
            await("WeChat's answer", entry::isFinishing);
        } else {
            shadowOf(screen.get()).receiveResult(started, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        }
        // Resuming and passing a second lets the screen act on the answer.
        screen.resume();
        passTime(1000);
    }

    /**
     * Waits out the 2-second splash so the login buttons show.
     */
    private static ActivityController<SplashActivity> loginPanel() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        passTime(2000);
        return splash;
    }

    @Test
    public void splashLogsInWithWeChatQQAndWeibo() {
        for (int app = 0; app < LOGINS.length; app++) {
            // Cleared for each app so every sign-in starts logged out and makes a new user.
            prefs("userinfo").edit().clear().commit();
            ActivityController<SplashActivity> splash = loginPanel();
            splash.get().findViewById(LOGINS[app]).performClick();
            answer(splash, true);
            // The loading animation shows while the sign-in goes to the server.
            assertEquals(View.VISIBLE, splash.get().findViewById(R.id.s_animation_view).getVisibility());
            await("stored user", () -> prefs("userinfo").getString("id", null) != null);
            assertFalse(prefs("userinfo").getString(IDS[app], "").isEmpty());
            // the server answers the phone the new user has not set as JSON null
            assertNull(prefs("userinfo").getString("phone", null));
            // Three seconds after the user is stored, the splash hands on to PermissionActivity
            // and finishes.
            passTime(3000);
            assertEquals(PermissionActivity.class.getName(), nextScreen(splash.get()));
            assertTrue(splash.get().isFinishing());
        }
    }

    @Test
    public void aCancelledLoginLeavesThePanelAsItWas() {
        for (int login : LOGINS) {
            ActivityController<SplashActivity> splash = loginPanel();
            splash.get().findViewById(login).performClick();
            answer(splash, false);
            passTime(3000);
            assertEquals(View.VISIBLE, splash.get().findViewById(R.id.loginway).getVisibility());
            assertEquals(View.GONE, splash.get().findViewById(R.id.s_animation_view).getVisibility());
            assertFalse(splash.get().isFinishing());
        }
        // A refused sign-in never reaches /upuser, so no user is stored.
        assertEquals(0, backend.requests("/upuser"));
        assertNull(prefs("userinfo").getString("id", null));
    }

    @Test
    public void loginFromTheSettingsEntryClosesBack() {
        // Opened from settings, the splash shows its buttons without the 2-second wait, and after
        // login it only finishes, starting nothing.
        SplashActivity.setfromid(1);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().findViewById(R.id.weibologin).performClick();
        answer(splash, true);
        await("stored user", () -> prefs("userinfo").getString("id", null) != null);
        passTime(3000);
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void personalBindsWeChatQQAndWeibo_aBoundSwitchStaysOn() {
        // logIn returns the user's id; binding each account must leave that id unchanged.
        String id = logIn(backend, "13900000011");
        ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class).setup();
        for (int app = 0; app < SWITCHES.length; app++) {
            Switch bind = personal.get().findViewById(SWITCHES[app]);
            bind.performClick();
            answer(personal, true);
            String key = IDS[app];
            await("bound", () -> !prefs("userinfo").getString(key, "").isEmpty());
            passTime(3000);
            assertTrue(bind.isChecked());
            assertEquals(id, prefs("userinfo").getString("id", null));
        }
        // Clicking an already bound switch only shows 暂不支持解绑，请联系客服 (unbinding not supported,
        // contact support) and leaves it on.
        personal.get().findViewById(R.id.qq_check).performClick();
        awaitDialog("暂不支持解绑，请联系客服");
        assertTrue(((Switch) personal.get().findViewById(R.id.qq_check)).isChecked());
    }

    @Test
    public void withTheServerStoppedBindAndLoginHideTheirLoadingAndSaySo() {
        logIn(backend, "13900000014");
        // With the server closed after login, the bind fails with 绑定失败 (bind failed), the switch
        // falls back off and the loading view hides; the login that follows fails the same way
        // with 登录失败.
        backend.close();
        ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class).setup();
        personal.get().findViewById(R.id.qq_check).performClick();
        answer(personal, true);
        awaitDialog("绑定失败");
        assertFalse(((Switch) personal.get().findViewById(R.id.qq_check)).isChecked());
        assertEquals(View.GONE, personal.get().findViewById(R.id.p_animation_view).getVisibility());

        prefs("userinfo").edit().clear().commit();
        ActivityController<SplashActivity> splash = loginPanel();
        splash.get().findViewById(R.id.qqlogin).performClick();
        answer(splash, true);
        awaitDialog("登录失败");
        assertEquals(View.GONE, splash.get().findViewById(R.id.s_animation_view).getVisibility());
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.loginway).getVisibility());
    }

    @Test
    public void aQQAccountHeldByAnotherUserIsRefused() {
        logIn(backend, "13900000012");
        ActivityController<PersonalActivity> first = Robolectric.buildActivity(PersonalActivity.class).setup();
        first.get().findViewById(R.id.qq_check).performClick();
        answer(first, true);
        await("bound", () -> !prefs("userinfo").getString("QQid", "").isEmpty());

        prefs("userinfo").edit().clear().commit();
        logIn(backend, "13900000013");
        ActivityController<PersonalActivity> second = Robolectric.buildActivity(PersonalActivity.class).setup();
        second.get().findViewById(R.id.qq_check).performClick();
        answer(second, true);
        awaitDialog("该QQ已被使用");
        assertFalse(((Switch) second.get().findViewById(R.id.qq_check)).isChecked());
        assertEquals("", prefs("userinfo").getString("QQid", ""));
    }
}
