/*
 * Receives the bound lamp service. On connect it stores the service, loads this screen's lamp and,
 * if one was found, reconnects it. On disconnect it clears the reference.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class LampServiceConnection4 implements ServiceConnection {
  final LampSingleFragment2 outer;

  LampServiceConnection4(LampSingleFragment2 outer) {
    this.outer = outer;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder binder) {
    outer.service = ((LampBinder) binder).getService();
    outer.loadLamp();
    // loadLamp leaves currentLamp null when the scene lacks the lamp.
    if (outer.currentLamp != null) {
      outer.reconnectLamp();
    }
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    // onDestroyView() skips closing lamps while service is null.
    outer.service = null;
    Log.d("RQ_LampSingle2", "onServiceDisconnected");
  }
}
