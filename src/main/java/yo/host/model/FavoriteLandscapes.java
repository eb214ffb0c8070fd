/*
 * Holds a fixed list of landscape ids and hands out only copies, so callers can never change the
 * stored order.
 */
package yo.host.model;

import java.util.ArrayList;
import java.util.Arrays;

import yo.lib.landscape.NativeLandscapes;

/**
 * The landscapes offered for choosing: the native ones, in NativeLandscapes.IDS order.
 */
public class FavoriteLandscapes {
	private ArrayList<String> myIds = new ArrayList<String>(Arrays.asList(NativeLandscapes.IDS));

	/**
	 * A copy, to be handed to an intent.
	 */
	public ArrayList<String> getIds() {
		return new ArrayList<String>(myIds);
	}
}
