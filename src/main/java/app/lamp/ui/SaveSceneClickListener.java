/*
 * Save handler of the scene add screen: it checks the trimmed name, then by add type either builds
 * a new Scene or updates the screen's current one, storing it through a new GroupDatabase. On
 * success it returns RESULT_OK and finishes; on failure it shows a toast and stays open. Add type
 * 0 creates and 1 edits; any other value does nothing.
 */
package app.lamp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneAdd;

public final class SaveSceneClickListener implements View.OnClickListener {
    final RQ_SceneAdd sceneAdd;

    public SaveSceneClickListener(RQ_SceneAdd sceneAdd) {
        this.sceneAdd = sceneAdd;
    }

    @Override
    public final void onClick(View view) {
        String name = RQ_SceneAdd.getNameEdit(sceneAdd).getText().toString().trim();
        // Length is counted after trimming; example: "  Party  " passes as "Party", while an empty
        // or 17-character name gets the name-null toast.
        if ((!name.isEmpty()) && (name.length() <= 16)) {
            switch (RQ_SceneAdd.getAddType(this.sceneAdd)) {
                case 0: {
                    // The fresh Scene is stored on the screen first, and later steps read it back
                    // through getScene.
                    RQ_SceneAdd.setScene(this.sceneAdd,new Scene());
                    RQ_SceneAdd.getScene(this.sceneAdd).name = name;
                    // img stores the wheel's current position, which SceneListAdapter maps to one
                    // of six icons.
                    RQ_SceneAdd.getScene(this.sceneAdd).img = RQ_SceneAdd.getWheelView(this.sceneAdd).getCurrentItem();
                    RQ_SceneAdd.getScene(this.sceneAdd).groupId = RQ_SceneAdd.getGroupIndex(this.sceneAdd);
                    if (AppState.scenes.size() == 0) {
                        // the first scene is pinned
                        RQ_SceneAdd.getScene(this.sceneAdd).common = 1;
                    } else {
                        // Duplicates are checked against all stored scenes across groups with a
                        // case-sensitive exact match, and the first match stops the save.
                        for (Scene scene : AppState.scenes) {
                            if (RQ_SceneAdd.getScene(this.sceneAdd).name.equals(scene.name)) {
                                AppState.showToast(this.sceneAdd, R.string.toast_sceneadd_warn);
                                // A duplicate shorter than 4 characters is rewritten in the name
                                // box with "2" appended, e.g. "Sun" becomes "Sun2", and the user
                                // must press save again; longer names are left as they are.
                                if (RQ_SceneAdd.getScene(this.sceneAdd).name.length() < 4) {
                                    RQ_SceneAdd.getNameEdit(this.sceneAdd).setText(new StringBuilder(String.valueOf(RQ_SceneAdd.getScene(this.sceneAdd).name)).append("2").toString());
                                }
                                return;
                            }
                        }
                    }
                    // Each save creates a new GroupDatabase and stores it on the screen.
                    RQ_SceneAdd.setRepository(this.sceneAdd,new GroupDatabase(this.sceneAdd));
                    // A return of 0 counts as failure: the fail toast is shown and the screen
                    // stays open.
                    if (RQ_SceneAdd.getRepository(this.sceneAdd).addScene(RQ_SceneAdd.getScene(this.sceneAdd)) == 0) {
                        AppState.showToast(this.sceneAdd, R.string.toast_add_fail);
                        break;
                    }
                    AppState.showToast(this.sceneAdd, R.string.toast_add_suc);
                    Intent intent = new Intent();
                    // The result intent carries no extras, only RESULT_OK.
                    this.sceneAdd.setResult(Activity.RESULT_OK, intent);
                    this.sceneAdd.finish();
                    break;
                }
                case 1: {
                    // An edit keeps the existing img. The pinned flag follows the checkbox,
                    // which is also passed to updateScene, and names are not checked for
                    // duplicates.
                    RQ_SceneAdd.getScene(this.sceneAdd).name = name;
                    RQ_SceneAdd.getScene(this.sceneAdd).groupId = RQ_SceneAdd.getGroupIndex(this.sceneAdd);
                    RQ_SceneAdd.getScene(this.sceneAdd).common = (RQ_SceneAdd.getCommonCheckBox(this.sceneAdd).isChecked() ? 1 : 0);
                    RQ_SceneAdd.setRepository(this.sceneAdd,new GroupDatabase(this.sceneAdd));
                    if (RQ_SceneAdd.getRepository(this.sceneAdd).updateScene(RQ_SceneAdd.getScene(this.sceneAdd), RQ_SceneAdd.getCommonCheckBox(this.sceneAdd).isChecked()) == 0) {
                        AppState.showToast(this.sceneAdd, R.string.toast_modify_fail);
                        break;
                    }
                    AppState.showToast(this.sceneAdd, R.string.toast_modify_suc);
                    Intent intent = new Intent();
                    this.sceneAdd.setResult(Activity.RESULT_OK, intent);
                    this.sceneAdd.finish();
                    break;
                }
                default:
                    break;
            }
        } else {
            AppState.showToast(this.sceneAdd, R.string.toast_sceneadd_namenull);
        }
    }
}
