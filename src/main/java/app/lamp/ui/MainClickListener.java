/*
 * Click listener for which every click, whatever the view, calls the static MainActivity.goBack.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneIndex;

public final class MainClickListener implements View.OnClickListener {
	final RQ_SceneIndex sceneIndex;

	public MainClickListener(RQ_SceneIndex ref) {
		sceneIndex = ref;
	}

	@Override
	public final void onClick(View view) {
		MainActivity.goBack();
	}

}
