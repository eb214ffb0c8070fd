/*
 * Styles the app's UI controls for the current device and screen density. The constructor first
 * stores the UI manager's dpi scale, then registers one InitHandler per control class (some also
 * keyed by a name such as "tv-button" or "background"), loads textures from the thread's YoLibrary
 * UI atlas and builds font styles sized by DeviceProfile. Each handler casts the control it
 * receives and sets its skins, fonts, sizes and paddings from this shared state. Every length is a
 * design value multiplied by scale, and the handlers read textures and font styles that the
 * constructor fills in after registering them.
 */
package yo.host.view;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.RsTheme;
import rs.lib.controls.UiManager;
import rs.lib.display.Scale3Image;
import rs.lib.display.Scale9Image;
import rs.lib.display.SizeableImage;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.texture.Scale3Textures;
import rs.lib.texture.Scale9Textures;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.RsUtil;

import yo.app.view.screen.Header;
import yo.app.view.screen.RefreshSwitch;
import yo.lib.YoLibrary;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.TimeLabel;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.crumbBar.CrumbBar;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.forecastPanel.DayTileSeparator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.lib.ui.timeBar.TemperatureLayer;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.ui.timeBar.TimeBarCursor;
import yo.lib.ui.weather.WeatherStatePanel;
import yo.tv.TvLocationButton;

public class YoTheme extends RsTheme {

	/**
	 * Mutable shared alpha used by createYoDefaultSkin and as the forecast panel's background
	 * alpha.
	 */
	public static float UI_ALPHA = 0.55f;

	/**
	 * Same value as UI_ALPHA, so selected quads look the same as default quads unless one of the
	 * two is changed.
	 */
	public static float UI_SELECTED_ALPHA = 0.55f;

	/**
	 * Background colour handed to ForecastPanel; UI_COLOR below tints the plain quad skins.
	 */
	public static int UI_BACKGROUND = 0x7d7d7d;

	public static int UI_COLOR = 0x7d7d7d;
	
	/**
	 * Font colour given to both phone inspector variants.
	 */
	public static int YO_TEXT_COLOR = 0xffffff;

	public static int FOCUSED_BACKGROUND = 0x2b6794;

	public static float FOCUSED_ALPHA = 1;

	private static final float OLD_FONT_SCALE = 1;
	/**
	 * Family for every font style except the temperature style, which uses "sans-serif-light".
	 */
	private static final String PRIMARY_FONT_NAME = "sans-serif";

	/**
	 * Horizontal three-slice source for the live button; each live button builds two images from
	 * it, one for the default skin and one for the focused skin.
	 */
	private Scale3Textures liveButtonUpSkinTextures;

	private Scale9Textures roundTabSkinTextures;


	private Scale9Textures temperatureIndicatorWithExpandMarkSkinTextures;

