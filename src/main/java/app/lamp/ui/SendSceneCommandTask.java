package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SendSceneCommandTask implements Runnable {
	final RQ_SceneIndex index;
	private final int sceneType;
	private final String address;

	public SendSceneCommandTask(RQ_SceneIndex r, int type, String addr) {
		index = r;
		sceneType = type;
		address = addr;
	}

	public final void run() {
		try {
			// Waits half a second before writing. An interrupt skips the write.
			Thread.sleep(500L);
			int tmpSeq = AppState.randomSeed();
			byte[] reqSender = AppState
					.hexToBytes("0201060302515206");
			byte seqBytes[] = AppState.buildAuthCode(sceneType, tmpSeq,
					reqSender);
			// The packet is five bytes: the sequence byte, then the first four bytes of the built
			// command.
			byte cmd[] = new byte[5];
			cmd[0] = (byte) tmpSeq;
			System.arraycopy(seqBytes, 0, cmd, 1, 4);
			RQ_SceneIndex.getBleService(index).writeCharacteristic(6, address, cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
