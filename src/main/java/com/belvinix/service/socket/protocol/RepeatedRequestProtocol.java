/*
 * Reads a reply whose "data" object holds "code" and "msg". A JSON failure sets code to -1 and msg
 * to the exception text, so callers can test code instead of catching. This class does not assign
 * contentData or cmd, so their getters return whatever other code has set in the protected fields.
 */
package com.belvinix.service.socket.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class RepeatedRequestProtocol implements Protocol {

    protected byte[] contentData;
    protected int code;
    protected String msg;
    protected String cmd;

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public byte[] getContentData() {
        return contentData;
    }

    @Override
    public void parseBinary(String jsonData) {
        try {
            JSONObject pJson = new JSONObject(jsonData);
            JSONObject pData = pJson.getJSONObject("data");
            // code is read before msg. If "msg" is missing, the reply is marked as failed
            // in the catch below.
            code = pData.getInt("code");
            msg = pData.getString("msg");
        } catch (JSONException e) {
            // -1 marks a failed parse. For example, a reply without "data" gives code -1, with msg
            // holding the exception message.
            code = -1;
            msg = e.getMessage();
        }
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
