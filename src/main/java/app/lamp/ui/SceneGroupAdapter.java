/*
 * Renders each Scene in the list as a row with a name, an icon, and delete and modify buttons. The
 * two selected-button fields record the last row whose buttons were shown; SceneItemTouchListener
 * reads them to hide those buttons and overwrites them. Each button's listener broadcasts the row
 * position, which SceneEditReceiver maps back to a scene.
 */
package app.lamp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

public final class SceneGroupAdapter extends BaseAdapter {
	/**
	 * Buttons of the row whose controls were last shown. getView and SceneItemTouchListener set
	 * them, and the next touch down hides them.
	 */
	Button selectedDeleteButton;
	Context context;
	Button selectedModifyButton;
	private LayoutInflater inflater;
	/**
	 * Raw list of Scene objects. getView casts each element to Scene, so any other element type
	 * fails there.
	 */
	private List scenes;

	public SceneGroupAdapter(Context context1, List scenes1) {
		context = context1;
		inflater = LayoutInflater.from(context);
		scenes = scenes1;
	}

	public final int getCount() {
		return scenes.size();
	}

	public final Object getItem(int position) {
		return scenes.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View view, ViewGroup parent) {
		ViewGroup viewGroup;
		// A recycled row is reused as it is. Its views are looked up again, and text, icon, button
		// visibility and listeners are all set afresh below.
		if (view != null)
			viewGroup = (ViewGroup) view;
		else
			viewGroup = (ViewGroup) inflater.inflate(R.layout.item_groupedit,
					null);

		ImageView iv = (ImageView) viewGroup.findViewById(R.id.iv_groupicon);
		TextView tv_groupName = (TextView) viewGroup
				.findViewById(R.id.tv_GroupName);
		Button deleteButton = (Button) viewGroup
				.findViewById(R.id.btn_GroupEdit_Del);
		Button modifyButton = (Button) viewGroup
				.findViewById(R.id.btn_GroupEdit_Modify);
		TextView moveView = (TextView) viewGroup
				.findViewById(R.id.tv_groupMove);
		Scene scene = (Scene) scenes.get(position);
		// For a common scene, the tv_groupedit_common string is appended to the name.
		if (scene.common == 1)
			tv_groupName
					.setText((new StringBuilder(String.valueOf(scene.name)))
							.append(
									context.getResources().getString(
											R.string.tv_groupedit_common))
							.toString());
		else
			tv_groupName.setText(scene.name);
		// scene.img 0 to 5 picks the icon. Any other type leaves resourceId at 0.
		int resourceId = 0;
		switch (scene.img) {
		default:
			break;

		case 0:
			resourceId = R.drawable.img_scene_common;
			break;

		case 1:
			resourceId = R.drawable.img_scene_music;
			break;

		case 2:
			resourceId = R.drawable.img_scene_study;
			break;

		case 3:
			resourceId = R.drawable.img_scene_party;
			break;

		case 4:
			resourceId = R.drawable.img_scene_sleep;
			break;

		case 5:
			resourceId = R.drawable.img_scene_diy;
			break;
		}
		iv.setImageResource(resourceId);
		// Only editable rows show their buttons.
		if (scene.editable == 1) {
			deleteButton.setVisibility(View.VISIBLE);
			modifyButton.setVisibility(View.VISIBLE);
			selectedDeleteButton = deleteButton;
			selectedModifyButton = modifyButton;
		} else {
			deleteButton.setVisibility(View.GONE);
			modifyButton.setVisibility(View.GONE);
		}
		// While nothing is marked selected, row 0 shows its buttons even when it is not editable.
		// For example, a first getView on position 0 with editable 0 ends with both buttons
		// visible.
		if (position == 0 && selectedDeleteButton == null
				&& selectedModifyButton == null) {
			modifyButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			selectedDeleteButton = deleteButton;
			selectedModifyButton = modifyButton;
		}
		// The listeners carry the row position, which the receiver uses as an index into
		// AppState.scenes.
		deleteButton.setOnClickListener(new DeleteClickListener2(this, position));
		modifyButton.setOnClickListener(new ModifyClickListener(this, position));
		// A new touch listener is set on every bind, so a recycled row always acts on its current
		// buttons and move hint.
		viewGroup.setOnTouchListener(new SceneItemTouchListener(this,
				viewGroup, moveView, deleteButton, modifyButton));
		return viewGroup;
	}
}
