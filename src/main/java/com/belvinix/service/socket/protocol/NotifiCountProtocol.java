/*
 * Reads unread-notification counters for command "135" and sends no body. parseBinary pulls six
 * per-category counts out of the "data" value, and the getters return them. Each counter starts at
 * 0 and keeps its previous value when its key is absent from a packet.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import org.json.JSONObject;

public class NotifiCountProtocol implements Protocol {

	@Override
	public String getCmd() {
		return "135";
	}

	@Override
	public byte[] getContentData() {
		return null;
	}
	
	protected int sysNum = 0;
	protected int inviteNum = 0;
	protected int questionNum = 0;
	protected int chatNum = 0;
	protected int likeNum = 0;
	protected int discussNum = 0;
	
	public int getSysNum() {
		return sysNum;
	}
	
	public int getInviteNum() {
		return inviteNum;
	}
	
	public int getQuestionNum() {
		return questionNum;
	}
	
	public int getChatNum() {
		return chatNum;
	}
	
	public int getLikeNum() {
		return likeNum;
	}
	
	public int getDiscussNum() {
		return discussNum;
	}

	@Override
	public void parseBinary(String jsonData) {
		try {
			Log.i("alex-test", "notificountProtocol:"+jsonData);
			JSONObject obj = new JSONObject(jsonData);
			String jd = obj.getString("data");
			// The "data" value is taken as text and parsed again as its own JSON object before the
			// counts are read.
			JSONObject dataObj = new JSONObject(jd);
			if (dataObj.has("sys")) {
				sysNum = dataObj.getInt("sys");
			}
			if (dataObj.has("invite")) {
				inviteNum = dataObj.getInt("invite");
			}
			if (dataObj.has("question")) {
				questionNum = dataObj.getInt("question");
			}
			if (dataObj.has("chat")) {
				chatNum = dataObj.getInt("chat");
			}
			if (dataObj.has("like")) {
				likeNum = dataObj.getInt("like");
			}
			if (dataObj.has("discuss")) {
				discussNum = dataObj.getInt("discuss");
			}
		}catch (Exception e) {
			// Any failure, such as a count that cannot be read as an int, is printed and stops
			// parsing. Counters read before the failure keep their new values, and later counters
			// keep their old ones.
			e.printStackTrace();
		}

	}
}
