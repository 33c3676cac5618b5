/*
 * Wraps the string in a JSONTokener and parses one JSONObject from it; GetJSON has an empty body.
 */
package cn.ralrotra.client55216;

import cn.ralrotra.client55216.json.JSONObject;
import cn.ralrotra.client55216.json.JSONTokener;

public class CacheHandle {

    public static JSONObject GetJSONText(String jsonStr) throws Exception {
		JSONTokener jsonParser = new JSONTokener(jsonStr);  
		return new JSONObject(jsonParser); 
    }
	
	public static void GetJSON(){
		
	}
}
