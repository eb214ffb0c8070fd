/*
 * Passes the stage and context straight to the host's YoStageController and changes only how
 * options are applied to myYoStage for the app window.
 */
package yo.app.view;

import android.content.Context;

import rs.lib.DeviceProfile;

import yo.host.model.options.OptionsGeneral;
import yo.host.view.YoStageController;
import yo.lib.stage.YoStage;

public class AppYoStageController extends YoStageController {

	public AppYoStageController(YoStage stage, Context context) {
		super(stage, context);
	}

	/** Parallax follows the option, never on TV. */
	@Override
	protected void doReflectOptions() {
		myYoStage.setParallaxEnabled(!DeviceProfile.isTv && OptionsGeneral.isParallaxEnabled());
	}
}
