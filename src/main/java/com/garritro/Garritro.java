package com.garritro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.garritro.feedback.FeedbackDialogCompat;
import com.garritro.feedback.FeedbackDialogFragment;
import com.garritro.feedback.FeedbackInfo;
import com.garritro.feedback.Logger;
import com.garritro.feedback.res.Colors;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This class should be the top-level object you interact with to initialize and send off your
 * feedback requests.  It is a builder-style class modelled after the builders in android.app, for
 * example {@link android.app.AlertDialog.Builder}. The idea is to combine all the calls which
 * pertain to the individual feedback request, pulling them all in to one spot. These make it
 * easy to configure what your feedback dialog is going to include.
 *
 * <p>
 * For each new feedback request, you create a new instance. The typical usage looks like this:
 *
 * <pre>{@code
 * void sendFeedback() {
 *     Garritro.createFeedbackDialog(this)
 *         .withApiKey(myApiKey)
 *         .forUser(getUserEmail())
 *         .withTitle("Submit Feedback")
 *         .withInstructions("Press and hold to record feedback")
 *         .withColor(R.color.my_color)
 *         .setString("screen", "Awesome Screen")
 *         .setInt("gameState", theCurrentGameState)
 *         .setOnFeedbackSubmittedListener(new OnFeedbackSubmittedListener() {
 *              public void onFeedbackSubmitted() {
 *                  Toast.makeText(MyActivity.this, "Thanks for your feedback!",
 *                          Toast.LENGTH_SHORT).show();
 *              }
 *          })
 *         .show();
 * }
 * }</pre>
 *
 * Note that the use of {@link #createFeedbackDialog} in this method is a helper method to create
 * a new instance of the builder object.
 *
 */
public class Garritro {
    /**
     * Only a weak reference to the activity is kept, so this builder never keeps the activity
     * alive. Every use checks for null and skips its work once the activity has been collected.
     */
    private WeakReference<Activity> parentRef;
    private FeedbackDialogCompat compatDialog;

    private String apiKey;
    private String appName;
    private String userEmail;
    private OnFeedbackSubmittedListener onFeedbackSubmittedListener;
    /**
     * Created empty in the constructor, so setString can always add to it. show() hands this same
     * map to FeedbackInfo, so calls to setString after show() still change what FeedbackInfo
     * serializes.
     */
    private HashMap<String, String> customKeys;

    private String dialogTitle;
    private int themeColor;
    private String instructionText;

    /**
     * This class is for implementing a callback when feedback is submitted to the server.
     * <p>
     * Users may wish to implement this callback to show some 'Thank You' text or toast message once
     * feedback has been uploaded to the server.
     *
     */
    public static abstract class OnFeedbackSubmittedListener {
        /**
         * Called when a new feedback record has been submitted
         */
        public abstract void onFeedbackSubmitted();
    }

    /**
     * This is the main method to use to create the dialog builder object.
     * <p>
     * The methods on {@code Garritro} allow for the chaining of calls after them, making it easy
     * for that chaining to call {@link #show} at the end to show the finished dialog.
     * <p>
     * Example usage:
     *
     * <pre>{@code
     * void sendFeedback() {
     *     Garritro.createFeedbackDialog(this)
     *         .withApiKey(myApiKey)
     *         .forUser(getUserEmail())
     *         .withTitle("Submit Feedback")
     *         .withInstructions("Press and hold to record feedback")
     *         .withColor(R.color.my_color)
     *         .setString("screen", "Awesome Screen")
     *         .setInt("gameState", theCurrentGameState)
     *         .setOnFeedbackSubmittedListener(new OnFeedbackSubmittedListener() {
     *              public void onFeedbackSubmitted() {
     *                  Toast.makeText(MyActivity.this, "Thanks for your feedback!",
     *                          Toast.LENGTH_SHORT).show();
     *              }
     *          })
     *         .show();
     * }
     * }</pre>
     *
     * @param parent the activity to use to host the dialog
     * @return a new instance of the builder class
     */
    public static Garritro createFeedbackDialog(Activity parent) {
        return new Garritro(parent);
    }

    /**
     * Sets the string to display as the title of the feedback dialog.
     *
     * @param dialogTitle the title display on the dialog box
     * @return The builder object for method chaining
     */
    public Garritro withTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    /**
     * Sets the string to display below the power button in the dialog, which tells the user what
     * to do to record feedback.
     *
     * @param instructions the descriptive text to use as instructions
     * @return The builder object for method chaining
     */
    public Garritro withInstructions(String instructions) {
        instructionText = instructions;
        return this;
    }

    /**
     * Sets the theme color of the feedback dialog from a given color resource.
     * <p>
     * This method is an alternative to {@link #withColor(String)}, which takes a color
     * string instead of a color resource.
     *
     * @param colorResourceId the resource id to use when reading the color value
     * @return The builder object for method chaining
     */
    public Garritro withColor(int colorResourceId) {
        Activity parent = parentRef.get();

        // If the activity has been collected, the color stays as it was, and ensureDefaults
        // replaces it only if it is still 0. An unknown resource id makes getColor throw
        // Resources.NotFoundException.
        if (parent != null) {
            themeColor = parent.getResources().getColor(colorResourceId);
        }

        return this;
    }

    /**
     * Helper method for setting the color with a text string instead of a color resource.
     *
     * @param rgbString the color string. Must be in the form "#xxxxxx"
     *
     * @return An Garritro instance with the theme color set.
     */
    public Garritro withColor(String rgbString) {
        // parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for any
        // other format, so a bad string fails here rather than in show().
        themeColor = Color.parseColor(rgbString);
        return this;
    }

    /**
     * Sets the API key for the feedback request.
     * <p>
     * This method works just like {@link #withColor}, {@link #withTitle}, etc. It provides a
     * nice, readable way to set the API key for the feedback request. If you omit this call,
     * {@link #show} will throw a RuntimeException and crash your app.
     *
     * @param apiKey the API key to use
     *
     * @return An Garritro instance with the API key set.
     */
    public Garritro withApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Sets the email of the user who is submitting the feedback.
     * <p>
     * Like {@link #withApiKey}, {@link #withColor}, and the other 'with-' calls on the builder,
     * this function will return a reference to the builder instance so other methods can be
     * chained in a long builder-style initialization call.
     *
     * @param userEmail the email address of the user who you want to send the feedback
     *
     * @return An Garritro instance with the user email set.
     */
    public Garritro forUser(String userEmail) {
        this.userEmail = userEmail;
        return this;
    }

    /**
     * Sets a callback to be performed when feedback has been submitted to the server.
     * <p>
     * Users may wish to implement this callback to show some 'Thank You' text or toast message once
     * feedback has been uploaded to the server.
     *
     * @param listener the callback to be performed
     * @return An Garritro instance with a callback set, for method chaining.
     */
    public Garritro setOnFeedbackSubmittedListener(OnFeedbackSubmittedListener listener) {
        onFeedbackSubmittedListener = listener;
        return this;
    }

    /**
     * Method to set a key-value pair for recording in the request.
     * <p>
     * Note that the 'value' parameter for this is an int, which gets converted in to a string.
     * <p>
     * For boolean values, simply use {@link #setBool}.
     *
     * @param key the string name for the value to set
     * @param value the int value
     * @return the Garritro instance for method chaining
     */
    public Garritro setInt(String key, int value) {
        // The value is stored as text, e.g. 42 becomes "42", and is serialized later as a JSON
        // string rather than a number.
        setString(key, String.valueOf(value));
        return this;
    }

    /**
     * Method to set a key-value pair for recording in the request.
     * <p>
     * Note that the 'value' parameter for this is a float, which gets converted in to a string.
     * <p>
     * For boolean values, simply use {@link #setBool}.
     *
     * @param key the string name for the value to set
     * @param value the float value
     * @return the Garritro instance for method chaining
     */
    public Garritro setFloat(String key, float value) {
        // Float.toString switches to exponent form for large values, e.g. 1.0E7f becomes "1.0E7",
        // not "10000000".
        setString(key, String.valueOf(value));
        return this;
    }

    /**
     * Method to set a key-value pair for recording in the request.
     * <p>
     * Note that the 'value' parameter for this is a double, which gets converted in to a string.
     * <p>
     * For boolean values, simply use {@link #setBool}.
     *
     * @param key the string name for the value to set
     * @param value the double value
     * @return the Garritro instance for method chaining
     */
    public Garritro setDouble(String key, double value) {
        // Double.toString also uses exponent form from 10^7 upward, e.g. 12345678.0 becomes
        // "1.2345678E7".
        setString(key, String.valueOf(value));
        return this;
    }

    /**
     * Method to set a key-value pair for recording in the request. Note that the
     * 'value' parameter for this is a boolean, which gets converted in to a string.
     * This leads to easier use versus {@link #setInt}.
     *
     * @param key the string name for the value to set
     * @param value the boolean value
     *
     * @return the Garritro instance for method chaining
     */
    public Garritro setBool(String key, boolean value) {
        // Stored as the text "true" or "false".
        setString(key, String.valueOf(value));
        return this;
    }

    /**
     * Method to set a key-value pair for recording in the request.
     * <p>
     * If you don't want to deal with parsing between ints, floats, bools, etc., this is the
     * method to use if you can do the conversion to string yourself. Remember that you must
     * also parse the string response out if you're going to use the value later.
     *
     * @param key the string name for the value to set
     * @param value the string value
     * @return the Garritro instance for method chaining
     */
    public Garritro setString(String key, String value) {
        // A repeated key replaces the earlier value, because HashMap keeps one value per key.
        customKeys.put(key, value);
        return this;
    }

    /**
     * Cancels an in-progress feedback dialog. This is helpful if you want to close the
     * dialog after its creation.
     */
    @SuppressLint("NewApi")
    public void cancelFeedbackDialog() {
        // This branch must match the one in show(), because each branch looks for the dialog
        // object that show() created on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Activity parent = parentRef.get();

            if (parent != null) {
                // Finds the fragment by the same tag that show() used. Without a fragment shown
                // under FEEDBACK_TAG, nothing is found and there is nothing to cancel.
                FeedbackDialogFragment feedbackDialog = (FeedbackDialogFragment) parent.getFragmentManager()
                        .findFragmentByTag(FeedbackDialogFragment.FEEDBACK_TAG);
                if (feedbackDialog != null) {
                    feedbackDialog.cancel();
                }
            }
        } else if (compatDialog != null) {
            // compatDialog is assigned only by show() on the pre-Honeycomb path.
            compatDialog.cancel();
        }
    }

    /**
     * Shows feedback dialog, if the Activity that was passed to {@link #createFeedbackDialog} still
     * exists. This method also checks to make sure you've set the API key. If an API key is
     * missing, you'll see a RuntimeException. This is intended for development time, to catch that
     * kind of failure early on before your testers see it.
     */
    @SuppressLint("NewApi")
    public void show() {
        // Defaults are filled in before the key check, so the values are complete whenever the
        // check passes.
        ensureDefaults();

        if (apiKey == null) {
            apiKey = "unset-api-key";
            throw new RuntimeException("no API key is set");
        }

        // These static values are written before the activity check. They replace whatever an
        // earlier request stored, even when no dialog ends up being shown.
        FeedbackInfo.setApiKey(apiKey);
        FeedbackInfo.setAppName(appName);
        FeedbackInfo.setUserEmail(userEmail);
        // The map is passed by reference, not copied.
        FeedbackInfo.setCustomKeys(customKeys);
        FeedbackInfo.setFeedbackSubmittedListener(onFeedbackSubmittedListener);

        Activity parent = parentRef.get();

        // If the activity is gone, nothing is shown and no error is raised.
        if (parent != null) {
            // Set up the dialog
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Logger.LOGI("Build version " + Build.VERSION.SDK_INT + ", using Fragment");

                // Settings go into the arguments Bundle instead of fields because the framework
                // keeps fragment arguments when it recreates the fragment.
                DialogFragment feedbackDialog = new FeedbackDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putString(FeedbackDialogFragment.ARG_DIALOG_TITLE, dialogTitle);
                arguments.putString(FeedbackDialogFragment.ARG_INSTRUCTIONS, instructionText);
                arguments.putInt(FeedbackDialogFragment.ARG_THEME_COLOR, themeColor);
                feedbackDialog.setArguments(arguments);

                // FEEDBACK_TAG is the tag that cancelFeedbackDialog uses to look this fragment up.
                feedbackDialog.show(parent.getFragmentManager(), FeedbackDialogFragment.FEEDBACK_TAG);
            } else {
                Logger.LOGI("Build version " + Build.VERSION.SDK_INT + ", using Dialog");

                // Kept in a field so that cancelFeedbackDialog can reach it later.
                compatDialog =  new FeedbackDialogCompat(parent, dialogTitle, themeColor, instructionText);
                compatDialog.show();
            }
        }
    }

    /**
     * The builder constructor is private, because the entrypoint should be the helper method,
     * {@link #createFeedbackDialog}.
     *
     * @param parent the activity to use when this feedback reference goes to look up the app name
     *               and create the dialog.
     */
    private Garritro(Activity parent) {
        this.parentRef = new WeakReference<Activity>(parent);
        this.customKeys = new HashMap<String, String>();
    }

    /**
     * Method to make sure certain things have been set in the builder, and if not gently punt
     * to a reasonable default value. The API key must be set by the user themselves though.
     */
    private void ensureDefaults() {
        // appName is filled in here from the package label. Once set, later calls to show() on
        // this builder keep it. If the activity is gone, it stays null and null is passed to
        // FeedbackInfo.
        if (appName == null || appName.equals("")) {
            Activity parent = parentRef.get();

            if (parent != null) {
                try {
                    PackageManager pacMan = parent.getPackageManager();
                    // Flag 0 asks for no extra metadata, because only the label is needed.
                    ApplicationInfo appInfo = pacMan.getApplicationInfo(parent.getPackageName(), 0);
                    appName = pacMan.getApplicationLabel(appInfo).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package can't be resolved, the raw package name is used as the app
                    // name.
                    appName = parent.getPackageName();
                }
            }
        }

        if (dialogTitle == null || dialogTitle.equals("")) {
            dialogTitle = "Record your feedback";
        }

        if ((instructionText == null) || instructionText.equals("")) {
            instructionText = "Hold the button to record";
        }

        // A color of 0 counts as unset, so a caller who explicitly chooses fully transparent black
        // (0x00000000) still gets the default color.
        if (themeColor == 0) {
            themeColor = Color.parseColor(Colors.retroRed);
        }
    }
}
