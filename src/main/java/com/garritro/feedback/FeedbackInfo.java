package com.garritro.feedback;

import android.os.Build;

import com.garritro.Garritro;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class represents the value object for a set of parameters which are stored from the
 * {@link com.garritro.Garritro} builder. It has a lot of static methods and variables on it,
 * which may make it a little strange to use. Basically, it exists to hold that state for simple,
 * static retrieval at any time without having to pass a lot of other state around.
 *
 */
public class FeedbackInfo {

    public final static double VERSION_2 = 0.12;

    /**
     * All of these are static, so there is one set of values per process. Each Garritro.show()
     * overwrites the previous request's values.
     */
    private static String appName;
    private static String apiKey;
    private static String userEmail;
    private static Garritro.OnFeedbackSubmittedListener onFeedbackSubmittedListener;
    /**
     * Starts as an empty map so that getCustomKeys has something to serialize before any request
     * has been made.
     */
    private static HashMap<String, String> customKeys = new HashMap<String, String>();

    private static String deviceName;
    private static String osVersion;

    /**
     * Call this method to set the app name to show on the dashboard once the feedback request is
     * sent to the server. The API calls this with the builder.
     *
     * @param name the app name to set
     */
    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * Call this method to set the API key for the app version you've defined on the dashboard.
     * The API calls this with the builder.
     *
     * @param apiKey the API key for the app
     */
    public static void setApiKey(String apiKey) {
        FeedbackInfo.apiKey = apiKey;
    }

    /**
     * Call this method to set the user's email for the request to the server. The API calls this
     * with the builder.
     *
     * @param email the user's email
     */
    public static void setUserEmail(String email) {
        userEmail = email;
    }

    /**
     * Call this method to set a callback to be fired once the request has been sent to the
     * feedback server. That's useful for performing some action client-side in your app to
     * show the user that their feedback has been sent off. The API calls this with the builder.
     *
     * @param listener the callback object to be used
     */
    public static void setFeedbackSubmittedListener(Garritro.OnFeedbackSubmittedListener listener) {
        onFeedbackSubmittedListener = listener;
    }

    /**
     * Call this method to set a HashMap for keys and values you'd like to send along with this
     * request in the top-level object of the JSON payload delivered to the server. This could
     * be data as simple as the player's coin balance when they submitted the request, to the
     * current state of the game, or the last in-game action they performed. The API sets this
     * with the builder.
     *
     * @param keys the HashMap of string keys and values to be used
     */
    public static void setCustomKeys(HashMap<String, String> keys) {
        // Stores the caller's map itself, so later changes to that map show up in getCustomKeys.
        customKeys = keys;
    }

    /**
     * Returns the name of the app for this feedback request.
     *
     * @return the name of the app for the dashboard. If you haven't set one with
     *         {@link com.garritro.Garritro}, it will be the app's label or package name.
     */
    public static String getAppName() {
        return appName;
    }

    /**
     * Returns the API key for this feedback request.
     *
     * @return the server API key set with the {@link com.garritro.Garritro} builder object
     */
    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the user's email for this feedback request.
     *
     * @return the user's email for the dashboard.
     */
    public static String getUserEmail() {
        return userEmail;
    }

    /**
     * Returns the client-side callback to be performed when feedback is submitted.
     *
     * @return the callback to be performed, set with {@link com.garritro.Garritro}.
     */
    public static Garritro.OnFeedbackSubmittedListener getFeedbackSubmittedListener() {
        return onFeedbackSubmittedListener;
    }

    /**
     * Returns all of the custom key-value pairs entered for this request, as a string.
     *
     * @return the JSON string representation of the key-value pairs.
     */
    public static String getCustomKeys() {
        // Every value is a string, e.g. setInt("gameState", 3) serializes as {"gameState":"3"}.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(customKeys);
    }

    /**
     * Returns information about the device locale.
     *
     * @return the device locale to use in the request
     */
    protected static String getLocale() {
        // Read fresh on every call, unlike the cached device fields, so a locale change is
        // reflected, e.g. "en_US".
        return Locale.getDefault().toString();
    }

    /**
     * Returns a text string of the device type, for use in the request.
     *
     * @return the text string describing the device type.
     */
    protected static String getDeviceType() {
        // Computed once and cached in a static field, because Build values don't change while the
        // process runs.
        if (deviceName == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // The comparison is case-sensitive: MANUFACTURER "Acme" with MODEL "Acme X1" gives
            // "Acme X1", but "acme" with "Acme X1" gives "acme Acme X1".
            if (model.startsWith(manufacturer)) {
                deviceName = model;
            } else {
                deviceName = manufacturer + " " + model;
            }
        }

        return deviceName;
    }

    /**
     * Returns the OS type, which is always 'Android'.
     *
     * @return the device's OS type, in this case 'Android'
     */
    protected static String getOSType() {
        return "Android";
    }

    /**
     * Returns the Android OS version of the device.
     *
     * @return the Android OS version this device is running.
     */
    protected static String getOSVersion() {
        if (osVersion == null) {
            // Cached on first use; Build.VERSION.RELEASE is the user-visible version string, e.g.
            // "4.4.2".
            osVersion = Build.VERSION.RELEASE;
        }

        return osVersion;
    }
}
