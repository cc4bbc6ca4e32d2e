/*
 * Request for offline messages that sends a fixed command-62 body, the same command number that
 * OfflineMessageProtocol parses. parseBinary ignores its input.
 */
package com.belvinix.service.socket.protocol;

/**
 * 发送此协议去请求离线消息
 * 
 */
public class RequestOfflineMessageProtocol implements Protocol {

    @Override
    public String getCmd() {
        return "13";
    }

    @Override
    public void parseBinary(String jsonData) {
    }

    @Override
    public byte[] getContentData() {
        // The body carries no user data, and a new array is built on each call.
        String str = "{\"cmd\":62}";
        return str.getBytes();
    }

}
