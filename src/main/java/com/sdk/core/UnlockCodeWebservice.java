/*
 * Redeems a code by POSTing a code request and reports the result through an UnlockCodeListener.
 * run maps transport errors to a RedeemError, then branches on the reply's status. ERROR and
 * INVALID fail. CONDITIONAL queues a CodeCallbackWebservice with the returned conditions and
 * relays its outcome. Every other status must carry an offer, which is delivered with that status.
 * The conditional path finishes in a separate queued job, and its success is always reported with
 * status SUCCESS.
 */
package com.sdk.core;

import android.content.Context;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.sdk.core.CodeCallbackWebservice.CodeCallbackListener;
import com.sdk.core.CodeCallbackWebservice.CodeCallbackResult;
import com.sdk.core.common.Logger;
import com.sdk.core.common.ResponseStatus;
import com.sdk.core.common.Task;
import com.sdk.core.common.Webservice.HttpMethod;
import com.sdk.core.common.Webservice.WebserviceException;
import com.sdk.core.common.WebserviceQueue;
import com.b.a.request.BaseRequest;
import com.b.a.request.CodeRequest;
import com.b.a.request.RequestType;
import com.b.a.request.response.CodeResponse;

class UnlockCodeWebservice extends BaseWebservice implements Task {

	/**
	 * Construction fails on a null offer or status; inside run that exception is caught and
	 * reported as UNEXPECTED_ERROR.
	 */
	static class UnlockCodeResult {
		public Offer contents;
		public ResponseStatus status;

		public UnlockCodeResult(Offer offer, ResponseStatus status) {
			if(offer == null) {
				throw new NullPointerException("contents==null");
			}
			if(status == null) {
				throw new NullPointerException("status==null");
			}
			this.contents = offer;
			this.status = status;
		}
	}

	interface UnlockCodeListener {
		void onSuccess(final UnlockCodeResult status);

		void onFailure(final RedeemError error, final Infos infos);
	}

	private UnlockCodeListener listener;
	private String code;

	protected UnlockCodeWebservice(final Context context, final String code, final UnlockCodeListener listener) throws MalformedURLException {
		super(context, HttpMethod.POST, "https://ws.acme.example/a/1.0/p/%s/%s", code);
		if (listener == null) {
			throw new NullPointerException("Null listener");
		}
		this.code = code;
		this.listener = listener;
	}

	@Override
	protected List<BaseRequest> buildRequests() {
		List<BaseRequest> requests = new ArrayList<BaseRequest>(1);
		requests.add(new CodeRequest(context, code, false));
		return requests;
	}

	@Override
	public void run() {
		try {
            Logger.debug("unlock code webservice started for code : " + code);
			JSONObject apiResponse;
			try {
				apiResponse = sendRequest();
			} catch (WebserviceException e) {
				Logger.error("Error on UnlockCodeWebservice : " + e.getType().toString(), e.getCause());
				// Same mapping as the sibling services: only three types get their own
				// RedeemError, and the rest become UNEXPECTED_ERROR, all with null Infos.
				switch (e.getType()) {
					case DEACTIVATED_API_KEY:
						listener.onFailure(RedeemError.DEACTIVATED_API_KEY, null);
						break;
					case INVALID_API_KEY:
						listener.onFailure(RedeemError.INVALID_API_KEY, null);
						break;
					case NETWORK_ERROR:
						listener.onFailure(RedeemError.NETWORK_ERROR, null);
						break;
					default:
						listener.onFailure(RedeemError.UNEXPECTED_ERROR, null);
						break;
				}
				return;
			}
			parseResponse(apiResponse);
			CodeResponse codeResponse = getResponse(CodeResponse.class, RequestType.CODE);
			if (codeResponse == null) {
				throw new NullPointerException("Missing code response");
			}

			if (codeResponse.getStatus() == ResponseStatus.ERROR) {
				listener.onFailure(RedeemError.UNEXPECTED_ERROR, codeResponse.getInfos());
			} else if (codeResponse.getStatus() == ResponseStatus.INVALID) {
				listener.onFailure(RedeemError.INVALID_CODE, codeResponse.getInfos());
			} else if (codeResponse.getStatus() == ResponseStatus.CONDITIONAL) {
				// A CONDITIONAL reply with no conditions cannot be checked, so it is reported as
				// UNEXPECTED_ERROR with the server's Infos.
				if(!codeResponse.hasConditions()) { // Conditional but no conditions
					Logger.error("Unlockcode webservice didn't provide conditions for code : " + code + " with status " + codeResponse.getStatus().toString());
					listener.onFailure(RedeemError.UNEXPECTED_ERROR, codeResponse.getInfos());
				} else {
					// The condition check is queued as its own job instead of running inline, with
					// singleUse false. Its success is rewrapped as an UnlockCodeResult with status
					// SUCCESS, and its failure is passed through with the same error and Infos. If
					// its constructor throws, the catch below reports UNEXPECTED_ERROR.
					WebserviceQueue.get(context).add(new CodeCallbackWebservice(context, code, false, new CodeCallbackListener() { // No single use

						@Override
						public void onSuccess(CodeCallbackResult status) {
							listener.onSuccess(new UnlockCodeResult(status.contents, ResponseStatus.SUCCESS));
						}

						@Override
						public void onFailure(String code, RedeemError error, Infos infos) {
							listener.onFailure(error, infos);
						}
					}, codeResponse.getConditions()));
				}
			} else {
				// Reached for any status not matched above, SUCCESS included; that status is
				// passed on unchanged in the result, and an offer is required.
				if(!codeResponse.hasOffer()) { // No offer, stop
					throw new IllegalStateException("A promo code must unlock at least 1 content");
				}
                Logger.debug("unlock code webservice ended");
				UnlockCodeResult result = new UnlockCodeResult(codeResponse.getOffer(), codeResponse.getStatus());
				listener.onSuccess(result);
			}
		} catch (Exception e) {
			// Catches parse errors, a missing response or offer, a failed CodeCallbackWebservice
			// construction and exceptions from the listener's own onSuccess, all reported as
			// UNEXPECTED_ERROR with no Infos.
			Logger.error("Error while reading UnlockCodeWebservice response", e);
			listener.onFailure(RedeemError.UNEXPECTED_ERROR, null);
		}
	}

	/**
	 * Appending the code gives each redeemed code its own service name.
	 */
	@Override
	public String getWebserviceName() {
		return "Acme/unlockcodews/" + code;
	}

	/**
	 * Configuration keys below use the ws.code prefix, unlike the ws.callback and ws.codecallback
	 * sibling services.
	 */
	@Override
	protected String getPropertyName() {
		return "ws.code.property";
	}

	@Override
	protected String getPatternName() {
		return "ws.code.pattern";
	}

	@Override
	protected String getGetCryptorTypeKey() {
		return "ws.code.getcryptor.type";
	}

	@Override
	protected String getGetCryptorModeKey() {

		return "ws.code.getcryptor.mode";
	}

	@Override
	protected String getPostCryptorTypeKey() {

		return "ws.code.postcryptor.type";
	}

	@Override
	protected String getReadCryptorTypeKey() {

		return "ws.code.readcryptor.type";
	}

	@Override
	protected String getConnectTimeoutKey() {

		return "ws.code.connect.timeout";
	}

	@Override
	protected String getReadTimeoutKey() {

		return "ws.code.read.timeout";
	}

	@Override
	protected String getRetryKey() {

		return "ws.code.retry";
	}

}
