package app.lamp.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

final class ShowKeyboardTask extends TimerTask {

    final AddDeviceClickListener owner;

    ShowKeyboardTask(AddDeviceClickListener owner) {
        this.owner = owner;
    }

    /**
     * Runs on the UI thread one second after focus was requested, and toggles the soft
     * keyboard.
     */
    @Override
    public final void run() {
        ((InputMethodManager) this.owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