	/**
	 * Registers the handlers, then builds every texture and font style they read.
	 */
	public YoTheme(UiManager uiManager) {

		// Must be set first: every size below multiplies by it. With dpiScale 2, for example,
		// defaultInitButton later gives a 132 minimum size and a 176 touch size.
		scale = uiManager.dpiScale;

		addInitializer(new InitButton(), RsButton.class);
		addInitializer(new InitAlarmPromptButton(), RsButton.class, "alarm-prompt-button");
		addInitializer(new InitLiveButton(), RsButton.class, "yo-live-button");
		addInitializer(new InitTransparentButton(), RsButton.class, "yo-transparent-button");
		addInitializer(new InitSmallTvButton(), RsButton.class, "tv-button");
		addInitializer(new InitSkinnedContainer(), RsSkinnedContainer.class);
		addInitializer(new InitHeader(), Header.class);
		addInitializer(new InitTimeLabel(), TimeLabel.class);
		addInitializer(new InitTimeIndicator(), TimeIndicator.class);
		addInitializer(new InitInspectorFolder(), InspectorFolder.class);
		addInitializer(new InitTemperatureIndicator(), TemperatureIndicator.class);
		addInitializer(new InitPhoneInspector(), PhoneInspector.class);
		addInitializer(new InitPhoneInspectorWithBackground(), PhoneInspector.class, "background");
		addInitializer(new InitTabletInspector(), ClassicInspector.class);
		addInitializer(new InitTabletInspectorWithBackground(), ClassicInspector.class, "background");
		addInitializer(new InitCrumbBar(), CrumbBar.class);
		addInitializer(new InitRefreshSwitch(), RefreshSwitch.class);
		addInitializer(new InitCopyrightBar(), CopyrightBar.class);
		addInitializer(new InitTimeBar(), TimeBar.class);
		addInitializer(new InitForecastPanel(), ForecastPanel.class);
		addInitializer(new InitDayTile(), DayTile.class);
		addInitializer(new InitDayTileSeparator(), DayTileSeparator.class);
		addInitializer(new InitWeatherStatePanel(), WeatherStatePanel.class);
		addInitializer(new InitTvLocationButton(), TvLocationButton.class);

		// Textures come from the atlas of the YoLibrary instance bound to the constructing thread.
		TextureAtlas uiAtlas = YoLibrary.getThreadInstance().uiAtlas;

		liveButtonUpSkinTextures = new Scale3Textures(uiAtlas.createTexture("live-button-up"), 40 * scale, 10 * scale, Scale3Textures.DIRECTION_HORIZONTAL);

		rectSkinTexture = uiAtlas.createTexture("rect");

		Texture texture = uiAtlas.createTexture("round-rect");
		// Nine-slice border values are scaled but not rounded. At scale 1.5 this gives (12, 12,
		// 16.5, 15).
		Rectangle border = new Rectangle(8 * scale, 8 * scale, 11 * scale, 10 * scale);
		roundRectSkinTextures = new Scale9Textures(texture, border);

		texture = uiAtlas.createTexture("round-tab");
		// Unlike the round-rect border, each value here is floored. At scale 1.5 this gives (7, 7,
		// 30, 9).
		border = new Rectangle((float)Math.floor(5 * scale), (float)Math.floor(5 * scale), (float)Math.floor(20 * scale), (float)Math.floor(6 * scale));
		roundTabSkinTextures = new Scale9Textures(texture, border);

		texture = uiAtlas.createTexture("temperature-indicator-rect-with-expand-mark");
		// Only the first border value differs: 52 on tablets and 26 elsewhere.
		if (DeviceProfile.isTablet) {
			border = new Rectangle(52 * scale, 6 * scale, 26 * scale, 26 * scale);
		} else {
			border = new Rectangle(26 * scale, 6 * scale, 26 * scale, 26 * scale);
		}
		temperatureIndicatorWithExpandMarkSkinTextures = new Scale9Textures(texture, border);

		texture = uiAtlas.createTexture("time-stripe-round");
		timeStripeSkinTextures = new Scale3Textures(texture, 28 * scale, 10 * scale);
		
		texture = uiAtlas.createTexture("day-tile-separator");
		// If createTexture returns null, fpSeparatorTexture stays null and InitDayTileSeparator
		// falls back to a quad skin.
		if (texture != null) {
			fpSeparatorTexture = new Scale3Textures(texture, 14 * scale, 58 * scale, Scale3Textures.DIRECTION_VERTICAL);
		}

		liveMarkTexture = uiAtlas.createTexture("live-mark");
		
		// TV devices use the "cursor-tv" image as the live cursor.
		timeCursorLiveTexture = uiAtlas.createTexture(DeviceProfile.isTv ? "cursor-tv" : "cursor-live");

		timeCursorCurrentTexture = uiAtlas.createTexture("cursor-current");
		
		// These two focused-cursor textures are null-checked in InitTimeBar before use.
		timeCursorLiveFocusedTexture = uiAtlas.createTexture("cursor-live-focused");
		
		timeCursorCurrentFocusedTexture = uiAtlas.createTexture("cursor-current-focused");

		// Sizes depend on scale and device. On a phone at scale 1.5 they are small 45, medium 54,
		// time 63, small time 36 and temperature 129.
		mySmallFontStyle = new FontStyle(PRIMARY_FONT_NAME, getSmallFontSize());
		myMediumFontStyle = new FontStyle(PRIMARY_FONT_NAME, getMediumFontSize());
		myTimeFontStyle = new FontStyle(PRIMARY_FONT_NAME, getTimeFontSize());
		mySmallTimeFontStyle = new FontStyle(PRIMARY_FONT_NAME, getSmallTimeFontSize());
		myTemperatureFontStyle = new FontStyle("sans-serif-light", getTemperatureFontSize());
	}

