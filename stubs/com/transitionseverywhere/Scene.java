// Stand-in for the transitions-everywhere library's Scene (not served): hands on to android.transition.Scene.
package com.transitionseverywhere;

import android.content.Context;
import android.view.ViewGroup;

public class Scene {
	private final android.transition.Scene myScene;

	private Scene(android.transition.Scene scene) {
		myScene = scene;
	}

	public static Scene getSceneForLayout(ViewGroup sceneRoot, int layoutId, Context context) {
		// Requires android.transition, from API 19; the library itself ships its own scene code
		// for older Android versions.
		return new Scene(android.transition.Scene.getSceneForLayout(sceneRoot, layoutId, context));
	}

	public void setEnterAction(Runnable action) {
		myScene.setEnterAction(action);
	}

	public void setExitAction(Runnable action) {
		myScene.setExitAction(action);
	}

	public void enter() {
		myScene.enter();
	}
}
