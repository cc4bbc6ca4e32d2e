/*
 * Manages one chat conversation: it stores outgoing and incoming messages in the local chat
 * database, sends outgoing text to the server over HTTP, and reconciles the server's reply with
 * the stored row. sendMessage inserts the row with status 1000, records the request id in two maps
 * and schedules a timeout. onReponse finds the row by request id, sets a final status from the
 * reply and fans the change out through the contact manager's ContactEventDispatcher. A failed
 * socket connection or an expired timeout turns pending rows (status 1000) into 1001. An incoming
 * message either goes to the listeners registered for its sender or becomes a broadcast and an
 * optional saved push item.
 */
package com.belvinix.service.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.http.RequestSender;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.socket.PushMsgItem;
import com.belvinix.service.socket.SocketListener;
import com.belvinix.service.socket.SocketUtils;
import com.belvinix.service.socket.protocol.ChatProtocol;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.ChatDatabase;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a conversation with one contact in the UI. It
 * deals with the logic of sending and manage messages, including the logic for
 * shown or synchronized all the messages.
 */
public class ChatContact implements ChatContactSource,ResponseListener,SocketListener {
	
	/**
	 * Event names passed to ContactEventDispatcher.dispatchEvent: EVENT_ITEM_UPDATE signals a
	 * changed stored item and EVENT_NEW_CHAT_ITEM an incoming one.
	 */
	public static String EVENT_ITEM_UPDATE = "com.belvinix.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE";
	public static String EVENT_NEW_CHAT_ITEM = "com.belvinix.service.chat.ChatContact.CONTACT_EVENT_NEW_CHAT_ITEM";
	public static String EVENT_ERROR = "com.belvinix.service.chat.ChatContact.CONTACT_EVENT_ERROR_EVENT";
	/**
	 * Names for refused sends; notifyContactEvent maps status codes 2001 to 2005 onto these five,
	 * in order.
	 */
	public static String SYNC_ERR_SEX = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX";
	public static String SYNC_ERR_PROFILE_BLACK = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_PROFILE_BLACK";
	public static String SYNC_ERR_CLOSED = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_CLOSED";
	public static String SYNC_ERR_BLACK = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK";
	public static String SYNC_ERR_OPP_BLACK = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_OPP_BLACK";
	public static String SYNC_FAILED = "com.belvinix.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED";

    protected ChatDatabase dbHelper;
    protected String contactUid;
	protected String ctime;
	protected String nickName;
	protected String thumbnailUrl;
	protected int userSex;
	protected int unreadCount;
	protected String lastMsg;
	protected int lastMsgStatus;
	/**
	 * These two maps link each send request id to the local row id and back; onReponse uses the
	 * first to find the row and the second to release the request.
	 */
	protected Map<Object,Long> requestIdToKeyId = new HashMap<Object,Long>();
	protected Map<Long,Object> keyIdToRequestId = new HashMap<Long,Object>();
	protected ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();
	/**
	 * Delay after which handleSendTimeout marks a still-unanswered message as failed.
	 */
	protected long sendTimeoutMillis = 15000; // 15s
	protected EventCenter eventCenter;
	protected String msgContent;
	protected UserConfig userConfig;
	protected RequestSender requestSender;
	public String getNickName() {
	
		return nickName;
	}



	public String getThumbnailUrl() {
		
		return thumbnailUrl;
	}



	public int getUnreadCount() {
		
		return unreadCount;
	}

	/**
	 * Id of the latest send request; each sendMessage overwrites it, so only the maps keep the ids
	 * of earlier sends.
	 */
	protected Object pendingRequestId;
	/**
	 * Id of the latest read-mark request from markAsRead; onReponse treats a reply to it as a read
	 * reply.
	 */
	protected Object pendingReadRequest;
	protected UserManager userManager;
	protected Context context;
	protected UserInfo currentUser;
	protected SettingsManager settingsManager;
	/**
	 * Returns one page of stored messages for contactUid, or an empty list when no contact uid is
	 * set.
	 */
	public List<ChatItem> loadChatItems (final int pageNum, final int length){
		List<ChatItem> chatList = new ArrayList<ChatItem>();
		if(contactUid!=null&&!CommonUtils.isEmpty(contactUid))
			chatList = dbHelper.getChatItemsPage(contactUid, pageNum, length);
		return chatList;
	}
	/**
	 * Returns stored messages starting from the given row id, with the same empty-list rule.
	 */
	public List<ChatItem> loadChatItems (Integer fromID){
		List<ChatItem> chatList = new ArrayList<ChatItem>();
		if(contactUid!=null&&!CommonUtils.isEmpty(contactUid))
			chatList = dbHelper.getChatItemsFrom(contactUid, fromID);
		return chatList;
	}

