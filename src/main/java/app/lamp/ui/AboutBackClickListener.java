package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_About;

/**
 * Back button of the About page: back to the group grid.
 */
public final class AboutBackClickListener implements View.OnClickListener {
    final RQ_About about;

    public AboutBackClickListener(RQ_About about) {
        this.about = about;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.goBack();
    }
}
