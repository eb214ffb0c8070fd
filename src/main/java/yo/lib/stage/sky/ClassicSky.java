/*
 * Draws the sky described by a SkyModel. init() must run before any layout, because it builds
 * every child that doLayout touches, in the order listed above. A size or location change in the
 * model goes through reflectModel, which copies position, scale and size and then invalidates. Any
 * other sky change only invalidates. doLayout recomputes the gradient colours, star alpha and sun
 * and moon discs from the sky and stage models, then stretches the part boxes with
 * layoutExpandChildren.
 */
package yo.lib.stage.sky;

import rs.lib.event.DeltaEvent;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.MathUtil;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.clouds.CloudsBox;
import yo.lib.stage.sky.lightening.LighteningBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;
import yo.lib.stage.sky.precipitation.PrecipitationBox;
import yo.lib.stage.sky.star.ShootingStarBox;
import yo.lib.stage.sky.star.StarSheet;

/**
 * The sky of the stage model, back to front: gradient, stars, shooting stars, moon, sun, clouds,
 * lightning and precipitation. Placed and scaled as the sky model says.
 */
public class ClassicSky extends Sky {
	public Quad gradient;
	public DisplayObjectContainer starsContainer;
	public StarSheet stars;
	public ShootingStarBox shootingStars;
	public Sprite moon;
	public Sprite sun;
	public CloudsBox cloudsBox;
	public LighteningBox lightening;
	public PrecipitationBox precipitation;
	private Point myTempPoint = new Point();

	public ClassicSky(YoStage stage, SkyModel model) {
		super(stage, model);
		name = "classicSky";
	}

	public void init() {
		TextureAtlas atlas = myYoStage.getCoreTextures().skyAtlasTask.getAtlas();
		gradient = new Quad();
		gradient.name = "gradient";
		addChild(gradient);
		starsContainer = new DisplayObjectContainer();
		starsContainer.name = "stars";
		stars = new StarSheet();
		stars.setTexture(myYoStage.getCoreTextures().starTextureTask.getTexture());
		starsContainer.addChild(stars);
		addChild(starsContainer);
		shootingStars = new ShootingStarBox(this);
		addChild(shootingStars);
		moon = atlas.createImage("moon");
		moon.name = "moon";
		addChild(moon);
		sun = atlas.createImage("sun");
		sun.name = "sun";
		addChild(sun);
		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);
		lightening = new LighteningBox(this);
		addChild(lightening);
		precipitation = new PrecipitationBox(this);
		addChild(precipitation);
	}

	@Override
	protected void setContentVisible(boolean b) {
		if (myIsContentVisible == b) return;
		super.setContentVisible(b);
		// On becoming visible the sky re-reads position, scale and size, so it matches the model
		// at that moment.
		if (b) reflectModel();
	}

	@Override
	protected void doSkyModelChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		// Only size or location need the position and scale copied again; other deltas just re-run
		// layout.
		if (delta.size || delta.location) reflectModel();
		else invalidate();
	}

	private void reflectModel() {
		setX(myModel.getX());
		setY(myModel.getY());
		setScaleX(myModel.getScale());
		setScaleY(myModel.getScale());
		setSize(myModel.getWidth(), myModel.getHeight());
		invalidate();
	}

	@Override
	protected void doLayout() {
		gradient.setSize(myWidth, myHeight);
		// Vertices 0 and 1 take the ratio-0 gradient colour and vertices 2 and 3 take the 0xff
		// colour, so the quad blends between the two ends of the gradient.
		gradient.setVertexColor(0, myModel.findGradientColorForRatio(0));
		gradient.setVertexColor(1, myModel.findGradientColorForRatio(0));
		gradient.setVertexColor(2, myModel.findGradientColorForRatio(0xff));
		gradient.setVertexColor(3, myModel.findGradientColorForRatio(0xff));
		float cover = myModel.stageModel.getWeather().sky.getOvercastTransitionPhase();
		// Stars come out from -4 to -10 degrees of sun elevation, and are hidden by overcast
		float starAlpha = MathUtil.linearReflection(myModel.getSunScreenElevation(), -4, -10, 0, 1) * (1 - cover);
		// Worked example: an elevation of -7 maps to 0.5, and with cover 0.4 the star alpha
		// becomes 0.3; at 0 the whole container is hidden.
		starsContainer.setVisible(starAlpha > 0);
		stars.setAlpha(starAlpha);
		stars.setSize((int) myWidth, (int) myHeight);
		stars.play = isPlay();
		// Shooting stars appear only once the stars are more than half visible.
		shootingStars.setVisible(starAlpha > 0.5f);
		// The moon shows above -2 degrees of screen elevation unless the overcast cover is full.
		// Its point comes from myTempPoint, which getSunPoint overwrites on the next line, so the
		// moon must be laid out first.
		layoutDisc(moon, myModel.getMoonPoint(myTempPoint), myModel.getMoonDiameter(), myModel.getMoonScreenElevation() > -2 && cover < 1);
		layoutDisc(sun, myModel.getSunPoint(myTempPoint), myModel.getSunDiameter(), myModel.isSunVisible());
		// The sun colour is set only while the disc is visible.
		if (sun.isVisible()) sun.setColorLight(myModel.getSunColor());
		layoutExpandChildren();
	}

	private void layoutDisc(Sprite disc, Point p, float diameter, boolean visible) {
		// A null point hides the disc even when visible is true.
		disc.setVisible(visible && p != null);
		if (!disc.isVisible()) return;
		disc.setWidth(diameter);
		disc.setHeight(diameter);
		// The disc is centred on the point: diameter 30 at (100, 50) puts the top-left corner at
		// (85, 35).
		disc.setX(p.x - diameter / 2);
		disc.setY(p.y - diameter / 2);
	}
}
