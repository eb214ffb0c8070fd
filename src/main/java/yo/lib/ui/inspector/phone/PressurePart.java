/*
 * Shows the pressure reading with an optional trend arrow whose tilt and color come from the
 * trend's size and sign. The view is built on first attach, refreshed by update, and recolored by
 * onSchemeChange.
 */
package yo.lib.ui.inspector.phone;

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

public class PressurePart extends PhoneInspectorPart {
	/**
	 * Thresholds apply to the trend's absolute value: above RISING the arrow tilts 25 degrees,
	 * above RISING_RAPIDLY 70 degrees.
	 */
	public static float RISING = 0.23333333f;
	public static float RISING_RAPIDLY = 0.6666667f;
	public static float ANGLE_RISING = 25;
	public static float ANGLE_RISING_RAPIDLY = 70;
	private ArrowControl myArrow;
	private TextField myTxt;
	private RsFlowContainer myContainer;
	/**
	 * Arrow color and alpha as set by the last update; onSchemeChange reapplies these without
	 * reading the host again.
	 */
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;

	@Override
	public void doAttach() {
		// Built only once, so later attaches reuse the same container.
		if(myContainer == null) {
			float dpi = Stage.getThreadInstance().getUiManager().dpiScale;
			
			HorizontalLayout layout = new HorizontalLayout();
			layout.setVerticalAlign(2);
			myContainer = new RsFlowContainer(layout);
			myContainer.name = "pressure";

			Sprite arrowImage = YoLibrary.getThreadInstance().uiAtlas.createImage("arrow1");
			arrowImage.filtering = 1;
			
			myTxt = myHost.createSimpleTextField("[pressure]");
			myContainer.addChild(myTxt);
			
			myArrow = new ArrowControl(arrowImage);
			myArrow.setPivotX(-5 * dpi);
			myArrow.setPivotY(-5 * dpi);
			myContainer.addChild(myArrow);
		}
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		boolean isArrowVisible = false;
		
		Weather weather = myHost.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String s = RsLocale.get("Pressure") + " ";
		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();

		// With a pressure error or no weather, the text ends in "?" and the arrow stays hidden; a
		// NaN trend also hides it.
		if (pressure.error != null || !weather.have) {
		    s += "?";
		}
		else {
		    s += WeatherUtil.formatPressureValue(weather);
		    float value = pressure.trend;
		    if(!Float.isNaN(value))
		    {
		        // A fast trend overrides the host text color with a fixed highlight color at alpha
		        // 0.7.
		        if(Math.abs(value) > RISING_RAPIDLY)
		        {
		        	myArrowColor = 0xfc5052;
		        	myArrowAlpha = 0.7f;
		        }
				myArrow.setDirection((float) (findArrowAngle(value) * Math.PI / 180));
		        isArrowVisible = true;
		    }
		}
		
		myTxt.setText(s);
		myArrow.setVisible(isArrowVisible);
		
		updateColor();
		
		myContainer.invalidate();
	}
	
	@Override
	public void onSchemeChange ()
	{
	    updateColor();
	}
	
	private void updateColor()
	{
	    myTxt.setColor(myHost.getTextColor());
	    myTxt.setAlpha(myHost.getTextAlpha());

	    myArrow.getImage().setColor(myArrowColor);
	    myArrow.getImage().setAlpha(myArrowAlpha);
	}
	
	static public float findArrowAngle (float trend)
	{
	    float s;
	    if (Float.isNaN(trend))
	    {
	        D.severe("PressureArrow, trend is Float.NaN, trend=" + trend);
	    	s = Float.NaN;
	    }
	    else
	    {
	    	float t = Math.abs(trend);
	    	s = 0;
	    	if(t > RISING_RAPIDLY)
	    		s = ANGLE_RISING_RAPIDLY;
	    	else
	    	if(t > RISING)
	    		s = ANGLE_RISING;
	
	        // Rising trends turn up from the -90 baseline and falling ones turn down. Trend 0.5
	        // gives 25, so -25 - 90 = -115. Trend -0.8 gives 70 - 90 = -20. Trend 0.1 gives -90.
	        s = (trend > 0 ? -s : s) - 90;
	    }
	    return s;
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
