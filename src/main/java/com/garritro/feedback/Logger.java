package com.garritro.feedback;

import android.util.Log;

/**
 * All library log output goes through these helpers under one tag, so filtering on "garritro" shows
 * only this library's messages.
 */
public class Logger {

    public static final String LOG_TAG = "garritro";

    public static void LOGD(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void LOGV(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void LOGI(String message) {
        Log.i(LOG_TAG, message);
    }

    public static void LOGW(String message) {
        Log.w(LOG_TAG, message);
    }

    public static void LOGE(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void LOGE(String message, Exception e) {
        Log.e(LOG_TAG, message, e);
    }

}
