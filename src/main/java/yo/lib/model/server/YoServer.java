/*
 * Process-wide holder for the weather server's base URL, a parameter array and URL helpers.
 * instantiate creates the single instance, and geti returns it, or null before instantiate has
 * run. findServerSideError turns an "error" node in a script response into an Exception whose
 * message reads "id=<id>, <text>", and returns null when no error node is present.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.IndexedArray;
import rs.lib.json.JsonUtil;

public class YoServer {

	
	public int version = 0;
	
	private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
	private IndexedArray myParams;
	private String myServerUrl;
	public String locationServerUrl;

	
	private static final String TEST_SERVER_URL = "http://test.skyapp.example";

    private static YoServer ourInstance;

    /**
     * A second call throws an Error instead of replacing the instance.
     */
    public static YoServer instantiate(String serverUrl) {


        if (ourInstance != null) throw new Error("Singleton can only be accessed through Singleton.getInstance()");

        ourInstance = new YoServer(serverUrl);
        return ourInstance;
    }

    public YoServer(String serverUrl) {
        // A null URL falls back to the test server constant.
        myServerUrl = serverUrl == null ? TEST_SERVER_URL : serverUrl;
        myParams = new IndexedArray();
	}
	
	public static Exception findServerSideError(JSONObject scriptResponse) {
		Exception result = null;
		if (scriptResponse.has("error")) {
			JSONObject err = JsonUtil.getJson(scriptResponse, "error");		
			String errMsg = JsonUtil.getAttribute(err, "$t");
			String errId = JsonUtil.getAttribute(err, "id");
			errMsg = "id=" + errId + ", " + errMsg;
			result = new Exception(errMsg);
		}
		return result;
	}
	
	public String getServerUrl() {
		return myServerUrl;
	}
	
	public String getServerName() {
		String str = myServerUrl;
		String httpProtStr = "http://"; 
		int index = str.indexOf(".skyapp.example");
		if (index != -1) str = str.substring(0, index);
		index = str.indexOf(httpProtStr);
		if (index != -1)
			str = str.substring(httpProtStr.length());
		return str;
	}
	
	public String getServerScriptUrl() {
		return myServerUrl + SCRIPT_PATH;
	}
	
	public IndexedArray getParams() {
		return myParams;
	}
	
	public static YoServer geti() {
		return ourInstance;
	}
	
}
