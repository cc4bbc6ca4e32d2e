/*
 * Stands for the command "54" acknowledgement that the server sends after a connection.
 * parseBinary reads nothing, and getContentData always throws, so an instance is only for
 * receiving.
 */
package com.belvinix.service.socket.protocol;

/**
 * 连接成功后 收到服务器响应的连接成功确认包
 * 
 */
public class ServerConnectAcknowledgementProtocol implements Protocol {

    @Override
    public String getCmd() {
        return "54";
    }

    @Override
    public byte[] getContentData() {
        throw new RuntimeException("no content for this protocol");
    }

    @Override
    public void parseBinary(String jsonData) {
        
    }

}
