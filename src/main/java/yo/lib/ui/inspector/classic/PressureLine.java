/*
 * Shows a pressure line: the localized title and value, plus an arrow whose angle and color follow
 * the pressure trend, side by side in a flow container built on first attach. update hides the
 * whole line when there is no weather or the error is one to skip, and shows error text without an
 * arrow. Otherwise it turns the trend into an arrow direction and color. updateColor applies the
 * stored colors, so scheme changes keep them.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.D;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;

import yo.lib.YoLibrary;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.ArrowControl;
import yo.lib.ui.weather.WeatherUi;

public class PressureLine extends TabletInspectorLine {
	/**
	 * Thresholds compared with the absolute trend: above RISING the arrow tilts 25 degrees, above
	 * RISING_RAPIDLY 70.
	 */
	private static float RISING = 0.7f / 3f;
	private static float RISING_RAPIDLY = 0.6666667f;
	private static float ANGLE_RISING = 25;
	private static float ANGLE_RISING_RAPIDLY = 70;
	private TextField myTxt;
	private ArrowControl myArrow;
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	private RsFlowContainer myContainer;
	@Override
	public void doAttach() {
		if(myContainer == null) {
			Stage stage = Stage.getThreadInstance();
			float s = stage.getUiManager().dpiScale;
			HorizontalLayout layout = new HorizontalLayout();
			layout.setGap(15 * s);
			myContainer = new RsFlowContainer(layout);
			myTxt = new TextField(myHost.fontStyle);
			myTxt.align = 0;
			myTxt.setWidth(400 * s);
			myContainer.addChild(myTxt);
			
			Sprite image = YoLibrary.getThreadInstance().uiAtlas.createImage("arrow1");
			image.filtering = 1;
			myArrow = new ArrowControl(image);
			myArrow.setDirection(0.52359878f);
			myContainer.addChild(myArrow);
		}
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		WeatherUi util = YoLibrary.getThreadInstance().weatherUi;
		
		Weather w = myHost.getMomentModel().weather;
		Pressure pressure = w.pressure;
		String title = RsLocale.get("Pressure");
		boolean vis = w.have;
		String error = null;
		String text = "";
		// The arrow starts each update with the host's colors; a rapid trend overrides them below.
		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();
		if(vis) {
			error = pressure.error;
			if(error != null) {
				if(util.skip(error)) {
					vis = false;
				}
				else {
					text = util.formatErrorText(title, error);
				}
			}
		}
		myContainer.setVisible(vis);
		if(!vis) {
			return;
		}

		if(error == null) {
			text = title + " " + WeatherUtil.formatPressureValue(w);
			float trend = pressure.trend;
			
			// A NaN trend keeps the text but hides the arrow.
			if (Float.isNaN(trend)) {
				vis = false;
			} else {
				int color = findArrowColor(trend);
				if(color != -1) {
					myArrowColor = color;
					myArrowAlpha = 0.7f;
				}
				 myArrow.setDirection((float) (findArrowAngle(trend) * Math.PI / 180));
			}
		}

		myTxt.setText(text);
		myContainer.invalidate();
		myArrow.setVisible(vis && error == null);
		updateColor();
	}

	/**
	 * Returns -1 to keep the host color; only trends beyond RISING_RAPIDLY get the highlight
	 * color.
	 */
	private int findArrowColor(float trend) {
		float value = Math.abs(trend);
		if(value > RISING_RAPIDLY) return 0xfc5052;
		return -1;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		myArrow.getImage().setAlpha(myArrowAlpha);

	}
	
	/**
	 * Degrees: a base tilt chosen by magnitude, negated for a positive trend, minus 90. Trend 0.5
	 * gives 25, then -25, then -115; trend -1 gives 70 - 90 = -20; trend 0.1 gives -90. update
	 * converts the result to radians.
	 */
	public static float findArrowAngle(float trend) {
		float angle;
		if (Float.isNaN(trend)) {
			D.severe("PressureArrow, trend is Float.NaN, trend=" + trend);
			angle = Float.NaN;
		}
		else {
			
			float abs = Math.abs(trend);
			float baseAngle = 0;
			if(abs > RISING_RAPIDLY) {
				baseAngle = ANGLE_RISING_RAPIDLY;
			}
			else if(abs > RISING) {
				baseAngle = ANGLE_RISING;
			}
			if(trend > 0) baseAngle = -baseAngle;
			angle = baseAngle - 90;
		}
		return angle;
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
