/*
 * Closes the edit screen without saving or setting a result, so the caller receives
 * RESULT_CANCELED with no OP_TYPE.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampEdit;

public final class FinishClickListener implements View.OnClickListener {
    final RQ_LampEdit edit;

    public FinishClickListener(RQ_LampEdit activity) {
        this.edit = activity;
    }

    @Override
    public final void onClick(View view) {
        this.edit.finish();
    }
}
