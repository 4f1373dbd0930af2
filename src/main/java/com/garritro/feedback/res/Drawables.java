/*
 * Builds button backgrounds from one ARGB theme color, in a rounded and a square form. Each form
 * is a StateListDrawable that picks among three ShapeDrawables: the theme color when idle,
 * Colors.darken when pressed and Colors.grayOut when disabled. Each instance builds its own set of
 * drawables.
 */
package com.garritro.feedback.res;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;

/*
 * These drawables are used by buttons
 * Convenient to group them so they can be created on the fly
 * without creating or copying the xml files
 */
public class Drawables {
    /**
     * Corner radius in density-independent pixels, scaled per display by
     * init_button_corner_radius.
     */
    private static final float BUTTON_CORNER_RADIUS /*DIPs*/ = 3.0f;
    public float button_corner_radius;

    public ShapeDrawable button_background_rounded_disabled;
    public ShapeDrawable button_background_rounded_pressed;
    public ShapeDrawable button_background_rounded_unpressed;
    public StateListDrawable button_background_rounded;

    public ShapeDrawable button_background_square_disabled;
    public ShapeDrawable button_background_square_pressed;
    public ShapeDrawable button_background_square_unpressed;
    public StateListDrawable button_background_square;

    /**
     * ARGB color every shape derives from; it is set before any init method runs.
     */
    private int themeColor;

    /**
     * Order matters: the radius must be set before the rounded shapes read it, and each state list
     * reads the three shape fields built just before it, which would still be null if the list
     * came first.
     */
    public Drawables(Context ctx, int themeColor){
        this.themeColor = themeColor;
        init_button_corner_radius(ctx);
        init_button_background_rounded_disabled();
        init_button_background_rounded_pressed();
        init_button_background_rounded_unpressed();
        init_button_background_rounded();
        init_button_background_square_disabled();
        init_button_background_square_pressed();
        init_button_background_square_unpressed();
        init_button_background_square();
    }

    private void init_button_corner_radius(Context ctx){
        // Converts dips to pixels rounded to the nearest: at density 1.5, 3.0 * 1.5 + 0.5 = 5.0
        // gives 5 px, and at density 2.0, 6.5 truncates to 6 px.
        button_corner_radius = (int) (BUTTON_CORNER_RADIUS * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init_button_background_rounded_disabled(){
        // The eight radii are an x and y pair for each of the four corners, all equal; null inset
        // and inner radii give a solid fill with no hole.
        RoundRectShape rs = new RoundRectShape(new float[] { button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius }, null, null);
        ShapeDrawable buttonShape = new ShapeDrawable(rs);
        // grayOut and darken do the same bit shift, so the disabled and pressed shapes get the
        // same color. For opaque 0xFFE0615E, the mask gives 0xFEE0605E, and the signed shift keeps
        // alpha at 0xFF, giving 0xFF70302F with each color channel halved.
        buttonShape.getPaint().setColor( Colors.grayOut( themeColor ) );
        button_background_rounded_disabled = buttonShape;
    }
    private void init_button_background_rounded_pressed(){
        RoundRectShape rs = new RoundRectShape(new float[] { button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius }, null, null);
        ShapeDrawable buttonShape = new ShapeDrawable(rs);
        buttonShape.getPaint().setColor( Colors.darken( themeColor ) );
        button_background_rounded_pressed = buttonShape;
    }
    private void init_button_background_rounded_unpressed(){
        RoundRectShape rs = new RoundRectShape(new float[] { button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius, button_corner_radius }, null, null);
        ShapeDrawable buttonShape = new ShapeDrawable(rs);
        buttonShape.getPaint().setColor( themeColor );
        button_background_rounded_unpressed = buttonShape;
    }
    private void init_button_background_square_disabled(){
        // RectShape has no corners, so the square shapes never use button_corner_radius.
        ShapeDrawable buttonShape = new ShapeDrawable(new RectShape());
        buttonShape.getPaint().setColor( Colors.grayOut( themeColor ) );
        button_background_square_disabled = buttonShape;
    }
    private void init_button_background_square_pressed(){
        ShapeDrawable buttonShape = new ShapeDrawable(new RectShape());
        buttonShape.getPaint().setColor( Colors.darken( themeColor ) );
        button_background_square_pressed = buttonShape;
    }
    private void init_button_background_square_unpressed(){
        ShapeDrawable buttonShape = new ShapeDrawable(new RectShape());
        buttonShape.getPaint().setColor( themeColor );
        button_background_square_unpressed = buttonShape;
    }

    private void init_button_background_rounded(){
        button_background_rounded = new StateListDrawable();
        // The first matching entry wins and WILD_CARD matches every state, so the pressed and
        // disabled entries must be added first. Pressed applies only while the view is both enabled
        // and pressed.
        button_background_rounded.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, button_background_rounded_pressed );
        button_background_rounded.addState(new int[] {-android.R.attr.state_enabled}, button_background_rounded_disabled );
        button_background_rounded.addState(StateSet.WILD_CARD, button_background_rounded_unpressed );
    }

    private void init_button_background_square(){
        button_background_square = new StateListDrawable();
        // Same entry order as the rounded list, so the pressed and disabled shapes are matched
        // before the catch-all unpressed shape.
        button_background_square.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, button_background_square_pressed );
        button_background_square.addState(new int[] {-android.R.attr.state_enabled}, button_background_square_disabled );
        button_background_square.addState(StateSet.WILD_CARD, button_background_square_unpressed );
    }

}