	private Texture liveMarkTexture;

	private Scale3Textures timeStripeSkinTextures;

	private Scale3Textures fpSeparatorTexture;

	private Texture timeCursorLiveFocusedTexture;

	private Texture timeCursorCurrentFocusedTexture;

	private Texture timeCursorLiveTexture;

	private Texture timeCursorCurrentTexture;

	private Texture rectSkinTexture;

	private Scale9Textures roundRectSkinTextures;

	/**
	 * The Java initializer runs before the constructor body, which then overwrites this 1 with the
	 * dpi scale.
	 */
	private float scale = 1;

	@Override
	protected void doDispose() {
	}

	/**
	 * Base button metrics. Callers invoke this first and then override what they need. The touch
	 * area (88) is kept larger than the minimum visual size (66).
	 */
	private void defaultInitButton(RsButton button) {
		button.setPaddingTop(8 * scale);
		button.setPaddingBottom(8 * scale);
		button.setPaddingLeft(16 * scale);
		button.setPaddingRight(16 * scale);
		button.setGap(12 * scale);
		button.setMinWidth(66 * scale);
		button.setMinHeight(66 * scale);
		button.minTouchWidth = 88 * scale;
		button.minTouchHeight = 88 * scale;
		button.fontStyle = myMediumFontStyle;
		button.setAlphaSchemeId("alpha");
		button.setColorSchemeId("color");
	}

	/**
	 * Builds a new Quad on each call, so no two controls share one display object.
	 */
	private Quad createYoDefaultSkin() {
		Quad skin = new Quad();
		skin.setColor(UI_COLOR);
		skin.setAlpha(UI_ALPHA);
		return skin;
	}

	/**
	 * Default alpha 0 keeps the skin invisible until pressed. Pressing shows it with the dark
	 * background colour.
	 */
	private AlphaSkin createOverlayAlphaSkin() {
		AlphaSkin skin = new AlphaSkin();
		skin.setColorSchemeId("darkBackgroundColor");
		skin.setDefaultAlpha(0);
		skin.setPressedAlphaSchemeId("backgroundAlpha");
		skin.setPressedColorSchemeId("darkBackgroundColor");
		return skin;
	}

	/**
	 * Named "skin". Pressing switches the colour scheme from dark to normal background. Day tiles,
	 * the separator fallback and the header background all use it.
	 */
	private DisplayObject createInactiveDayTileSkin() {
		Quad child = new Quad();
		AlphaSkin skin = new AlphaSkin(child);
		skin.name = "skin";

		skin.setAlphaSchemeId("backgroundAlpha");
		skin.setColorSchemeId("darkBackgroundColor");

		skin.setPressedAlphaSchemeId("backgroundAlpha");
		skin.setPressedColorSchemeId("backgroundColor");
		return skin;
	}

	/**
	 * Same as createYoDefaultSkin but reads UI_SELECTED_ALPHA.
	 */
	private DisplayObjectContainer createYoSelectedSkin() {
		Quad skin = new Quad();
		skin.setColor(UI_COLOR);
		skin.setAlpha(UI_SELECTED_ALPHA);
		return skin;
	}

	/**
	 * Opaque in both the normal and pressed states, coloured by the "focusColor" scheme.
	 */
	private AlphaSkin createFocusedSkin() {
		Quad child = new Quad();
		AlphaSkin skin = new AlphaSkin(child);
		skin.name = "skin";

		skin.setDefaultAlpha(1);
		skin.setColorSchemeId("focusColor");

		skin.setPressedAlpha(1);
		return skin;
	}

	/**
	 * Nine-slice round rect that darkens when pressed. Weather panels, time indicators and small
	 * TV buttons use it.
	 */
	private DisplayObject createRoundRectSkin() {
		Scale9Image background = new Scale9Image(roundRectSkinTextures);
		AlphaSkin skin = new AlphaSkin(background);
		skin.setAlphaSchemeId("backgroundAlpha");
		skin.setColorSchemeId("backgroundColor");

		skin.setPressedAlphaSchemeId("backgroundAlpha");
		skin.setPressedColorSchemeId("darkBackgroundColor");
		return skin;
	}

