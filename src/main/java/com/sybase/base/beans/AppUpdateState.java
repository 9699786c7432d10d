/*
 * Reads a flat JSON-like body into update-prompt fields by stripping quotes and braces, splitting
 * on commas, then on the first colon. A body containing the error-page text, or one left empty
 * after stripping, means no update; any other body sets updateAvailable even if no key matches.
 */
package com.sybase.base.beans;

public class AppUpdateState {
	
	public boolean updateAvailable = false;
	public boolean mandatory = true;
	public boolean showOK = true;
	public String okTitle = "";
	public String title = "";
	public String message = "";
	public String appid = "";

	public void setAppUpdateState(String jsonResponseBody) {
		
		if(jsonResponseBody.contains("Error page exception")) {
			updateAvailable = false;
		} else {
			// strip the JSON punctuation and read the key:value pairs
			String parsedJSONResponse = jsonResponseBody.replace("\"", "");
			parsedJSONResponse = parsedJSONResponse.replace("{", "");
			parsedJSONResponse = parsedJSONResponse.replace("}", "");
			
			if(parsedJSONResponse.length() > 0) {
				String []jsonVal = parsedJSONResponse.split(",");
				String [][]parsedJSONValues = new String[jsonVal.length][2];
				for( int i = 0 ; i < jsonVal.length ; i++ ) {
					// The limit of 2 keeps colons inside a value, so message:At 10:30 yields the
					// value At 10:30.
					parsedJSONValues[i] = jsonVal[i].split(":", 2);
					if (parsedJSONValues[i].length < 2) {
						// a fragment without a colon continues the previous value after a comma
						parsedJSONValues[i] = (i > 0)
								? new String[] { parsedJSONValues[i - 1][0], parsedJSONValues[i - 1][1] + "," + jsonVal[i] }
								: new String[] { jsonVal[i], "" };
					}
					
					// A continued fragment reuses the earlier key, so message:Hi, there matches
					// again and overwrites Hi with Hi, there. Keys are not trimmed, so whitespace
					// around one stops it matching.
					String key = parsedJSONValues[i][0];
					String value = parsedJSONValues[i][1];
					
					if ( key.equalsIgnoreCase("mandatory")) {
						// Any value other than true, ignoring case, gives false.
						mandatory = ( value.equalsIgnoreCase("true")) ? true : false;	
					}
					else if ( key.equalsIgnoreCase("showOK")) {
						showOK = ( value.equalsIgnoreCase("true")) ? true : false;	
					}
					else if ( key.equalsIgnoreCase("okTitle")) {
						okTitle = value;	
					}
					else if ( key.equalsIgnoreCase("title")) {
						title = value;	
					}
					else if ( key.equalsIgnoreCase("message")) {
						message = value;	
					}
					else if ( key.equalsIgnoreCase("appid")) {
						appid = value;	
					}
				}
				updateAvailable = true;
			}
			else {
				updateAvailable = false;
			}
		} 
	}
}
