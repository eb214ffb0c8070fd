/*
 * Sends one POST carrying the given conditions and reports the offers in the reply through a
 * CallbackListener. The constructor rejects a null listener or condition list and copies the
 * conditions, so later changes to the caller's list do not reach the request. run either maps a
 * WebserviceException to a RedeemError or parses the reply and collects the conditional response's
 * offers into a CallbackResult. Each outcome ends in one listener call, unless a listener callback
 * itself throws.
 */
package com.sdk.core;

import android.content.Context;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.sdk.core.common.Condition;
import com.sdk.core.common.Logger;
import com.sdk.core.common.Task;
import com.sdk.core.common.Webservice.HttpMethod;
import com.sdk.core.common.Webservice.WebserviceException;
import com.b.a.request.BaseRequest;
import com.b.a.request.ConditionalRequest;
import com.b.a.request.RequestType;
import com.b.a.request.response.ConditionalResponse;

class CallbackWebservice extends BaseWebservice implements Task {

	interface CallbackListener {
		void onSuccess(final CallbackResult status);

		void onFailure(final RedeemError error);
	}

	/**
	 * Holds the offers of one successful call; the list starts empty, so a reply with no offers
	 * still yields a usable result.
	 */
	static final class CallbackResult {
		protected List<Offer> contents;

		CallbackResult() {
			contents = new ArrayList<Offer>();
		}
	}

	private CallbackListener listener;
	private List<Condition> conditions;

	protected CallbackWebservice(final Context context, final CallbackListener listener, final List<Condition> conditions) throws MalformedURLException {
		super(context, HttpMethod.POST, "https://ws.acme.example/a/1.0/a/%s");
		if (listener == null) {
			throw new NullPointerException("Null listener");
		}
		if (conditions == null) {
			throw new NullPointerException("Null conditions");
		}
		this.conditions = new ArrayList<Condition>();
		this.listener = listener;
		this.conditions.addAll(conditions);
	}

	@Override
	protected List<BaseRequest> buildRequests() {
		// Exactly one request is built, and run reads its reply back under
		// RequestType.CONDITIONAL.
		List<BaseRequest> requests = new ArrayList<BaseRequest>(1);
		requests.add(new ConditionalRequest(context, conditions));
		return requests;
	}

	@Override
	public void run() {
		try {
            Logger.debug("callback webservice started");
			JSONObject apiResponse;
			try {
				apiResponse = sendRequest();
			} catch (WebserviceException e) {
				Logger.error("Error on CallbackWebservice : " + e.getType().toString(), e.getCause());
				// Only three exception types get their own RedeemError; any other type is reported
				// as UNEXPECTED_ERROR.
				switch (e.getType()) {
					case DEACTIVATED_API_KEY:
						listener.onFailure(RedeemError.DEACTIVATED_API_KEY);
						break;
					case INVALID_API_KEY:
						listener.onFailure(RedeemError.INVALID_API_KEY);
						break;
					case NETWORK_ERROR:
						listener.onFailure(RedeemError.NETWORK_ERROR);
						break;
					default:
						listener.onFailure(RedeemError.UNEXPECTED_ERROR);
						break;
				}
				// apiResponse is unassigned on this path, so run must stop here after reporting
				// the failure.
				return;
			} 
			parseResponse(apiResponse);

			CallbackResult result = new CallbackResult();
			ConditionalResponse conditionalResponse = getResponse(ConditionalResponse.class, RequestType.CONDITIONAL);
			// A missing response is turned into an exception, so the catch below reports it as
			// UNEXPECTED_ERROR instead of passing an empty result.
			if (conditionalResponse == null) {
				throw new NullPointerException("Missing conditional response");
			}
			result.contents.addAll(conditionalResponse.getOffers());
			Logger.debug("callback webservice ended");
			listener.onSuccess(result);
		} catch (Exception e) {
			// Also reached when onSuccess itself throws, in which case the listener receives
			// onFailure after onSuccess.
			Logger.error("Error on CallbackWebservice response reading", e);
			listener.onFailure(RedeemError.UNEXPECTED_ERROR);
		}
	}

	@Override
	public String getWebserviceName() {
		return "Acme/callbackws";
	}
	
	/**
	 * Configuration keys below use the ws.callback prefix, which keeps them apart from the
	 * ws.codecallback and ws.code keys of the sibling services.
	 */
	@Override
	protected String getPropertyName() {
		return "ws.callback.property";
	}

	@Override
	protected String getPatternName() {
		return "ws.callback.pattern";
	}

	@Override
	protected String getGetCryptorTypeKey() {
		return "ws.callback.getcryptor.type";
	}

	@Override
	protected String getGetCryptorModeKey() {
		
		return "ws.callback.getcryptor.mode";
	}

	@Override
	protected String getPostCryptorTypeKey() {
		
		return "ws.callback.postcryptor.type";
	}

	@Override
	protected String getReadCryptorTypeKey() {
		
		return "ws.callback.readcryptor.type";
	}

	@Override
	protected String getConnectTimeoutKey() {
		
		return "ws.callback.connect.timeout";
	}

	@Override
	protected String getReadTimeoutKey() {
		
		return "ws.callback.read.timeout";
	}
	
	@Override
	protected String getRetryKey() {
		
		return "ws.callback.retry";
	}

}
