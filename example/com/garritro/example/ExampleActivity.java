/*
 * Shows one button as the activity's whole content. Each click builds a feedback dialog through
 * the Garritro builder, which sets key, user, texts, color and three custom values before show(),
 * and shows a thank-you toast when the submitted listener fires.
 */
package com.garritro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garritro.Garritro;

/**
 * The host app's part: one "Send feedback" button that opens the feedback dialog.
 */
public class ExampleActivity extends Activity {

    public Button sendFeedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button is built in code rather than inflated. The field is public so FeedbackExample
        // can read its text and click it.
        sendFeedbackButton = new Button(this);
        sendFeedbackButton.setText("Send feedback");
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        setContentView(sendFeedbackButton);
    }

    void sendFeedback() {
        // Each setter returns the builder, so the chain ends in show(). withColor here takes a
        // color resource id, not a color value, and the dialog resolves it to the resource's
        // color.
        Garritro.createFeedbackDialog(this)
                .withApiKey("example-api-key")
                .forUser("player@example.com")
                .withTitle("Submit Feedback")
                .withInstructions("Press and hold to record feedback")
                .withColor(android.R.color.holo_blue_dark)
                .setString("screen", "Awesome Screen")
                .setInt("gameState", 3)
                .setBool("tutorialDone", true)
                .setOnFeedbackSubmittedListener(new Garritro.OnFeedbackSubmittedListener() {
                    public void onFeedbackSubmitted() {
                        // The listener runs on a worker thread; the Toast needs the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ExampleActivity.this, "Thanks for your feedback!",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .show();
    }
}
