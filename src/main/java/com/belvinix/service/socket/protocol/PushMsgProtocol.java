/*
 * Handles a push notice. getContentData always sends a fixed command-501 JSON body. parseBinary
 * takes cmd from the reply and the push text from the "content" key inside the "data" value.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

public class PushMsgProtocol implements Protocol {
	
	private String cmd;
	private String pushInfo;

	
    public PushMsgProtocol() { }

	@Override
	public String getCmd() {
		// Returns null until parseBinary has read a "cmd" key.
		return cmd;
	}

	@Override
	public byte[] getContentData() {
		String str = "{\"cmd\":501,\"data\":\"pushMsg\"}";
        return str.getBytes();
	}
	

	public String getPushInfo() {
		return pushInfo;
	}

	@Override
	public void parseBinary(String jsonData) {
		try {
			Log.i("alex-test", "pushMsgProgocal:" + jsonData);
			JSONObject obj = new JSONObject(jsonData);
			cmd = obj.getString("cmd");
			String dataObj = obj.getString("data");
			// "data" arrives as a JSON string and is parsed a second time. If any step fails, the
			// fields set earlier in the same call remain.
			JSONObject dd = new JSONObject(dataObj);
			pushInfo = dd.getString("content");
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
