/*
 * A man drawn with the "new_man" armature factory whose role is picked at random from weights that
 * depend on the weather temperature; toasting is passed to a running cafe script.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.D;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.creature.CreatureContext;

public class NewMan extends Man {

	/**
	 * Declared before the role constants so each takes the next value, 1 to 4, leaving ROLE_COUNT
	 * at 5 as the weight array length.
	 */
	private static int ROLE_COUNT = 1;

	/**
	 * Capitalist
	 */
	public static final int CAPITALIST = ROLE_COUNT++;
	
	public static final int BUBBA = ROLE_COUNT++;	
	
	public static final int SUMMER_COSTUME = ROLE_COUNT++;	
	
	public static final int SOLDIER = ROLE_COUNT++;
	
	public NewMan (CreatureContext manContext) {
		super(manContext);

		ArmatureFactory f = manContext.getArmatureFactoryCollection().requestArmatureFactory("new_man");
		setBody(new NewManBody(this, f));
		
		tapSoundNames = new String[6];
		for(int i = 0; i < tapSoundNames.length; i++)
			tapSoundNames[i] = "man_laugh-" + StringUtil.zeroPad(i + 1);
	}

	@Override
	public void randomise () {
		
		// Math.random is in [0, 1), so height grows by a factor in [1, 1.1).
		if(randomHeight)
			setIdentityScale((float) (getIdentityScale() * (1d + 0.1f * Math.random())));
		
		float temperature = getWeather().temperature.value;
		if(Float.isNaN(temperature))
			D.severe("NewMan temperature is NaN");
		randomiseRole(temperature);
		super.randomise();
	}

	public void randomiseRole (float temperature) {
		float[] ws = new float[ROLE_COUNT];
		
		// requireSit zeroes the capitalist and soldier weights; index NO gets 0.9 minus the
		// capitalist weight, so those two always sum to 0.9.
		ws[CAPITALIST] = requireSit ? 0 : 0.5f * MathUtil.linearReflection(temperature, 15, 22, 1, 0);
		ws[NO] = 0.9f - ws[CAPITALIST];
		ws[SOLDIER] = requireSit ? 0 : 0.1f;
		ws[BUBBA] = 0.1f * MathUtil.linearReflection(temperature, 20, 25, 0, 1);
		ws[SUMMER_COSTUME] = 0.1f * MathUtil.linearReflection(temperature, 20, 25, 0, 1);
		
		role = RandomUtil.probabilityIndex(ws);
	}
	
	@Override
	protected void doToast () {
		if(!(myScript instanceof ManCafeScript)) {
			D.severe("Man.doToast(), myScript is not ManCafeScript, skipped");
			return;
		}
		((ManCafeScript)myScript).requestToast();
	}
}
