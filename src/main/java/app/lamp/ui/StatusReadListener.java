/*
 * When a result arrives and the fragment is neither loading nor sending, this switches it to mode
 * 0 and marks a send pending. It then splits the picker colour into red, green and blue bytes. The
 * send itself runs on the UI thread through ProgressResetRunnable.
 */
package app.lamp.ui;

final class StatusReadListener implements ResultListener {
    final LampSingleFragment3 owner;

    StatusReadListener(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    @Override
    public final void onResult() {
        if(!owner.loading && !owner.sending) {
            owner.currentMode = 0;
            owner.pendingOn = true;
            // E.g. 0xFF123456 gives red 0x12, green 0x34 and blue 0x56.
            owner.redLevel = (byte) ((owner.colorPicker.getColor() & 0xFF0000) >> 16);
            owner.greenLevel = (byte) ((owner.colorPicker.getColor() & 0xFF00) >> 8);
            owner.blueLevel = (byte) ((owner.colorPicker.getColor() & 255) >> 0);
            owner.getActivity().runOnUiThread(new ProgressResetRunnable(this));
        }
    }
}
