/*
 * Animation listener that waits for an animation to finish and then calls StartGradual.openMain
 * with the instance given at construction; start and repeat events do nothing.
 */
package app.lamp.ui;

import android.view.animation.Animation;

import com.normevo.ble.lamp.StartGradual;

public final class GradualAnimationListener implements Animation.AnimationListener {
    public GradualAnimationListener(StartGradual startGradual) {
        loading = startGradual;
    }
    
    @Override
    public final void onAnimationEnd(Animation animation) {
        StartGradual.openMain(loading);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    final StartGradual loading;
}
