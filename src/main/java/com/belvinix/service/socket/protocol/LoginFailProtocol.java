/*
 * Command "13" marker that carries no body and reads nothing: getContentData returns null and
 * parseBinary ignores its input.
 */
package com.belvinix.service.socket.protocol;

public class LoginFailProtocol implements Protocol {

    @Override
    public String getCmd() {
        return "13";
    }

    @Override
    public void parseBinary(String jsonData) {
    }

    @Override
    public byte[] getContentData() {
        return null;
    }

}
