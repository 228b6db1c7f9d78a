/*
 * Drives the app's screens under Robolectric with no server: each activity is built through its
 * full start, its views are clicked, and the test checks visibility, texts, stored preferences and
 * the next activity started. Login state lives in the "userinfo" preferences, which logIn writes
 * before a screen is built and the screen then shows. The helpers imported from Driver read
 * preferences, let timers run out, take the next started intent and open it.
 */
package com.otaliastudios.cameraview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.otaliastudios.cameraview.demo.Driver.dialogBody;
import static com.otaliastudios.cameraview.demo.Driver.next;
import static com.otaliastudios.cameraview.demo.Driver.open;
import static com.otaliastudios.cameraview.demo.Driver.passTime;
import static com.otaliastudios.cameraview.demo.Driver.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The screens open from their start, and the jobs that need no server act. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // SplashActivity keeps this value statically, so it can outlast a test; resetting it to 0
        // keeps the splash on its normal path, while SignInJobsTest sets 1 to make it close back
        // after login.
        SplashActivity.setfromid(0);
    }

    /**
     * Writes a user that the screens take as logged in; commit writes synchronously, so an
     * activity built right after already reads it.
     */
    private void logIn() {
        prefs("userinfo").edit().putString("id", "7").putString("name", "u7").putString("nickName", "小七")
                .putString("phone", "13812345678").commit();
    }

    @Test
    public void everyScreenOpensFromItsStart() {
        for (Class<? extends Activity> screen : Arrays.asList(SplashActivity.class, LoginActivity.class,
                CameraActivity.class, SetActivity.class, PersonalActivity.class, PersonalNicknameActivity.class,
                PersonalPhoneActivity.class, AbouthuipaiActivity.class)) {
            // setup() runs create, start and resume and makes the view visible; a screen that
            // finishes itself there fails the next check, which is named by its class.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
        // The preview takes its input through static setters that must be set before it is built;
        // with no picture result and a bitmap given, its background image layout shows.
        PicturePreviewActivity.setPictureResult(null);
        PicturePreviewActivity.setimageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Activity preview = Robolectric.buildActivity(PicturePreviewActivity.class).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.backgroundimglayout).getVisibility());
    }

    @Test
    public void permissionScreenHandsOnToTheCamera() {
        // The permission screen is expected to start CameraActivity and finish during its own
        // start.
        Activity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(CameraActivity.class.getName(), next(permission).getComponent().getClassName());
        assertTrue(permission.isFinishing());
    }

    @Test
    public void splashOffersLoginWhenNobodyIsLoggedIn_elseGoesOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login panel stays hidden until the splash's 2-second wait has passed; with no stored
        // user it then shows the panel, hides the bottom content and starts nothing, while with a
        // stored user the same wait leads on to PermissionActivity.
        assertEquals(View.GONE, splash.findViewById(R.id.loginway).getVisibility());
        passTime(2000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginway).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.bottom_content).getVisibility());
        assertNull(next(splash));

        logIn();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        passTime(2000);
        assertEquals(PermissionActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void setSwitchesPersistAndComeBackChecked() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // ids and keys pair by index: each switch stores "1" or "0" under its key in the
        // "camerasetting" preferences.
        int[] ids = {R.id.checksound, R.id.checkresolution, R.id.checkinfo, R.id.checknoticce};
        String[] keys = {"ifchecksound", "ifcheckresolution", "ifcheckinfo", "ifchecknoticce"};
        for (int id : ids) {
            set.findViewById(id).performClick();
        }
        for (String key : keys) {
            assertEquals(key, "1", prefs("camerasetting").getString(key, null));
        }
        // A fresh instance reads the stored values back, so each switch comes up checked; clicking
        // once more stores "0".
        SetActivity reopened = Robolectric.buildActivity(SetActivity.class).setup().get();
        for (int id : ids) {
            assertTrue(((Switch) reopened.findViewById(id)).isChecked());
        }
        reopened.findViewById(R.id.checksound).performClick();
        assertEquals("0", prefs("camerasetting").getString("ifchecksound", null));
    }

    @Test
    public void setPersonalEntryOpensLoginPanelOrProfile() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // Logged out, the entry reads 登录 (log in) and opens the splash; opened from here, the
        // splash shows its login panel at once, with no wait, and hides the unlogin view.
        assertEquals("登录", ((TextView) set.findViewById(R.id.set_logintext)).getText().toString());
        set.findViewById(R.id.set_topersonal).performClick();
        Intent splashIntent = next(set);
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        Activity splash = open(splashIntent);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginway).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.unlogin).getVisibility());

        logIn();
        SetActivity loggedIn = Robolectric.buildActivity(SetActivity.class).setup().get();
        // Logged in, the entry reads 个人中心 (personal centre) and opens the profile screen.
        assertEquals("个人中心", ((TextView) loggedIn.findViewById(R.id.set_logintext)).getText().toString());
        loggedIn.findViewById(R.id.set_topersonal).performClick();
        assertEquals(PersonalActivity.class.getName(), next(loggedIn).getComponent().getClassName());
    }

    @Test
    public void aboutShowsUpdateDialogAndOpensBothPages() {
        AbouthuipaiActivity about = Robolectric.buildActivity(AbouthuipaiActivity.class).setup().get();
        about.findViewById(R.id.to_appupdate).performClick();
        // The update entry only shows the dialog 当前已经是最新版本 (already the latest version), and its
        // button dismisses it.
        assertEquals("当前已经是最新版本", dialogBody());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // entries and pages pair by index; each page is a local asset loaded into a WebView, and
        // its back button finishes the page.
        int[] entries = {R.id.to_useragreement, R.id.to_privacypolicy};
        String[] pages = {"useragreement.html", "privacypolicy.html"};
        for (int i = 0; i < entries.length; i++) {
            about.findViewById(entries[i]).performClick();
            Activity shown = open(next(about));
            WebView web = shown.findViewById(R.id.webview);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            shown.findViewById(R.id.page_back).performClick();
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void personalShowsProfileOrBindPhonePrompt_andLogoutClearsIt() {
        PersonalActivity none = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        // With no user the phone line reads 绑定手机号 (bind phone number) and the tip shows.
        assertEquals("绑定手机号", ((TextView) none.findViewById(R.id.person_phonenum)).getText().toString());
        assertEquals(View.VISIBLE, none.findViewById(R.id.person_tip).getVisibility());

        logIn();
        // A stored QQid brings the QQ switch up on, while the missing Weibo id leaves that switch
        // off.
        prefs("userinfo").edit().putString("QQid", "q1").commit();
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals("u7", ((TextView) personal.findViewById(R.id.personal_id)).getText().toString());
        assertEquals("小七", ((TextView) personal.findViewById(R.id.personal_nickname)).getText().toString());
        assertEquals("13812345678", ((TextView) personal.findViewById(R.id.person_phonenum)).getText().toString());
        assertEquals(View.GONE, personal.findViewById(R.id.person_tip).getVisibility());
        assertTrue(((Switch) personal.findViewById(R.id.qq_check)).isChecked());
        assertFalse(((Switch) personal.findViewById(R.id.weibo_check)).isChecked());

        personal.findViewById(R.id.personal_outlogin).performClick();
        // Logging out clears every userinfo key, not just the id, and closes the screen.
        assertTrue(prefs("userinfo").getAll().isEmpty());
        assertTrue(personal.isFinishing());
    }

    @Test
    public void messageViewShowsTitleAndMessage() {
        MessageView view = new MessageView(context);
        // The title goes into R.id.title and the message into the first child of R.id.content.
        view.setTitleAndMessage("标题", "内容");
        assertEquals("标题", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("内容", ((TextView) ((android.view.ViewGroup) view.findViewById(R.id.content)).getChildAt(0)).getText().toString());
    }
}
