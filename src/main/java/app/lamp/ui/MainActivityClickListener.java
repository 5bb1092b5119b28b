/*
 * Back click handler that calls the static MainActivity.goBack, so the click never uses the stored
 * lamp time screen.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampTime;

public final class MainActivityClickListener implements View.OnClickListener {
    final RQ_LampTime lampTime;

    public MainActivityClickListener(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.goBack();
    }
}
