/*
 * Models one chat message of command "122" in both directions. parseBinary fills the sender,
 * receiver, text, time and metadata fields from the "data" object of an incoming JSON packet.
 * assemblSendChatJson builds the outgoing JSON text, which getContentData then returns as bytes.
 * The setters let other code, such as the offline-message parser, fill an instance without any
 * JSON. Values parsed from one packet stay on the object, so parsing a second packet into the same
 * instance keeps every value the second packet omits.
 */
package com.belvinix.service.socket.protocol;

import android.util.Log;

import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时聊天消息
 */
public class ChatProtocol implements Protocol {

    private String cmd;

    private String fromUid; // 发送者id

    private String fromNick; // 发送者昵称

    private String toUid; // 接收者

    private String chatmsg; // 消息内容

    private String time; // 发送时间

    private String ack; // 聊天确认收到

    private String avatar;

    private String msgType;  //消息类型

    /**
     * Set only by assemblSendChatJson, so getContentData returns null for an instance that has
     * only been parsed.
     */
    private String chatJson; // 用于发送的json
    
    private String msgId;

    private int code;
    
    private long keyId;
    
    /**
     * Starts at 1 and keeps that value when a parsed packet has no "sex" key.
     */
    private int sex = 1;
    
    @Override
    public String getCmd() {
        // The constant is also written into the cmd field, so that field holds "122" only after
        // getCmd has run once.
        cmd = "122";
        return cmd;
    }

    public ChatProtocol() { }

    public String getChatmsg() {
        return chatmsg;
    }

    public String getTime() {
        return time;
    }

    public String getFromNick() {
        return fromNick;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFromUid() {
        return fromUid;
    }

    public String getToUid() {
        return toUid;
    }

    @Override
    public byte[] getContentData() {
        // The bytes use the platform default charset.
        return chatJson == null ? null : chatJson.getBytes();
    }

    /**
     * 收到
     */
    @Override
    public void parseBinary(String jsonData) {
        try {
            Log.i("alex-test", "ChatProtocol:"+jsonData);
            // A JSONException is swallowed by the empty catch, so a malformed packet leaves every
            // field as it was before the call.
            JSONObject pJson = new JSONObject(jsonData);
            JSONObject detail = pJson.optJSONObject("data");
            // optString returns an empty string when "chatmsg" is absent, so chatmsg is
            // overwritten on every call, unlike the fields guarded by has().
            chatmsg = detail.optString("chatmsg");

            // 时间
            if (detail.has("time")) {
                time = detail.optString("time");
                // Appending three zeros turns a seconds value into millisecond text, e.g. "12"
                // becomes "12000".
                time += "000";
            }

            // 昵称
            if (detail.has("fromnick")) {
                fromNick = detail.optString("fromnick");
            }
            // 发送者
            if (detail.has("from")) {
                fromUid = detail.optString("from");
            }
            // 发给谁
            if (detail.has("to")) {
                toUid = detail.optString("to");
            }
            
            if(detail.has("iid")) {
            	msgId = detail.optString("iid");
            }

            if (detail.has("msgtype")) {
                msgType = detail.optString("msgtype");
            }

            if (detail.has("code")) {
                // optInt yields 0 when "code" is present but cannot be read as a number.
                code = detail.optInt("code");
            }
            
            // 头像
            if (detail.has("avatar")) {
                avatar = detail.optString("avatar");
            }
            if (detail.has("sex")) {
                sex = detail.optInt("sex");
            }
        } catch (JSONException e) {
        }
    }

    /**
     *  发送
     */
    public void assemblSendChatJson(long keyId ,UserInfo currentUser, ChatItem ci) {
        // Only the message text goes through JSONObject.quote, which escapes quotes and control
        // characters. String.valueOf turns a null content into the text "null". The keyId argument
        // is written into the JSON and stored in the keyId field.
        String str = "{\"cmd\":122,\"keyId\":\"" + keyId + "\",\"uid\":\"" + currentUser.uid + "\",\"cont\":" + JSONObject.quote(String.valueOf(ci.getContent())) + "}";
        chatJson = str;
        this.keyId = keyId;
    }

    public String getMsgType() {
        return msgType;
    }
    
    public String getMsgId() {
        return msgId;
    }

    public int getCode() {
        return code;
    }
    
    public long getKeyId() {
        return keyId;
    }

    public String getAck() {
        return ack;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public void setChatmsg(String chatmsg) {
        this.chatmsg = chatmsg;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setAttachmentdata(String attachmentdata) {
        this.attachmentdata = attachmentdata;
    }
    
    /**
     * parseBinary never fills this field; only setAttachmentdata does, as in the offline-message
     * parser.
     */
    private String attachmentdata;
    public String getAttachmentdata() {
    	return attachmentdata;
    }
    public void setSex(int userSex) {
        sex = userSex;
    }

    public int getSex() {
        return sex;
    }
}
