/*
 * Builds the feedback dialog's view tree in code. A white vertical column holds, in the order they
 * are added, the bold title, the theme-colored power button with a white circle inside, the
 * instructions, the hidden "Sending in" label, the large timer text and the cancel button. Public
 * fields expose each view so callers can set text, switch visibility and attach listeners.
 * drawables keeps the Drawables made for the theme color, and the power button's background comes
 * from it.
 */
package com.garritro.feedback.res;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * The dialog layouts, built in code like the drawables so that the library
 * ships without xml resources
 */
public class Layouts {

    /**
     * One instance holds the views of one dialog. Every view is added to feedback_dialog inside
     * the constructor, so the order of the calls there is the order on screen.
     */
    public static class FeedbackDialogLayout {
        /**
         * Sizes in dp. They are scaled to pixels by screen density, as Drawables scales its
         * corner radius.
         */
        private static final float PADDING = 16.0f;
        private static final float MIN_WIDTH = 280.0f;
        private static final float POWER_BUTTON_SIZE = 96.0f;
        private static final float MICROPHONE_SIZE = 48.0f;

        public ViewGroup feedback_dialog;
        public TextView feedback_title;
        public LinearLayout power_button_white;
        public ImageView microphone_imageview_white;
        public TextView instructions;
        public TextView timer_time;
        public TextView time_to_send_label;
        public Button cancel_button;
        public Drawables drawables;

        private float density;

        public FeedbackDialogLayout(Context ctx, int themeColor) {
            // density must be set before any dp() call. With density 2.0, PADDING 16 becomes 32 px
            // and POWER_BUTTON_SIZE 96 becomes 192 px.
            density = ctx.getResources().getDisplayMetrics().density;
            drawables = new Drawables(ctx, themeColor);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(dp(PADDING), dp(PADDING), dp(PADDING), dp(PADDING));
            root.setMinimumWidth(dp(MIN_WIDTH));
            root.setBackgroundColor(Color.parseColor(Colors.white));
            // This is assigned before the first text() call, because text() adds each view it
            // makes to feedback_dialog.
            feedback_dialog = root;

            feedback_title = text(ctx, 20);
            feedback_title.setTypeface(Typeface.DEFAULT_BOLD);

            // One solid white circle stands for the microphone on the theme-colored button.
            ShapeDrawable microphone = new ShapeDrawable(new OvalShape());
            microphone.getPaint().setColor(Color.parseColor(Colors.white));
            microphone.setIntrinsicWidth(dp(MICROPHONE_SIZE));
            microphone.setIntrinsicHeight(dp(MICROPHONE_SIZE));
            microphone_imageview_white = new ImageView(ctx);
            microphone_imageview_white.setImageDrawable(microphone);

            power_button_white = new LinearLayout(ctx);
            power_button_white.setGravity(Gravity.CENTER);
            // Uses the unpressed rounded background from drawables, which is why drawables is
            // built at the top of the constructor.
            power_button_white.setBackground(drawables.button_background_rounded_unpressed);
            power_button_white.addView(microphone_imageview_white);
            root.addView(power_button_white,
                    new LinearLayout.LayoutParams(dp(POWER_BUTTON_SIZE), dp(POWER_BUTTON_SIZE)));

            instructions = text(ctx, 16);
            // The label reads above the seconds it introduces.
            time_to_send_label = text(ctx, 16);
            time_to_send_label.setText("Sending in");
            time_to_send_label.setVisibility(View.GONE);
            timer_time = text(ctx, 32);

            cancel_button = new Button(ctx);
            cancel_button.setText("Cancel");
            root.addView(cancel_button);
        }

        /**
         * Adds a centered text view in dark gray, readable on the white background.
         */
        private TextView text(Context ctx, float sizeSp) {
            TextView view = new TextView(ctx);
            view.setTextSize(sizeSp);
            view.setTextColor(Color.parseColor(Colors.grayDark));
            view.setGravity(Gravity.CENTER);
            // Adds half the padding above and below each text. With density 1.5, dp(16) is 24 px,
            // so each side gets 12 px.
            view.setPadding(0, dp(PADDING) / 2, 0, dp(PADDING) / 2);
            feedback_dialog.addView(view);
            return view;
        }

        private int dp(float value) {
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            // For example, 48 dp at density 1.33 is 63.84, which gives 64 rather than 63.
            return (int) (value * density + 0.5f);
        }
    }
}
