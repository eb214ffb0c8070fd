/*
 * Groups the chairs of one table so the men sitting there can be counted and asked to toast
 * together.
 */
package yo.lib.town.cafe;

import java.util.ArrayList;

import yo.lib.town.man.Man;

/**
 * A cafe table; the men on its chairs toast together.
 */
public class CafeTable {
	public String name;
	public ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();

	public CafeTable(String name) {
		this.name = name;
	}

	public int findMenCount() {
		int count = 0;
		for (int i = 0; i < chairs.size(); i++) {
			// A chair counts only while its man field is set.
			if (chairs.get(i).man != null) count++;
		}
		return count;
	}

	/**
	 * Asks every other man at the table to raise his glass.
	 */
	public void requestToast(Man man) {
		for (int i = 0; i < chairs.size(); i++) {
			Man other = chairs.get(i).man;
			// The asking man is skipped, and so is any man whose current script is not a cafe
			// script.
			if (other != null && other != man && other.getScript() instanceof ManCafeScript) {
				((ManCafeScript)other.getScript()).requestToast();
			}
		}
	}
}
