/*
 * Decides the free-edition limits from the compile-time edition and an in-memory purchase flag.
 * Every limit query goes through isFree(), so one purchase change lifts all limits at once.
 */
package yo.host.model;

import java.util.Arrays;
import java.util.List;

import rs.lib.event.Signal;

import yo.lib.landscape.NativeLandscapes;

/**
 * The licence of this install. The free edition starts unpaid and stays so until a real unlock
 * calls setUnlimitedPurchased(true); nothing is read back from storage. While free, the
 * forecast beyond LIMITED_DAYS_COUNT days is limited, landscapes other than the free ones are
 * demos, and ads show.
 */
public class LicenseManager {
	public static final int LIMITED_DAYS_COUNT = 3;
	/**
	 * The only landscapes that stay unlimited while free; any other id counts as limited.
	 */
	private static final List<String> FREE_LANDSCAPE_IDS = Arrays.asList(NativeLandscapes.ID_LANDSCAPE_VALLEY, NativeLandscapes.ID_LANDSCAPE_VILLAGE, NativeLandscapes.ID_LANDSCAPE_SKY);
	public Signal onChange = new Signal();
	private boolean myIsUnlimitedPurchased = false;

	public boolean isFree() {
		return HostModel.EDITION == HostModel.Edition.FREE && !myIsUnlimitedPurchased;
	}

	/**
	 * Ads go with the unlimited purchase; there is no separate no-ads purchase.
	 */
	public boolean isNoAdsPurchased() {
		return myIsUnlimitedPurchased;
	}

	/**
	 * -1 means no limit.
	 */
	public int getLimitedDaysCount() {
		// Example: free edition without a purchase gives 3; after setUnlimitedPurchased(true) it
		// gives -1.
		return isFree() ? LIMITED_DAYS_COUNT : -1;
	}

	public boolean isLandscapeLimited(String landscapeId) {
		return isFree() && !FREE_LANDSCAPE_IDS.contains(landscapeId);
	}

	public void setUnlimitedPurchased(boolean value) {
		// Setting the same value again does nothing, so onChange fires once per real change.
		if (myIsUnlimitedPurchased == value) return;
		myIsUnlimitedPurchased = value;
		onChange.dispatch(null);
	}
}
