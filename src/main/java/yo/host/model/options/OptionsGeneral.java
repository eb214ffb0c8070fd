/*
 * Reads and writes general app settings as attributes of the shared JSON object from
 * Options.geti().getJson(), and each getter supplies its own default when the attribute is absent.
 * Every setter except setLaunchCount calls Options.geti().invalidate() after writing, so the
 * shared options object learns of the change. The parallax and fun flags sit in nested child
 * objects that only the setters ask to create. The rating-prompt state combines a GMT click time,
 * a seen flag and a launch-count threshold.
 */
package yo.host.model.options;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

public class OptionsGeneral {
	public static boolean isTutorialComplete(){
		return JsonUtil.getBoolean(getNode(), "tutorialComplete", false);		
	}
	
	public static void setTutorialComplete(boolean b){
		JsonUtil.setAttribute(getNode(), "tutorialComplete", b);
		Options.geti().invalidate();
	}
	
	public static boolean isTutorialInspectorComplete(){
		return JsonUtil.getBoolean(getNode(), "tutorialInspectorComplete", false);		
	}
	
	public static void setTutorialInspectorComplete(boolean b){
		JsonUtil.setAttribute(getNode(), "tutorialInspectorComplete", b);
		Options.geti().invalidate();
	}
	
	public static boolean wasHudSwipedDown(){
		return JsonUtil.getBoolean(getNode(), "wasHudSwipedDown", false);
	}

	public static void markHudSwipedDown(){
		// Returns early when the flag is already set, so a repeated swipe neither rewrites the
		// attribute nor triggers another invalidate.
		if (wasHudSwipedDown()) return;
		JsonUtil.setAttribute(getNode(), "wasHudSwipedDown", true);
		Options.geti().invalidate();
	}
	
	public static boolean wasHudSwipedUp(){
		return JsonUtil.getBoolean(getNode(), "wasHudSwipedUp", false);
	}

	public static void markHudSwipedUp(){
		// Same early return as markHudSwipedDown, so the flag is written and invalidated at most
		// once while it stays set.
		if (wasHudSwipedUp()) return;
		JsonUtil.setAttribute(getNode(), "wasHudSwipedUp", true);
		Options.geti().invalidate();
	}
		
	public static boolean isStatusBarVisible() {
		// Defaults to true, so a fresh options node shows the status bar until it is turned off.
		return JsonUtil.getBoolean(getNode(), "showStatusBar", true);
	}
	
    public static void setStatusBarVisible(boolean value) {
    	JsonUtil.setAttribute(getNode(), "showStatusBar", value);		
		Options.geti().invalidate();
    }
    
