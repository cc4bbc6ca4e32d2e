/*
 * Reads a command "306" comment push from top-level keys: sender id, nickname, sex, a type number
 * and the reply text. It sends no body. It reads with optString and optInt, so a value of the
 * wrong kind gives "" or 0 instead of throwing.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 评论
 * 
 */
public class PushNewmsgCommentProtocol implements Protocol {
  
    public String fromUid = "";
    public String nick = "";
    public int sex;
    public int type;
    /**
     * Stays null, not "", when no packet has carried a "replay" key.
     */
    public String replayContent;

    @Override
    public String getCmd() {
        return "306";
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
    
    public String getContent() {
    	return replayContent;
    }

	@Override
	public void parseBinary(String jsonData) {
				
		try {
			Log.i("alex-test", "PushNewmsgCommentProtocol:" + jsonData);
			JSONObject dd = new JSONObject(jsonData);
			if (dd.has("from")) {
				fromUid = dd.optString("from");
			}
			if (dd.has("nick")) {
				nick = dd.optString("nick");
			}
			if (dd.has("sex")) {
                sex = dd.optInt("sex");
            }
			if (dd.has("type")) {
				// optInt yields 0 when "type" is present but not numeric.
				type = dd.optInt("type");
			}
			if (dd.has("replay")) {
			    replayContent = dd.optString("replay");
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}
				

	}

}
