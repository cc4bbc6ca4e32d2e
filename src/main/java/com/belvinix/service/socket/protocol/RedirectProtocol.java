/*
 * Reads a redirect reply, keeping its "cmd" and storing the "data" text as redirectHost. The
 * constructor is package-private, so only classes in this package create instances. getContentData
 * always throws, so an instance only serves for receiving.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectProtocol implements Protocol{
	
	String cmd;
	String redirectHost;

	RedirectProtocol() {}

	@Override
	public String getCmd() {
		return cmd;
	}

	public String getRedirectHost() {
		return redirectHost;
	}

	@Override
	public void parseBinary(String jdata) {
		try {
			Log.i("jordan-test-protocol", jdata + "-----");
    		JSONObject obj = new JSONObject(jdata);
    		// "data" is read before "cmd", so a reply without "data" leaves cmd unset as well.
    		String dataObj = obj.getString("data");
    		cmd = obj.getString("cmd");
    		// The data text is stored exactly as received.
    		redirectHost = dataObj;

    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}

	@Override
	public byte[] getContentData() {
		throw new  RuntimeException("the method not implements");
	}

}
