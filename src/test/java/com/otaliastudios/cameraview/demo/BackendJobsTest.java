/*
 * Runs Robolectric tests that drive the login and profile screens by clicks and typing against a
 * local BackendServer. They then check the views, the "userinfo" preferences and how many requests
 * each endpoint received. setUp resets SplashActivity's caller code and starts a fresh server for
 * every test, and tearDown closes it. The last test closes the server early to bring up each
 * screen's failure dialog.
 */
package com.otaliastudios.cameraview.demo;

import static com.otaliastudios.cameraview.demo.Driver.await;
import static com.otaliastudios.cameraview.demo.Driver.logIn;
import static com.otaliastudios.cameraview.demo.Driver.awaitDialog;
import static com.otaliastudios.cameraview.demo.Driver.nextScreen;
import static com.otaliastudios.cameraview.demo.Driver.open;
import static com.otaliastudios.cameraview.demo.Driver.passTime;
import static com.otaliastudios.cameraview.demo.Driver.prefs;
import static com.otaliastudios.cameraview.demo.Driver.text;
import static com.otaliastudios.cameraview.demo.Driver.code;
import static com.otaliastudios.cameraview.demo.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** Phone login, bind phone and nickname, through the real screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // setfromid is static, so its value outlives a single test; it is reset to 0 before each
        // one.
        SplashActivity.setfromid(0);
        // A new server per test, so counts such as requests("/SendSms") cover this test alone.
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void phoneLoginFromTheSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        passTime(2000);
        splash.findViewById(R.id.phonelogin).performClick();
        // The login screen is the activity the splash started, taken with Driver.next and built
        // with open.
        Activity login = open(Driver.next(splash));
        String phone = "13900000001";
        login.findViewById(R.id.phoneloginval).performClick();
        // Clicking the phone field lifts the form to a bottom margin of 650, and the soft keyboard
        // must be showing.
        assertEquals(650, ((LinearLayout.LayoutParams) login.findViewById(R.id.logincontent).getLayoutParams()).bottomMargin);
        assertTrue(shadowOf((InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // With ten digits the next label stays #717171. The full eleven-digit number below
        // switches it to #1A1A1A.
        type(login, R.id.phoneloginval, "1390000000");
        assertEquals(Color.parseColor("#717171"), ((android.widget.TextView) login.findViewById(R.id.next_text)).getCurrentTextColor());
        type(login, R.id.phoneloginval, phone);
        assertEquals(Color.parseColor("#1A1A1A"), ((android.widget.TextView) login.findViewById(R.id.next_text)).getCurrentTextColor());

        login.findViewById(R.id.next).performClick();
        await("code page", () -> login.findViewById(R.id.checkcode).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.logincontent).getVisibility());
        assertEquals("已发送验证码至 " + phone, text(login, R.id.codetitle));
        passTime(100);
        // Just after the send the countdown reads 60 s; once 61 s more have passed, the resend
        // button is visible again.
        assertEquals("60 s", text(login, R.id.countdown_val));
        passTime(61_000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.countdown_but).getVisibility());
        // The code the server holds before the resend, kept so it can be tried after it.
        String first = code(backend, phone);
        login.findViewById(R.id.countdown_but).performClick();
        // The resend is checked on the server side: a second SendSms request must arrive.
        await("second code", () -> backend.requests("/SendSms") == 2);
        await("countdown again", () -> login.findViewById(R.id.countdown_val).getVisibility() == View.VISIBLE);

        // the first code is no longer the one the server holds, unless the two happen to match
        if (!first.equals(code(backend, phone))) {
            type(login, R.id.codeloginval, first);
            login.findViewById(R.id.tologin).performClick();
            // The screen must reject the old code with a dialog showing that text.
            awaitDialog("验证码校验失败");
        }
        login.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.logincontent).getVisibility());
        login.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.checkcode).getVisibility());
        // Going back and forward with the same number shows the code page again without a new
        // send, so the count stays at 2.
        assertEquals(2, backend.requests("/SendSms"));

        // back again with another number: a code is sent to that one
        String other = "13900000009";
        login.findViewById(R.id.back).performClick();
        type(login, R.id.phoneloginval, other);
        login.findViewById(R.id.next).performClick();
        await("code sent to the other number", () -> ("已发送验证码至 " + other).equals(text(login, R.id.codetitle)));
        // A changed number does trigger a send, the third one.
        assertEquals(3, backend.requests("/SendSms"));

        type(login, R.id.codeloginval, code(backend, other));
        login.findViewById(R.id.tologin).performClick();
        // Login is complete once userinfo holds an id, and phone holds the number that was
        // verified, not the first one typed.
        await("stored user", () -> prefs("userinfo").getString("id", null) != null);
        assertEquals(other, prefs("userinfo").getString("phone", null));
        // After login the screen opens PermissionActivity and both it and the splash are
        // finishing.
        assertEquals(PermissionActivity.class.getName(), nextScreen(login));
        assertTrue(login.isFinishing() && splash.isFinishing());
    }

    @Test
    public void bindPhoneThenShowItOnTheProfile() {
        // logIn stores a user with another phone; binding must keep that id and replace only the
        // phone.
        String id = logIn(backend, "13900000002");
        String phone = "13700000002";
        Activity bind = Robolectric.buildActivity(PersonalPhoneActivity.class).setup().get();
        type(bind, R.id.phone_edit, phone);
        // On this screen countdown_but sends the code itself, and after 61 s its label changes to
        // the text asserted.
        bind.findViewById(R.id.countdown_but).performClick();
        await("countdown", () -> bind.findViewById(R.id.phone_countdown_val).getVisibility() == View.VISIBLE);
        passTime(61_000);
        assertEquals("重新发送", text(bind, R.id.countdown_but));
        type(bind, R.id.code_edit, code(backend, phone));
        bind.findViewById(R.id.phone_but).performClick();
        // Binding ends by finishing the screen; a profile built afterwards reads the new phone
        // from userinfo.
        await("bound", () -> bind.isFinishing());
        assertEquals(phone, prefs("userinfo").getString("phone", null));
        assertEquals(id, prefs("userinfo").getString("id", null));
        Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(phone, text(personal, R.id.person_phonenum));
    }

    @Test
    public void nicknameIsPrefilledAndSavedThroughTheServer() {
        logIn(backend, "13900000003");
        // commit writes synchronously, so the name is stored before the screen is built and can be
        // prefilled from it.
        prefs("userinfo").edit().putString("nickName", "旧名").commit();
        Activity nickname = Robolectric.buildActivity(PersonalNicknameActivity.class).setup().get();
        assertEquals("旧名", text(nickname, R.id.nickname_edit));
        type(nickname, R.id.nickname_edit, "新名");
        nickname.findViewById(R.id.nickname_but).performClick();
        await("saved", () -> nickname.isFinishing());
        assertEquals("新名", prefs("userinfo").getString("nickName", null));
        Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals("新名", text(personal, R.id.personal_nickname));
        // Exactly one updatenickname request, so the save went through the server.
        assertEquals(1, backend.requests("/updatenickname"));
    }

    @Test
    public void withTheServerStoppedTheScreensShowTheirFailure() {
        logIn(backend, "13900000006");
        Activity checking = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(checking, R.id.phoneloginval, "13900000007");
        checking.findViewById(R.id.next).performClick();
        await("code page", () -> checking.findViewById(R.id.checkcode).getVisibility() == View.VISIBLE);
        // The server closes only after the code page is showing, so the send succeeded and the
        // check is the call that fails.
        backend.close();
        type(checking, R.id.codeloginval, "123456");
        checking.findViewById(R.id.tologin).performClick();
        awaitDialog("校验失败");

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phoneloginval, "13900000006");
        login.findViewById(R.id.next).performClick();
        awaitDialog("发送失败");
        // After a failed send, next is clickable again, so the user can retry.
        assertTrue(login.findViewById(R.id.next).isClickable());

        Activity bind = Robolectric.buildActivity(PersonalPhoneActivity.class).setup().get();
        type(bind, R.id.phone_edit, "13700000006");
        type(bind, R.id.code_edit, "123456");
        bind.findViewById(R.id.phone_but).performClick();
        // Binding with a typed code and no prior send shows the same dialog text as a failed send.
        awaitDialog("发送失败");

        Activity nickname = Robolectric.buildActivity(PersonalNicknameActivity.class).setup().get();
        // A save with the field as the screen built it still goes to the server, and the failure
        // shows the same dialog.
        nickname.findViewById(R.id.nickname_but).performClick();
        awaitDialog("发送失败");
    }
}
