/*
 * Reads a command "308" reply push from top-level keys: sender id, nickname, sex and a type
 * number. It sends no body. Failures are printed, and the fields set before them remain.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 回复
 * 
 */
public class PushNewmsgReplyProtocol implements Protocol {
  
    public String fromUid = "";
    public String nick = "";
    public int sex;
    public int type;

    @Override
    public String getCmd() {
        return "308";
    }

    @Override
    public byte[] getContentData() {
        return null;
    }

    public String getUid() {
    	return fromUid;
    }

    public String getNick() {
    	return nick;
    }
    public int getSex() {
        return sex;
    }
    
    public int getType() {
    	return type;
    }

	@Override
	public void parseBinary(String jsonData) {
		try {
			Log.i("alex-test", "PushNewmsgReplyProtocol:" + jsonData);
			JSONObject dd = new JSONObject(jsonData);
			if (dd.has("from")) {
				fromUid = dd.getString("from");
			}
			if (dd.has("nick")) {
				nick = dd.getString("nick");
			}
			if (dd.has("sex")) {
                sex = dd.getInt("sex");
            }
			if (dd.has("type")) {
				// Unlike sex, type is read with optInt, so a non-numeric type becomes 0 while a
				// non-numeric sex throws.
				type = dd.optInt("type");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
