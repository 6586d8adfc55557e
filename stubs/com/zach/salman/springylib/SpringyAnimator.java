package com.zach.salman.springylib;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * Replacement for the springy animation library: springs a view's property from the start value
 * to the end value with rebound's spring of the given tension and friction.
 */
public class SpringyAnimator {
    final SpringAnimationType type;
    final double tension, friction;
    final float startValue, endValue;

    public SpringyAnimator(SpringAnimationType type, double tension, double friction, float startValue, float endValue) {
        this.type = type;
        this.tension = tension;
        this.friction = friction;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public void startSpring(final View view) {
        Spring spring = SpringSystem.create().createSpring()
                .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring s) {
                if (type == SpringAnimationType.TRANSLATEX) view.setTranslationX((float) s.getCurrentValue());
            }
        });
        spring.setCurrentValue(startValue);
        spring.setEndValue(endValue);
    }
}
