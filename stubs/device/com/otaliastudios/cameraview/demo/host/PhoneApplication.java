// Stand-in for the phone's side of the app's process (named in robolectric.properties): before the
// app runs, it installs the phone's devices, gallery and sign-in apps, and makes Retrofit deliver
// callbacks on the main thread, as Retrofit does on a phone.
package com.otaliastudios.cameraview.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

public class PhoneApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Phone.install();
        Gallery.install();
        SignInApps.install();
        // normal permissions, granted when the app is installed
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Retrofit picks its Android platform (main-thread callbacks) once, when its VM name reads
        // Dalvik; OkHttp, which checks the same name, keeps the JVM's.
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
