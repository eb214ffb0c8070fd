/*
 * Builds a right-aligned column of two text fields, one for the title with the direction and one
 * for the speed, and refills them from the moment model's weather on every update. The view is
 * created once, and detaching leaves it intact for the next attach.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Wind in the header, right aligned: "Wind" with the direction, then the speed.
 */
public class WindPart extends PhoneInspectorPart {
	private RsFlowContainer myContainer;
	private TextField myTitleTxt;
	private TextField mySpeedTxt;

	@Override
	protected void doAttach() {
		// A repeated attach keeps the existing container and fields.
		if (myContainer != null) return;
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(VerticalLayout.HORIZONTAL_ALIGN_RIGHT);
		myContainer = new RsFlowContainer(layout);
		myContainer.name = "wind";
		myTitleTxt = myHost.createSimpleTextField();
		myContainer.addChild(myTitleTxt);
		mySpeedTxt = myHost.createSimpleTextField();
		myContainer.addChild(mySpeedTxt);
	}

	@Override
	protected void doDetach() {
	}

	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;
		// Without weather the title is just "Wind" and the speed shows "?"; unlike the text parts,
		// this part is never hidden.
		String direction = w.have ? WeatherUtil.formatWindDirection(w) : "";
		myTitleTxt.setText(RsLocale.get("Wind") + (direction.length() == 0 ? "" : " " + direction));
		mySpeedTxt.setText(w.have ? WeatherUtil.formatWindSpeed(w) : "?");
		// Colours are set again on every update, so newly set text follows the current scheme.
		updateColor();
		// The text lengths can change, so the container is invalidated to lay it out again.
		myContainer.invalidate();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		updateTextColor(myTitleTxt);
		updateTextColor(mySpeedTxt);
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}
}
