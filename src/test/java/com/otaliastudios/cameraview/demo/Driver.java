package com.otaliastudios.cameraview.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.otaliastudios.cameraview.demo.host.SignInApps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/** Drives the app as a person on the phone would: starts screens, waits, reads dialogs. */
final class Driver {

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the activity that an intent names, as the phone would. */
    static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(SignInApps.resolve(intent), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in by phone from the splash, reading the code the backend sent, and returns the user id. */
    static String logIn(BackendServer backend, String phone) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        passTime(2000);
        splash.findViewById(R.id.phonelogin).performClick();
        Activity login = open(next(splash));
        type(login, R.id.phoneloginval, phone);
        login.findViewById(R.id.next).performClick();
        await("code page", () -> login.findViewById(R.id.checkcode).getVisibility() == View.VISIBLE);
        type(login, R.id.codeloginval, code(backend, phone));
        login.findViewById(R.id.tologin).performClick();
        await("login", () -> prefs("userinfo").getString("id", null) != null);
        return prefs("userinfo").getString("id", null);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The code in the last SMS the backend sent to the phone. */
    static String code(BackendServer backend, String phone) {
        return backend.smsTo(phone).replaceAll("\\D", "");
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextScreen(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; network answers arrive on other threads. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The body of the dialog on screen, or null. */
    static String dialogBody() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.dialog_body)).getText().toString();
    }

    static void awaitDialog(String body) {
        await("dialog " + body, () -> body.equals(dialogBody()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    private Driver() {
    }
}
