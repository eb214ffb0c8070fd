// Stand-in for the redeem-code SDK's code listener (shrunk `c_2`).
package com.sdk.core;

public interface RedeemCodeListener {
	void onRedeemCodeSuccess(String code, Offer offer);

	void onRedeemCodeFailed(String code, RedeemError reason, Infos infos);
}
