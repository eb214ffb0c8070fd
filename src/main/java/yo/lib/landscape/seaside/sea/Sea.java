/*
 * Builds the sea layer of a seaside landscape. The constructor adds the water, Yaht, cutter, motor
 * vessel, mast and Beacon child parts, plus one StaticObjectPart per STEEP_DISTANCE entry. It also
 * sets up a shared Projector2d that the vessel parts use for depth. On attach it creates one
 * display container per CHANNEL_INFOS entry and inserts each into the content just below its named
 * anchor symbol, so boats in a channel appear behind that anchor. Boats reach their channel
 * through getChannels, which is empty after detach.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.D;
import rs.lib.Projector2d;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Sea extends LandscapePart {
	private Projector2d myActorProjector;
	private SeaWaterPart myWaterPart;
	private CuttersPart myCutters;
	private YahtsPart myYahts;
	private MotorVesselsPart myMotorVessels;
	private Masts myMasts;
	public static float DISTANCE;
	
	public static float FOCAL_LENGTH = 120;
	public static final float[] STEEP_DISTANCE;
	public static ChannelInfo[] CHANNEL_INFOS;
	public static float BOAT_Y = 200;
	private Beacon myBeacon;
	private DisplayObjectContainer[] myChannels;

	static {
        DISTANCE = 800;

        // Each distance becomes a StaticObjectPart anchored to "steep1_mc", "steep2_mc" and
        // "steep3_mc" in order, the same anchor names used in CHANNEL_INFOS.
        STEEP_DISTANCE = new float[] {600, 680, 1500};
		
		CHANNEL_INFOS = new ChannelInfo[] {
				new ChannelInfo(76.3f, 895.3f, 0, 0, 265, 655, null),
				new ChannelInfo(71.3f, 851.3f, 0, 0, 785, 800, "steep1_mc"),
				new ChannelInfo(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc"),
				new ChannelInfo(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc"),
		};
	}
	
	public Sea() {
		super("sea_mc");
		
		myActorProjector = new Projector2d();
		myActorProjector.setFocalLength(FOCAL_LENGTH);
		myActorProjector.setIdentityScaleZ(150);
        setParallaxDistance(DISTANCE);
		
		myWaterPart = new SeaWaterPart();
		add(myWaterPart);
		
		myYahts = new YahtsPart();
		add(myYahts);

		myCutters = new CuttersPart();
		add(myCutters);
		
		myMotorVessels = new MotorVesselsPart();
		add(myMotorVessels);
		
        myMasts = new Masts();
        add(myMasts);

		myBeacon = new Beacon();
		// For screen shooting the beacon is frozen at an angle of 350.
		if(D.SCREEN_SHOOTING) {
			myBeacon.setPlay(false);
			myBeacon.setAngle(350);
		}
		add(myBeacon);
		

		
		for(int i = 0; i < STEEP_DISTANCE.length; i++) {
			float z = STEEP_DISTANCE[i];
			String anchor = "steep" + (i + 1) + "_mc"; 
			add(new StaticObjectPart(anchor, z));
		}

	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer content = getContentDob();
		myChannels = new DisplayObjectContainer[CHANNEL_INFOS.length];
		for(int i = 0; i < CHANNEL_INFOS.length; i++) {
			ChannelInfo info = CHANNEL_INFOS[i];
			String name = "channel" + (i + 1) + "_mc";
			DisplayObjectContainer channelContainer = new DisplayObjectContainer();
			channelContainer.name = name;
			if(info.anchor != null) {
				DisplayObject anchorDo = content.getChildByName(info.anchor);
				// Inserting at the anchor's index pushes the anchor up by one, so the channel is
				// drawn just under it; a channel without an anchor is added on top of all content.
				content.addChildAt(channelContainer, content.children.indexOf(anchorDo));
			}
			else {
				content.addChild(channelContainer);
			}
			
			myChannels[i] = channelContainer;
		}
	}
	
	@Override
	protected void doDetach() {
		for(int i = 0; i < myChannels.length; i++) {
			DisplayObjectContainer channelContainer = myChannels[i];
			// Each container leaves its current parent, and the array is emptied so getChannels
			// returns no stale containers after detach.
			channelContainer.parent.removeChild(channelContainer);
		}
		myChannels = new DisplayObjectContainer[0];
	}
	
	public SeaWaterPart getWaterPart() {
		return myWaterPart;
	}
	
	public Projector2d getActorProjector() {
		return myActorProjector;
	}

	public DisplayObjectContainer[] getChannels() {
		return myChannels;
	}
}