	/**
	 * Tablets and TVs get 42 scaled and phones 36. The other size methods test isPhone instead, so
	 * any non-phone device gets the larger value.
	 */
	private int getMediumFontSize() {
		if (DeviceProfile.isTablet || DeviceProfile.isTv) {
			return Math.round(42 * scale);
		}
		return Math.round(36 * scale);
	}

	private int getSmallFontSize() {
		if (DeviceProfile.isPhone) {
			return Math.round(30 * scale);
		}
		return Math.round(34 * scale);
	}

	private int getTimeFontSize() {
		if (DeviceProfile.isPhone) {
			return Math.round(42 * scale);
		}
		return Math.round(70 * scale);
	}

	private int getSmallTimeFontSize() {
		if (DeviceProfile.isPhone) {
			return Math.round(24 * scale);
		}
		return Math.round(36 * scale);
	}

	private int getTemperatureFontSize() {
		if (DeviceProfile.isPhone) {
			return Math.round(86 * scale);
		}
		return Math.round(100 * scale);
	}

	/**
	 * Gives the panel the round-rect skin and configures its reload button with the "reload" icon,
	 * zero pivots and an 88-unit scaled touch area.
	 */
	private class InitWeatherStatePanel extends InitHandler {

		@Override
		public void init(RsControl control) {
			WeatherStatePanel panel = (WeatherStatePanel)control;

			panel.setDefaultSkin(createRoundRectSkin());
			Sprite upIcon = YoLibrary.getThreadInstance().uiAtlas.createImage("reload");

			panel.getReloadButton().setDefaultIcon(upIcon);
			panel.getReloadButton().setPivotX(0 * scale);
			panel.getReloadButton().setPivotY(0 * scale);
			panel.getReloadButton().minTouchWidth = 88 * scale;
			panel.getReloadButton().minTouchHeight = 88 * scale;
			if (DeviceProfile.isTablet) {
			}
			panel.invalidate();
		}
	}

	/**
	 * Prefers a vertical three-slice image named "fpSeparator_skin". If the atlas had no separator
	 * texture, it falls back to the inactive day tile skin.
	 */
	private class InitDayTileSeparator extends InitHandler {
		@Override
		public void init(RsControl control) {
			DayTileSeparator tile = (DayTileSeparator)control;
			DisplayObject separator;
			if (fpSeparatorTexture != null) {
				separator = new Scale3Image(fpSeparatorTexture);
				separator.name = "fpSeparator_skin";
			} else {
				separator = createInactiveDayTileSkin();
			}
			tile.setDefaultSkin(separator);
			tile.selectedSkin = createYoSelectedSkin();
		}
	}

	/**
	 * The default skin darkens nothing when pressed. The selected skin uses the normal background
	 * colour in both states, so a selected tile looks lighter than an unselected one.
	 */
	private class InitDayTile extends InitHandler {
		@Override
		public void init(RsControl control) {
			DayTile tile = (DayTile) control;

			tile.setDefaultSkin(createInactiveDayTileSkin());

			Quad child = new Quad();
			AlphaSkin skin = new AlphaSkin(child);
			skin.name = "skin";

			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");

			skin.setPressedAlphaSchemeId("backgroundAlpha");
			skin.setPressedColorSchemeId("backgroundColor");
			tile.setSelectedSkin(skin);

			// The focused skin and the white focused colour are applied only when
			// D.SCREEN_SHOOTING is false.
			if (!D.SCREEN_SHOOTING) {

				tile.setFocusedSkin(createFocusedSkin());
				tile.focusedColor = 0xffffff;
			}

			// The tablet gap is a fixed 14 that ignores scale, while other devices get 8 * scale.
			if (DeviceProfile.isTablet) {
				tile.temperatureGap = 14;
			} else {
				tile.temperatureGap = 8 * scale;
			}

			tile.smallFontStyle = mySmallFontStyle;
			tile.mediumFontStyle = myMediumFontStyle;
		}
	}

	/**
	 * Heights and cell widths are floored. At scale 1.33 a phone gets height 127 and minimum cell
	 * width 196; a tablet gets 186 and 303.
	 */
	private class InitForecastPanel extends InitHandler {

