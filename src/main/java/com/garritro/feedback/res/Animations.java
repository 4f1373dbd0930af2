/*
 * Holds process-wide alpha animations that fade a view from full opacity to half and back, one
 * second each way, repeating forever. The static block runs once when the class loads, so every
 * caller shares the same two objects. alpha_loop is built only on Honeycomb or later and stays
 * null on older versions, while alpha_loop_compat is built on every version.
 */
package com.garritro.feedback.res;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

/**
 * ObjectAnimator only exists from Honeycomb on, so older versions
 * get only the compat animation
 */
public class Animations {
    public static ObjectAnimator alpha_loop;
    public static AlphaAnimation alpha_loop_compat;

    static{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            init_alpha_loop();
            init_alpha_loop_compat();
        }else{
            init_alpha_loop_compat();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void init_alpha_loop(){
        alpha_loop = new ObjectAnimator();
        alpha_loop.setFloatValues(1.0f, 0.5f);
        alpha_loop.setDuration(1000);
        alpha_loop.setRepeatCount(ObjectAnimator.INFINITE);
        // REVERSE makes each repeat run from 0.5 back to 1.0, so one full pulse lasts 2000 ms.
        alpha_loop.setRepeatMode(ObjectAnimator.REVERSE);
        // No target is set here, so the animator only changes a view's alpha after a caller gives
        // it one.
        alpha_loop.setPropertyName("alpha");
        alpha_loop.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private static void init_alpha_loop_compat(){
        alpha_loop_compat = new AlphaAnimation(1.0f, 0.5f);
        alpha_loop_compat.setDuration(1000);
        alpha_loop_compat.setRepeatCount(AlphaAnimation.INFINITE);
        alpha_loop_compat.setRepeatMode(AlphaAnimation.REVERSE);
        alpha_loop_compat.setInterpolator(new AccelerateDecelerateInterpolator());
    }
}
