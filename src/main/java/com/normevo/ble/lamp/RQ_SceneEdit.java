/*
 * Lists the scenes held in the shared AppState.scenes through a SceneGroupAdapter, loading them
 * from GroupDatabase for the GROUP_INDEX argument only when that list is null. A receiver for the
 * scene delete and modify actions is registered on the view's context in onCreateView and
 * unregistered in onDestroyView. An OK result for request code 1 reloads the scenes from the
 * database and installs a fresh adapter. The static accessors expose the adapter, the current
 * scene, the database and both indexes to outside code.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.SceneEditReceiver;
import app.lamp.ui.EditBackClickListener;
import app.lamp.ui.SceneGroupAdapter;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.Scene;
import app.lamp.ui.AppState;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Fragment listing the scenes of a group for editing.
 */
public class RQ_SceneEdit extends Fragment {
    /**
     * Stays null when AppState.scenes was already loaded, unless setRepository sets it or
     * onActivityResult reloads.
     */
    private GroupDatabase db;
    private ListView listView;
    private SceneGroupAdapter adapter;
    /**
     * Both come from the fragment arguments and default to 0 when absent.
     */
    private int GROUP_INDEX, Scene_INDEX;
    public int mPosition = -1;
    public boolean mIsUpdate = false;
    private Scene mScene;

    /** Receives scene delete and modify broadcasts. */
    private final BroadcastReceiver sceneReceiver = new SceneEditReceiver(this);

    public static SceneGroupAdapter getAdapter(RQ_SceneEdit edit) {
        return edit.adapter;
    }

    public static Scene getScene(RQ_SceneEdit edit) {
        return edit.mScene;
    }

    public static void setScene(RQ_SceneEdit edit, Scene scene) {
        edit.mScene = scene;
    }

    public static void setRepository(RQ_SceneEdit edit, GroupDatabase db) {
        edit.db = db;
    }

    public static GroupDatabase getRepository(RQ_SceneEdit edit) {
        return edit.db;
    }

    public static int getGroupIndex(RQ_SceneEdit edit) {
        return edit.GROUP_INDEX;
    }

    public static int getSceneIndex(RQ_SceneEdit edit) {
        return edit.Scene_INDEX;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_groupedit, container, false);
        TextView tvTop = (TextView) view.findViewById(R.id.tvTop);
        ImageButton ibtn_Index = (ImageButton) view.findViewById(R.id.ibtn_Index);
        tvTop.setText(R.string.title_sceneedit);
        listView = (ListView) view.findViewById(R.id.list_groupedit);
        GROUP_INDEX = getArguments().getInt("GROUP_INDEX", 0);
        Scene_INDEX = getArguments().getInt("SCENE_INDEX", 0);
        // Scenes are read from the database only when AppState holds none; an existing list is
        // reused as is.
        if( AppState.scenes == null) {
            db = new GroupDatabase(getActivity());
            // Assigning the shared list makes these scenes the ones other screens read, such as
            // RQ_SceneAdd's lookup by id.
            AppState.scenes = db.getScenes(GROUP_INDEX);
        }
        // The adapter shares the AppState.scenes list instead of copying it.
        adapter = new SceneGroupAdapter(getActivity(), AppState.scenes);
        listView.setAdapter(adapter);
        Context context = view.getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.normevo.ble.lamp.scenedel");
        filter.addAction("com.normevo.ble.lamp.scenemodify");
        // Listens for the scene delete and modify actions; onDestroyView() unregisters this receiver.
        context.registerReceiver(sceneReceiver, filter);
        ibtn_Index.setVisibility(View.VISIBLE);
        ibtn_Index.setOnClickListener(new EditBackClickListener(this));
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    db = new GroupDatabase(getActivity());
                    // This replaces AppState.scenes with a new list. The old adapter still holds
                    // the previous list, so a new adapter is built and set.
                    AppState.scenes = db.getScenes(GROUP_INDEX);
                    adapter = new SceneGroupAdapter(getActivity(), AppState.scenes);
                    listView.setAdapter(adapter);
                }
                break;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Uses the view's context, the same context that registered the receiver in onCreateView,
        // so each created view registers and unregisters once.
        getView().getContext().unregisterReceiver(sceneReceiver);
    }
}
