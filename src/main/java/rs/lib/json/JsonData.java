/*
 * Holds a JSONObject and batches change notifications through a DeferredAction. invalidate, apply
 * and cancel are passed straight to that action. When the action fires, it runs doValidate, the
 * subclass hook, and then dispatches onChange with null. After dispose the action field is null,
 * so these forwarding methods must not be called again.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;

public class JsonData {

	public Signal onChange = new Signal();

	protected JSONObject myJson = new JSONObject();

	/***********************************************************************************
	 * Private fields
	 ***********************************************************************************/
	private DeferredAction myValidateAction;

	/***********************************************************************************
	 * Constructor
	 ***********************************************************************************/
	public JsonData() {
		// validate is declared further down, but field initializers run before the constructor
		// body, so it is already non-null when it is passed here.
		myValidateAction = new DeferredAction(validate, "XmlData.validate()");
	}

	public void dispose() {
		myValidateAction.dispose();
		myValidateAction = null;
	}

	public void setJson(JSONObject json) {
		myJson = json;
	}

	public JSONObject getJson() {
		return myJson;
	}

	/***********************************************************************************
	 * Implementation
	 ***********************************************************************************/
	protected void doValidate() {
	}

	/***********************************************************************************
	 * Private
	 ***********************************************************************************/
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			// doValidate runs before the dispatch so that onChange listeners see the validated
			// state.
			doValidate();
			onChange.dispatch(null);
		}
	};

	/***********************************************************************************
	 * methods
	 ***********************************************************************************/
	public void apply() {
		myValidateAction.apply();
	}

	public void cancel() {
		myValidateAction.cancel();
	}

	public void invalidate() {
		myValidateAction.invalidate();
	}

	@Override
	public String toString() {
		// myJson can be null after setJson(null), and in that case this returns null instead of
		// formatting.
		return myJson == null ? null : JsonUtil.format(myJson);
	}

}
