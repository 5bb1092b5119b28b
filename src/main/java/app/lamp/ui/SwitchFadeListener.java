/*
 * Finishes the switch icon animation. When the first animation ends, the icon is swapped to match
 * isSwitchOn and then faded back in. The start and repeat callbacks do nothing.
 */
package app.lamp.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 开关图标动画的结束监听：切换开关图标并执行淡入。
 */
public final class SwitchFadeListener implements Animation.AnimationListener {

    final RQ_LampSingle4 lamp;

    public SwitchFadeListener(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The image is chosen only at animation end, so it reflects the switch state at that
        // moment rather than when the animation began.
        if (RQ_LampSingle4.isSwitchOn(lamp)) {
            RQ_LampSingle4.getSwitchIcon(lamp).setImageResource(com.normevo.ble.lamp.R.drawable.img_switch_on);
        } else {
            RQ_LampSingle4.getSwitchIcon(lamp).setImageResource(com.normevo.ble.lamp.R.drawable.img_switch_off);
        }
        // Fades from 10% to full opacity over 100 ms.
        Animation fade = new AlphaAnimation(0.1F, 1.0F);
        fade.setDuration(100L);
        RQ_LampSingle4.getSwitchIcon(lamp).startAnimation(fade);
    }
}