		@Override
		public void init(RsControl control) {
			ForecastPanel panel = (ForecastPanel) control;

			float height = (float)Math.floor(96 * scale);
			if (DeviceProfile.isTablet) {
				height = (float)Math.floor(140 * scale);
			}

			panel.setHeight(height);
			
			panel.minCellWidth = (float)Math.floor(148 * scale);
			if (DeviceProfile.isTablet) {
				panel.minCellWidth = (float)Math.floor(228 * scale);
			}

			panel.background = YoTheme.UI_BACKGROUND;
			panel.backgroundAlpha = YoTheme.UI_ALPHA;
			
		}

	}

	/**
	 * Sets the bar's background skin, its overall height and margins, then sizes the time stripe,
	 * cursor skins and temperature layer inside it.
	 */
	private class InitTimeBar extends InitHandler {

		@Override
		public void init(RsControl control) {
			TimeBar bar = (TimeBar) control;

			Quad skin = new Quad();
			AlphaSkin mySkin = new AlphaSkin(skin);
			mySkin.name = "skin";

			mySkin.setAlphaSchemeId("backgroundAlpha");
			mySkin.setColorSchemeId("backgroundColor");
			bar.setSkin(mySkin);

			// Phone defaults are overwritten on tablets. At scale 2 the height goes from 256 to
			// 340 and the side margin from 100 to 160; the gap stays at 16.
			float height = (float)Math.floor(128 * scale);
			bar.sideMargin = (float)Math.floor(50 * scale);
			bar.gap = (float)Math.floor(8 * scale);
			if (DeviceProfile.isTablet) {
				height = (float)Math.floor(170 * scale);
				bar.sideMargin = (float)Math.floor(80 * scale);
				bar.gap = (float)Math.floor(8 * scale);
			}
			bar.setHeight(height);
	
			// The three-slice stripe comes from the "time-stripe-round" textures, with a height of
			// 48 scaled, or 30 on phones.
			SizeableImage stripeSkin = new Scale3Image(timeStripeSkinTextures);
			stripeSkin.name = "timeStripe";
			bar.getTimeLayer().setStripe(stripeSkin);
			float stripeHeight = 48 * scale;
			if (DeviceProfile.isPhone) {
				stripeHeight = 30 * scale;
			}

			bar.getTimeLayer().setHeight(stripeHeight);

			TimeBarCursor cursor = bar.getCursor();
			Sprite image = new Sprite(timeCursorLiveTexture);
			if (DeviceProfile.isTv) {
			}

			cursor.setLiveSkin(image);
			cursor.setCurrentSkin(new Sprite(timeCursorCurrentTexture));
			
			// Focused cursor skins are set only when their textures were found in the atlas.
			if (timeCursorLiveFocusedTexture != null) {
				cursor.setLiveFocusedSkin(new Sprite(timeCursorLiveFocusedTexture));
			}
			
			if (timeCursorCurrentFocusedTexture != null) {
				cursor.setCurrentFocusedSkin(new Sprite(timeCursorCurrentFocusedTexture));
			}

			TemperatureLayer temperatureLayer = bar.getTemperatureLayer();
			temperatureLayer.fontStyle = myMediumFontStyle;
			// Phones use 43 scaled instead of 48 for the temperature row height.
			float temperatureHeight = 48 * scale;
			if (DeviceProfile.isPhone) {
				temperatureHeight = 43 * scale;
			}

			temperatureLayer.setHeight(temperatureHeight);

			bar.getTimeLayer().fontStyle = mySmallTimeFontStyle;
		}

	}

	/**
	 * Registered under the "background" key. It uses the same fonts as InitTabletInspector and
	 * adds a round-rect skin with background alpha and colour schemes.
	 */
	private class InitTabletInspectorWithBackground extends InitHandler {
		@Override
		public void init(RsControl control) {
			ClassicInspector inspector = (ClassicInspector) control;
			inspector.fontStyle = myMediumFontStyle;
			inspector.smallFontStyle = mySmallFontStyle;
			inspector.temperatureFontStyle = myTemperatureFontStyle;

			Scale9Image skinImage = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(skinImage);
			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");
			skin.name = "skin";
			inspector.skin = skin;
		}
	}

	private class InitTabletInspector extends InitHandler {

		@Override
		public void init(RsControl control) {
			ClassicInspector inspector = (ClassicInspector) control;
			inspector.fontStyle = myMediumFontStyle;
			inspector.smallFontStyle = mySmallFontStyle;
			inspector.temperatureFontStyle = myTemperatureFontStyle;
		}

	}

