package com.belvinix.service.chat;

/**
 * Listen to an event raised by a conversation contact.
 */
public interface ContactEventListener {

	/**
	 * Called on a background thread while the dispatcher's listener lock is held.
	 */
	void onContactEvent(ChatContact cc, String event);

}
