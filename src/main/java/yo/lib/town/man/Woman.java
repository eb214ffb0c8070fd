/*
 * A man drawn with the "woman" armature factory and six woman laugh tap sounds, made under ten
 * percent taller at random when randomHeight is set.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.StringUtil;

import yo.lib.town.creature.CreatureContext;

public class Woman extends Man {

	public Woman (CreatureContext manContext) {
		super(manContext);
		
		ArmatureFactory f = manContext.getArmatureFactoryCollection().requestArmatureFactory("woman");
		setBody(new WomanBody(this, f));
		tapSoundNames = new String[6];
		for(int i = 0; i < tapSoundNames.length; i++)
			tapSoundNames[i] = "woman_laugh-" + StringUtil.zeroPad(i + 1);
	}

	@Override
	public void randomise () {
		
		if(randomHeight)
			setIdentityScale((float) (getIdentityScale() * (1d + 0.1f * Math.random())));
		
		super.randomise();
	}
	
}
