/*
 * Contract for one socket command: getCmd names the command, getContentData supplies the bytes to
 * send, and parseBinary reads a received JSON text.
 */
package com.belvinix.service.socket.protocol;

/**
 * socket通信用的协议.
 * 
 */
public interface Protocol {

    String getCmd();
    
    byte[] getContentData();
    
    void parseBinary(String jsonData);
}