	/**
	 * Phone inspectors use the small font for both fontStyle and smallFontStyle. This variant also
	 * receives a round-rect skin.
	 */
	private class InitPhoneInspectorWithBackground extends InitHandler {
		@Override
		public void init(RsControl control) {
			PhoneInspector inspector = (PhoneInspector) control;
			inspector.fontStyle = mySmallFontStyle;
			inspector.smallFontStyle = mySmallFontStyle;
			inspector.temperatureFontStyle = myTemperatureFontStyle;
			inspector.fontColor = YO_TEXT_COLOR;
			Scale9Image skinImage = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(skinImage);
			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");
			skin.name = "skin";
			inspector.skin = skin;
		}
	}

	private class InitPhoneInspector extends InitHandler {

		@Override
		public void init(RsControl control) {
			PhoneInspector inspector = (PhoneInspector) control;
			inspector.fontStyle = mySmallFontStyle;
			inspector.smallFontStyle = mySmallFontStyle;
			inspector.temperatureFontStyle = myTemperatureFontStyle;
			inspector.fontColor = YO_TEXT_COLOR;
		}

	}

	/**
	 * Tablets enlarge the base size by 1.4. At scale 1 the size becomes 392 by 126, and the touch
	 * area adds 80 in each direction, giving 472 by 206.
	 */
	private class InitTemperatureIndicator extends InitHandler {
		@Override
		public void init(RsControl control) {
			TemperatureIndicator button = (TemperatureIndicator) control;
			float width = 280 * scale;
			float height = 90 * scale;
			if (DeviceProfile.isTablet) {
				width *= 1.4f;
				height *= 1.4f;
			}
			button.setSize(width, height);
			button.minTouchHeight = height + 80 * scale;
			button.minTouchWidth = width + 80 * scale;
			button.fontStyle = myTemperatureFontStyle;
		}
	}

	/**
	 * Round-rect skin that darkens when pressed, assigned directly to the folder's skin field.
	 */
	private class InitInspectorFolder extends InitHandler {

		@Override
		public void init(RsControl control) {
			InspectorFolder folder = (InspectorFolder) control;
			Scale9Image skinImage = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(skinImage);
			skin.name = "skin";
			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");
			skin.setPressedAlphaSchemeId("backgroundAlpha");
			skin.setPressedColorSchemeId("darkBackgroundColor");
			folder.skin = skin;
		}
	}

	private class InitCopyrightBar extends InitHandler {

		@Override
		public void init(RsControl control) {
			// Only the font is themed; the bar uses the small style.
			CopyrightBar bar = (CopyrightBar) control;

			bar.fontStyle = mySmallFontStyle;
		}
	}

	/**
	 * Builds a new circle sprite and a new icon sprite from the atlas for each switch.
	 */
	private class InitRefreshSwitch extends InitHandler {
		@Override
		public void init(RsControl control) {
			RefreshSwitch button = (RefreshSwitch) control;
			TextureAtlas uiAtlas = YoLibrary.getThreadInstance().uiAtlas;
			
			button.circle = new Sprite(uiAtlas.createTexture("ic_circle_container_24dp"));
			button.icon = new Sprite(uiAtlas.createTexture("ic_refresh_white_24dp"));
			
		}
	}

	/**
	 * Supplies separate atlas textures for the selected crumb and the other crumbs.
	 */
	private class InitCrumbBar extends InitHandler {
		@Override
		public void init(RsControl control) {
			CrumbBar button = (CrumbBar) control;

			TextureAtlas uiAtlas = YoLibrary.getThreadInstance().uiAtlas;

			button.setSelectedCrumbTexture(uiAtlas.createTexture("android-crumb-selected"));
			button.setCrumbTexture(uiAtlas.createTexture("android-crumb"));
		}
	}

	/**
	 * Uses the round-rect skin by default and sets the transparent skin to null.
	 */
	private class InitTimeIndicator extends InitHandler {
		@Override
		public void init(RsControl control) {
			TimeIndicator button = (TimeIndicator) control;
			
			button.setDefaultSkin(createRoundRectSkin());
			button.setTransparentSkin(null);
		}
	}

