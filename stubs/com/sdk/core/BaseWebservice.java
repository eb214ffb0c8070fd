// Stand-in for the redeem-code SDK's webservice base. It plays the licence server, which is not here:
// the requests are built, then refused as a server refuses an app with no API key. Nothing is sent.
package com.sdk.core;

import android.content.Context;

import com.b.a.request.BaseRequest;
import com.b.a.request.RequestType;
import com.b.a.request.response.BaseResponse;
import com.b.a.request.response.CodeResponse;
import com.b.a.request.response.ConditionalCodeResponse;
import com.b.a.request.response.ConditionalResponse;
import com.b.a.request.response.RestoreResponse;
import com.b.a.request.response.StartResponse;
import com.b.a.request.response.ValidationResponse;
import com.sdk.core.common.Logger;
import com.sdk.core.common.Webservice.HttpMethod;
import com.sdk.core.common.Webservice.WebserviceException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseWebservice {
	protected final Context context;
	private final List<BaseResponse> myResponses = new ArrayList<>();

	protected BaseWebservice(Context context, HttpMethod method, String urlPattern, String... parameters) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}
		this.context = context.getApplicationContext();
	}

	protected abstract List<BaseRequest> buildRequests();

	/** Builds the body of every request, then refuses: no API key exists, so the server takes no call. */
	protected JSONObject sendRequest() throws WebserviceException {
		JSONArray body = new JSONArray();
		try {
			for (BaseRequest request : buildRequests()) {
				body.put(request.toJson());
			}
		} catch (JSONException e) {
			throw new WebserviceException(WebserviceException.Type.SDK_ERROR, e);
		}
		Logger.debug("refused, no API key: " + body);
		throw new WebserviceException(WebserviceException.Type.INVALID_API_KEY, null);
	}

	/** Reads the server's "queries" array into one response per entry, by its "type". */
	protected void parseResponse(JSONObject response) throws JSONException {
		JSONArray queries = response.getJSONArray("queries");
		for (int i = 0; i < queries.length(); i++) {
			JSONObject q = queries.getJSONObject(i);
			switch (RequestType.valueOf(q.getString("type"))) {
				case CODE: myResponses.add(new CodeResponse(context, q)); break;
				case CONDITIONAL_CODE: myResponses.add(new ConditionalCodeResponse(context, q)); break;
				case CONDITIONAL: myResponses.add(new ConditionalResponse(context, q)); break;
				case RESTORE: myResponses.add(new RestoreResponse(context, q)); break;
				case START: myResponses.add(new StartResponse(context, q)); break;
				case VALIDATION: myResponses.add(new ValidationResponse(context, q)); break;
			}
		}
	}

	/** The first parsed response of that type, or null. */
	protected <T extends BaseResponse> T getResponse(Class<T> type, RequestType requestType) {
		for (BaseResponse r : myResponses) {
			if (r.getType() == requestType && type.isInstance(r)) return type.cast(r);
		}
		return null;
	}

	public abstract String getWebserviceName();

	protected abstract String getPropertyName();

	protected abstract String getPatternName();

	protected abstract String getGetCryptorTypeKey();

	protected abstract String getGetCryptorModeKey();

	protected abstract String getPostCryptorTypeKey();

	protected abstract String getReadCryptorTypeKey();

	protected abstract String getConnectTimeoutKey();

	protected abstract String getReadTimeoutKey();

	protected abstract String getRetryKey();
}
