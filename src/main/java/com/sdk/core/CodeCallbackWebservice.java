/*
 * Checks whether a promo code's conditions are met by POSTing them together with the code and the
 * single-use flag. It then reports the unlocked offer or a failure through a CodeCallbackListener,
 * always passing the code along. A null listener, condition list or code is rejected at
 * construction, and the conditions are copied. run maps transport errors to a RedeemError with no
 * Infos. After parsing, it checks the conditional-code status: INVALID becomes MISMATCH_CONDITIONS
 * and any other non-SUCCESS status becomes UNEXPECTED_ERROR, both carrying the server's Infos. A
 * SUCCESS reply must carry an offer, which is delivered in a CodeCallbackResult.
 */
package com.sdk.core;

import android.content.Context;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.sdk.core.common.Condition;
import com.sdk.core.common.Logger;
import com.sdk.core.common.ResponseStatus;
import com.sdk.core.common.Task;
import com.sdk.core.common.Webservice.HttpMethod;
import com.sdk.core.common.Webservice.WebserviceException;
import com.b.a.request.BaseRequest;
import com.b.a.request.ConditionalCodeRequest;
import com.b.a.request.RequestType;
import com.b.a.request.response.ConditionalCodeResponse;

class CodeCallbackWebservice extends BaseWebservice implements Task {

	interface CodeCallbackListener {
		void onSuccess(final CodeCallbackResult status);

		void onFailure(final String code, final RedeemError error, final Infos infos);
	}

	/**
	 * Pairs the unlocked offer with the code; contents stays null until run fills it after
	 * checking that an offer exists.
	 */
	static final class CodeCallbackResult {
		protected Offer contents;
		protected String code;

		protected CodeCallbackResult(String code) {
			if (code == null) throw new NullPointerException("Null code");
			this.code = code;
		}
	}

	private CodeCallbackListener listener;
	private List<Condition> conditions;
	private String code;
	/**
	 * Passed unchanged into the ConditionalCodeRequest; UnlockCodeWebservice always sets it to
	 * false.
	 */
	private boolean singleUse;

	protected CodeCallbackWebservice(final Context context, String code, boolean singleUse, final CodeCallbackListener listener, final List<Condition> conditions) throws MalformedURLException {
		super(context, HttpMethod.POST, "https://ws.acme.example/a/1.0/ap/%s/%s", code);
		if (listener == null) {
			throw new NullPointerException("Null listener");
		}
		if (conditions == null) {
			throw new NullPointerException("Null conditions");
		}
		if (code == null) {
			throw new NullPointerException("Null code");
		}
		this.conditions = new ArrayList<Condition>();
		this.listener = listener;
		this.code = code;
		this.singleUse = singleUse;
		this.conditions.addAll(conditions);
	}

	@Override
	protected List<BaseRequest> buildRequests() {
		List<BaseRequest> requests = new ArrayList<BaseRequest>(1);
		requests.add(new ConditionalCodeRequest(context, conditions, code, singleUse));
		return requests;
	}

	@Override
	public void run() {
		try {
            Logger.debug("code callback webservice started");
			JSONObject apiResponse = null;
			try {
				apiResponse = sendRequest();
			} catch (WebserviceException e) {
				Logger.error("Error on CallbackWebservice : " + e.getType().toString(), e.getCause());
				// Failures raised before any reply exists carry null Infos, since there is no
				// server response to take them from.
				switch (e.getType()) {
					case DEACTIVATED_API_KEY:
						listener.onFailure(code, RedeemError.DEACTIVATED_API_KEY, null);
						break;
					case INVALID_API_KEY:
						listener.onFailure(code, RedeemError.INVALID_API_KEY, null);
						break;
					case NETWORK_ERROR:
						listener.onFailure(code, RedeemError.NETWORK_ERROR, null);
						break;
					default:
						listener.onFailure(code, RedeemError.UNEXPECTED_ERROR, null);
						break;
				}
				return;
			}
			parseResponse(apiResponse);
			ConditionalCodeResponse conditionalResponse = getResponse(ConditionalCodeResponse.class, RequestType.CONDITIONAL_CODE);
			if (conditionalResponse == null) {
				throw new NullPointerException("Missing code conditional response");
			}
			// INVALID is checked first so that a conditions mismatch is told apart from every
			// other non-SUCCESS status, which falls to UNEXPECTED_ERROR.
			if (conditionalResponse.getStatus() == ResponseStatus.INVALID) {
				listener.onFailure(code, RedeemError.MISMATCH_CONDITIONS, conditionalResponse.getInfos());
				return;
			} else if(conditionalResponse.getStatus() != ResponseStatus.SUCCESS) {
				listener.onFailure(code, RedeemError.UNEXPECTED_ERROR, conditionalResponse.getInfos());
				return;
			}
			CodeCallbackResult result = new CodeCallbackResult(code);
			// A SUCCESS reply without an offer is treated as an error; the exception lands in the
			// catch below and is reported as UNEXPECTED_ERROR.
			if(!conditionalResponse.hasOffer()) { // No offer, stop
				throw new IllegalStateException("A promo code must unlock at least 1 content");
			}
			result.contents = conditionalResponse.getOffer();
            Logger.debug("code callback webservice ended");
			listener.onSuccess(result);
		} catch (Exception e) {
			// Also catches exceptions thrown by the listener's onSuccess, so a listener may see
			// onFailure after onSuccess.
			Logger.error("Error on CodeCallbackWebservice response reading", e);
			listener.onFailure(code, RedeemError.UNEXPECTED_ERROR, null);
		}
	}

	@Override
	public String getWebserviceName() {
		return "Acme/codecallbackws";
	}
	
	/**
	 * Configuration keys below use the ws.codecallback prefix, separate from the ws.callback and
	 * ws.code keys of the sibling services.
	 */
	@Override
	protected String getPropertyName() {
		return "ws.codecallback.property";
	}

	@Override
	protected String getPatternName() {
		return "ws.codecallback.pattern";
	}

	@Override
	protected String getGetCryptorTypeKey() {
		return "ws.codecallback.getcryptor.type";
	}

	@Override
	protected String getGetCryptorModeKey() {
		
		return "ws.codecallback.getcryptor.mode";
	}

	@Override
	protected String getPostCryptorTypeKey() {
		
		return "ws.codecallback.postcryptor.type";
	}

	@Override
	protected String getReadCryptorTypeKey() {
		
		return "ws.codecallback.readcryptor.type";
	}

	@Override
	protected String getConnectTimeoutKey() {
		
		return "ws.codecallback.connect.timeout";
	}

	@Override
	protected String getReadTimeoutKey() {
		
		return "ws.codecallback.read.timeout";
	}
	
	@Override
	protected String getRetryKey() {
		
		return "ws.codecallback.retry";
	}

}