	private class InitTimeLabel extends InitHandler {
		@Override
		public void init(RsControl control) {
			// Time labels use the largest non-temperature font: 70 scaled, or 42 on phones.
			TimeLabel button = (TimeLabel) control;
			button.fontStyle = myTimeFontStyle;

		}
	}

	private class InitHeader extends InitHandler {
		@Override
		public void init(RsControl control) {
			// No side gap, and the same inactive skin as forecast day tiles for the background.
			Header header = (Header) control;

			header.sideGap = 0 * scale;

			header.setBackgroundSkin(createInactiveDayTileSkin());

			header.fontStyle = myMediumFontStyle;
		}
	}

	/**
	 * Builds a round-rect skin like createRoundRectSkin but named "skin", and adds the focused
	 * skin for focus navigation.
	 */
	private class InitTvLocationButton extends InitHandler {
		@Override
		public void init(RsControl control) {
			TvLocationButton button = (TvLocationButton) control;
			button.setAlphaSchemeId("alpha");
			button.setColorSchemeId("color");

			Scale9Image background = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(background);
			skin.name = "skin";
			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");

			skin.setPressedAlphaSchemeId("backgroundAlpha");
			skin.setPressedColorSchemeId("darkBackgroundColor");

			button.setDefaultSkin(skin);

			button.setFocusedSkin(createFocusedSkin());
		}

	}

	private class InitSkinnedContainer extends InitHandler {
		@Override
		public void init(RsControl control) {
			RsSkinnedContainer container = (RsSkinnedContainer) control;

			// A container named "location-button" gets the pressed-only overlay skin and no
			// focused skin. Every other container gets the plain quad skin plus the focused skin.
			if (RsUtil.equal(container.name, "location-button")) {
				container.setDefaultSkin(createOverlayAlphaSkin());
			} else {
				container.setDefaultSkin(createYoDefaultSkin());

				container.setFocusedSkin(createFocusedSkin());
			}

		}
	}

	/**
	 * Registered under "tv-button". It starts from defaultInitButton and then tightens the
	 * horizontal padding to 8 and raises the minimum size to 106, both scaled.
	 */
	private class InitSmallTvButton extends InitHandler {

		@Override
		public void init(RsControl control) {
			RsButton button = (RsButton) control;
			defaultInitButton(button);

			// This local copy holds the same value as the theme's scale field.
			float scale = YoTheme.this.scale;
			button.setPaddingTop(8 * scale);
			button.setPaddingBottom(8 * scale);
			button.setPaddingLeft(8 * scale);
			button.setPaddingRight(8 * scale);

			button.setMinWidth(106 * scale);
			button.setMinHeight(106 * scale);

			button.fontStyle = myMediumFontStyle;

			button.setDefaultSkin(createRoundRectSkin());
			
			button.setFocusedSkin(createFocusedSkin());
			
			button.setFocusable(true);
		}

	}

	/**
	 * Default button metrics with the overlay skin, so only a pressed button shows a background.
	 */
	private class InitTransparentButton extends InitHandler {

		@Override
		public void init(RsControl control) {
			RsButton button = (RsButton) control;
			defaultInitButton(button);

			button.setDefaultSkin(createOverlayAlphaSkin());
		}

	}

	private class InitAlarmPromptButton extends InitHandler {
		@Override
		public void init(RsControl control) {
			RsButton button = (RsButton) control;
			defaultInitButton(button);
			// Vertical padding rises from the default 8 to 16 scaled; horizontal padding already
			// matches.
			float pH = 16 * scale;
			float pV = 16 * scale;
			button.setPaddingLeft(pH);
			button.setPaddingRight(pH);
			button.setPaddingTop(pV);
			button.setPaddingBottom(pV);

			Scale9Image background = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(background);
			skin.name = "skin";

			// Uses fixed alpha and colour values instead of schemes: 0x222222 at 0.4, rising to
			// 0.8 when pressed.
			skin.setDefaultAlpha(0.4f);
			skin.setDefaultColor(0x222222);

			skin.setPressedAlpha(0.8f);
			skin.setPressedColor(0x222222);

			button.setDefaultSkin(skin);
		}
	}

	/**
	 * Does not call defaultInitButton, so every metric here is set explicitly. In right-to-left
	 * locales the background and icon are mirrored and the icon moves to the right.
	 */
	private class InitLiveButton extends InitHandler {

