package com.garritro.feedback;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garritro.feedback.api.Client;
import com.garritro.feedback.res.Animations;
import com.garritro.feedback.res.Colors;
import com.garritro.feedback.res.Layouts;

/**
 * The FeedbackDialogFragment class is the main object which hosts the actual feedback dialog. It
 * shows a dialog UI with a power-style button for recording, an indicator that feedback is being
 * recorded, and a countdown to automatically submit the feedback to the feedback server.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FeedbackDialogFragment extends DialogFragment {

    /** Constants relating to the recording process. */
    public final static int MAX_FEEDBACK_DURATION = 30;
    /**
     * Both durations are in seconds; the timers multiply them by 1000 to get milliseconds.
     */
    public final static int FEEDBACK_SEND_DELAY   = 5;

    /** These strings are for accessing the settings from the builder. */
    public static final String ARG_DIALOG_TITLE  = "dialog_title";
    public static final String ARG_INSTRUCTIONS  = "instruction_text";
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
    private ObjectAnimator      alphaAnimator;
    private LinearLayout        powerButton;
    private Button              cancelButton;

    /** CountDownTimers to automatically send or cancel the recording. */
    private CountDownTimer       recordTimer;
    private CountDownTimer       sendTimer;

    /** Views to show the time countdowns. */
    private TextView             instructionView;
    private TextView             timerTime;
    private TextView             timeToSendLabel;

    /** Settings passed in from the builder. */
    private String              dialogTitle;
    private String              instructionText;
    private int                 themeColor;

    /**
     * Callback interface for positive and negative clicks on the dialog.
     *
     */
    public static interface FeedbackDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Stops any recording which is still in progress when the fragment gets attached to a host
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If a recording from the same recorder is still running when the fragment attaches, it is
        // stopped before this dialog records anything.
        if (Recorder.getInstance(activity).isRecording()) {
            Recorder.getInstance(activity).stopRecording();
        }
    }

    /**
     * The core method for actually creating the dialog UI. It builds the custom layout view and
     * puts it inside an AlertDialog.
     *
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Instantiate the builder and the main view and other useful stuff
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Dialog);

        // Portrait is locked while the dialog is up; onStop releases the lock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Now grab the layouts from the resources and init those
        recorder = Recorder.getInstance(getActivity());
        feedbackClient = Client.getInstance(getActivity());

        // Garritro.show() always puts all three keys. A missing key leaves the field null, or 0 for
        // the color.
        if (getArguments().containsKey(ARG_DIALOG_TITLE))
            dialogTitle = getArguments().getString(ARG_DIALOG_TITLE);
        if (getArguments().containsKey(ARG_THEME_COLOR))
            themeColor = getArguments().getInt(ARG_THEME_COLOR);
        if (getArguments().containsKey(ARG_INSTRUCTIONS))
            instructionText = getArguments().getString(ARG_INSTRUCTIONS);

        // The theme color must already be read from the arguments, because the layout is built
        // with it.
        dialogLayout = new Layouts.FeedbackDialogLayout(getActivity(), themeColor);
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
                    dialogLayout.drawables.button_background_rounded_unpressed.getPaint()
                            .setColor(Colors.darken(themeColor));
                    // setBackground exists only from Jelly Bean (API 16); older versions need the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        powerButton
                                .setBackground(dialogLayout.drawables.button_background_rounded_unpressed);
                    } else {
                        powerButton
                                .setBackgroundDrawable(dialogLayout.drawables.button_background_rounded_unpressed);
                    }
                    // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                    dialogLayout.drawables.button_background_rounded_unpressed.getPaint()
                            .setColor(themeColor);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        powerButton
                                .setBackground(dialogLayout.drawables.button_background_rounded_unpressed);
                    } else {
                        powerButton
                                .setBackgroundDrawable(dialogLayout.drawables.button_background_rounded_unpressed);
                    }

                    return true;
                }

                // Other actions are not consumed; recording continues until ACTION_UP or the
                // record timer ends it.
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
        timerTime.setText(String.valueOf(MAX_FEEDBACK_DURATION));

        instructionView = dialogLayout.instructions;
        timeToSendLabel = dialogLayout.time_to_send_label;

        sendTimer = new CountDownTimer(FEEDBACK_SEND_DELAY * 1000, 100) {
            @Override
            public void onFinish() {
                // Send the feedback off to the server
                if (recorder.tooShort()) {
                    Logger.LOGI("Too short, deleting");
                    // Too-short recordings are deleted instead of uploaded. The path must be read
                    // before onDismiss clears it.
                    feedbackClient.deleteFeedback(recorder.lastFeedbackPath);
                } else {
                    Logger.LOGI("Uploading feedback");
                    feedbackClient.uploadFeedback();
                }

                // And finally, dismiss the dialog. The host activity may have stopped and saved
                // its state meanwhile, where dismiss() would throw.
                dismissAllowingStateLoss();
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
                // Float division rounds to the nearest second, e.g. 29,550 ms shows 30.
                long seconds = Math.round(millisUntilFinished / 1000F);
                timerTime.setText(Long.toString(seconds));
            }
        };

        // Now create an inner dialog to put the custom view inside
        AlertDialog innerDialog = builder.create();
        // Zero spacing on all four sides lets the custom layout fill the dialog.
        innerDialog.setView(customLayout, 0, 0, 0, 0);
        // A ColorDrawable with no color is transparent, so only the custom layout's own background
        // shows.
        innerDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        // Outside touches are ignored so that a stray tap can't dismiss the dialog mid-recording.
        innerDialog.setCanceledOnTouchOutside(false);

        // Now return the new dialog.
        return innerDialog;
    }

    // ////// Full-on lifecycle methods
    @Override
    public void onStop() {
        // onStop runs whenever the host activity stops, not only after dismiss, so the orientation
        // lock is released then as well.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onStop();
    }

    /**
     * The back key cancels the dialog without the cancel button, so it discards the recording in
     * the same way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }

    /**
     * Clearing the path means a later request starts with no path left over from this one.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        recorder.lastFeedbackPath = "";
        super.onDismiss(dialog);
    }

    // ////// Main API methods
    /**
     * This cancel method stops any in-progress recording sessions, discards the feedback recording,
     * and performs whatever cleanup needs to take place before the dialog is discarded.
     */
    public void cancel() {
        // Recording must stop before the delete call so the file is complete and no longer being
        // written, and before the timers are cancelled, because stopping starts the send timer.
        stopRecording();

        if (sendTimer != null) {
            sendTimer.cancel();
        }

        if (recordTimer != null) {
            recordTimer.cancel();
        }

        // The delete happens before dismiss(), because dismissing ends in onDismiss, which clears
        // lastFeedbackPath.
        feedbackClient.deleteFeedback(recorder.lastFeedbackPath);

        // And now dismiss the dialog
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    // ////// Custom private helper methods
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
     *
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

        // If stopping throws, the error is only logged and the send countdown never starts.
        try {
            recorder.stopRecording();
            startSendCountdown(); // Start the send timer
        } catch (RuntimeException re) {
            Logger.LOGE("recorder stop failed, tapped record button?", re);
        }
    }

    /**
     * Helper method for handling the animation to make the microphone icon flash while recording.
     *
     */
    private void startAnimating() {
        ImageView micView = dialogLayout.microphone_imageview_white;
        // alpha_loop is a static field, so this retargets one shared animator onto this dialog's
        // microphone icon.
        alphaAnimator = Animations.alpha_loop;
        alphaAnimator.setTarget(micView);
        alphaAnimator.start();
    }

    /**
     * Helper method for removing the microphone's flashing animation.
     *
     */
    private void stopAnimating() {
        // alphaAnimator is set here because this is reached only after the isRecording check, and
        // startRecording animates before the recorder starts.
        alphaAnimator.end();
        // Rewinding to time 0 returns the icon to the animator's starting alpha instead of leaving
        // it at the end value.
        alphaAnimator.setCurrentPlayTime(0);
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
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 ms. The permission check avoids the SecurityException that vibrate
            // throws without VIBRATE.
            v.vibrate(200);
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
        instructionView.setVisibility(View.GONE);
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
        // checkCallingOrSelfPermission also covers a permission held by this app's own process.
        int res = getActivity().checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
