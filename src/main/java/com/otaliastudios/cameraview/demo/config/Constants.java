package com.otaliastudios.cameraview.demo.config;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class Constants {
    /** WeChat's API, registered by SplashActivity. */
    public static IWXAPI wx_api;
}
