/*
 * Turns a command "62" reply that carries stored offline messages into a list of ChatProtocol
 * objects, and sends no body itself. parseBinary empties chats and then creates one ChatProtocol
 * per entry in the first contact's "con" array. Each entry takes that contact's uid and nick as
 * its sender and the current user's uid as its receiver.
 */
package com.belvinix.service.socket.protocol;

import com.belvinix.service.AppServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  已经获取的离线消息
 */
public class OfflineMessageProtocol implements Protocol {

	public List<ChatProtocol> chats = new ArrayList<ChatProtocol>();
	
	@Override
	public String getCmd() {
		return "62";
	}

	@Override
	public byte[] getContentData() {
		return null;
	}

	@Override
	public void parseBinary(String jsonData) {
		chats.clear();
		// The receiver id is read once from the current user and shared by all messages built in
		// this call.
		String myId = AppServices.getInstance(null).getUserManager().getCurrentUser().uid;
		try {
			JSONObject json = new JSONObject(jsonData);
			JSONObject data = json.getJSONObject("data");

			JSONArray msg = data.getJSONArray("msg");
			// Only index 0 of "msg" is read, and an empty array leaves chats empty.
			if(msg.length() > 0) {
			    JSONObject contact = msg.getJSONObject(0);
			    JSONArray con = contact.getJSONArray("con");
			    for(int i=0; i < con.length(); i++) {
			        JSONObject message = con.getJSONObject(i);
			        ChatProtocol cp = new ChatProtocol();
			        cp.setFromUid(contact.getString("uid"));
			        cp.setFromNick(contact.getString("nick"));
			        cp.setToUid(myId);
			        cp.setChatmsg(message.getString("content"));
			        // stime is stored as received, without the "000" suffix that
			        // ChatProtocol.parseBinary appends.
			        cp.setTime(message.getString("stime"));
			        cp.setMsgType(message.getString("msgtype"));
			        if(message.has("msgid")) {
			        	cp.setMsgId(message.getString("msgid"));
			        	// Any message that has "msgid" also needs "attachmentdata". Without it,
			        	// getString throws, the catch ends the loop, and only the messages added
			        	// before it remain.
			        	cp.setAttachmentdata(message.getString("attachmentdata"));
			        }
			        chats.add(cp);
			    }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
