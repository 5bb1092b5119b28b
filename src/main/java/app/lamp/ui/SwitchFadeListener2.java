/*
 * After the switch image's first animation ends, this picks the on or off drawable from switchOn.
 * It then fades the new image in from 0.1 to full opacity over 100 ms. The start and repeat
 * callbacks do nothing.
 */
package app.lamp.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.normevo.ble.lamp.R;

final class SwitchFadeListener2 implements Animation.AnimationListener {
    final LampSingleFragment3 owner;

    SwitchFadeListener2(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onAnimationStart(Animation animation) {
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationEnd(Animation animation) {
        if(owner.switchOn) {
            owner.switchImage.setImageResource(R.drawable.img_switch_on);
        } else {
            owner.switchImage.setImageResource(R.drawable.img_switch_off);
        }
        // The fade starts after the drawable swap, so the new picture appears faint and then
        // brightens.
        final Animation fadeAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeAnimation.setDuration(100L);
        owner.switchImage.startAnimation(fadeAnimation);
    }
}
