package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class ShowMenuClickListener implements View.OnClickListener {
    final MultiLampFragment owner;

    ShowMenuClickListener(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Despite the class name, this only navigates back.
        MainActivity.goBack();
    }
}
