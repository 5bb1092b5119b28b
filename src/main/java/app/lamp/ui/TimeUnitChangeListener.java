/*
 * Refills the time wheel when the unit changes. Seconds and minutes get a two-digit wheel built
 * with 59, and hours one built with 23, each with its own label and starting item.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampMultiTime;

public final class TimeUnitChangeListener implements OnIndexSelectedListener {
    final RQ_LampMultiTime picker;

    public TimeUnitChangeListener(RQ_LampMultiTime picker) {
        this.picker = picker;
    }

    @Override
    public final void onIndexSelected(int index) {
        // 0 = seconds, 1 = minutes, 2 = hours
        switch (index) {
            case 0:
                RQ_LampMultiTime.getTimeWheel(picker).setAdapter(new NumericWheelItem(59, "%02d"));
                RQ_LampMultiTime.getTimeWheel(picker).setLabel("s    ");
                // Seconds start at item 5, while minutes and hours start at item 0.
                RQ_LampMultiTime.getTimeWheel(picker).setCurrentItem(5);
                break;
            case 1:
                RQ_LampMultiTime.getTimeWheel(picker).setAdapter(new NumericWheelItem(59, "%02d"));
                // The labels are padded to the same length as "hours".
                RQ_LampMultiTime.getTimeWheel(picker).setLabel("mins ");
                RQ_LampMultiTime.getTimeWheel(picker).setCurrentItem(0);
                break;
            case 2:
                RQ_LampMultiTime.getTimeWheel(picker).setAdapter(new NumericWheelItem(23, "%02d"));
                RQ_LampMultiTime.getTimeWheel(picker).setLabel("hours");
                RQ_LampMultiTime.getTimeWheel(picker).setCurrentItem(0);
                break;
        }
        // refresh runs for every index, including one that matches no case and so leaves the wheel
        // as it was.
        RQ_LampMultiTime.getTimeWheel(picker).refresh();
    }
}
