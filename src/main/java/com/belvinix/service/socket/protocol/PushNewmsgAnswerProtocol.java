/*
 * Reads a command "305" new-message push and keeps the sender id, nickname and sex, sending no
 * body. The keys are read from the top level of the JSON rather than from a "data" value.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 问答
 * 
 */
public class PushNewmsgAnswerProtocol implements Protocol {
  
    /**
     * Stays "" until a parsed packet contains "from", and keeps its last value when a later packet
     * lacks it.
     */
    public String fromUid = "";
    public String nick = "";
    public int sex;

    @Override
    public String getCmd() {
        return "305";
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
			Log.i("alex-test", "PushNewmsgAnswerProtocol:" + jsonData);
			JSONObject dataObj = new JSONObject(jsonData);

			if (dataObj.has("from")) {
				fromUid = dataObj.getString("from");
			}
			if (dataObj.has("nick")) {
				nick = dataObj.getString("nick");
			}
			if (dataObj.has("sex")) {
                // getInt throws when "sex" cannot be read as an int. The exception is printed, and
                // the fields set before it remain.
                sex = dataObj.getInt("sex");
            }
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
