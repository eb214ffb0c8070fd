/*
 * Base of the classic inspector's single-text lines. Attaching creates one text field in the host
 * font, and update asks the subclass for its text.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;

import yo.lib.model.weather.model.Weather;

/**
 * A line that is one text field; a null text hides it. Lines are hidden while there is no weather,
 * unless they do not depend on it.
 */
abstract class TextLine extends TabletInspectorLine {
	protected TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) myTxt = new TextField(myHost.fontStyle);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;
		// When a line depends on weather and none is present, it is hidden without calling
		// formatText; lines that do not depend on it are formatted even then.
		showText(myTxt, needsWeather() && !w.have ? null : formatText(w));
	}

	protected boolean needsWeather() {
		return true;
	}

	protected abstract String formatText(Weather w);

	@Override
	public void onSchemeChange() {
		updateTextColor(myTxt);
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}
}