	/**
	 * Stores only the database helper and the event center; init must run before sendMessage,
	 * which relies on the currentUser, userManager and requestSender that init sets.
	 */
	public ChatContact(ChatDatabase _dbHelper) {
		
		dbHelper = _dbHelper;
		eventCenter = AppServices.getInstance(context).getEventDispatcher();
		
		
	}
	
	public void init(Context _context) {
		context = _context;
		currentUser = AppServices.getInstance(_context).getUserManager().getCurrentUser();
		userManager = AppServices.getInstance(_context).getUserManager();
		requestSender = AppServices.getInstance(_context).getRequestSender();
			
		
	}
	
	
    public ArrayList<ChatItem> getChatItems(){
		return chatItems;
		
	}
	
	
	
	public String getLastMsg() {
	
		return lastMsg;
	}


	public void setLastMsg(String lastMsg) {
	
		this.lastMsg = lastMsg;
	}
	


	public int getUserSex() {
	
		return userSex;
	}


	public void setUserSex(int userSex) {
	
		this.userSex = userSex;
	}

	public void setCtime(String ctime) {
        this.ctime=ctime;	
	}

	public String getCtime() {
        return ctime;	
	}

	public void setLastMsgStatus(int status) {
        this.lastMsgStatus=status;	
	}

	public int getLastMsgStatus() {
        return lastMsgStatus;	
	}

	
   public long   insertChatItem(ChatItem ci,Context context){
	   return   dbHelper.insertChatItem(ci);
		
	}
   public void   updateChatItem(ChatItem ci){
	   
	   dbHelper.updateChatItem(ci);
	}
   /**
    * Tells this contact's listeners, through the manager's dispatcher, that a stored item changed.
    */
   protected void   subscribeItemUpdates(){
	   ChatContactManager  contactManager =AppServices.getInstance(context).getChatContactManager();
	   ContactEventDispatcher  dispatcher =contactManager.getEventDispatcher();
	   dispatcher.dispatchEvent(this,ChatContact.EVENT_ITEM_UPDATE);
	}

