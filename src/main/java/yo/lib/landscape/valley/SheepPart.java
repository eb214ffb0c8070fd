/*
 * Populates a pasture with a randomly sized sheep flock inside one of two polygon areas, and does
 * nothing in winter. doStart builds a perspective projector from the vector scale. doAttach hands
 * that projector to the flock and, through SheepFactory, to every sheep the flock asks for, so
 * doStart has to run first. doDetach disposes the flock and clears myFlock so a later attach can
 * build a fresh one.
 */
package yo.lib.landscape.valley;

import rs.lib.D;
import rs.lib.Projector2d;
import rs.lib.geom.Polygon;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.effects.sheep.Sheep;
import yo.lib.effects.sheep.SheepArea;
import yo.lib.effects.sheep.SheepFlock;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;

public class SheepPart extends LandscapePart {
	public static final float SYMBOL_SCALE = 0.3f;
	/**
	 * Flat x,y vertex pairs in unscaled vector coordinates: five points here, three in
	 * SHEEP_FAR_AREA.
	 */
	private static final double[] SHEEP_RIGHT_AREA = new double[]{
		619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2
	};
	private static final double[] SHEEP_FAR_AREA = new double[]{
		632, 859.5, 436.9, 908.25, 313.75, 872
	};
	private SheepFlock myFlock;

	private Projector2d myActorProjector;
	
	public SheepPart() {
		super("sheep");
	}
	
	@Override
	protected void doStart()
	{
		float s = getVectorScale();
		// Every coordinate is multiplied by the vector scale s so the projection matches the
		// scaled artwork; with X projection disabled, horizontal positions are left as given.
		myActorProjector = Projector2d.fromYZLine(
			868*s, 600*s, 910*s, 400*s);
		myActorProjector.setIdentityScaleZ(400 * s);
		myActorProjector.setXProjectionEnabled(false);
	}
	
	@Override
	protected void doAttach()
	{
		// Guards against a second attach without a detach: the error is logged and the existing
		// flock is kept.
		if (myFlock != null)
		{
			D.severe("myFlock is not null");
			return;
		}
		if (RsUtil.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			// off duty during winter
			return;
		}

		double[] area = SHEEP_RIGHT_AREA;
		// Roughly one attach in five uses the far area; the rest use the right area.
		if (Math.random() < 0.2) area = SHEEP_FAR_AREA;
			
		Polygon polygon = new Polygon(area);
		SheepArea area2 = new SheepArea();
		area2.outline = polygon;
		
		DisplayObjectContainer flockContainer = getContentDob();
		SheepFlock flock = new SheepFlock(myLandscape, flockContainer, area2);
		// myFlock is assigned before saturate because SheepFactory.create passes myFlock to each
		// new Sheep.
		myFlock = flock;
		SheepFactory factory = new SheepFactory();
		flock.actorFactory = factory;
		flock.projector = myActorProjector;
		flock.vectorScale = this.getVectorScale();

		int totalSheepTarget = RandomUtil.rangeInt(15, 25);
		flock.saturate(totalSheepTarget);
	}

	@Override
	protected void doDetach()
	{
		if (myFlock != null)
		{
			myFlock.dispose();
			myFlock = null;
		}
	}
	
	@Override
	protected void doReflectParallax()
	{
		super.doReflectParallax();
	}
	
	/**
	 * Called by the flock for each sheep it adds; every sheep gets a fresh SheepShape display
	 * object and the shared projector.
	 */
	private class SheepFactory implements SheepFlock.ActorFactory {
		@Override
		public Sheep create () 
		{
			DisplayObject dob = createDobForKey("SheepShape");
			((Sprite)dob).filtering = 1;
			
			Sheep sheep = new Sheep(myFlock, myLandscape, dob);
			sheep.setScale(1f);
			sheep.projector = myActorProjector;
			return sheep;
		}
	}

}
