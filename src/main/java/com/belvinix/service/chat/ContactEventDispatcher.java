package com.belvinix.service.chat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keys are contact uids. The key "receive_all_message" holds listeners that get events for every
 * contact.
 */
public class ContactEventDispatcher {
	
	protected Map<String, List<ContactEventListener>> listenersByContact = new HashMap<String, List<ContactEventListener>>();

	/**
	 * Returns the live map; callers read it without taking its lock.
	 */
	public Map<String, List<ContactEventListener>> getListeners(){
		
		return listenersByContact;
		
	}
	
	/**
	 * A null listener throws, a duplicate is ignored, and the result is always true.
	 */
	public  boolean  addListener(String contactID, ContactEventListener listener) {
		if (listener == null)
			throw new RuntimeException("listener can't be null");

		synchronized (listenersByContact) {
			List<ContactEventListener> lst = listenersByContact.get(contactID);
			if (lst == null) {
				lst = new LinkedList<ContactEventListener>();
				listenersByContact.put(contactID, lst);
			}

			if (!lst.contains(listener))
				lst.add(listener);
		}
		
		return true;
	}

	/**
	 * Removing a contact's last listener drops its key. If no key then remains, the whole
	 * map is cleared. Returns false only when the contact had no list.
	 */
	public boolean removeListener(ContactEventListener listener,String contactID) {
		boolean removeResult =false;
		synchronized (listenersByContact) {
			List<ContactEventListener> lst = listenersByContact.get(contactID);
			if (lst == null)
				return removeResult;

			lst.remove(listener);
			if (lst.size() == 0) {
				listenersByContact.remove(contactID);
				if (listenersByContact.size() == 0) {
					listenersByContact.clear();
				}
			}
			
			removeResult =true;
		
		
			return removeResult;
		}
	}



	/**
	 * Each event gets its own thread, so delivery is off the caller's thread. The order between
	 * separate events is not fixed.
	 */
	public void dispatchEvent(final ChatContact cc, final String event) {
		// Notify the listeners on a separate thread.
			new Thread(new Runnable() {
				public void run() {
					// Dispatches to the listeners of the contact of the event.
					synchronized (listenersByContact) {
						List<ContactEventListener> lst = listenersByContact.get(cc.getContactUid());
						if (lst != null)
							notifyListeners(lst, cc, event);

						// Dispatches to the listeners interested in all the contacts.
						lst = listenersByContact.get("receive_all_message");
						if (lst != null)
							notifyListeners(lst, cc, event);
					}
				}
			}).start();
	}

	protected void notifyListeners(List<ContactEventListener> lst, ChatContact cc, String eventName) {
		for (ContactEventListener el : lst)
			el.onContactEvent(cc, eventName);
	}

}
