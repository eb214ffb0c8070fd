// Stand-in for the redeem-code SDK's restore listener (shrunk `d_2`).
package com.sdk.core;

import java.util.List;

public interface RestoreListener {
	void onRestoreSucceed(List<Feature> features);

	void onRestoreFailed(RedeemError reason);
}
