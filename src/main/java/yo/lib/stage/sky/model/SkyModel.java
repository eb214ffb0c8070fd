/*
 * Holds the sky's geometry and turns astronomy and weather data into drawing data: sun and moon
 * screen points, diameters, colors and the sky color gradient. Screen y comes from a compressed
 * elevation through elevationToY, and screen x comes from an azimuth shifted by hemisphere. The
 * gradient is built from the sun elevation, blended with the mist cover's gradient, and cached
 * until a stage change that touches astronomy, weather or air clears it. Changes are collected in
 * one SkyModelDelta through requestDelta, and the deferred validate action later dispatches it on
 * onChange as a single event and clears it.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.astro.HorizontalPosition;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.graph.GradientControlPoint;
import rs.lib.graph.GradientUtil;
import rs.lib.pixi.Point;
import rs.lib.thread.DeferredAction;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyModel {
	public YoStageModel stageModel;
	public MomentModel momentModel;
	public Signal onChange;
	private DeferredAction myValidateAction;
	private float myVerticalAngle;

	public boolean useHackScreenGap = true;

	/**
	 * When set, getMoonPoint returns this point instead of the computed one.
	 */
	public Point screenshotMoonPoint;
	
	private SkyModelDelta myDelta;
	private SkyMistCover myMistCover;
	
	public static int TOP_OVERCAST_COLOR = 0xacd556;
	public static int BOTTOM_OVERCAST_COLOR = 0x9daab2;
	public static float DEFAULT_WIDTH = 1024;
	public static float DEFAULT_SUN_DIAMETER = 22;
	private static float SUN_INVISIBLE_ELEVATION = -2;
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	private ArrayList<GradientControlPoint> myGradient;
	public String name;
	
	public static final float TOP_DISTANCE = 2000f; 
	public static final float HORIZON_DISTANCE = 7000f; 
	
	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
	/**
	 * Shared overcast gradient, built lazily by initStatic.
	 */
	private static ArrayList<GradientControlPoint> OVERCAST_GRADIENT;

	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent) e;
			YoStageModelDelta delta = (YoStageModelDelta) de.delta;
			// Every stage change produces a sky delta carrying the stage delta, even when none of
			// the checks below apply.
			SkyModelDelta skyDelta = requestDelta();
			
			skyDelta.stageDelta = delta;
			
			if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.astro)) {
				myGradient = null;
			}
			
			// Weather or air changes alter the mist, so both the mist flag and the cached gradient
			// are reset.
			if (delta.weather || delta.air) {
				skyDelta.mist = true;
				myGradient = null;
			}
			return;
		}
	};

	private float myX = 0;
	private float myY = 0;
	private float myWidth = 400;
	private float myHeight = 400;
	/**
	 * NaN means the sun uses the full width in getSunXForAsimuth.
	 */
	private float mySunAzimuthWidth = Float.NaN;

	private float myDistance = 10000f;
	private float myScale = 1f;
	/**
	 * Top edge used by elevationToY: an elevation equal to the vertical angle maps to this y.
	 */
	private float myTopY = 0;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	
	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		momentModel = stageModel.momentModel;
		onChange = new Signal();
		myValidateAction = new DeferredAction(validate, "SkyModel.validate()");
		myVerticalAngle = DEFAULT_VERTICAL_ANGLE;
		myMistCover = new SkyMistCover(this);
		stageModel.onChange.add(onStageModelChange);
	}

	public void dispose() {
		stageModel.onChange.remove(onStageModelChange);
		myMistCover.dispose();
	}
	
	public float getSunScreenElevation() {
		return (float) adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.sunPosition.elevation);
	}
	
	public float getMoonScreenElevation() {
		return (float) adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.moonPosition.elevation);
	}
	
	// Elevations above three quarters of the vertical angle are squeezed into its top quarter
	private double adaptPlanetElevationForScreen(double elevation) {
		// Elevations over 90 are logged and clamped. With vertical angle 40, a is 30 and d is 10,
		// so elevation 60 maps to 30 + 10*30/60 = 35 and elevation 90 maps to 40, the top of the
		// view.
		if (elevation > 90f) {
			D.severe("elevation > 90, value="+elevation);
			elevation = 90;
		}
		float a = 3f * myVerticalAngle / 4;
		float d = myVerticalAngle * 1f / 4;
		double rpt;
		if (elevation > a) {
			double elevation2 = elevation - a;
			double elevation3 = 90 - a;
			rpt = a + d * elevation2 / elevation3;
		} else {
			rpt = elevation;
		}
		return rpt;
	}

	public Point getSunPoint(Point out) {
		Point rpt;
		// Returns null and leaves out untouched when the width is NaN or the sun position is
		// missing.
		if (Float.isNaN(myWidth)) {
			D.severe("getSunLocation(), this.width instanceof NaN");
			rpt = null;
		} else {
			HorizontalPosition sunp = momentModel.astro.sunMoonState.sunPosition;
			if (sunp == null) {
				D.severe("SkyModel.get-sunPoint(), sunp missing");
				rpt = null;
			} else {
				double azimuth = sunp.azimuth;
				double elevation = getSunScreenElevation();
				float x = getSunXForAsimuth((float) azimuth);
				float y = elevationToY(elevation);
				out.x = x;
				out.y = y;
				rpt = out;
			}
		}
		return rpt;
	}

	public boolean isCoveredWithClouds() {
		// Only a fully finished overcast transition, with phase exactly 1, counts as covered.
		return momentModel.weather.sky.getOvercastTransitionPhase() == 1f;
	}
	
	public boolean isSunVisible() {
		float v = getSunScreenElevation();
		// The sun counts as visible unless the sky is fully overcast or its screen elevation is
		// below -2 degrees.
		return ! isCoveredWithClouds() && v >= SUN_INVISIBLE_ELEVATION;
	}
	
	public int getSunColor() {
		float v = getSunScreenElevation();
		return (Integer) SunColorInterpolator.instance.get(v);
	}

	public float getSunDiameter() {
		float v = getSunScreenElevation();
		return (Float) SunDiameterInterpolator.instance.get(v);
	}

	public Point getMoonPoint(Point out) {
		Point rpt;
		if (screenshotMoonPoint != null) {
			out.x = screenshotMoonPoint.x;
			out.y = screenshotMoonPoint.y;
			rpt = out;
		} else {
			HorizontalPosition moonPosition = momentModel.astro.sunMoonState.moonPosition;
			if (moonPosition == null) {
				rpt = null;
			} else {
				double azimuth = moonPosition.azimuth;
				float moonElevation = getMoonScreenElevation();
				float x = getMoonXForAsimuth(azimuth);
				float y = elevationToY(moonElevation);
				Point p = out;
				p.x = x;
				p.y = y;
				rpt = p;
			}
		}
		return rpt;
	}

	private float getSunXForAsimuth(float azimuth) {
		float rpt;
		if (Float.isNaN(myWidth)) {
			D.severe("getSunXForAsimuth(), getWidth() is undefined");
			rpt = Float.NaN;
		} else if (momentModel.location.getInfo() == null) {
			D.severe("getSunXForAsimuth(), Location.info missing");
			rpt = Float.NaN;
		} else {
			float a;
			
			// In the northern hemisphere, azimuth 180 (south) lands mid-width. In the south, the
			// 180 shift puts azimuth 0 (north) there instead, so the sun's daytime arc is centered
			// either way.
			if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
				a = azimuth / 360f;
			} else {
				a = ((180 + azimuth) % 360) / 360f;
			}
			// When mySunAzimuthWidth is set, it narrows the span and centers it. For example,
			// width 1000 and span 800 leave 100 on each side, so azimuth 180 in the north gives
			// 0.5*800+100 = 500.
			float visibleWidth = myWidth;
			if (!Float.isNaN(mySunAzimuthWidth)) {
				visibleWidth = mySunAzimuthWidth;
			}
			float absSkyInvisibleWidth = (myWidth - visibleWidth) / 2;
			rpt = a * visibleWidth + absSkyInvisibleWidth;
		}
		return rpt;
	}
	
	/**
	 * Uses the same hemisphere mapping as the sun, but always over the full width and without the
	 * NaN or missing-info checks.
	 */
	private float getMoonXForAsimuth(double azimuth) {
		float rpt;
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
			rpt = (float) (myWidth * (azimuth) / 360d);
		} else {
			double a = myWidth * ((180 + azimuth) % 360) / 360d;
			rpt = (float) a;
		}
		return rpt;
	}
	
	public ArrayList<GradientControlPoint> getGradient() {
		ArrayList<GradientControlPoint> rpt;
		if (myGradient != null) {
			rpt = myGradient;
		} else {
			// Uses the raw sun elevation, not the screen-adapted one.
			double sunElevation = momentModel.astro.sunMoonState.sunPosition.elevation;
			
			myGradient = (ArrayList) mySunLevelToSkyGradientInterpolator.getCopy((float) sunElevation);
			
			ArrayList<GradientControlPoint> mistAlphaGradient = myMistCover.getAlphaGradient();
			if (mistAlphaGradient != null) {
				// Each point is tinted toward the mist color at its own ratio, weighted by the
				// mist alpha.
				for (GradientControlPoint p : myGradient) {
					GradientUtil.getLinearAlphaColor(mistAlphaGradient, p.ratio, myTempAlphaColor);
					p.color = ColorUtil.applyAlphaCover(p.color, myTempAlphaColor.alpha, myTempAlphaColor.color);
				}
			}
			rpt = myGradient;
		}
		return rpt;
	}
	
	public int findGradientColorForRatio(int ratio) {
		if (ratio < 0 || ratio > 0xff) {
			throw new RuntimeException("ratio is out of range, ratio="+ratio);
		}
		
		int rpt;
		ArrayList<GradientControlPoint> gradient = getGradient();
		// fails on an empty gradient
		gradient.get(0);
		GradientControlPoint cpLo = null;
		GradientControlPoint cpHi = null;
		
		int n = gradient.size();
		// Finds the first point at or beyond ratio; cpLo ends as the point just before it.
		for (int i = 0; i < n; i += 1) {
			GradientControlPoint cp = gradient.get(i);
			if (ratio <= cp.ratio) {
				cpHi = cp;
				break;
			}
			cpLo = cp;
		}
		// Returns -1 when ratio lies beyond the last point and the first point's color when ratio
		// is at or before it. Otherwise it blends the two points, with coef running from 0 at cpLo
		// to 1 at cpHi.
		if (cpHi == null) {
			rpt = -1; 
		} else if (cpLo == null) {
			rpt = cpHi.color; 
		} else {
			float coef = (ratio - cpLo.ratio) / (cpHi.ratio - cpLo.ratio);
			rpt = ColorUtil.tintColor(cpLo.color, cpHi.color, coef);
		}
		return rpt;
	}

	public void setLocation(float x, float y) {
		// Only a real change requests a delta, so repeated calls with the same values raise no
		// event.
		if (myX != x || myY != y) {
			myX = x;
			myY = y;
			SkyModelDelta delta = requestDelta();
			delta.location = true;
		}
	}
	
	public void setSize(float width, float height) {
		// Invalid sizes are logged but still stored.
		if (Float.isNaN(width) || width <= 0) {
			D.severe("SkyModel.setSize(), unexpected width="+width);
		}
		if (Float.isNaN(height) || height <= 0) {
			D.severe("SkyModel.setSize(), unexpected height="+height);
		}
		
		
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			SkyModelDelta delta = requestDelta();
			delta.size = true;
			// Mist invalidation also flags mist in this model's delta.
			myMistCover.invalidate();
		}
	}
	
	private float elevationToY(double elevation) {
		// Maps elevation 0 to the bottom (myHeight) and the vertical angle to myTopY. For example,
		// height 400, topY 0, angle 40 and elevation 20 give y 200. Negative elevations land below
		// the bottom.
		double horizonHeight = Math.max(0, myHeight - myTopY);
		double offset = horizonHeight * (elevation / myVerticalAngle);
		return (float) (myHeight - offset);
	}
	
	public float getMoonDiameter() {
		double elevation = getMoonScreenElevation();
		float diameter = (Float) MoonDiameterInterpolator.instance.get((float) elevation);
		return diameter;
	}
	
	public int createMoonDarkColor() {
		float elevation = getMoonScreenElevation();
		return getSkyColor(elevation);
	}

	public int getSkyColor(float elevation) {
		float y = elevationToY(elevation);
		// The ratio is clamped to 0..1 before scaling to 0..0xff, so elevations below the horizon
		// or above the top get the edge colors.
		float ratio = y / myHeight;
		if (ratio < 0) {
			ratio = 0;
		} else if (ratio > 1) {
			ratio = 1;
		}
		ratio *= 0xff;
		AlphaColor alphaColor = GradientUtil.getLinearAlphaColor(getGradient(), ratio, myTempAlphaColor);
		return alphaColor.color;
	}

	public float getVerticalAngle() {
		return myVerticalAngle;
	}

	public void setVerticalAngle(float angle) {
		// Angles outside 10..90 are logged and ignored, and the previous angle is kept.
		if (angle < 10 || angle > 90) {
			D.severe("SkyPart, setVerticalAngle(), the angle instanceof invalid, angle="+angle);
			return;
		}
		myVerticalAngle = angle;
	}

	public static float getSunCoverAlpha(float sunElevation) {
		// Rises steeply with elevation: 0 gives about 0.037, 1 gives about 1.0, and the result is
		// clamped to 0..1.
		float rpt = 0.045529f * (float) Math.exp(3.2894 * sunElevation - 0.2);
		rpt = Math.min(1f, Math.max(0, rpt));
		return rpt;
	}

	public static ArrayList<GradientControlPoint> getOvercastGradient() {
		ArrayList<GradientControlPoint> rpt = initStatic();
		return rpt;
	}
	
	public void setScale(float scale) {
		if (myScale != scale) {
			myScale = scale;
			SkyModelDelta delta = requestDelta();
			delta.size = true;
		}
	}
	
	public float getScale() {
		return myScale;
	}
	
	/**
	 * Built once and shared by every caller, so a change to the returned list is seen by all of
	 * them.
	 */
	private static ArrayList<GradientControlPoint> initStatic() {
		if (OVERCAST_GRADIENT == null) {
			ArrayList<GradientControlPoint> a = new ArrayList<GradientControlPoint>();
			GradientControlPoint p = new GradientControlPoint(TOP_OVERCAST_COLOR, 0f);
			a.add(p);
			p = new GradientControlPoint(BOTTOM_OVERCAST_COLOR, 0xff);
			a.add(p);
			OVERCAST_GRADIENT = a;
		}
		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	void invalidateMist() {
		// Called by the mist cover when it is invalidated.
		requestDelta().mist = true;
	}
	
	public void apply() {
		myValidateAction.apply();
	}
	
	/**
	 * Reuses the pending delta if one exists and reschedules validation on every call, so changes
	 * made before validation runs merge into one event.
	 */
	public SkyModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new SkyModelDelta();
		}
		myValidateAction.invalidate();
		return myDelta;
	}
	
	public void skyPointToLandscape(Point p) {
		// Scales first, then offsets: with myX 100 and scale 2, an x of 10 becomes 120.
		p.x = myX + (p.x * myScale);
		p.y = myY + (p.y * myScale);
	}
	
	public float skyDistanceToLandscape(float d) {
		return d * myScale;
	}

	private Runnable validate = new Runnable() {
		public void run() {
			if (myDelta != null) {
				DeltaEvent e = new DeltaEvent("change", myDelta);
				// Cleared before dispatch, so changes requested by listeners go into a fresh delta
				// and a new validation.
				myDelta = null;
				onChange.dispatch(e);
			}
		}
	};

	/**
	 * Unlike setSize, this setter and the two below request no delta, so onChange listeners are
	 * not notified of these changes.
	 */
	public void setDistance(float v) {
		if (myDistance != v) {
			myDistance = v;
		}
	}
	
	public float getDistance() {
		return myDistance;
	}

	public void setTopY(float v) {
		if (myTopY != v) {
			myTopY = v;
		}
	}

	public float getTopY() {
		return myTopY;
	}

	public void setSunAzimuthWidth(float v) {
		if (mySunAzimuthWidth != v) {
			mySunAzimuthWidth = v;
		}
	}
}
