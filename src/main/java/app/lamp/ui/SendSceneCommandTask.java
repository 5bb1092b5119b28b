package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SendSceneCommandTask implements Runnable {
	final RQ_SceneIndex index;
	private final int code;
	private final String address;

	public SendSceneCommandTask(RQ_SceneIndex sceneIndex, int code, String addr) {
		index = sceneIndex;
		this.code = code;
		address = addr;
	}

	public final void run() {
		try {
			// Waits half a second before writing. An interrupt skips the write.
			Thread.sleep(500L);
			int seed = AppState.randomSeed();
			byte[] key = AppState
					.hexToBytes("0201060302515206");
			byte auth[] = AppState.buildAuthCode(code, seed,
					key);
			// The packet is five bytes: the seed byte, then the first four bytes of the built
			// command.
			byte cmd[] = new byte[5];
			cmd[0] = (byte) seed;
			System.arraycopy(auth, 0, cmd, 1, 4);
			RQ_SceneIndex.getBleService(index).writeCharacteristic(6, address, cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
