/*
 * Picks its skin from press state: the selected skin while pressed, if one is set, otherwise
 * whatever the base container picks, which also covers a null selectedSkin.
 */
package yo.lib.ui.forecastPanel;

import rs.lib.controls.RsSkinnedContainer;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * The strip between two day tiles; it takes the selected skin while pressed.
 */
public class DayTileSeparator extends RsSkinnedContainer {
	public DisplayObjectContainer selectedSkin;

	public DayTileSeparator() {
		super(null);
		name = "dayTileSeparator";
	}

	@Override
	protected DisplayObject doPickSkin() {
		if (myIsPressed && selectedSkin != null) return selectedSkin;
		return super.doPickSkin();
	}
}
