/*
 * Reads a command "304" question push and keeps the sender id, nickname and sex from top-level
 * keys, sending no body. A failure while parsing is printed, and the fields set before it remain.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 提问
 * 
 */
public class PushNewmsgQuestionProtocol implements Protocol {
  
    public String fromUid = "";
    public String nick = "";
    public int sex;

    @Override
    public String getCmd() {
        return "304";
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
			Log.i("alex-test", "PushNewmsgQuestionProtocol:" + jsonData);
			JSONObject dd = new JSONObject(jsonData);

			if (dd.has("from")) {
				fromUid = dd.getString("from");
			}
			if (dd.has("nick")) {
				nick = dd.getString("nick");
			}
			if (dd.has("sex")) {
                // A non-numeric "sex" throws here, after fromUid and nick have already been
                // updated.
                sex = dd.getInt("sex");
            }
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