	public ChatItem  getChatItem(long itemID){
		
			// Row ids are held as long, but the database lookup takes an int, so the id is
			// narrowed.
			return dbHelper.getChatItem(new Long(itemID).intValue());	
		
	}
	/**
	 * Returns the local row id. A new item (id 0) is inserted first and the contact's last message
	 * is set with status 1000, meaning sending; a resend keeps its existing id. The request is
	 * then issued and a timeout is scheduled.
	 */
	public long sendMessage(ChatItem ci, Context mContext){
		
		long keyId;
		context = mContext;
		if(ci.getId()==0){
			keyId = ChatDatabase.getInstance(mContext,currentUser.uid).insertChatItem(ci);
			ci.setId((int)keyId);
			ChatDatabase.getInstance(mContext,currentUser.uid).updateLastMsg(ci.getContactUid(), ci.getContent(), 1000, ""+System.currentTimeMillis());
		
		}
		else 
			 keyId = ci.getId();
	     // The timeout reads contactUid from this field; onReponse and the timeout take the
	     // content from the stored row.
	     contactUid =ci.getContactUid();
	     msgContent =ci.getContent();
		UserInfo  user =userManager.getCurrentUser();
		StringBuilder sb = new StringBuilder();
		sb.append("mod=chat&func=send_chat_msg");
		sb.append("&form=");
		
		String content ="";
		String nick ="";
		// Content and nick are URL-encoded before being placed in the JSON text; on an encoding
		// error, whichever value is not yet encoded stays empty.
		try {
			content =URLEncoder.encode(ci.getContent(),"UTF-8");
			nick =URLEncoder.encode(user.nick,"UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		
		// The form JSON is built by hand from the encoded strings. For example, nick a, touid 7
		// and content hi give {"nick":"a","touid":"7","content":"hi"}.
		String form = "{"
				+ "\"nick\":" + "\"" + nick + "\","
				+ "\"touid\":"
				+ "\"" + ci.getContactUid() + "\","
				+ "\"content\":" + "\"" + content + "\"}";
		
		sb.append(form);
		// The path and the query are passed to the request sender as two separate parts.
		String[] putUrlPaths = { "cmiajax/?",
	  			sb.toString() };

         
         pendingRequestId = requestSender.request(this,putUrlPaths,null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");            
   		
		
		// Both directions are recorded so that the reply can be tied to its row and the request
		// can be released afterwards.
		requestIdToKeyId.put(pendingRequestId, keyId);
		keyIdToRequestId.put(keyId, pendingRequestId);
		
		
		
		handleSendTimeout(keyId);
		return keyId;
	}
	
	/**
	 * After sendTimeoutMillis, reloads the row. If it is still at 1000 and has no positive server
	 * msgId, it is marked 1001 (failed), the contact's last message is updated and listeners are
	 * told. Any exception, such as a missing row, is swallowed.
	 */
	public void handleSendTimeout(Long keyID){
		final long  kID =keyID;
		// A Handler built without a looper binds to the calling thread's looper, so the callback
		// runs on that thread.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try {
					ChatItem ci = dbHelper.getChatItem(new Long(kID).intValue());
					int status =ci.getStatus();
					int msgId  =CommonUtils.toInt(ci.getMsgId());
					
					    // For example, status 1000 with msgId "0" is marked failed, while a row
					    // whose reply stored iid "123" or set status 0 is left alone.
					    if(status==1000&&msgId<=0){
					    	ci.setMimeType("text/plain");
							ci.setDirection(2);
							ci.setTime(""+System.currentTimeMillis());
				        	// Uses the field, which holds the uid from the most recent sendMessage
				        	// call.
				        	ci.setContactUid(contactUid);
				        	ci.setStatus(1001);
				        	updateChatItem(ci);
				        	ChatDatabase database =ChatDatabase.getInstance(context,currentUser.uid);
				        	database.updateLastMsg(ci.getContactUid(),ci.getContent(),1001,""+System.currentTimeMillis());
				        	subscribeItemUpdates();
					    }  
				} catch (Exception ex) { 
					
					
				} 
			}
		}, sendTimeoutMillis);
		
	}
	
	/**
	 * Always returns true; the dispatch runs on a new thread, so listeners may run after this
	 * returns.
	 */
	public boolean subscribeNewChatItem(ChatItem ci){
		ChatContactManager  contactManager =AppServices.getInstance(context).getChatContactManager();
	    ContactEventDispatcher  dispatcher =contactManager.getEventDispatcher();
		dispatcher.dispatchEvent(this,EVENT_NEW_CHAT_ITEM);
		return true;
	
	}
	
	/**
	 * Dispatches EVENT_ITEM_UPDATE for the given contact and always returns true; no listener is
	 * registered here.
	 */
	public boolean addItemUpdateListener(ChatContact cc){
		ChatContactManager  contactManager =AppServices.getInstance(context).getChatContactManager();
	    ContactEventDispatcher  dispatcher =contactManager.getEventDispatcher();
	    dispatcher.dispatchEvent(cc,EVENT_ITEM_UPDATE);
		
		return true;
		
		
	}
	
	/**
	 * Maps a status code to its event name; an unknown code such as 2000 dispatches an empty event
	 * name.
	 */
	public boolean notifyContactEvent(ChatContact cc, int eventId) {
		ChatContactManager contactManager = AppServices.getInstance(context)
				.getChatContactManager();
		ContactEventDispatcher dispatcher = contactManager
				.getEventDispatcher();
		 String evName ="";
		switch (eventId) {
		case 2001:
			evName = SYNC_ERR_SEX;
			break;
		case 2002:
			evName = SYNC_ERR_PROFILE_BLACK;
			break;
		case 2003:
			evName = SYNC_ERR_CLOSED;
			break;
		case 2004:
			evName = SYNC_ERR_BLACK;
			break;
		case 2005:
			evName = SYNC_ERR_OPP_BLACK;
			break;
		default:
			break;
		}

		dispatcher.dispatchEvent(cc, evName);
		
		return true;
	}

	/**
	 * If a listener list is keyed by the sender's uid, the item is passed to those listeners,
	 * contactManager.deleteChatMessage is called with its msgId, and it is marked read. Otherwise
	 * a new-message broadcast is sent, the contact history is cleared, and a push item is saved
	 * when push is enabled. A MessageBox broadcast follows in both cases.
	 */
	public void onChatMessageReceived(ChatItem ci,ChatProtocol cp,Context mContext) {
	  ChatContactManager contactManager = AppServices.getInstance(context)
				.getChatContactManager();
	  ContactEventDispatcher dispatcher = AppServices.getInstance(context)
				.getChatContactManager().getEventDispatcher();
	 	
	  Map<String, List<ContactEventListener>> disMap =dispatcher.getListeners();
 	  // The contact's last message is updated before routing, so it changes in either branch.
 	  contactManager.updateLastMsg(cp.getFromUid(), cp.getChatmsg(), cp.getTime());
	  ci.setReadFlag(1);	  
		
      
		if(disMap!=null&&disMap.containsKey(cp.getFromUid())){
			
					 subscribeNewChatItem(ci);
					 contactManager.deleteChatMessage(ci.getMsgId());
					markAsRead(ci.getMsgId()) ;
			
		}else{
		   Bundle   myBundle =new Bundle();
		   myBundle.putString("action", "show");
		   myBundle.putString("doType", "add");
		   SocketUtils.sendBroadcast(context,"com.belvinix.activity.maintab.newmsg",myBundle);
		   contactManager.clearContactHistory(cp.getFromUid());
		   
			settingsManager = AppServices.getInstance(mContext).getSettingsManager();
			userConfig = settingsManager.getUserConfig(userManager.getCurrentUser().uid);
			
			// pushEnabled is compared as the text "true".
			if (userConfig.pushEnabled.equals("true")) {
				PushMsgItem item = new PushMsgItem();
				item.cmd = cp.getCmd();
				item.nick = cp.getFromNick();
				item.uid = cp.getFromUid();
				item.content = cp.getChatmsg();
				SocketUtils.savePushMsg(mContext, item);
			}

			
		}
		
        Bundle   myBundle =new Bundle();
        myBundle.putInt("action", 1);
        SocketUtils.sendBroadcast(context, "com.belvinix.activity.MessageBox.newchat", myBundle);

	}

	

	/**
	 * Returns true when the database reports a nonzero result.
	 */
	public boolean deleteContact(String id){
		boolean delResult =false;
		int retcode =dbHelper.deleteContact(id);
	 	if(retcode!=0)
	 		delResult =true;
	 		
        return delResult;	
	}
	/** Deletes one stored message by its local id (as deleteChatItem does for an item). */
	public boolean deleteById(String id){
		return dbHelper.deleteChatItem(id) != 0;
	}
	/**
	 * Deletes the item by its local row id, converted to text.
	 */
	public boolean deleteChatItem(ChatItem item){
		boolean delResult =false;
		String id =String.valueOf(item.getId());
	 	int retcode =dbHelper.deleteChatItem(id);
	 	if(retcode!=0)
	 		delResult =true;
	 		
        return delResult;	
	}
	
	/**
	 * Returns true when the database reports a nonzero result for the uid's history.
	 */
	public boolean clearContactHistory(String uid){
		boolean delResult =false;
	 	int retcode =dbHelper.deleteContactHistory(uid);
	 	if(retcode!=0)
	 		delResult =true;
	 		
        return delResult;	
	}
	
