package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Arrays;
import java.util.Iterator;

public final class SendSceneDataTask implements Runnable {
	final RQ_SceneIndex index;
	private final boolean lastPass;

	public SendSceneDataTask(RQ_SceneIndex sceneIndex, boolean lastPass) {
		index = sceneIndex;
		this.lastPass = lastPass;
	}

	public final void run() {
		try {
			// lastPass fills the buffer with -1 and waits a second for the final pass; otherwise
			// the buffer is filled with 0. Byte 4 is 0 in both cases.
			if (lastPass) {
				Arrays.fill(RQ_SceneIndex.getStatusBuffer(index), (byte) -1);
				RQ_SceneIndex.markFinalPass(index);
				Thread.sleep(1000L);
			} else {
				RQ_SceneIndex.markLoopPending(index);
				Arrays.fill(RQ_SceneIndex.getStatusBuffer(index), (byte) 0);
			}
			RQ_SceneIndex.getStatusBuffer(index)[4] = 0;
			RQ_SceneIndex.resetEventCounter(index);
			RQ_SceneIndex.showInfoDialog(index);
			// Send the status buffer to every connected lamp
			for (Iterator iterator = RQ_SceneIndex.getConnectedAddresses(index).iterator(); iterator
					.hasNext(); RQ_SceneIndex.getBleService(index).writeCharacteristic(
							2, (String) iterator.next(), RQ_SceneIndex.getStatusBuffer(index)));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
