/*
 * Holds the sky's clouds. The constructor builds an overcast sprite over the whole overcast
 * texture, then adds the cumulus box after it, so the cumulus box comes later in the child list.
 * Any stage delta or an all change triggers a relayout, which sets the sheet's opacity from the
 * overcast transition phase and its tint from the light model.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.event.DeltaEvent;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModelDelta;

/**
 * The clouds of the sky: the overcast sheet, shown by the overcast share of the weather and lit
 * by the overcast light, and the cumulus clouds before it.
 */
public class CloudsBox extends SkyPartBox {
	public CumulusCloudsBox cumulusClouds;
	private Sprite myOvercast;

	public CloudsBox(Sky sky) {
		super(sky);
		BaseTexture texture = sky.getYoStage().getCoreTextures().overcastTextureTask.getTexture();
		myOvercast = new Sprite(new Texture(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight())));
		myOvercast.name = "overcast";
		addChild(myOvercast);
		cumulusClouds = new CumulusCloudsBox(sky);
		// The cumulus box is initialised before it is added as a child.
		cumulusClouds.init();
		addChild(cumulusClouds);
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		// Every stage delta relayouts, since both the phase and the overcast light come from the
		// stage model.
		if (delta.stageDelta != null || delta.all) invalidate();
	}

	@Override
	protected void doLayout() {
		float phase = getStageModel().getWeather().sky.getOvercastTransitionPhase();
		// Phase 0 hides the sheet; otherwise the phase is used as its alpha, so 0.25 gives a
		// quarter opacity.
		myOvercast.setVisible(phase != 0);
		myOvercast.setAlpha(phase);
		myOvercast.setWidth(myWidth);
		myOvercast.setHeight(myHeight);
		myOvercast.setColorLight(getStageModel().light.getOvercastSheetLightColor());
		layoutExpandChildren();
	}
}
