/*
 * Animates a view's scrollX and scrollY along a fixed path chosen by setAnimation, and each leg's
 * duration comes from its length and a speed in pixels per second. buildAnimatorSet replaces the
 * AnimatorSet and records one distance per leg in the same order as the legs, so setSpeed can pair
 * them by index. applyConfig then copies the stored listener, speed, delay, repeat count and
 * interpolator onto the new set. repeatListener restarts the whole set after it ends while running
 * is true, either without limit or until the repeat budget is spent.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class ScrollAnimator {

    private View view;
    private AnimatorSet animatorSet;
    /**
     * Holds one entry per child animator of animatorSet, in the same order as
     * getChildAnimations().
     */
    private ArrayList<Float> distances;

    private int animationType;
    private float offsetX;
    private float offsetY;

    private Interpolator interpolator;
    private boolean infinite = true;

    //default repeatCount
    private int repeatCount = -1;
    private int pixelsPerSecond = 50;
    private long startDelay = 0;
    private boolean running;

    /**
     * Counts the plays left in a finite run, including the one in progress.
     */
    private int remainingRepeats;

    private Animator.AnimatorListener animatorListener;

    public ScrollAnimator(View view) {
        this.view = view;
        running = false;
        animatorSet = new AnimatorSet();
        distances = new ArrayList<>();
        interpolator = new AccelerateDecelerateInterpolator();
    }

    private static float hypot(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scroll values are animated as ints, so fractional offsets are truncated; the recorded
     * distance is the straight-line length, so offsets of 30 and 40 give 50.
     */
    private ObjectAnimator createDiagonalAnimator(float fromX, float toX, float fromY, float toY) {
        float dx = Math.abs(fromX - toX);
        float dy = Math.abs(fromY - toY);
        float distance = hypot(dx, dy);
        distances.add(distance);

        PropertyValuesHolder pvhX = createValuesHolder("scrollX", fromX, toX);
        PropertyValuesHolder pvhY = createValuesHolder("scrollY", fromY, toY);

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);

    }

    private ObjectAnimator createHorizontalAnimator(float fromX, float toX) {
        float distance = Math.abs(fromX - toX);
        distances.add(distance);

        return createIntAnimator("scrollX", fromX, toX);

    }

    private ObjectAnimator createIntAnimator(String propertyName, float fromValue, float toValue) {
        return ObjectAnimator.ofInt(view, propertyName, (int) fromValue, (int) toValue);
    }

    private PropertyValuesHolder createValuesHolder(String propertyName, float fromValue, float toValue) {
        return PropertyValuesHolder.ofInt(propertyName, (int) fromValue, (int) toValue);
    }

    private ObjectAnimator createVerticalAnimator(float fromY, float toY) {
        float distance = Math.abs(fromY - toY);
        distances.add(distance);

        return createIntAnimator("scrollY", fromY, toY);

    }

    private void rebuildAnimations() {
        buildAnimatorSet();
        attachRepeatListener();
        applyConfig();
    }


    /**
     * Gives milliseconds for a leg: 100 px at the default 50 px/s takes 2000 ms.
     */
    private long durationFor(float distance) {
        return (long) (distance / pixelsPerSecond * 1000);
    }

    /**
     * Java evaluates arguments left to right, so distances fills in the same order the legs play.
     * Type 0 scrolls by offsetY, moves diagonally to (offsetX, 0), returns to x 0, moves
     * diagonally to (offsetX, offsetY), returns to x 0, and finally returns to y 0. Types 1, 2 and
     * 3 go out and back horizontally, vertically and diagonally. Any other type yields an empty
     * set.
     */
    private void buildAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();
        distances.clear();

        switch (animationType) {
            case 0:
                animatorSet.playSequentially(
                        createVerticalAnimator(0, offsetY),
                        createDiagonalAnimator(0, offsetX, offsetY, 0),
                        createHorizontalAnimator(offsetX, 0),
                        createDiagonalAnimator(0, offsetX, 0, offsetY),
                        createHorizontalAnimator(offsetX, 0),
                        createVerticalAnimator(offsetY, 0)
                );
                break;
            case 1:
                animatorSet.playSequentially(
                        createHorizontalAnimator(0, offsetX),
                        createHorizontalAnimator(offsetX, 0)
                );
                break;
            case 2:
                animatorSet.playSequentially(
                        createVerticalAnimator(0, offsetY),
                        createVerticalAnimator(offsetY, 0)
                );
                break;
            case 3:
                animatorSet.playSequentially(
                        createDiagonalAnimator(0, offsetX, 0, offsetY),
                        createDiagonalAnimator(offsetX, 0, offsetY, 0)
                );
                break;
        }

        // The old set is stopped only after the new one is built; stopAnimation still acts on the
        // old set here because the field is reassigned afterwards, and it sets running to false.
        if (this.animatorSet != null) {
            this.animatorSet.removeAllListeners();
            stopAnimation();
        }
        this.animatorSet = animatorSet;
    }

    private void applyConfig() {
        // clearAnimatorListener nulls the field, but the argument already holds the listener, so
        // it is simply re-added to the new set.
        setAnimatorListener(animatorListener);
        setSpeed(pixelsPerSecond);
        setStartDelay(startDelay);
        setRepeatCount(repeatCount);
        setInterpolator(interpolator);
    }

    private void attachRepeatListener() {
        animatorSet.addListener(repeatListener);
    }

    public void setAnimation(int type, float offsetX, float offsetY) {
        this.animationType = type;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        rebuildAnimations();
    }

    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        clearAnimatorListener();
        if (animatorListener != null) {
            this.animatorListener = animatorListener;
            animatorSet.addListener(animatorListener);
        }
    }

    public void clearAnimatorListener() {
        if (this.animatorListener != null) {
            animatorSet.removeListener(this.animatorListener);
            this.animatorListener = null;
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        animatorSet.setInterpolator(interpolator);
    }

    /**
     * A negative count means infinite and keeps the previous finite count stored. Because
     * repeatListener decrements before checking, 0 and 1 both play once and 3 plays three times.
     */
    public void setRepeatCount(int repeatCount) {
        if (repeatCount < 0) {
            infinite = true;
        } else {
            this.repeatCount = repeatCount;
            remainingRepeats = repeatCount;
            infinite = false;
        }

    }

    /**
     * Relies on distances matching the children by index; before any setAnimation both lists are
     * empty and nothing changes.
     */
    public void setSpeed(int pixelsPerSecond) {
        this.pixelsPerSecond = pixelsPerSecond;
        List<Animator> children = animatorSet.getChildAnimations();
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setDuration(durationFor(distances.get(i)));
        }
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        animatorSet.setStartDelay(startDelay);
    }

    public void startAnimation() {
        // The default type is 0, so only an explicit setAnimation(-1, ...) skips starting.
        if (animationType != -1) {
            running = true;
            if (!infinite) {
                remainingRepeats = repeatCount;
            }
            // Removing the listener before re-adding it keeps exactly one repeatListener on the
            // set however often start is called.
            animatorSet.removeListener(repeatListener);
            attachRepeatListener();
            animatorSet.start();
        }
    }

    public void stopAnimation() {
        running = false;
        // The repeat listener is detached before end() so the end callback it would receive does
        // not schedule a restart.
        animatorSet.removeListener(repeatListener);
        animatorSet.end();
        view.clearAnimation();
    }

    private AnimatorListenerAdapter repeatListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // The restart is posted to the view's queue instead of running inside the end
            // callback, and running is checked when it runs, so a stopAnimation in between
            // prevents the restart. On every pass the user listener gets onAnimationEnd from the
            // set as well as this onAnimationRepeat.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        if (infinite) {
                            animatorSet.start();
                            if (animatorListener != null) {
                                animatorListener.onAnimationRepeat(animation);
                            }
                        } else {
                            remainingRepeats--;
                            if (remainingRepeats > 0) {
                                animatorSet.start();
                                if (animatorListener != null) {
                                    animatorListener.onAnimationRepeat(animation);
                                }
                            }
                        }
                    }
                }
            });

        }
    };
}
