package com.belvinix.service.chat;

/**
 * Marker type for the chat contacts handed out by the contact manager.
 */
public interface ChatContactSource {

}
