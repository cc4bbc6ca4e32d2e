/*
 * Heartbeat packet for command "14". getContentData always returns the same fixed JSON body, and
 * parseBinary only logs what the server sends back.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

public class HeartbeatProtocol implements Protocol {

    @Override
    public String getCmd() {
        return "14";
    }

    @Override
    public void parseBinary(String jsonData) {
    	try {
        Log.i("alex-test", "HeartbeatProtocol:"+jsonData);
    	}catch (Exception e) {}
    }

    @Override
    public byte[] getContentData() {
        // A new byte array is built from the constant text on each call.
        String str = "{\"cmd\":14,\"data\":\"hello-alex\"}";
        return str.getBytes();
    }

}