public String  getContactUid(){
	   return contactUid;
   }
public void setContactUid(String uid){
	   contactUid =uid;
   }

public void setNickName(String nickName){
	   this.nickName =nickName;
  }
public void setThumbnailUrl(String thumbnailUrl){
	   this.thumbnailUrl =thumbnailUrl;
 }

public void setUnreadCount(int  unreadCount){
	   this.unreadCount =unreadCount;
}


/**
 * The id must be either a read request or one recorded by sendMessage. An id not recorded by
 * sendMessage is handled as a read reply.
 */
@Override
public void onReponse(Object id, InputStream data) throws IOException {
	// A reply to the read request, or to any id missing from requestIdToKeyId, only releases the
	// request.
	if (id.equals(pendingReadRequest) || !requestIdToKeyId.containsKey(id)) {
		requestSender.removeRequest(id);

	}else{
		
		    long keyId = requestIdToKeyId.get(id);
			requestIdToKeyId.remove(id);
		
         
          // Only a positive row id is processed; otherwise the reply is dropped.
          if (keyId > 0) {
		     
		 		requestSender.removeRequest(keyIdToRequestId.get(keyId));
		     
		 	keyIdToRequestId.remove(keyId);
		 	
		 	// The whole body is read into a string using the platform default charset.
		 	String rtnData =new String(CommonUtils.readBytes(data));
		 	Log.i("likia-test","chatcontact-str:"+rtnData);
		    try {
				JSONObject json = new JSONObject(rtnData);
				ChatItem ci = dbHelper.getChatItem(new Long(keyId).intValue());
				String msgContent = ci.getContent();
		        
				ci.setMimeType("text/plain");
				ci.setDirection(2);
				// The row's contact uid is overwritten with the field from the most recent
				// sendMessage.
				ci.setContactUid(this.contactUid);	
				ci.setContent(msgContent);
				ci.setReadFlag(1);

				// A reply without retcode leaves the row unchanged.
				if (json.has("retcode")) {
					int retcode = json.optInt("retcode");
					String dataInfo = json.optString("data");
					// A data value of 1, 2 or 3 gives status 2001, 2002 or 2003, and 4 or 5 both
					// give 2004. Each branch stores the status, updates the last message and
					// dispatches the matching refusal event.
					if (dataInfo.equals("1")) {
						
						ci.setStatus(2001);
						updateChatItem(ci);
						ChatDatabase database =ChatDatabase.getInstance(context,currentUser.uid);
						database.updateLastMsg(ci.getContactUid(),msgContent,2001,ci.getTime());
						notifyContactEvent(this, 2001);

					} else if (dataInfo.equals("2")) {
						ci.setStatus(2002);
						updateChatItem(ci);
						ChatDatabase database =ChatDatabase.getInstance(context,currentUser.uid);
						database.updateLastMsg(ci.getContactUid(),msgContent,2002,ci.getTime());
						notifyContactEvent(this, 2002);

					} else if (dataInfo.equals("3")) {
						
						ci.setStatus(2003);
						updateChatItem(ci);
						ChatDatabase database =ChatDatabase.getInstance(context,currentUser.uid);
						database.updateLastMsg(ci.getContactUid(),msgContent,2003,ci.getTime());
						notifyContactEvent(this, 2003);


					} else if (dataInfo.equals("4")||dataInfo.equals("5")) {
						ci.setStatus(2004);
						updateChatItem(ci);
						ChatDatabase database =ChatDatabase.getInstance(context,currentUser.uid);
						database.updateLastMsg(ci.getContactUid(),msgContent,2004,ci.getTime());
						notifyContactEvent(this, 2004);
						

					} else  {
					    // Otherwise data must itself be JSON text; if it is not, the JSONException
					    // is swallowed and the row keeps its earlier status.
					    JSONObject getData =new JSONObject(json.optString("data"));
						boolean status = getData.optBoolean("status");
						// Server time is in seconds, so appending 000 turns it into milliseconds
						// text; for example, 1700 becomes 1700000.
						ci.setTime(getData.optString("time")+"000");
						// Success is either retcode 1 with status true or a numeric status of -1;
						// both set status 0 and store the iid when present. Anything else marks
						// the row 1001, meaning failed.
						if (retcode == 1 && status) {

							String msgid = getData.optString("iid");
							ci.setStatus(0);
							if (!CommonUtils.isEmpty(msgid))
									ci.setMsgId(msgid);
						} else if ((getData.optInt("status") == -1)) {

							String msgid = getData.optString("iid");
							ci.setStatus(0);
							if (!CommonUtils.isEmpty(msgid))
									ci.setMsgId(msgid);
																		
						}else{
							
							ci.setStatus(1001);
						}
						updateChatItem(ci);
	     				// The contact's last message is recorded with the item's status.
	     				dbHelper.updateLastMsg(ci.getContactUid(),msgContent,ci.getStatus(),ci.getTime());
						// Dispatches EVENT_ITEM_UPDATE so that this contact's listeners learn of
						// the new status.
						addItemUpdateListener(this);

					}

				}
			
			} catch (JSONException e) {
				
			}
		}

	}
	
}