    public static Date getRateClickedGmt(){
    	// The default is a null string, and it is handed to the parser when no click was ever
    	// recorded.
    	return TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(getNode(), "rateClickedGmt", (String)null));
    }
    
    public static void setRateClickedGmt(){
    	// Stores the current GMT time as an ISO date-and-time string, the same format
    	// getRateClickedGmt parses back.
    	String isoTime = TimeUtil.formatIsoDateAndTime(TimeUtil.createGmt());
    	JsonUtil.setAttribute(getNode(), "rateClickedGmt", isoTime);
		Options.geti().invalidate();
    }
    
    public static boolean isRateClickedExpired(){
    	Date rateGmt = getRateClickedGmt();
    	if (rateGmt != null) {
    		// 24 * 3600000 is 86,400,000 ms, one day. A click 25 hours ago gives 90,000,000 ms and
    		// counts as expired; a click 23 hours ago does not.
    		long msecs = TimeUtil.createGmt().getTime() - rateGmt.getTime();
    		boolean res = msecs > 24 * 3600000;
    		return res;
    	}
    	// No stored click time counts as not expired.
    	return false;
    }
    
    public static boolean isRateOfferSeen(){
    	return JsonUtil.getBoolean(getNode(), "rateOfferSeen", false);
    }
    
    public static void setRateOfferSeen(boolean flag){
    	JsonUtil.setAttribute(getNode(), "rateOfferSeen", flag);
		Options.geti().invalidate();
    }
    
    public static void setNextRateOfferLaunchCount(int launchCount){
    	JsonUtil.setAttribute(getNode(), "nextRateOfferLaunchCount", launchCount);
		Options.geti().invalidate();
    }
    
    public static int getNextRateOfferLaunchCount () {
    	// When no threshold has been stored, 30 is returned.
    	return JsonUtil.getInt(getNode(), "nextRateOfferLaunchCount", 30);
    }
    
    public static void setLandscapeWasSelected () {
    	JsonUtil.setAttribute(getNode(), "landscapeWasSelected", true);
    	Options.geti().invalidate();
    }
    
    public static boolean isShowUnlimitedVsFreeAlert() {
    	return JsonUtil.getBoolean(getNode(), "showUnlimitedVsFreeAlert", true);
    }

    public static void setShowUnlimitedVsFreeAlert(boolean value) {
    	JsonUtil.setAttribute(getNode(), "showUnlimitedVsFreeAlert", value);
		Options.geti().invalidate();
    }
    
    public static boolean isShowExternalStorageAlert() {
    	return JsonUtil.getBoolean(getNode(), "showExternalStorageAlert", true);
    }

    public static void setShowExternalStorageAlert(boolean value) {
    	JsonUtil.setAttribute(getNode(), "showExternalStorageAlert", value);
		Options.geti().invalidate();
    }
    
    public static boolean isParallaxEnabled() {
    	return JsonUtil.getBoolean(JsonUtil.getJson(getNode(), "parallax"), "enabled", true);
    }

    public static void setParallaxEnabled(boolean value) {
    	// Passes true so the parallax child object exists before enabled is written; the getter
    	// uses the two-argument form.
    	JsonUtil.setAttribute(JsonUtil.getJson(getNode(), "parallax", true), "enabled", value);
		Options.geti().invalidate();
    }
    
    public static int getLaunchCount()
    {
        return JsonUtil.getInt(getNode(), "launchCount", 0);
    }
    
    public static void setLaunchCount(int count) {
    	// Unlike the other setters, no invalidate follows this write.
    	JsonUtil.setAttribute(getNode(), "launchCount", count);
    }

    public static int getGmtCorrectionMinutes(){
        return JsonUtil.getInt(getNode(), "gmtCorrectionMinutes", 0);    	
    }
   
    public static void setGmtCorrectionMinutes(int minutes){
    	JsonUtil.setAttribute(getNode(), "gmtCorrectionMinutes", minutes);
		Options.geti().invalidate();
    }

    public static Date getAppDestroyTimestamp() {
		return TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(getNode(), "appDestroyTimestamp", (String)null));
	}
	
	public static void setAppDestroyTimestamp(Date timestamp) {
    	JsonUtil.setAttribute(getNode(), "appDestroyTimestamp", TimeUtil.formatIsoDateAndTime(timestamp));
		Options.geti().invalidate();
	}
    
	
    public static boolean isImmersiveModeEnabled()
    {
    	return JsonUtil.getBoolean(getNode(), "immersiveMode", false);
    }
    
    public static void setImmersiveModeEnabled(boolean flag)
    {
    	JsonUtil.setAttribute(getNode(), "immersiveMode", flag);		
		Options.geti().invalidate();
    }
    
    public static boolean isFunEnabled()
    {
    	// Passes create=false so a read does not add a fun object; setFunEnabled passes true.
    	JSONObject funNode = getFunNode(false);
    	return JsonUtil.getBoolean(funNode, "enabled", true);
    }
    
    public static void setFunEnabled(boolean flag)
    {
    	JsonUtil.setAttribute(getFunNode(true), "enabled", flag);		
		Options.geti().invalidate();
    }
    
    private static JSONObject getFunNode(boolean create){
    	return JsonUtil.getJson(getNode(), "fun", create);
    }
    
	/**
	 * Each accessor resolves the node afresh through Options.geti() rather than caching it.
	 */
	private static JSONObject getNode(){
		return Options.geti().getJson();
	}
}
