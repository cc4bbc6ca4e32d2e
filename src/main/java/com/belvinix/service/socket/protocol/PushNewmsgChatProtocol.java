/*
 * Reads a command "302" chat push and sends no body. The sender fields sit inside "data", which is
 * held as a JSON string and parsed again before "from", "nick" and "sex" are read.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 即时聊天
 * 
 */
public class PushNewmsgChatProtocol implements Protocol {
  
    public String fromUid = "";
    public String nick = "";
    /**
     * Defaults to 0, unlike ChatProtocol, whose sex starts at 1.
     */
    public int sex;

    @Override
    public String getCmd() {
        return "302";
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

	@Override
	public void parseBinary(String jsonData) {
		try {
			Log.i("alex-test", "PushNewmsgChatProtocol:" + jsonData);
			JSONObject obj = new JSONObject(jsonData);
			// A missing "data" key throws here, so the fields keep their defaults: "" for id and
			// nick and 0 for sex.
			String dataObj = obj.getString("data");
			JSONObject dd = new JSONObject(dataObj);

			if (dd.has("from")) {
				fromUid = dd.getString("from");
			}
			if (dd.has("nick")) {
				nick = dd.getString("nick");
			}
			if (dd.has("sex")) {
                sex = dd.getInt("sex");
            }
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
