// Stand-in for the redeem-code SDK's listener of codes that come in by URL.
package com.sdk.core;

public interface UrlCodeListener {
	void onURLCodeSuccess(String code, Offer offer);

	void onURLCodeFailed(String code, RedeemError reason, Infos infos);
}