/**
 * Ignores socket protocol data.
 */
@Override
public void onDataReceived(Protocol p) {
	
}

@Override
public void onConnectionStatusChanged(String newStatus){
	// On a connection failure, one page of 20 stored items is scanned and each item still at 1000
	// is marked 1001, then a single update event is sent. Pending items beyond that page keep
	// status 1000.
	if(newStatus=="com.belvinix.service.socket.SocketService.connection_failed"){
		int  count =20;
		Integer  lastItemID=null;
		List<ChatItem>  lst =dbHelper.getChatItemsPage(getContactUid(), lastItemID, count);
	    
		for(ChatItem  ci:lst){
			if(ci.getStatus()==1000){
			    ci.setStatus(1001);
	        	updateChatItem(ci);
			}
		}
		
		subscribeItemUpdates();
	}

}
	
	/**
	 * Issues the read-mark request through ThreadUtils.execute and stores its id in
	 * pendingReadRequest so that onReponse can recognise the reply; each call overwrites the
	 * previous id.
	 */
	public void markAsRead(final String iid) { 

        ThreadUtils.execute(new Runnable() {  
            public void run() {            
           
                
                    pendingReadRequest =requestSender.request(ChatContact.this,new String[]{"cmiajax/?",
              	  			"mod=msg&func=set_onread&iid="+iid+"&type="+"chat"},null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL"); 

            }   
        } );
        

	}
	
	
	
	
	
}
