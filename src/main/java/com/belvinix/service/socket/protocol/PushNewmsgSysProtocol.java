/*
 * Reads a command "303" official-message push and sends no body. Content, time and message id
 * arrive under the short keys "c", "t" and "iid", and are read with opt methods, so wrong types
 * give "" or 0. After parsing, fromUid is replaced by a fixed sender id whatever "from" held.
 * Exceptions are discarded without logging.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

/**
 * 新消息推送 -- 官方消息
 * 
 */
public class PushNewmsgSysProtocol implements Protocol {

    private String fromUid = "";
    private String nick = "";
    private int sex;
    private String content = "";
    /**
     * Holds milliseconds, and stays 0 until a packet with "t" arrives.
     */
    private long time;
    private String msgid =  "";

    @Override
    public String getCmd() {
        return "303";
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

    public String getContent() {
        return content;
    }
    public long getTimeStamp() {
        return time;
    }
    public String getMsgid() {
        return msgid;
    }

	@Override
	public void parseBinary(String jsonData) {
	    try {
    	    Log.i("alex-test", "PushNewmsgSysProtocol:" + jsonData);
            JSONObject dataObj = new JSONObject(jsonData);
            if (dataObj.has("from")) {
                fromUid = dataObj.optString("from");
            }
            if (dataObj.has("nick")) {
                nick = dataObj.optString("nick");
            }
            if (dataObj.has("sex")) {
                sex = dataObj.optInt("sex");
            }
            if (dataObj.has("c")) {
                content = dataObj.optString("c");
            }
            if (dataObj.has("t")) {
                // The value is multiplied from seconds to milliseconds, e.g. t = 12 gives 12000. A
                // non-numeric "t" makes optLong return 0, so time becomes 0.
                time = dataObj.optLong("t") * 1000;
            }
            if (dataObj.has("iid")) {
                msgid = dataObj.optString("iid");
            }
            // 官方消息的发送者固定
            fromUid = "10001";
	    } catch (Exception e) {
	    }
	}
}
