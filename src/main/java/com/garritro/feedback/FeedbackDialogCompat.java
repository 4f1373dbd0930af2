package com.garritro.feedback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garritro.feedback.api.Client;
import com.garritro.feedback.res.Animations;
import com.garritro.feedback.res.Colors;
import com.garritro.feedback.res.Layouts;

import java.lang.ref.WeakReference;

/**
 * A compatibility version of FeedbackDialogFragment which is used for devices pre-Honeycomb that
 * can't run the Fragment version of the code.
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class FeedbackDialogCompat extends Dialog {

    /** Constants relating to the recording process. */
    public final static int MAX_FEEDBACK_DURATION = 30;
    /**
     * Both durations are in seconds; the timers multiply them by 1000 to get milliseconds.
     */
    public final static int FEEDBACK_SEND_DELAY   = 5;

    /** These strings are for accessing the settings from the builder. */
    public static final String ARG_DIALOG_TITLE  = "dialog_title";
    public static final String ARG_DIALOG_TEXT   = "dialog_text";
    public static final String ARG_THEME_COLOR   = "theme_color";
    public static final String FEEDBACK_TAG      = "feedback";

    /** Network client for sending the feedback audio to the server. */
    private Client              feedbackClient;

    /** Recorder object for writing audio to disk. */
    private Recorder            recorder;

    /** Objects for showing and animating the dialog's UI. */
    private Layouts.FeedbackDialogLayout dialogLayout;
    private ViewGroup           customLayout;
    private AlphaAnimation      alphaAnimation;
    private LinearLayout        powerButton;
    private Button              cancelButton;

    /** CountDownTimers to automatically send or cancel the recording. */
    private CountDownTimer       recordTimer;
    private CountDownTimer       sendTimer;

    /** Views to show the time countdowns. */
    private TextView             instructions;
    private TextView             timerTime;
    private TextView             timeToSendLabel;

    /** Settings passed in from the builder. */
    private String              dialogTitle;
    private String              instructionText;
    private int                 themeColor;

    /** The host activity and the dialog's root view. */
    private WeakReference<Activity> parentRef;
    private ViewGroup                feedbackDialogView;

    /**
     * Constructor for the dialog: take a reference to the host activity, record a few things to
     * grab from that context later, and create the layout.
     *
     * @param parent the host activity context
     * @param dialogTitle the string to use at the top of the dialog box
     * @param themeColor the theme color to use for the dialog
     * @param instructionText the text to display below the power button before the recording has
     *                        started
     */
    public FeedbackDialogCompat(Activity parent, String dialogTitle, int themeColor, String instructionText) {
        // The activity is both the dialog's context and the source of the layout and services that
        // follow.
        super(parent);

        this.parentRef = new WeakReference<Activity>(parent);
        recorder = Recorder.getInstance(parent);
        feedbackClient = Client.getInstance(parent);

        this.dialogTitle = dialogTitle;
        this.instructionText = instructionText;
        this.themeColor = themeColor;

        // createDialog reads dialogTitle, instructionText, themeColor and parentRef, so those must
        // be assigned above this call.
        feedbackDialogView = createDialog();
        setContentView(feedbackDialogView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only outside touches are blocked. Back press still goes through Dialog.cancel(), which
        // this class overrides, so the recording is discarded.
        setCanceledOnTouchOutside(false);
    }

    /*
     * Overridden dialog.show() method to lock the screen orientation and call the super-class's
     * show method, as long as the host activity still exists.
     */
    @Override
    public void show() {
        Activity parent = parentRef.get();

        // If the activity is gone, the dialog is never shown and the orientation is left alone.
        if (parent != null) {
            // Force the screen to portrait while the dialog is up
            parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.show();
        }
    }

    /**
     * This cancel method stops any in-progress recording sessions, discards the feedback recording,
     * and performs whatever cleanup needs to take place before the dialog is discarded.
     */
    public void cancel() {
        // Recording stops before the timers are cancelled, because stopping starts the send timer.
        stopRecording();

        if (sendTimer != null) {
            sendTimer.cancel();
        }

        if (recordTimer != null) {
            recordTimer.cancel();
        }

        // The file is deleted before dismiss(), because dismiss() clears lastFeedbackPath.
        feedbackClient.deleteFeedback(recorder.lastFeedbackPath);

        // And now dismiss the dialog
        dismiss();
    }

    /*
     * Dismiss override: hand the screen's orientation back to the user.
     */
    @Override
    public void dismiss() {
        Activity parent = parentRef.get();

        if (parent != null) {
            // This sets SCREEN_ORIENTATION_USER, not a saved value, so the orientation ends up as
            // the user setting regardless of what the activity requested before show().
            parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        // Clearing the path means a later request starts with no path left over from this one.
        recorder.lastFeedbackPath = "";
        super.dismiss();
    }

    /**
     * Builds the dialog layout, wires up the power and cancel buttons, and creates the record and
     * send timers.
     */
    private ViewGroup createDialog() {
        // parentRef was just set from the constructor argument, so get() returns that activity
        // here.
        dialogLayout = new Layouts.FeedbackDialogLayout(parentRef.get(), themeColor);
        customLayout = dialogLayout.feedback_dialog;

        // Drop in our title to the dialog
        dialogLayout.feedback_title.setText(dialogTitle);

        dialogLayout.instructions.setText(instructionText);

        powerButton = dialogLayout.power_button_white;

        powerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                    // The drawable's paint is recolored in place and then set again as the
                    // background, so the darker shade shows while the button is held.
                    dialogLayout.drawables.button_background_rounded_unpressed.getPaint().setColor(
                            Colors.darken(themeColor));
                    powerButton.setBackgroundDrawable(dialogLayout.drawables.button_background_rounded_unpressed);
                    // Returning true for ACTION_DOWN is what makes the view receive the matching
                    // ACTION_UP.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                    dialogLayout.drawables.button_background_rounded_unpressed.getPaint().setColor(
                            themeColor);
                    powerButton.setBackgroundDrawable(dialogLayout.drawables.button_background_rounded_unpressed);

                    return true;
                }

                // Other actions, such as a move, are not consumed; recording continues until
                // ACTION_UP or the record timer ends it.
                return false;
            }
        });

        cancelButton = dialogLayout.cancel_button;

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        timerTime = dialogLayout.timer_time;
        // Shows the full 30 seconds before the first touch.
        timerTime.setText(String.valueOf(MAX_FEEDBACK_DURATION));

        instructions = dialogLayout.instructions;
        timeToSendLabel = dialogLayout.time_to_send_label;

        sendTimer = new CountDownTimer(FEEDBACK_SEND_DELAY * 1000, 100) {
            @Override
            public void onFinish() {
                // Send the feedback off to the server
                if (recorder.tooShort()) {
                    feedbackClient.deleteFeedback(recorder.lastFeedbackPath);
                } else {
                    feedbackClient.uploadFeedback();
                }

                // And finally, dismiss the dialog
                dismiss();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Float division rounds to the nearest second, e.g. 4,900 ms shows 5.
                long seconds = Math.round(millisUntilFinished / 1000F);
                timerTime.setText(Long.toString(seconds));
            }
        };

        // 30 × 1000 = 30,000 ms, ticking every 100 ms.
        recordTimer = new CountDownTimer(MAX_FEEDBACK_DURATION * 1000, 100) {
            @Override
            public void onFinish() {
                stopRecording();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Float division rounds to the nearest second, e.g. 29,550 ms shows 30 and 29,400
                // ms shows 29.
                long seconds = Math.round(millisUntilFinished / 1000F);
                timerTime.setText(Long.toString(seconds));
            }
        };

        return customLayout;
    }

    /**
     * Helper method which handles the rituals for starting a recording session. Called when the
     * power button is touched down.
     *
     */
    private void startRecording() {
        // A repeated touch-down while already recording is ignored, so the timer and the animation
        // start only once.
        if (recorder.isRecording()) {
            return;
        }

        startAnimating();
        recorder.startRecording();
        recordTimer.start();
    }

    /**
     * Helper method which handles stopping an in-progress recording session, and cleaning up any
     * left-over business. Called when the power button is released, or automatically after 30
     * seconds otherwise.
     */
    private void stopRecording() {
        // Returns early when nothing is recording. Both button release and the record timer's
        // onFinish can arrive here.
        if (!recorder.isRecording()) {
            return;
        }

        // Cancelling the record timer first stops its onFinish from calling back into this method.
        recordTimer.cancel();
        stopAnimating();

        // If stopping throws, the error is only logged and the send countdown never starts, so the
        // recording layout stays on screen.
        try {
            recorder.stopRecording();
            startSendCountdown(); // Start the send timer
        } catch (RuntimeException re) {
            Logger.LOGE("recorder stop failed, tapped record button?", re);
        }
    }

    /**
     * Helper method for handling the animation to make the microphone icon flash while recording.
     */
    private void startAnimating() {
        ImageView micView = dialogLayout.microphone_imageview_white;
        // alpha_loop_compat is a static field, so every compat dialog shares this one animation
        // object.
        alphaAnimation = Animations.alpha_loop_compat;
        micView.startAnimation(alphaAnimation);
    }

    /**
     * Helper method for removing the microphone's flashing animation.
     */
    private void stopAnimating() {
        ImageView micView = dialogLayout.microphone_imageview_white;
        micView.clearAnimation();
    }

    /**
     * Once the feedback recording has stopped, this method initiates the countdown. It does this
     * by switching the layout to the countdown version, wiping out the UI which is associated
     * only with the recording process. While it's doing that, it also vibrates the phone once to
     * let the user know the send is imminent.
     *
     */
    private void startSendCountdown() {
        // Swap the layout over to the send countdown
        switchToSendCountdown();

        // See about vibrating the phone
        if (haveVibratePermission()) {
            Activity parent = parentRef.get();
            if (parent != null) {
                Vibrator v = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 200 ms. The permission check above avoids the SecurityException
                // that vibrate throws without VIBRATE.
                v.vibrate(200);
            }
        }

        // And now start counting!
        sendTimer.start();
    }

    /**
     * This method does the work of getting the dialog's layout swapped from the layout to capture
     * the feedback recording to the layout which shows the upcoming countdown timer, by hiding the
     * recording elements.
     *
     */
    private void switchToSendCountdown() {
        instructions.setVisibility(View.GONE);
        powerButton.setVisibility(View.GONE);
        timeToSendLabel.setVisibility(View.VISIBLE);

        // Resets the display to 5, because the send timer's first tick only arrives after it
        // starts.
        timerTime.setText(String.valueOf(FEEDBACK_SEND_DELAY));
    }

    /**
     * Helpful little method to determine if we have permission to vibrate the user's phone or not.
     *
     * @return <code>true</code> if this app has permission to vibrate the phone, <code>false</code>
     * otherwise.
     */
    private boolean haveVibratePermission() {
        Activity parent = parentRef.get();
        if (parent != null) {
            // checkCallingOrSelfPermission also covers a permission held by this app's own
            // process.
            int res = parent.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
            if (res == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            // Without an activity there is no vibrator to use, so this reports no permission.
            return false;
        }
    }
}
