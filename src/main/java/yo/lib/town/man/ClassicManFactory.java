/*
 * Creates men by skeleton name through ClassicCreatureFactory, choosing the name at random by
 * type.
 */
package yo.lib.town.man;

import yo.lib.town.creature.CreatureContext;

/**
 * Makes the men of street life by type: 1 adults going about their business, 3 adults out at
 * night, 4 anyone including children, 5 men of a Saint Patrick's day crowd, 6 cafe guests.
 */
public class ClassicManFactory {
	private CreatureContext myContext;

	public ClassicManFactory(CreatureContext context) {
		myContext = context;
	}

	public void dispose() {
		myContext = null;
	}

	public Man createMan(String name) {
		return (Man)ClassicCreatureFactory.create(myContext, name);
	}

	public Man createAnyone() {
		return createForType(4);
	}

	/**
	 * The man disposes himself when his route takes him off the street.
	 */
	public Man createForType(int type) {
		float r = (float)Math.random();
		String name;
		if (type == 3) {
			// Type 3 draws 70 percent men and 30 percent women.
			name = r < 0.7 ? "new_man" : "woman";
		} else if (type == 4) {
			// Type 4: below 0.4 new_man, below 0.8 woman, below 0.9 boy, otherwise girl, so 40,
			// 40, 10 and 10 percent.
			name = r < 0.4 ? "new_man" : r < 0.8 ? "woman" : r < 0.9 ? "boy" : "girl";
		} else if (type == 5) {
			name = "new_man";
		} else {
			// Types 1, 6 and any other value not handled above split evenly between men and women.
			name = r < 0.5 ? "new_man" : "woman";
		}
		Man man = createMan(name);
		man.autoDisposeOnExit = true;
		return man;
	}
}
