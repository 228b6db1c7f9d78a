/*
 * Declares the backend endpoints as a Retrofit interface. Each method's relative path is resolved
 * against the base URL of the Retrofit instance that creates the service. Four calls send a
 * RequestBody as it is, and two send form fields from a map. Every call returns the raw
 * ResponseBody for the caller to parse.
 */
package com.otaliastudios.cameraview.demo.utils;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's calls, made with Retrofit against each screen's base URL.
 */
public class GetApi {

    public interface BlogService {
        @POST("SendSms")
        Call<ResponseBody> SendSms(@Body RequestBody body);

        @POST("CheckSms")
        Call<ResponseBody> CheckSms(@Body RequestBody body);

        @POST("upuser")
        Call<ResponseBody> upuser(@Body RequestBody body);

        @POST("updatenickname")
        Call<ResponseBody> updatenickname(@Body RequestBody body);

        @FormUrlEncoded
        @POST("testFormUrlEncoded2")
        Call<ResponseBody> testFormUrlEncoded2(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("delay_time_huipai")
        Call<ResponseBody> delay_time_huipai(@FieldMap Map<String, Object> params);
    }
}
