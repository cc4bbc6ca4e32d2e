/*
 * Reads a command "307" like push from top-level keys: sender id, nickname, sex and a type number.
 * It sends no body. It reads with getString and getInt, so a non-numeric "sex" or "type" throws,
 * is printed, and leaves the remaining fields unread.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 赞
 * 
 */
public class PushNewmsgLikeProtocol implements Protocol {
  
    public String fromUid = "";
    public String nick = "";
    public int sex;
    public int type;

    @Override
    public String getCmd() {
        return "307";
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
			Log.i("alex-test", "PushNewmsgLikeProtocol:" + jsonData);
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
				// type is read last, so when sex fails to parse, type keeps its previous value, 0
				// on a new instance.
				type = dd.getInt("type");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
