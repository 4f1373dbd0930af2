/*
 * Checks what the dialog shows and how it closes. The builder's title, instructions and color
 * reach the layout, whether the color is a hex string, a color resource or the default. show()
 * without an API key adds no fragment. Both the Cancel button and cancelFeedbackDialog remove the
 * fragment. The button state lists fall back to their disabled drawables, and FeedbackDialogCompat
 * builds the same layout. Each test reads the built layout through layoutOf, and colorOf takes the
 * theme color from the power button's background paint.
 */
package com.garritro.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;

import com.garritro.Garritro;
import com.garritro.feedback.res.Drawables;
import com.garritro.feedback.res.Layouts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest extends FeedbackTestSupport {

    private static int colorOf(Layouts.FeedbackDialogLayout layout) {
        // The cast relies on the power button's unpressed background being a ShapeDrawable painted
        // in the theme color.
        return ((ShapeDrawable) layout.power_button_white.getBackground()).getPaint().getColor();
    }

    @Test
    public void showUsesTitleInstructionsAndHexColor() throws Exception {
        Garritro.createFeedbackDialog(activity).withApiKey("key").withTitle("Tell us")
                .withInstructions("Hold me").withColor("#336699").show();

        FeedbackDialogFragment fragment = shownFragment();
        assertTrue(fragment.getDialog().isShowing());
        Layouts.FeedbackDialogLayout layout = layoutOf(fragment);
        assertEquals("Tell us", layout.feedback_title.getText().toString());
        assertEquals("Hold me", layout.instructions.getText().toString());
        assertEquals(Color.parseColor("#336699"), colorOf(layout));
    }

    @Test
    public void showTakesColorResourceAndDefaultsTheRest() throws Exception {
        Garritro.createFeedbackDialog(activity).withApiKey("key")
                .withColor(android.R.color.holo_blue_dark).show();
        Layouts.FeedbackDialogLayout layout = layoutOf(shownFragment());
        assertEquals(activity.getResources().getColor(android.R.color.holo_blue_dark),
                colorOf(layout));
        assertEquals("Record your feedback", layout.feedback_title.getText().toString());
        assertEquals("Hold the button to record", layout.instructions.getText().toString());

        // The first fragment is removed synchronously, so the next lookup can only find the second
        // dialog.
        activity.getFragmentManager().beginTransaction().remove(shownFragment()).commitNow();
        Garritro.createFeedbackDialog(activity).withApiKey("key").show();
        // The second builder sets no color, so the power button shows the default #E0615E.
        assertEquals(Color.parseColor("#E0615E"), colorOf(layoutOf(shownFragment())));
    }

    @Test
    public void showWithoutApiKeyThrowsAndShowsNothing() {
        try {
            Garritro.createFeedbackDialog(activity).withTitle("Tell us").show();
            fail("show() without an API key must throw");
        } catch (RuntimeException expected) {
            assertNull(shownFragment());
        }
    }

    @Test
    public void cancelButtonClosesDialog() throws Exception {
        Garritro.createFeedbackDialog(activity).withApiKey("key").show();
        FeedbackDialogFragment fragment = shownFragment();
        layoutOf(fragment).cancel_button.performClick();
        assertNull(shownFragment());
        // After dismissal getDialog() may be null, so either null or a dialog that is not showing
        // passes.
        assertFalse(fragment.getDialog() != null && fragment.getDialog().isShowing());
    }

    @Test
    public void cancelFeedbackDialogClosesDialog() {
        Garritro feedback = Garritro.createFeedbackDialog(activity).withApiKey("key");
        // Before show and after the dialog is gone there is nothing to cancel.
        feedback.cancelFeedbackDialog();
        feedback.show();
        // Called only for its looper idle, so the show transaction has run before the cancel.
        shownFragment();
        feedback.cancelFeedbackDialog();
        assertNull(shownFragment());
        feedback.cancelFeedbackDialog();
    }

    @Test
    public void disabledButtonsShowTheGrayedOutBackground() {
        Drawables drawables = new Drawables(activity, Color.parseColor("#E0615E"));
        // An empty state set means not enabled, so each state list falls back to its disabled
        // drawable. Adding state_enabled without pressed selects the unpressed one.
        drawables.button_background_rounded.setState(new int[0]);
        assertSame(drawables.button_background_rounded_disabled,
                drawables.button_background_rounded.getCurrent());
        drawables.button_background_square.setState(new int[0]);
        assertSame(drawables.button_background_square_disabled,
                drawables.button_background_square.getCurrent());
        drawables.button_background_square.setState(new int[] {android.R.attr.state_enabled});
        assertSame(drawables.button_background_square_unpressed,
                drawables.button_background_square.getCurrent());
    }

    @Test
    public void compatDialogShowsWithTheSameLayout() throws Exception {
        // The compat dialog is built directly from title, color int and instructions, without the
        // Garritro builder.
        FeedbackDialogCompat dialog = new FeedbackDialogCompat(activity, "Tell us",
                Color.parseColor("#336699"), "Hold me");
        dialog.show();
        assertTrue(dialog.isShowing());
        Layouts.FeedbackDialogLayout layout = layoutOf(dialog);
        assertEquals("Tell us", layout.feedback_title.getText().toString());
        assertEquals("Hold me", layout.instructions.getText().toString());
        // Before any hold, the timer shows the 30-second recording limit.
        assertEquals("30", layout.timer_time.getText().toString());

        layout.cancel_button.performClick();
        assertFalse(dialog.isShowing());
    }
}