		@Override
		public void init(RsControl control) {
			RsButton button = (RsButton) control;

			TextureAtlas uiAtlas = YoLibrary.getThreadInstance().uiAtlas;

			// A negative x scale mirrors the background for right-to-left layouts. A second image
			// is built below because each skin needs its own display object.
			Scale3Image bkgImage = new Scale3Image(liveButtonUpSkinTextures);
			if (RsLocale.rtl) bkgImage.setScaleX(-1);

			AlphaSkin skin = new AlphaSkin(bkgImage);
			skin.name = "skin";

			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");

			skin.setPressedAlphaSchemeId("backgroundAlpha");
			skin.setPressedColorSchemeId("darkBackgroundColor");
			
			button.setAlphaSchemeId("alpha");
			button.setColorSchemeId("color");
			
			// Replaces the "skin" name set a few lines above; the default skin keeps this last
			// name.
			skin.name = "liveButton upSkin";
			button.setDefaultSkin(skin);

			bkgImage = new Scale3Image(liveButtonUpSkinTextures);
			if (RsLocale.rtl) bkgImage.setScaleX(-1);

			skin = new AlphaSkin(bkgImage);
			skin.name = "skin";

			skin.setDefaultAlpha(1);
			skin.setColorSchemeId("focusColor");

			skin.setPressedAlpha(1);

			button.setFocusedSkin(skin);

			button.setFocusable(true);

			button.setGap((int) (24 * scale));

			// On a phone at scale 1.5 the two values are 24 and 15. When the locale is not
			// right-to-left they are exchanged, giving left padding 15 and right padding 24.
			// Non-phone values are both 40 scaled, so the exchange changes nothing there.
			float pl;
			float pr;
			if (DeviceProfile.isPhone) {

				final float pv = 0 * scale;
				button.setPaddingTop(pv);
				button.setPaddingBottom(pv);
				pr = 10 * scale;
				pl = 16 * scale;
			} else {
				final int pv = (int) (20 * scale);
				button.setPaddingTop(pv);
				button.setPaddingBottom(pv);
				pl = (int) (40 * scale);
				pr = (int) (40 * scale);
			}
			if (!RsLocale.rtl) {
				float t = pr;
				pr = pl;
				pl = t;
			}
			// Padding is truncated to whole units; at scale 1.33 a phone's 13.3 becomes 13.
			button.setPaddingLeft((int) pl);
			button.setPaddingRight((int) pr);

			button.setLabel(new TextField(myMediumFontStyle));
			button.setMinHeight((int) (70 * scale));
			button.minTouchWidth = 60 * scale;
			// The touch target is taller (150) than it is wide (60), both scaled.
			button.minTouchHeight = 150 * scale;

			Sprite icon = new Sprite(uiAtlas.createTexture("live-rewind"));
			button.setDefaultIcon(icon);

			// A mirrored icon has its pivot moved by 10 scaled in the opposite direction, so the
			// shift stays symmetric with left-to-right layouts.
			if (RsLocale.rtl) {
				icon.setScaleX(-1);
				icon.setPivotX(icon.getPivotX() + (10 * scale));
			} else {
				icon.setPivotX(icon.getPivotX() - 10 * scale);
			}
			button.setIconColor(0xffffff);
			button.setIconAlign(RsLocale.rtl ? RsButton.ICON_ALIGN_RIGHT : RsButton.ICON_ALIGN_LEFT);
		}
	}

	/**
	 * Fallback for plain RsButton controls. Its round-rect skin keeps the background colour scheme
	 * when pressed, so unlike createRoundRectSkin it does not darken.
	 */
	private class InitButton extends InitHandler {
		@Override
		public void init(RsControl control) {
			RsButton button = (RsButton) control;
			defaultInitButton(button);

			Scale9Image background = new Scale9Image(roundRectSkinTextures);
			AlphaSkin skin = new AlphaSkin(background);
			skin.name = "skin";

			skin.setAlphaSchemeId("backgroundAlpha");
			skin.setColorSchemeId("backgroundColor");

			skin.setPressedAlphaSchemeId("backgroundAlpha");
			skin.setPressedColorSchemeId("backgroundColor");

			button.setDefaultSkin(skin);

		}
	}
}
