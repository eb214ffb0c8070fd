/*
 * Places weather icons along the day width of a TimeBar: a large icon at the current hour when the
 * shown day is today, then icons for the forecast points covering the day. Overlapping icons are
 * resolved by importance, and gaps are filled with repeated copies. Icons are MovieClip children
 * reused by name ("icon_live" and "icon_N", with N from a counter reset each layout). doLayout
 * hides every child first, so only icons requested in that pass stay visible. Layout runs left to
 * right and is mirrored for RTL at the end, and location changes trigger a relayout only while the
 * layer is on a stage.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.D;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.MovieClip;
import rs.lib.time.TimeUtil;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

public class WeatherLayer extends RsControl {

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			LocationDelta delta = (LocationDelta)((DeltaEvent)e).delta;
			// Info changes count too, because the location's earth position feeds the day/night
			// choice in pickFrameIndex.
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		}
	};

	private TimeBar myHost;
	private SunMoonStateComputer mySunMoonStateComputer;
	/**
	 * Counter naming the next forecast icon, reset to 0 before the forecast pass; fill copies also
	 * advance it.
	 */
	private int myIconIndex = 0;
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer (TimeBar host) {
		myHost = host;
		name = "weatherLayer";

		mySunMoonStateComputer = new SunMoonStateComputer();
	}

	@Override
	protected void doDispose () {
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		myHost.getLocation().onChange.add(onLocationChange);
		// Forces a relayout on joining the stage, since location changes are only heard while
		// attached.
		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);

		super.doStageRemoved();
	}

	@Override
	protected void doLayout () {
		UiManager uiManager = stage.getUiManager();
		float dpiScale = uiManager.dpiScale;

		long t = System.currentTimeMillis();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			MovieClip mc = (MovieClip)children.get(i);
			mc.setVisible(false);
		}

		// Height is fixed at 50 dp regardless of the size the layer was given.
		setHeight(50 * dpiScale);

		float timeZone = myHost.getMoment().getTimeZone();
		Date d0 = myHost.getMoment().requestLocalTime();
		Date currentD = TimeUtil.createLocalTime(timeZone);
		MovieClip lastMc = null;

		boolean isToday = TimeUtil.getDayDelta(currentD, d0) == 0;
		float bottomPadding = 4 * dpiScale;
		float topPadding = 4 * dpiScale;
		float lastEndX = Float.NaN;
		if (isToday) {
			Date now = TimeUtil.createGmt();
			// The live icon uses current weather and the present GMT instant, so day or night
			// follows the sun right now.
			int frameIndex = pickFrameIndex(myHost.getLocation().weather.current.weather, now);
			if (frameIndex != WeatherIcon.UNSUPPORTED && frameIndex != -1) {
				MovieClip mc = requestLiveIcon(frameIndex);
				float v = TimeUtil.getRealHour(currentD);
				// x is the current hour's fraction of the width, e.g. 18:00 on a 400 px layer
				// gives 300; lastEndX keeps it so forecast icons can be pushed clear of it.
				float x = v / 24 * getWidth();
				mc.setX((float) Math.floor(x - bottomPadding - mc.getWidth() / 2));
				mc.setY(0);
				lastEndX = x;
			}
		}

		ForecastWeather ff = myHost.getLocation().weather.forecast;
		ArrayList<WeatherPoint> fps = ff.forecastPoints;

		// iterate
		Date localD = myHost.getMoment().createLocalDate();
		float dayStartT = TimeUtil.getDateMs(localD);
		int startIndex = 0;
		int endIndex = 0;
		Date startGmtDate = null;
		// For today the range starts at the point after the one containing now, since the live
		// icon covers the present; for another day it starts at the point containing local
		// midnight converted to GMT.
		if (isToday) {
			startGmtDate = TimeUtil.createGmt();
			startIndex = ff.findForecastPointIndexForGmt(startGmtDate);
			if (startIndex != -1) startIndex++;
		} else {
			startGmtDate = TimeUtil.toGmt(TimeUtil.clone(localD), timeZone);
			startIndex = ff.findForecastPointIndexForGmt(startGmtDate);
		}
		localD.setTime(localD.getTime() + 86400000L);
		Date endGmtDate = TimeUtil.toGmt(localD, timeZone);
		// The end is the point containing the next local midnight. If only one end is found, the
		// other is clamped to the first or last point; if neither is found, no forecast icons are
		// laid out.
		endIndex = ff.findForecastPointIndexForGmt(endGmtDate);
		if (startIndex == -1 && endIndex != -1) {
			startIndex = 0;
		} else if (startIndex != -1 && endIndex == -1) {
			endIndex = fps.size() - 1;
		}

		if (startIndex == -1) return;

		myIconIndex = 0;
		MovieClip prevMc = null;
		boolean justHideIcon = false;
		for (int i = startIndex; i <= endIndex; i++) {
			WeatherPoint fp = fps.get(i);
			int frameIndex = pickFrameIndex(fp.getWeather(), fp.getStart());
			if (frameIndex != -1) {
				float x = 0;
				if (fp.getStart().getYear() == 1970) {
					throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
				}

				// Converts a GMT start to a fraction of the local day: with timeZone 3, a point at
				// 06:00 GMT is 09:00 local, so t1 = 9/24 = 0.375 and x1 = 0.375 × width.
				float t1 = (timeZone * 3600000f + fp.getStart().getTime() - dayStartT) / 3600000f / 24;
				float x1 = t1 * getWidth();
				float t2 = (timeZone * 3600000f + fp.getEnd().getTime() - dayStartT) / 3600000f / 24;
				float x2 = t2 * getWidth();
				// Points that start before this day are pinned to the left edge.
				if (x1 < 0) {
					x1 = 0;
				}
				MovieClip mc = requestForecastIcon(frameIndex);

				boolean sameIcons = false;
				if (lastMc != null) {
					int lastFrameIndex = lastMc.getCurrentFrame();
					int currentFrameIndex = mc.getCurrentFrame();
					if (currentFrameIndex == lastFrameIndex) sameIcons = true;
				}

				if (!Float.isNaN(lastEndX)) {
					// Forecast icons may not start within the current-weather radius of the live
					// icon; closer ones are moved to exactly that distance past it.
					float forecastStartXShift = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS / 24f * getWidth();
					if (x1 - lastEndX < forecastStartXShift) x1 = lastEndX + forecastStartXShift;
				}
				float dx = (int) (x1 - mc.getWidth() / 2);
				x = dx;
				mc.setX(x);
				mc.setY((int) topPadding);

				// When the second forecast icon has just been requested and the first point in
				// range began before the range start, the first icon is pulled left so its padded
				// right edge does not pass this icon's padded left edge.
				if (myIconIndex == 2) {
					name = "icon_" + (myIconIndex - 2);

					boolean isForecastDay = fps.get(startIndex).getStart().getTime() < startGmtDate.getTime();
					if (isForecastDay) {
						if (prevMc.getX() + prevMc.getWidth() - bottomPadding > x + bottomPadding) {
							prevMc.setX((int) (x + bottomPadding - (prevMc.getWidth() - bottomPadding)));
						}
					}
				}

				float overlapSize = 0;
				// Overlap is measured against the pending icon, or the last settled one if none is
				// pending; padding is excluded on both sides, so a positive value means the
				// visible parts touch.
				MovieClip otherMc = prevMc == null ? lastMc : prevMc;
				if (otherMc != null) overlapSize = otherMc.getX() + otherMc.getWidth() - bottomPadding - (x + bottomPadding);

				boolean hasOverlap = overlapSize > 0 && !myDebugShowAllIcons;
				if (hasOverlap) {
					int importanceIndex1 = WeatherIcon.getImportanceIndex(mc.getCurrentFrame());
					int importanceIndex2 = WeatherIcon.getImportanceIndex(otherMc.getCurrentFrame());
					// A lower importance index on the other icon makes it yield: it is hidden and
					// this icon keeps its place.
					if (importanceIndex2 < importanceIndex1) {
						otherMc.setVisible(false);
						justHideIcon = false;
					} else {
						// Otherwise this icon slides right to abut the other. The exception is an
						// icon more than half covered right after another slide, at equal
						// importance: then a duplicate of the last icon is dropped, or the pending
						// icon is hidden instead.
						boolean overlappedByHalf = overlapSize > (mc.getWidth() - 2 * bottomPadding) / 2;
						if (!overlappedByHalf || !justHideIcon || importanceIndex2 > importanceIndex1) {
							x = otherMc.getX() + otherMc.getWidth() - 2 * bottomPadding;
							mc.setX(x);
							justHideIcon = true;
						} else {
							if (sameIcons) {
								mc.setVisible(false);
								if (prevMc != null) {
									mc = prevMc;
									prevMc = null;
								} else {
									justHideIcon = false;
									mc = null;
								}
							} else{
								if (prevMc != null) {
									prevMc.setVisible(false);
									if (mc.getX() + bottomPadding < otherMc.getX() + bottomPadding) {
										mc.setX(otherMc.getX() - bottomPadding);
									} else {
										justHideIcon = false;
									}
								} else {
									justHideIcon = false;
								}
							}
						}
					}
				} else {
					justHideIcon = false;
				}
				// When the pending icon survived, the gap up to it is filled with copies of the
				// last settled icon, and the pending icon becomes the new settled one.
				if (prevMc != null && prevMc.isVisible()) {
					float fillStartX = prevMc.getX() + bottomPadding;
					float fillEndX2 = fillStartX;
					fillForecastIcons(lastMc, fillEndX2);
					lastMc = prevMc;
				}
				// An icon with the same frame as the last settled one is hidden, since fill copies
				// already repeat that frame across the gap.
				if (lastMc != null && mc != null && mc.isVisible() && lastMc.getCurrentFrame() == mc.getCurrentFrame() && !myDebugShowAllIcons) {
					mc.setVisible(false);
					prevMc = null;
					justHideIcon = false;
				} else {
					prevMc = mc;
				}
				// At the final point, copies run to the point's end (capped at the width) plus
				// half an icon, spaced exactly so the last copy ends there.
				if (i == endIndex && lastMc != null) {
					float fillEndX2 = Math.min(x2, getWidth()) + lastMc.getWidth() / 2;
					if (prevMc != null && prevMc.isVisible()) {
						float fillStartX = prevMc.getX() + bottomPadding;
						fillForecastIcons(lastMc, fillStartX);
						fillForecastIcons(prevMc, fillEndX2, true);
					} else {
						fillForecastIcons(lastMc, fillEndX2, true);
					}
				}
			}
		}
		if (myHost.supportsRtl && RsLocale.rtl) {
			n = children.size();
			// Mirrors each visible icon about the centre: on a 400 px layer, an icon at x 10 that
			// is 40 px wide moves to 350.
			for (int i = 0; i < n; i++) {
				MovieClip mc = (MovieClip)children.get(i);
				if (mc.isVisible()) mc.setX(getWidth() - mc.getX() - mc.getWidth());
			}
		}

		if (D.BENCH_STARTUP) {
			D.p("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
		}
	}

	private MovieClip requestLiveIcon (int frameIndex) {
		name = "icon_live";
		MovieClip mc = (MovieClip)getChildByName(name);
		if (mc == null) {
			// The live icon comes from the large atlas and is drawn at full alpha, while forecast
			// icons use the small atlas at 0.9.
			mc = createWeatherIconMc("weather_icons_large");
			mc.name = name;
			this.addChild(mc);
		}
		mc.setVisible(frameIndex != WeatherIcon.UNSUPPORTED);
		mc.setAlpha(1);
		mc.gotoAndStop(frameIndex);

		return mc;
	}

	private MovieClip requestForecastIcon (int frameIndex) {
		// Each call takes the next icon slot, so a given index maps to the same reused clip within
		// and across layouts.
		name = "icon_" + myIconIndex;
		myIconIndex++;
		MovieClip mc = (MovieClip)getChildByName(name);
		if (mc == null) {
			mc = createWeatherIconMc("weather_icons");
			mc.name = name;
			this.addChild(mc);
		}
		mc.setVisible(true);
		mc.setAlpha(0.9f);
		mc.gotoAndStop(frameIndex);

		return mc;
	}

	private void fillForecastIcons (MovieClip startMc, float endX) {
		fillForecastIcons(startMc, endX, false);
	}

	/**
	 * Repeats startMc's frame between its padded right edge and endX, with at most 4 copies. With
	 * a 40 px icon and 4 px padding, the inner width is 32 and each slot needs 80, so a 200 px gap
	 * fits 2 copies with gaps of (200 − 64) / 3 ≈ 45. With exact, the gap count equals the copy
	 * count (68 here), so the last copy ends on endX. A negative gap yields no copies.
	 */
	private void fillForecastIcons (MovieClip startMc, float endX, boolean exact) {
		if (startMc == null) return;
		if (Float.isNaN(endX)) {
			D.severe("endX is Float.NaN");
			return;
		}

		UiManager uiManager = stage.getUiManager();
		float dpiScale = uiManager.dpiScale;

		int frameIndex = startMc.getCurrentFrame();
		float bottomPadding = 4 * dpiScale;
		float startX = startMc.getX() + startMc.getWidth() - bottomPadding;
		float ww = startMc.getWidth() - 2 * bottomPadding;
		float discretedWidth = ww;
		float spaceWidth = ww * 1.5f;
		float width = endX - startX;
		float iconWidth = discretedWidth + spaceWidth;
		int n = (int) Math.floor(width / iconWidth);
		if (n > 4) n = 4;
		float innerSpaceWidth = (width - n * discretedWidth) / (n + 1);
		if (exact) {
			innerSpaceWidth = (width - n * discretedWidth) / (n);
		}
		float iconStartX = startX + innerSpaceWidth;
		for (int i = 0; i < n; i++) {
			MovieClip mc = requestForecastIcon(frameIndex);
			mc.setX(iconStartX + i * (discretedWidth + innerSpaceWidth));
			mc.setY(startMc.getY());
		}
	}

	private int pickFrameIndex (Weather w, Date gmtDate) {
		mySunMoonStateComputer.setGmt(gmtDate);
		double elevation = mySunMoonStateComputer.computeSunPosition(myHost.getLocation().getInfo().getEarthPosition()).elevation;
		// Night means the sun is below the horizon at the given GMT instant for the location's
		// earth position.
		boolean isNight = elevation < 0;
		int frameIndex = YoLibrary.getThreadInstance().getWeatherIconPicker().pickForDayTime(w, isNight);

		return frameIndex;
	}

	private MovieClip createWeatherIconMc (String atlasName) {
		MovieClip out = new MovieClip(YoLibrary.getThreadInstance().uiAtlas.createTextures(atlasName));
		return out;
	}

	public void setDebugShowAllIcons (boolean value) {
		// Skips invalidation when the value is unchanged; when on, overlap hiding and duplicate
		// hiding are both turned off.
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}

	public boolean isDebugShowAllIcons () {
		return myDebugShowAllIcons;
	}
}
