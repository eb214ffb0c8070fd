/*
 * Computes the UI colour scheme (text colours, background colours and their alphas) from the sun's
 * elevation, the current cloud mode and the sky and light models, and hands it to the stage's
 * UiManager. start() subscribes to stage model changes and every change rebuilds the scheme;
 * dispose() removes that subscription. During a cloud transition two schemes are built, one for
 * the current mode and one for the next, and blended by the transition phase. The result maps and
 * the HSL scratch object are reused across updates rather than reallocated.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.color.ColorModelConverter;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.controls.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;
import rs.lib.util.MathUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class UiSchemeController {
	/**
	 * Sun elevation thresholds. Elevations at or above NIGHT_ELEVATION take the day path in
	 * updateSchemeForCloudsMode, lower ones take the night path.
	 */
	private static float SUNSET_ELEVATION = 0;
	private static float NIGHT_ELEVATION = -7;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateScheme();
		}
	};
	/**
	 * Keys copied by copyScheme. focusColor is not among them, so it is written directly in
	 * updateSchemeForCloudsMode.
	 */
	private String[] SCHEME_KEYS = {"alpha", "color", "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha", "minorColor", "darkBackgroundColor", "highlightColor"};
	/**
	 * Shared scratch value, overwritten by every colorToHsl call, so its lightness and saturation
	 * must be read before the next conversion.
	 */
	HslColor myTempHsl = new HslColor();
	private Stage myStage;
	private YoStageModel myStageModel;
	/**
	 * The map given to UiManager, refilled in place on each update. myScheme1 and myScheme2 hold
	 * the current-mode and next-mode schemes while clouds are in transition.
	 */
	private HashMap<String, Object> myScheme;
	private HashMap<String, Object> myScheme1;
	private HashMap<String, Object> myScheme2;
	/**
	 * Read-only templates filled once below. Their values are copied into the working maps and
	 * then partly overridden per update.
	 */
	private HashMap<String, Object> myDayOvercastScheme;
	private HashMap<String, Object> myDayScheme;
    private HashMap<String, Object> myNightScheme;

	public UiSchemeController(Stage stage, YoStageModel stageModel) {
		myStage = stage;
		myStageModel = stageModel;
		myScheme = new HashMap<String, Object>();
		myScheme1 = new HashMap<String, Object>();
		myScheme2 = new HashMap<String, Object>();		
		
		HashMap<String, Object>  scheme = new HashMap<String, Object>();
        scheme.put("color", 0xffffff);
        scheme.put("alpha", 1f);
        scheme.put("minorColor", 0xffffff);
        // On TV, unless screen shooting, the background is more opaque (0.8 instead of 0.6).
        scheme.put("backgroundAlpha", DeviceProfile.isTv && !D.SCREEN_SHOOTING ? 0.8f : 0.6f);
        scheme.put("backgroundColor", 0xacb0b5);
        scheme.put("darkBackgroundColor", 0x8c9096);
        scheme.put("denseBackgroundAlpha", 0.9f);
        scheme.put("highlightColor", 0x67a130);
        myDayOvercastScheme = scheme;
        
        scheme = new HashMap<String, Object>();
        scheme.put("color", 0xffffff);
        scheme.put("alpha", 1f);
        scheme.put("minorColor", 0xffffff);
        scheme.put("backgroundAlpha", DeviceProfile.isTv && !D.SCREEN_SHOOTING ? 0.9f : 0.65f);
        scheme.put("backgroundColor", 0x5e97c2);
        scheme.put("darkBackgroundColor", 0x6186a3);
        scheme.put("denseBackgroundAlpha", 0.9f);
        scheme.put("highlightColor", 0x67a130);
        myDayScheme = scheme;
        
        scheme = new HashMap<String, Object>();
        scheme.put("color", 0xeeeeee);
        scheme.put("alpha", 0.6f);
        scheme.put("minorColor", 0xeeeeee);
        scheme.put("backgroundAlpha", 0.55f);
        scheme.put("backgroundColor", 0x202020);
        scheme.put("darkBackgroundColor", 0x000000);
        scheme.put("denseBackgroundAlpha", 0.9f);
        scheme.put("highlightColor", 0x355219);
        myNightScheme = scheme;
	}
	
	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
	}
	
	/**
	 * Subscribes first, then builds the initial scheme right away so the UI does not wait for the
	 * first model change.
	 */
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		updateScheme();
	}
	
	private void updateScheme() {
		
		WeatherSky sky = myStageModel.momentModel.weather.sky;
		
		String cloudsMode = sky.clouds.getValue();
		String cloudsNextMode = sky.cloudsNext.getValue();
		float phase = sky.getCloudsTransitionPhase();
		// Phase 0 means no cloud transition, so the scheme is written straight into myScheme.
		if (phase == 0) {
			updateSchemeForCloudsMode(myScheme, cloudsMode);
		}
		else {
			updateSchemeForCloudsMode(myScheme1, cloudsMode);
			updateSchemeForCloudsMode(myScheme2, cloudsNextMode);
			// Copies first so the keys interpolateSchemes does not blend (alpha,
			// denseBackgroundAlpha, highlightColor) take the current mode's values.
			copyScheme(myScheme1, myScheme);
			interpolateSchemes(myScheme1, myScheme2, myScheme, phase);
		}
		
        UiManager uiManager = myStage.getUiManager();
        uiManager.setScheme(myScheme);
        uiManager.schemeUpdated();
	}
	

	private void updateSchemeForCloudsMode(HashMap<String, Object> s, String cloudsMode) {
		
		MomentModel momentModel = myStageModel.momentModel;
		Weather weather = myStageModel.getWeather();
        double elevation = momentModel.astro.sunMoonState.sunPosition.elevation;
        // Twilight down to NIGHT_ELEVATION still counts as day here.
        boolean isDay = elevation >= NIGHT_ELEVATION;

        // The focus colour switches to the darker value once the sun drops below -1.
        s.put("focusColor", elevation < -1 ? 0x1b3853 : 0x2b6794);		

        HslColor tmp = myTempHsl;
        int bc;
        int dc;
        
        if (RsUtil.equal(cloudsMode, "overcast")) {
        	int sheetLightColor = myStageModel.light.getOvercastSheetLightColor();
        	ColorModelConverter.colorToHsl(sheetLightColor, tmp);
        	float l = tmp.getL();
        	// Bright overcast uses the day overcast template. The background comes from the top
        	// overcast colour, desaturated to 0.1, with lightness lowered by 0.05 and capped at
        	// 0.65. For example, top L 0.8 gives bl 0.65 and dl 0.55; top L 0.5 gives bl 0.45 and
        	// dl 0.35.
        	if (l > 0.75f) {
	        	int topColor = ColorUtil.multiply(SkyModel.TOP_OVERCAST_COLOR, sheetLightColor);
	        	ColorModelConverter.colorToHsl(topColor, tmp);
	        	tmp.setS(0.1f);
	        	float bl = Math.min(tmp.getL() - 0.05f, 0.65f);
	        	tmp.setL(bl);
	        	bc = ColorModelConverter.hslToColor(tmp);
	        	
	        	float dl = bl - 0.1f;
	        	dl = dl < 0 ? 0 : dl;
	        	tmp.setL(dl);
	        	dc = ColorModelConverter.hslToColor(tmp);        	
	        	
	            copyScheme(myDayOvercastScheme, s);
	            s.put("backgroundColor", bc);
	            s.put("darkBackgroundColor", dc);
        	}
        	else {
        		// Dim overcast uses the night template with the bottom overcast colour, lightened
        		// by 0.05 (capped at 1). The dark colour is 0.15 below the uncapped bl but never
        		// below 0.1. For example, bottom L 0.3 gives bl 0.35 and dl 0.2.
        		int bottomColor = ColorUtil.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, sheetLightColor);
	            ColorModelConverter.colorToHsl(bottomColor, tmp);
	            float bl = tmp.getL() + 0.05f;
	            tmp.setL(Math.min(bl, 1f));
	            bc = ColorModelConverter.hslToColor(tmp);
	            
	            float dl = Math.max(bl - 0.15f, 0.1f);
	            tmp.setL(dl);
	            dc = ColorModelConverter.hslToColor(tmp);
	
	            copyScheme(myNightScheme, s);
	            s.put("backgroundColor", bc);
	            s.put("darkBackgroundColor", dc);
	            
	            // Text alpha comes from MathUtil.linearReflection, with the sheet lightness
	            // anchored at 0.75 and 0.3 and output endpoints of 1 and the night template's
	            // alpha.
	            float alpha = MathUtil.linearReflection(l, 0.75f, 0.3f, 1f, (Float)myNightScheme.get("alpha"));
	            s.put("alpha", alpha);
        	}
        }
        else if (isDay) {
            // daylight
            copyScheme(myDayScheme, s);
            
            SkyModel skyModel = myStageModel.getSkyModel();
            // The background hue and lightness start from the sky model's gradient sample at ratio
            // 127.
            int dayColor = skyModel.findGradientColorForRatio(127);
            ColorModelConverter.colorToHsl(dayColor, tmp);
            float ba = (Float)myDayScheme.get("backgroundAlpha");

            // Clear skies lower the background alpha to 0.45 and partlyCloudy raises it to 0.8.
            // Other modes keep the day template's value.
            if (RsUtil.equal(cloudsMode, "clear")) {
                ba = 0.45f;
            } else if (RsUtil.equal(cloudsMode, "partlyCloudy")) {
                ba = 0.80f;
            }

            // Below elevation 7, k grows from 0 at 7 to 1 at NIGHT_ELEVATION. For example, at
            // elevation 0, k = -7/-14 = 0.5, so alpha = 1 - 0.4*0.5 = 0.8 and a clear-sky ba of
            // 0.45 becomes 0.45*0.6 = 0.27.
            if (elevation < 7) {
                float k = (float)((elevation - 7) / (NIGHT_ELEVATION - 7));
                float alpha = (Float)myNightScheme.get("alpha");
                alpha = 1f - (1f - alpha) * k;
                s.put("alpha", alpha);
                ba *= 1.0f - 0.8f * k;
            }

            s.put("backgroundAlpha", ba);
            
            // Lightness cap for the background: 0.7 on TV (unless screen shooting), 0.8 otherwise,
            // and 0.55 whenever visibility is below 600.
            float ll = DeviceProfile.isTv && !D.SCREEN_SHOOTING ? 0.7f : 0.8f;
            float distance = weather.visibility.resolveDistance();
            if (distance < 600) {
            	ll = 0.55f;
            }
            
            
            // For mostlyCloudy, saturation is fixed at 0.25 and lightness is lowered by 0.05 and
            // capped at ll. The dark colour is 0.1 lower, clamped to [0, ll].
            if (RsUtil.equal(cloudsMode, "mostlyCloudy")) {
            	tmp.setS(0.25f);
            	float bl = tmp.getL() - 0.05f;
            	bl = bl > ll ? ll : bl;
            	tmp.setL(bl);
            	int bc2 = ColorModelConverter.hslToColor(tmp);
            	float dl = bl - 0.1f;
            	dl = dl > ll ? ll : dl;
            	dl = dl < 0f ? 0f : dl;
            	tmp.setL(dl);
            	int dc2 = ColorModelConverter.hslToColor(tmp);
            	s.put("backgroundColor", bc2);
                s.put("darkBackgroundColor", dc2);
            }
            else {
                if (RsUtil.equal(cloudsMode, "partlyCloudy")) {
                	
                }
                
                // For other modes, saturation is capped at 0.4 and lightness at ll. The dark
                // colour is 0.1 below it with no lower clamp.
                if (tmp.getS() > 0.4f) {
                	tmp.setS(0.4f);
                }
                float bl = tmp.getL() + 0;
                if (bl > ll) {
                	bl = ll;
                }
                tmp.setL(bl);
                bc = ColorModelConverter.hslToColor(tmp);
                
                tmp.setL(bl - 0.1f);
                dc = ColorModelConverter.hslToColor(tmp);
                
                s.put("backgroundColor", bc);
                s.put("darkBackgroundColor", dc);
            }
            
        } else {
            // night
            float k;
			if (elevation <= NIGHT_ELEVATION) {
            	k = 1;
            }
            else {
            	k = (float)((elevation - SUNSET_ELEVATION) / (NIGHT_ELEVATION - SUNSET_ELEVATION));
            }
            copyScheme(myNightScheme, s);

            SkyModel skyModel = myStageModel.getSkyModel();
            // Night colours start from the gradient sample at ratio 0. The background is 0.15
            // lighter than the sample and the dark colour is back at the sample's own lightness,
            // e.g. L 0.2 gives bc at 0.35 and dc at 0.2.
            int dayColor = skyModel.findGradientColorForRatio(0);
            ColorModelConverter.colorToHsl(dayColor, tmp);
            float l = tmp.getL() + 0.15f;
            tmp.setL(l);
            bc = ColorModelConverter.hslToColor(tmp);

            tmp.setL((float)(l - 0.15));
            dc = ColorModelConverter.hslToColor(tmp);

            if (elevation > NIGHT_ELEVATION) {
                int c1 = 0x4c525a;
                bc = ColorUtil.tintColor(c1, bc, k);

                c1 = 0x3d4044;
                dc = ColorUtil.tintColor(c1, dc, k);
            }
            
            s.put("backgroundColor", bc);
            s.put("darkBackgroundColor", dc);
        }

        
		
	}

	/**
	 * Blends two schemes into ds by phase p. The background colours are tinted and backgroundAlpha
	 * goes through linearReflection over p in [0,1]. Text colours switch from s1 to s2 at p = 0.5
	 * instead of blending. Keys not written here keep whatever ds already holds, which is why the
	 * caller copies first.
	 */
	private void interpolateSchemes(HashMap<String, Object> s1, HashMap<String, Object> s2, HashMap<String, Object> ds, float p) {
		ds.put("backgroundColor", ColorUtil.tintColor((Integer)s1.get("backgroundColor"), (Integer)s2.get("backgroundColor"), p));
		ds.put("darkBackgroundColor", ColorUtil.tintColor((Integer)s1.get("darkBackgroundColor"), (Integer)s2.get("darkBackgroundColor"), p));
		ds.put("backgroundAlpha", MathUtil.linearReflection(p, 0, 1f, (Float)s1.get("backgroundAlpha"), (Float)s2.get("backgroundAlpha")));
		ds.put("color", p < 0.5 ? s1.get("color") : s2.get("color"));
		ds.put("minorColor", p < 0.5 ? s1.get("minorColor") : s2.get("minorColor"));
	}

	/**
	 * Copies only SCHEME_KEYS from s1 into s2. Any other key already in s2, such as focusColor, is
	 * left as is.
	 */
	private void copyScheme(HashMap<String, Object> s1, HashMap<String, Object> s2) {
		for (int i = 0, n = SCHEME_KEYS.length; i < n; i++) {
			String key = SCHEME_KEYS[i];
			s2.put(key, s1.get(key));
		}
	}
}
