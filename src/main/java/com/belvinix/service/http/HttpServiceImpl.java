/*
 * Runs one background worker thread that takes queued requests one at a time, sends each as a
 * multipart POST through Apache HttpClient and hands the reply to the listener that queued it.
 * request() adds to requestQueue and wakes the worker; the worker sets the shared
 * currentRequestId, and the dispatch and cleanup methods all act on that id. Server prefixes come
 * from HttpConfig loaded in init(), which must run before start() or request(). Replies are
 * checked for token errors, some JSON replies are cached to files and replayed after five failed
 * sends in a row, and Set-Cookie values are saved to shared preferences and sent back on later
 * requests. Login, relogin and profile refresh use the same execute() path with GET requests.
 */
package com.belvinix.service.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.event.EventCenter;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.user.UserInfo;
import com.belvinix.service.user.UserManager;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

/**
 * 网络请求的实现
 * 
 */
public class HttpServiceImpl implements EventListener,RequestSender{
	/**
	 * Shared by every instance: storeCookies puts each name=value segment of every Set-Cookie
	 * header here, attributes included, and a later value overwrites an earlier one under the same
	 * key.
	 */
	private static HashMap<String, String> cookieMap = new HashMap<String, String>();
	/**
	 * Body of the worker thread made by startWorker; it loops until stop() sets stopped, sending
	 * the head request from requestQueue and dispatching its reply, or waiting up to two seconds
	 * when nothing is queued. response and responseStream hold the last reply so the finally block
	 * can close the stream.
	 */
	class RequestWorker implements Runnable{

		/**
		 * Set from stop() on another thread and checked after the client is made and before a
		 * reply is dispatched, so a reply received after stop() is dropped.
		 */
		protected boolean stopped = false;
		/**
		 * 返回
		 */
		HttpResponse response = null;
		
		InputStream responseStream = null;
		
		public RequestWorker() {
		}

		public void stop(){
			stopped = true;
		}
		
		@Override
		public void run() {
			UUID reqID = null;
			HttpClient hc = null;
			// Counts sends since the last dispatched reply; it is raised before each send and
			// reset only after dispatch, so a thrown exception leaves it raised. The fifth failed
			// send in a row triggers the cache fallback below.
			int errCound = 0;
			while (true){
				//得到可以请求的第一个reqID
				reqID = refreshRequestId();
				//创建连接
				hc = createHttpClient(errCound);
				// A new client is made on each pass, even when nothing is queued, and once the try
				// block runs its finally block shuts that client down.
				if (stopped) break;
				try {
					StringBuilder sb = null;
					//如果可询问
					if (reqID != null) {
						errCound++;
						//构建Url
						RequestData requestData = null;
						// Like every other use of requestQueue in this class, the read is done
						// under the queue's lock because request(), cancelRequests() and the
						// worker reach it from different threads.
						synchronized(requestQueue){
							//由reqID得到请求信息
							requestData = requestQueue.getData(reqID);
						}
						//根据请求信息构建基础Url

						sb = buildBaseUrl(requestData.reqType,requestData.serverType);
						if (sb != null){
							sb.append(requestData.urlParts[0]);
						}else{
							sb = new StringBuilder().append(requestData.urlParts[0]);
						}
						String req = requestData.urlParts[1];
						if (req != null){
							sb.append(req);
						}
						String tmp = sb.toString();
						Log.i("dali-test", "address:"+tmp);
						URL url = new URL(tmp);
						// requestData is non-null here, so execute sends a POST whose multipart
						// body carries requestData.params; an IOException skips dispatch and
						// nothing removes the request, so the next pass picks it again.
						response = execute(url, requestData, hc);
						responseStream =  response.getEntity().getContent();
						if (!stopped){
							// Announces that the network is reachable on each reply received,
							// before the listener sees the data.
							eventBus.dispatch(this, "NETWORK_CONNECTION_ON");
							//回复结果，请求列表注消
							dispatchResponse(responseStream, tmp);
						}
							
						errCound = 0;
					}else{
						//2秒种询问一次
						synchronized(this){
							// Waits on the worker's own monitor, which request() and stopWorker()
							// notify. Checking the queue again inside the lock means a request
							// added after the first check is seen here, and one added later makes
							// request() block until wait releases the lock, so no wake-up is lost.
							if (refreshRequestId() == null) wait(2000);
						}
					}
				} catch (InterruptedException e) {
				} catch (MalformedURLException e) {
				} catch (IOException e){
				} catch (Throwable e){
				} finally{
					// Runs after each pass that entered the try, idle passes included, so the
					// client made for that pass is shut down.
					CommonUtils.closeQuietly(responseStream);
					shutdownClient(hc);
				}
				// With suppressEvents set the worker dispatches a null reply; otherwise it
				// rebuilds the same URL, replays a file cached from an earlier reply under that
				// URL if one exists, and then clears the queue through onConnectionFailure.
				if (errCound == 5){
					//读取缓存中的文件
					errCound = 0;
					if (suppressEvents){
						try {
							dispatchResponse(null, null);
						} catch (IOException e1) {
						}
					}else{
						synchronized(requestQueue){
								try{
									RequestData requestData = requestQueue.getData(reqID);
									StringBuilder sb = buildBaseUrl(requestData.reqType,requestData.serverType);
									if (sb != null){
										sb.append(requestData.urlParts[0]);
									}else{
										sb = new StringBuilder().append(requestData.urlParts[0]);
									}
									String req = requestData.urlParts[1];
									if (req != null){
										sb.append(req);
									}
									
									
									
									String tmp = sb.toString();
									// processJsonResponse stores get_user_info replies with
									// everything from &lng on removed, so the key is cut the same
									// way here; for example ...func=get_user_info&lng=1&lat=2
									// becomes ...func=get_user_info.
									if(tmp.contains("func=get_user_info")){
										int index = tmp.indexOf("&lng");
										if(index>0){
											tmp = tmp.substring(0, index);
										}
									}
									InputStream is = AppServices.getInstance(context).getFileManager().read(tmp, null);
									if (is != null) dispatchResponse(is, tmp);
								}catch(Exception e){
								}
							// The queue is cleared in either case; the error event is fired only
							// when refreshRequestId returns the same UUID object as reqID.
							onConnectionFailure(refreshRequestId() == reqID);
						}
					}
					
				}
			}
		}
		
	}
	/**
	 * 请求列表
	 */
	protected RequestQueue requestQueue = new RequestQueue();
	/**
	 * Set by startWorker and cleared by stopWorker; while it is non-null startWorker creates no
	 * second thread.
	 */
	protected RequestWorker worker = null;
	/**
	 * Written by refreshRequestId and read by isTokenInvalid, processJsonResponse, handleResponse
	 * and dispatchResponse, which therefore act on whichever request was picked last.
	 */
	protected UUID currentRequestId = null;
	protected volatile String sessionToken = null;
	protected volatile String sessionCookie = null;
	protected HttpConfig config = new HttpConfig();
	/**
	 * 1 after construction and reset(), 0 once login() gets a reply it does not reject; relogin()
	 * and refreshUserInfo() do nothing while it is 1.
	 */
	protected int loginState = 1;
	/**
	 * Last retcode from a login or user-info reply, or Integer.MIN_VALUE after a login request
	 * threw; relogin uses the latter to skip the wrong-password event.
	 */
	protected int lastErrorCode = 0;
	protected Context context;
	HttpClient loginClient;
	/**
	 * Parts are delimited by two dashes plus this value, matching the boundary given in the
	 * Content-Type header set by applyHeaders.
	 */
	protected final String boundary = "--------boundary";
	/**
	 * Static and re-checked under the class lock in onConnectionFailure, so across all instances
	 * only one thread fires the connection error event at a time.
	 */
	protected static volatile boolean connectionErrorFiring;
	protected EventCenter eventBus;
	public String lastUserId;
	public String lastToken;
	/**
	 * True while onConnectionFailure clears the queue; request() returns null in that window
	 * instead of queueing.
	 */
	protected boolean disconnecting = false;

	/**
	 * When true no connection error event is fired, and the worker's five-failure fallback
	 * dispatches a null reply instead of reading the file cache.
	 */
	public boolean suppressEvents = false;
	protected boolean retryEnabled = true;
	/**
	 * Makes applyHeaders send stored cookies even when the current user's uid differs from the
	 * stored COMMON_HASH; refreshUserInfo turns it on only for its own request.
	 */
	protected boolean forceCookie = false;
	/**
	 * 起始访问路径
	 */
	protected StringBuilder baseUrl;
	/**
	 * Like baseUrl, these prefixes are built from config on first use; the getters return copies
	 * so callers can append path and query without changing the stored value.
	 */
	protected StringBuilder adUrl;
	protected StringBuilder locationUrl;
	protected StringBuilder resizedImageUrl;
	protected StringBuilder adSystemUrl;
	protected volatile boolean running = false;
	protected int failureCount = 0;
	protected final String contentType = "multipart/form-data; boundary=--------boundary";
	protected boolean enabled = true;
	public HttpServiceImpl(){
		
	}
	/**
	 * Loads HttpConfig from the file picked by the switch constant, which is 1 and so gives
	 * http_config.xml, then takes the event dispatcher; getBaseUrl, request() and the worker all
	 * need these.
	 */
	public void init(Context context) throws Exception {
		this.context = context;
		 switch (1) {
		 case 1:
			 config.load(this.context,"http_config.xml");
		 break;
		 case 2:
			 config.load(this.context,"http_config_preonline.xml");
		 break;		
		 case 3:
			 config.load(this.context,"http_config_test.xml");
		 break;
		 default:
			 config.load(this.context,"http_config.xml");
			 break;
		 }
        eventBus = AppServices.getInstance(context).getEventDispatcher();
	}
	@Override
	public void start() {
		// Only the first start() after construction or stop() reaches startWorker.
		if (running == false) {
			running = true;
			startWorker();
		}
	}
	/**
	 * Synchronized with the null check so two callers cannot both create a thread.
	 */
	protected synchronized void startWorker(){
		if (worker == null){
			worker = new RequestWorker();
			Thread t = new Thread(worker);
			t.start();
		}
	}
	@Override
	public void stop() {
		if (running == true) {
			running = false;
			stopWorker();
		}
	}
	/**
	 * Sets the worker's stop flag, wakes it if it is waiting, drops the reference so a later
	 * start() makes a new thread, and clears the queue and login state through reset(). The old
	 * thread finishes its current pass before it sees the flag.
	 */
	protected void stopWorker(){
		if (worker != null){
			worker.stop();
			synchronized(worker){
				worker.notifyAll();
			}
			worker = null;
			reset();
		}
	}
	/**
	 * Maps both null and "" to null so writeMultipart falls back to its default field name.
	 */
	protected String emptyToNull(String str){
		if ( str == null || str.length() == 0) return null;
		else return str;
	}
	/**
	 * Returns the queue's UUID for the new request, or null while disconnecting is set. request[0]
	 * and request[1] are joined onto the server prefix to form the URL, and the optional
	 * request[2] names the upload field. The device value is the current user's username, or the
	 * preset value when getting it throws, such as when no user is signed in.
	 */
	@Override
	public Object request(ResponseListener sender,
			String[] request,
			InputStream is,String type,String serviceType) {
		if (disconnecting) return null;
		UUID id = null;
		RequestData requestData = new RequestData();
		requestData.urlParts = request;
		requestData.upload = is;
		requestData.reqType= type;
		requestData.serverType=serviceType;
		UserManager manager = AppServices.getInstance(context).getUserManager();
		UserInfo userinfo =manager.getCurrentUser();
		 String deviceid = "13800000000";
		try{
			 deviceid = userinfo.username;
		 }catch(Exception e){
			 //没有登录的时候nullPointError
		 }
		// writeMultipart turns params into form fields, so the body carries request[1]'s pairs
		// plus device; for example mod=a&func=b becomes mod=a&func=b&device=<username>.
		requestData.params = request[1] + "&device=" + deviceid;
		if (request.length > 2){
			requestData.uploadField = emptyToNull(request[2]);
		}
		if (requestQueue != null)
			synchronized(requestQueue){
				id = requestQueue.add(sender, requestData);
			}
		if (worker != null)
			synchronized(worker){
				worker.notifyAll();
			}
		return id;
	}
	@Override
	public void cancelRequests(ResponseListener sender) {
		synchronized(requestQueue){
			requestQueue.removeListener(sender);
		}
	}
	@Override
	public void removeRequest(Object id) {
		synchronized(requestQueue){
			requestQueue.remove((UUID)id);
		}
	}
	
	/**
	 * The worker treats a null result as an empty queue.
	 */
	protected UUID refreshRequestId(){
		synchronized(requestQueue){
			currentRequestId = requestQueue.nextId();
		}
		return currentRequestId;
	}
	
	/**
	 * Decodes the body as UTF-8 and reports a token error when it contains any of three exact JSON
	 * fragments; this is plain substring search, so the same keys written with spaces after colons
	 * or commas would not match.
	 */
	protected boolean isTokenInvalid(byte[] data) throws IOException{
		boolean invalid;
		synchronized(requestQueue){
			requestQueue.getData(currentRequestId);    
		}
        String str;
		try {
			str = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IOException();
		}
		invalid = -1 != str.indexOf("\"msg\":\"invalid parameter: token\"");
		invalid = (invalid || -1 != str.indexOf("\"msg\":\"miss user token\""));
		invalid = (invalid || -1 !=  str.indexOf("\"retcode\":-1025,\"error\":\"invalid token\""));
		return invalid;
	}
	/**
	 * Logs in again as the current user, up to three attempts. count grows only when an attempt
	 * throws; an attempt that completes breaks out and the method returns true even when login()
	 * returned null. In that case the queue is cleared and, unless lastErrorCode is
	 * Integer.MIN_VALUE, the wrong username or password event is sent.
	 */
	@Override
	public boolean relogin(){
	  	if (loginState != 1){
	  		int count = 0;
	  		while (count < 3){
	  			try {
	  				LoginHelper loginHelper = new LoginHelper(this.context);
	  				UserInfo userinfo = AppServices.getInstance(context).getUserManager().getCurrentUser();
	  				loginHelper.setUser(userinfo);
					byte[] op = login(loginHelper);
					if (op == null){
						synchronized(requestQueue){
							requestQueue.clear();
						}
						// 这边是用户名密码错误
						if (lastErrorCode != Integer.MIN_VALUE) AppServices.getInstance(context).getEventDispatcher().dispatch(this, AppConstants.LOGIN_USERNAME_PASSWORD_ERROR);
					}
					else {
  	  					Log.i("likai-test","httpServiceImpl-后台刷新登录状态成功");
					}
					break;
	  			} catch (Exception e) {
					count++;
				}
	  		}
	  		if (count < 3) return true;
	  		else  return false;
	  	} else return false;
	}
	
	/**
	 * Returns to the state before login: empty queue, no current request, loginState 1 and error
	 * code 0.
	 */
	public void reset(){
		synchronized(requestQueue){
			requestQueue.clear();    
		}
		currentRequestId = null;
		loginState = 1;
		lastErrorCode = 0;
	}
	
	/**
	 * Path for data replies: reads the whole body, hands the listener an in-memory copy, starts a
	 * relogin on retcode -2002, and writes replies whose URL names one of a fixed set of funcs to
	 * the file cache keyed by that URL.
	 */
	protected void processJsonResponse(InputStream is, String url) throws IOException, InvalidTokenException{
		boolean reqSucceed = false;
		byte[] data = null;
		try{
			 data = CommonUtils.readBytes(is);
			 reqSucceed = !(isTokenInvalid(data));
			 
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
		}
		// reqSucceed stays false when isTokenInvalid matched or any non-IO exception occurred, so
		// both are reported as an invalid token, which dispatchResponse turns into a connection
		// failure that clears the queue.
		if (!reqSucceed)throw new InvalidTokenException();
		ResponseListener reqer;
		synchronized(requestQueue){
			reqer = requestQueue.getListener(currentRequestId);    
		}
		if (reqer != null){
			InputStream copy = new ByteArrayInputStream(data);
			reqer.onReponse(currentRequestId, copy);
			
			if(data!=null){
				
			String str = new String(data);
			try{
				if(!CommonUtils.isEmpty(str)){
			JSONObject jsobj = new JSONObject(str);
			String retcode = jsobj.optString("retcode");
				// The relogin runs on the worker thread after the listener already has this reply;
				// the reply itself is not sent again.
				if (retcode.equals("-2002")) {
					Log.i("likai-test", "hsi-relogin()-----1");
					relogin();
				}
				}
			
				// get_qas is matched both by the pattern and by the separate contains() test.
				String patternStr="(func=get_recommend_userlist_nearhot)|(func=get_recommend_systemlist)"
						+"|(func=get_recommend_userlist)|(func=answer)|(func=get_user_info)|(func=get_qas)|(func=get_photo_list)";
				Pattern pattern = Pattern.compile(patternStr);
				Matcher matcher = pattern.matcher(url);
				if(matcher.find()||url.contains("func=get_qas")){
					
					// These two URLs are cut at &lng so the cache key stays the same when only the
					// location parameters change.
					if((url.contains("func=get_user_info")||url.contains("func=get_recommend_userlist_nearhot")))
					{
						int index = url.indexOf("&lng");
						if(index>0){
							url = url.substring(0, index);
						}
					}
					
					AppServices.getInstance(context).getFileManager().write(str, url, null);
				}	
					
			}catch(Exception e){
				
			}
			}
			
			CommonUtils.closeQuietly(copy);
			
		}	
		
	}
	/**
	 * Path for direct and resized-image replies, passed on raw: the listener gets the bytes as a
	 * stream, or null for an empty or missing body, and only then is the body checked for a token
	 * error.
	 */
	protected void handleResponse(InputStream is) throws InvalidTokenException, IOException{
		ResponseListener reqer;
		synchronized(requestQueue){
			reqer = requestQueue.getListener(currentRequestId);    
		}
		byte[] data =null;
		try{
			if(is != null) data = CommonUtils.readBytes(is);
		} catch (IOException e) {
			throw e;
		} 
		if (reqer != null){
			if(data != null && data.length > 0){
				InputStream tmp = new ByteArrayInputStream(data);
				try{
					reqer.onReponse(currentRequestId, tmp);
				}finally{
					CommonUtils.closeQuietly(tmp);					
				}
			}else{
				reqer.onReponse(currentRequestId, null);
			}	
		}
		try{
			//判断错误
			if (data !=null && isTokenInvalid(data))
				throw new InvalidTokenException();
		}catch (InvalidTokenException e) {
			throw e;
		}
	}
	
	/**
	 * Types that are non-null and neither REQUEST_TYPE_DIRECT nor REQUEST_TYPE_RESIZED_IMAGE go
	 * through processJsonResponse, all others through handleResponse. A handled reply removes its
	 * request; a token error clears the whole queue; a RuntimeException from the listener is
	 * logged and drops only this request; an IOException propagates, leaving the request queued.
	 */
	protected synchronized void dispatchResponse(InputStream is, String url) throws IOException{
		RequestData requestData; 
		synchronized(requestQueue){
			requestData = requestQueue.getData(currentRequestId);    
		}
		if ( requestData != null){
			try {
				if (requestData.reqType != null && !requestData.reqType.equalsIgnoreCase("REQUEST_TYPE_DIRECT") && !requestData.reqType.equalsIgnoreCase("REQUEST_TYPE_RESIZED_IMAGE"))
					processJsonResponse(is,url);
				else
					handleResponse(is);
				
				synchronized(requestQueue){
					requestQueue.remove(currentRequestId);    
				}
					
			} catch (InvalidTokenException e) {
				onConnectionFailure(true);
			} catch (RuntimeException e) {
				Log.e("dali-test", "response listener error", e);
				synchronized(requestQueue){
					requestQueue.remove(currentRequestId);
				}
			}
		}
		
	}
	/**
	 * hc结束连接
	 * @param hc
	 */
	protected void shutdownClient(HttpClient hc){
		// Each client here serves one request or one login step, so its connections are closed
		// right after use.
		hc.getConnectionManager().shutdown();
	}
	/**
	 * 根据连接类型构建Url
	 * @param reqType
	 * @param serviceType
	 * @return
	 */
	
	protected StringBuilder buildBaseUrl(String reqType,String serviceType){
		// REQUEST_TYPE_RESIZED_IMAGE gives the image prefix; REQUEST_TYPE_DATA gives the location,
		// ad-system or test prefix by serviceType, else the gateway prefix. Types are compared
		// with ==, so they match only when the caller passes the same String objects, and every
		// other type returns null.
		StringBuilder sb = null;
	    if (reqType == "REQUEST_TYPE_RESIZED_IMAGE"){
	    	sb = getResizedUrl();
		//根据serviceType
	    } else if (reqType == "REQUEST_TYPE_DATA" ){
	    	//根据地理位置
	    	if (serviceType == "SERVER_TYPE_LOCATION"){
				sb = getLocationUrl(true);
			}
	    	//广告
	    	else if (serviceType == "SERVER_TYPE_ADSYSTEM"){
	    		sb = getAdUrl();
	    	}
	    	//测试
	    	else if(serviceType == "SERVER_TYPE_TEST"){
	    		sb = getTestUrl();
	    	}
	    	//返回网关
	    	else sb = getBaseUrl();
	    }else if (reqType != null  && (reqType.equalsIgnoreCase("REQUEST_TYPE_DIRECT")||reqType.equalsIgnoreCase("REQUEST_TYPE_DIRECT"))){
	    	sb = null;
	    }
	    return sb;
	}
	protected void fireConnectionError(){
		
		if (suppressEvents == false && eventBus != null)
			eventBus.dispatch(this, "com.belvinix.http.ConnectionError");
	}
	
	/**
	 * Clears every queued request, first firing the connection error event when asked. The
	 * unlocked test and the re-test under the class lock let only one thread fire; a thread that
	 * finds another one firing skips the event but still clears its queue.
	 */
	protected void onConnectionFailure(boolean fireEvent){
		disconnecting = true;
		if(fireEvent && !connectionErrorFiring){
			synchronized(HttpServiceImpl.class){
				if (!connectionErrorFiring){
					connectionErrorFiring = true;
					fireConnectionError();
					connectionErrorFiring = false;
				}
			}
		}
		
		//清空请求列表
		synchronized(requestQueue){
			requestQueue.clear();
		}
	
		disconnecting = false;
	}
	
	/**
	 * 提交一个http请求时候设置头信息
	 * @param hrb 设置头信息请求对象，httpGet||httpPost
	 * @param url 
	 * @param upload 是否上传数据
	 * @param dataType AJAX
	 */
	protected void applyHeaders(HttpRequestBase hrb,URL url,boolean upload,String dataType){
		// The do-while(false) block is left by break once the cookie decision is made.
		// REQUEST_TYPE_DATA requests also get Keep-Alive, a UTF-8 charset header, the multipart
		// Content-Type and a User-Agent built from app version, channel, OS version, screen size
		// and phone model.
		String cookies=null;
		
		do {
	        UserManager userManager = AppServices.getInstance(context).getUserManager();
	        UserInfo ui = userManager.getCurrentUser();
	        if (upload) hrb.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	        if (dataType !=null && dataType.equals("REQUEST_TYPE_DATA")){
	    		WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);    		
	    		int phoneWidth = windowsManager.getDefaultDisplay().getWidth();
	    		int phoneHeight = windowsManager.getDefaultDisplay().getHeight();
	    		
	    		String softVersion = AppUtils.getVersionName(context);
	    		String androidSdkVer = AppUtils.getOsVersion();
	    		String channelIdString =AppServices.getInstance(context).getChannelConfig().getValue("channelID");
	    		String phoneModelString = AppUtils.getPhoneModel();

	    		hrb.setHeader("Connection", "Keep-Alive");
				hrb.setHeader("Charset", "UTF-8");
				hrb.setHeader("User-Agent", "app-name:dali-app-android;app-ver:"+softVersion+";channelID:"+ channelIdString+";android-ver:"+androidSdkVer+";dp:"+phoneWidth+"x"+phoneHeight+";phoneModel"+phoneModelString);
				hrb.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

			}
	        
 	        SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
	        String common_hash = sharedPreferences.getString("COMMON_HASH", null);
	        String raw_hash = sharedPreferences.getString("RAW_HASH",null);
	        String phpsessid = sharedPreferences.getString("PHPSESSID", null);
	        //登录以后才带上cookie
	        if((ui!=null && ui.uid.equals(common_hash))||forceCookie){
	        	if((common_hash == null)||(raw_hash==null)||(phpsessid==null)){
	        		break;
	        	}else{
	        		cookies  = "COMMON_HASH" +"="+common_hash +";"+ "RAW_HASH"+"="+raw_hash+";"+"PHPSESSID"+"="+phpsessid;
	        		hrb.setHeader("Cookie",cookies);
	        		break;
	        	}
	        }else{
	        	break;
	        }

		} while (false);
	}
	
	@Override
	public void setForceCookie(boolean forcecookie){
		forceCookie=forcecookie;
	}
	/**
	 * 创建连接
	 * @param errCount
	 * @return
	 */
	protected HttpClient createHttpClient(int errCount){
		// Each call makes a new DefaultHttpClient that allows 5000 ms to connect and 10000 ms of
		// waiting for data, with UTF-8 as content charset.
		final int connectionTimeout = 5000;
		HttpClient c = new DefaultHttpClient();
		c.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
		c.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		c.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		return c;
	}
	
	/**
	 * 构建multipart表单内容
	 * @param os 提交的输出流
	 * @param src 选择的图像的输入流
	 * @throws IOException
	 */
	protected void writeMultipart(OutputStream os, InputStream src, RequestData requestData) throws IOException {
		// Writes the file part first when there is an upload stream, then one part per name=value
		// pair of requestData.params.
		if (src != null) {
			os.write(("--" + boundary + "\r\n").getBytes());
			String reqType = requestData.reqType;
			// The field is "stream" for REQUEST_TYPE_AUDIO, else uploadField when set, else
			// "upload".
			String formDataName = "upload";
			if (requestData.uploadField !=null && !"".equals(requestData.uploadField))
				formDataName = requestData.uploadField;
			if(reqType != null && reqType.equals("REQUEST_TYPE_AUDIO"))
				formDataName = "stream";
			os.write(("Content-Disposition: form-data; name=\""+formDataName+"\"; filename=\"image.png\"\r\n").getBytes());
			os.write("Content-Type:application/octet-stream\r\n\r\n".getBytes());
			byte[] data = new byte[4096];
			int _len;
			// The upload is read fully into memory and requestData.upload is replaced by a stream
			// over the same bytes, so a later send of this request can write the file again after
			// the source stream is spent.
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			while((_len = src.read(data)) != -1)
				copy.write(data, 0, _len);
			byte[] uploadBytes = copy.toByteArray();
			os.write(uploadBytes);
			requestData.upload = new ByteArrayInputStream(uploadBytes);
			os.write("\r\n".getBytes());
		}
		String param = requestData.params;
		// params without & write no fields; request() always appends &device=, so queued requests
		// have at least two pairs. Only the first two pieces of each pair are used: "a=b" gives
		// field a with value b, "a=b=c" sends b, and "a=" or "a" is skipped.
		if(param != null && param.indexOf("&") != -1){
			String[] tmpArr = param.split("&");
			String partBoundary = "--" + boundary + "\r\n";
			for(int i=0; i<tmpArr.length; i++){
				String[] splitArr = tmpArr[i].split("=");
				if(splitArr.length >= 2){
					String name = splitArr[0];
					String value = splitArr[1];
					os.write(partBoundary.getBytes());
					String nameStr = "Content-Disposition: form-data; name="+ name + "\r\n";
					os.write(nameStr.getBytes());
					os.write("\r\n".getBytes());
					os.write((value + "\r\n").getBytes());
				}
			}
		}
		os.flush();
	}
	/**
	 * 编码Url
	 * @param url
	 * @return URI对象
	 */
	protected URI toUri(URL url) {
        // The multi-argument URI constructor quotes illegal characters in the path; the query is
        // added afterwards as quoteQuery encoded it. User info and fragment are dropped, a missing
        // port (-1) stays undefined, and a URISyntaxException is rethrown unchecked.
        String query = url.getQuery();
        if (query != null) {
            query = quoteQuery(query);
        }
        try {
            URI uri = new URI(url.getProtocol(),
                           null, url.getHost(), url.getPort(),
                           url.getPath(),
                           null, 
                           null);
            return query == null ? uri : new URI(uri.toString() + "?" + query);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
	/**
	 * Percent-encodes the query's UTF-8 bytes, keeping valid %XX escapes and printable ASCII other
	 * than the listed characters. Examples: "a b" gives a%20b, é (bytes C3 A9) gives %C3%A9, %2F
	 * stays, and %zz gives %25zz because a % without two hex digits after it is itself encoded.
	 */
	private static String quoteQuery(String query) {
		byte[] bytes;
		try {
			bytes = query.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean escaped = b == '%' && i + 2 < bytes.length
					&& Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
			if (b == '+') {
				sb.append("%20"); // URLEncoder's space, as URLDecoder read it before
			} else if (escaped || (b > 0x20 && b < 0x7f && "\"#%<>[\\]^`{|}".indexOf(b) < 0)) {
				sb.append((char) b);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}
	/**
	 * With requestData the request is a POST whose multipart body is built in memory; without it a
	 * plain GET, as login, tryLogin and refreshUserInfo use. Cookies are stored from each reply.
	 * MAX_ERR_COUND of 1 makes the loop run once: ++errCound turns 0 into 1, which ends it, and a
	 * caught IOException is then rethrown.
	 */
	protected HttpResponse execute(URL url, RequestData requestData, HttpClient hc) throws IOException{
		HttpResponse rep = null;
		IOException uhe = null;
		final int MAX_ERR_COUND = 1;
		int errCound = 0;
		do{
			try{
				uhe = null;
				HttpUriRequest request;
				HttpRequestBase rb;
				
				if (requestData != null){ //处理表单数据
					HttpPost post = new HttpPost(toUri(url));
					rb = post;
					 ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					 writeMultipart(baos, requestData.upload,requestData);
					 ByteArrayEntity formEntity = new ByteArrayEntity(baos.toByteArray());
					 CommonUtils.closeQuietly(baos);
					 post.setEntity(formEntity);
					 request = post;
				}else {
					HttpGet get = new HttpGet(toUri(url));
					rb = get;
					request = get;
				}
				applyHeaders(rb, url, requestData != null ? requestData.upload != null : false,requestData != null ? requestData.reqType: null);
				rep = hc.execute(request);
				//save cookie
				storeCookies(rep);
				
			} catch (IOException e){
				Log.i("dali-test", "请求异常"+e.toString());
				uhe = e ;
			}
			if (uhe == null) return rep;
		}while (++errCound != MAX_ERR_COUND);  
		throw uhe;
	}
	
	@Override
	public void clearState() {
		lastToken = null;
		lastUserId = null;
		sessionToken = null;
	}
	

	/**
	 * login by loginHelper
	 */
	public byte [] login(LoginHelper loginHelper) throws Exception{
	  	// retcode 1 marks the user logged in and returns the profile bytes from refreshUserInfo,
	  	// which may be null. Another retcode calls tryLogin and, if it fills in uid and password
	  	// hash, logs in again with them, else returns null. A reply without retcode counts as
	  	// success and is returned raw. Any failure other than a malformed URL sets lastErrorCode
	  	// to Integer.MIN_VALUE, fires the connection failure and returns null.
	  	InputStream is = null;
	  	byte[] bs =null;
	  	HttpClient client = createHttpClient(0);
	  	loginClient = client;
	  	try{
				StringBuilder servicePrifix = getBaseUrl();
				String[] url = loginHelper.buildLoginUrl(servicePrifix);
				Log.i("dali-test", "httpserviceImpl-login()-address:"+servicePrifix);
				is = execute(new URL(url[0]+url[1]), null, client).getEntity().getContent();
				bs = CommonUtils.readBytes(is);
				String response = CommonUtils.toString(bs);
				JSONObject j = new JSONObject(response);
				if (j.has("retcode")){
					lastErrorCode = j.getInt("retcode");
					if (lastErrorCode != 1){
						if (tryLogin(loginHelper)){
							return login(loginHelper);
						}
						return null;
					}
					loginState = 0;
					bs = refreshUserInfo();
				}
				//登陆成功
				loginState = 0;
				
	  	}catch(MalformedURLException e){
	  			throw new Exception(e);
	  	}catch(Exception e){
	  		lastErrorCode = Integer.MIN_VALUE;
			onConnectionFailure(true);
			return null;
	  	}finally{
			CommonUtils.closeQuietly(is);
			shutdownClient(client);
		}		
		return bs;
	}
	
	protected byte[] refreshUserInfo() {
		// On retcode 1 the profile is copied into the stored UserInfo, which becomes the current
		// user; the user's config is updated and LOGIN_EVENT is sent. forceCookie is held on so
		// the stored session cookies go out before the new user is current, and the finally block
		// turns it off. Returns the raw reply, or null for another retcode, a failed request or
		// any parse error.
		byte[] data = null;
	  	if (loginState != 1) {
	  		HttpClient hc = null;
	  		InputStream is1 = null;
	  		try {
	  			hc = createHttpClient(0);
	  				
	  				is1 = null;
	  				//set cookies
	  				setForceCookie(true);
	  				StringBuilder loginUrl = getBaseUrl();
	  				loginUrl.append("cmiajax/?mod=profile&func=get_user_info");
	  				String getUinfoUrl = loginUrl.toString();
	  				is1 = execute(new URL(getUinfoUrl), null, hc).getEntity().getContent();
	  				data = CommonUtils.readBytes(is1);
	  				String response = CommonUtils.toString(data);
	  				setForceCookie(false);
	  				Log.i("dali-test", "httpServiceImpl-refreshHttpCookie-address:"+getUinfoUrl);
	  				JSONObject json = new JSONObject(response);
	  				if (json.has("retcode")){
	  					lastErrorCode = json.optInt("retcode");
	  					if (lastErrorCode != 1){
	  						data = null;
	  					}else{
	  						JSONObject getdata = json.optJSONObject("data");
	  						String uid = JsonUtil.getString(getdata, "uid");
	  						//更新数据库
	  						UserInfo user = AppServices.getInstance(context).getUserManager().getUser(uid);
	  						// A user not yet stored is created, and init(context) is called in
	  						// both cases before the fields are filled.
	  						if(user == null) user = new UserInfo();
	  						user.init(context);
	  						user.uid = uid; //用户信息主键
	  						user.sex = JsonUtil.getString(getdata, "sex");
	  						user.nick = JsonUtil.getString(getdata, "nick");
	  						user.score = JsonUtil.getString(getdata,"score");
	  						String birthStr = JsonUtil.getString(getdata, "birthday");//2012-10-10
	  						String[] birthArray = birthStr == null ? new String[0] : birthStr.split("-");
	  						user.birthday = birthStr;
	  						if (birthArray.length >= 3) {
	  							user.birthYear = birthArray[0];//2012
	  							user.birthMonth = birthArray[1];//10
	  							user.birthDayOfMonth = birthArray[2];//10
	  						}
	  						user.birthpet = JsonUtil.getString(getdata, "birthpet");
	  						user.star = JsonUtil.getString(getdata, "star");
	  						user.height = JsonUtil.getString(getdata, "height");
	  						user.weight = JsonUtil.getString(getdata, "weight");
	  						user.body = JsonUtil.getString(getdata, "body");
	  						user.liveLocation = JsonUtil.getString(getdata, "live_location");
	  						user.liveSublocation = JsonUtil.getString(getdata, "live_sublocation");
	  						user.household = JsonUtil.getString(getdata, "household");
	  						user.householdSub = JsonUtil.getString(getdata, "household_sub");
	  						user.hometown = JsonUtil.getString(getdata, "hometown");
	  						user.hometownSub = JsonUtil.getString(getdata,"hometown_sub");
	  						user.marriage = JsonUtil.getString(getdata, "marriage");
	  						user.education = JsonUtil.getString(getdata,"education");
	  						user.salary = CommonUtils.toInt(JsonUtil.getString(getdata,"salary"));
	  						user.house = JsonUtil.getString(getdata, "house");
	  						user.car = JsonUtil.getString(getdata, "car");
	  						user.status = JsonUtil.getString(getdata, "status");
	  						user.gid = JsonUtil.getString(getdata, "gid");
	  						user.completed = JsonUtil.getString(getdata, "completed");
	  						user.modReason = JsonUtil.getString(getdata, "modreason");
	  						user.mark = JsonUtil.getString(getdata,"mark");
	  						user.updateTime = JsonUtil.getString(getdata, "update_time");
	  						user.template = JsonUtil.getString(getdata, "template");
	  						user.age = JsonUtil.getString(getdata, "age");
	  						user.saveTime = "" + System.currentTimeMillis();
	  						user.loginFlag = "true";
	  						if(getdata.has("avatar"))
	  							user.hasAvatar  = CommonUtils.toInt(JsonUtil.getString(getdata, "avatar"));
	  						else
	  							user.hasAvatar = 0;
	  						String avatarStr = JsonUtil.getString(getdata,"avatars");
	  						if (avatarStr != null && !"".equals(avatarStr)) {
	  							// avatars is a JSON object keyed by size; its 130 entry fills both
	  							// avatar and avatar130.
	  							JSONObject avatarArray = new JSONObject(avatarStr);
	  							user.avatar = avatarArray.optString("130");
	  							user.avatar20 = avatarArray.optString("20");
	  							user.avatar50 = avatarArray.optString("50");
	  							user.avatar50b = avatarArray.optString("50b");
	  							user.avatar70 = avatarArray.optString("70");
	  							user.avatar100 = avatarArray.optString("100");
	  							user.avatar130 = avatarArray.optString("130");
	  						}
							user.photoCount = JsonUtil.getString(getdata, "photocount");
							AppServices.getInstance(this.context).getUserManager().saveUser(user);
							
							//设置当前用户
							AppServices.getInstance(this.context).getUserManager().setCurrentUser(user.uid);
							//缓存用户设置
							SettingsManager upu=AppServices.getInstance(this.context).getSettingsManager();
							UserConfig up = new UserConfig();
							// An existing config for this uid is reused so its other settings are
							// kept; heterosexual changes only when user_match is present, becoming
							// "true" for sex "1" and "false" otherwise.
							if(upu.getUserConfig(user.uid)==null)up.uid = JsonUtil.getString(getdata, "uid");
							else {
								up = upu.getUserConfig(user.uid);
							}
							String userMatchString = JsonUtil.getString(getdata, "user_match");
							if (userMatchString!=null && !"".equals(userMatchString)) {
								JSONObject userMatchObject = new JSONObject(userMatchString);
								String heterosexualString = JsonUtil.getString(userMatchObject, "sex");
								if ("1".equals(heterosexualString)) {
									up.heterosexual = "true";//只看异性
								}else{
									up.heterosexual = "false";//不只看异性
								}
							}
							upu.saveConfig(up);
							AppServices.getInstance(this.context).getEventDispatcher().dispatch(this.context, AppConstants.LOGIN_EVENT);
							CommonUtils.saveValue(this.context, AppConstants.LOGIN_EVENT, "loginSuccess");		
	  					}
	  				}
	  		} catch (Exception e) {
	  			data = null;
	  		} finally {
	  			setForceCookie(false);
	  			CommonUtils.closeQuietly(is1);
	  			if (hc != null) shutdownClient(hc);
			} 
	  	}
	  	return data;
	}  
	
	
	protected StringBuilder getBaseUrl(){
		if (baseUrl == null){
			baseUrl = new StringBuilder();
			baseUrl.append("http://");
			if (!CommonUtils.isEmpty(config.host)) baseUrl.append(config.host);
			if (config.port > 0)baseUrl.append(":").append(config.port);
			baseUrl.append("/");
			if (config.basePath != null) baseUrl.append(config.basePath).append("/");
		}
		return new StringBuilder(baseUrl);
	}
	protected StringBuilder getAdUrl(){
		if (adUrl == null){
			adUrl = new StringBuilder();
			adUrl.append("http://").append(config.adHost).append(":").append(config.adPort).append("/");
			if (config.adPath != null) adUrl.append(config.adPath).append("/");
		}
		return new StringBuilder(adUrl);
	}
	/**
	 * Rebuilt on every call, unlike the other prefixes; the path is added only when needBasePath
	 * is true and locationPath is set.
	 */
	protected StringBuilder getLocationUrl(boolean needBasePath){
		locationUrl = new StringBuilder();;
		locationUrl.append("http://").append(config.locationHost).append(":").append(config.locationPort).append("/");
		if (needBasePath != false && config.locationPath != null) locationUrl.append(config.locationPath).append("/");
		return new StringBuilder(locationUrl);
	}
	
	protected StringBuilder getResizedUrl(){
		if (resizedImageUrl == null){
			resizedImageUrl = new StringBuilder();
			resizedImageUrl.append("http://").append(config.imageHost).append(":").append(config.imagePort).append("/");
			if (config.imagePath != null) resizedImageUrl.append(config.imagePath).append("/");
		}
		return new StringBuilder(resizedImageUrl);
	}
	
	/**
	 * The test-server prefix is cached in the adSystemUrl field, which nothing else in this class
	 * writes.
	 */
	protected StringBuilder getTestUrl() {
		if (adSystemUrl == null) {
			adSystemUrl = new StringBuilder();
			adSystemUrl.append("http://").append(config.testHost).append(":").append(config.testPort).append("/");
			if (config.testPath != null)
				adSystemUrl.append(config.testPath).append("/");
		}
		return new StringBuilder(adSystemUrl);
	}
	
	/**
	 * Passing false clears the queue without firing the error event again.
	 */
	@Override
	public void onEvent(Object source, String event) {
		if (event.equals("com.belvinix.http.ConnectionError")){
			onConnectionFailure(false);
		}
	}
	
	public int pendingCount(){
		synchronized(requestQueue){
			return requestQueue.size();
		}
	}
	
	/**
	 * On retcode 1 with an md5pass field, stores the returned uid (when present) and the password
	 * hash on loginHelper and returns true, which makes login() try again with them. A missing
	 * retcode or md5pass, another retcode or any failure give false; a failure also sets
	 * lastErrorCode to Integer.MIN_VALUE and fires the connection failure.
	 */
	public boolean tryLogin(LoginHelper loginHelper){
		InputStream is = null;
        HttpClient hc = createHttpClient(0);
        try{
        	String[] url = loginHelper.buildLoginUrl(getBaseUrl()); 
        	is = execute(new URL(url[0]+url[1]), null, hc).getEntity().getContent();
        	String response = CommonUtils.toString(CommonUtils.readBytes(is));
        	JSONObject json = new JSONObject(response);
        	if (json.has("retcode")){
        		int resultCode = json.getInt("retcode");
        		if (resultCode != 1) return false;
        		if (json.has("uid")) loginHelper.setUid(json.getString("uid"));
        		if (!json.has("md5pass")) return false;
        		loginHelper.setPasswordHash(json.getString("md5pass"));
        		return true;
        	}else return false;
        }catch(Exception e){
        	lastErrorCode = Integer.MIN_VALUE;
			onConnectionFailure(true);
		}finally{
			CommonUtils.closeQuietly(is);
			shutdownClient(hc);
        }
       return false;
	}
	
	/**
	 * Segments reach shared preferences only when exactly six headers hold a session marker; a
	 * header counts once even with several, and HASH also matches COMMON_HASH and RAW_HASH. Each
	 * segment is split on =, so text after a second = is lost. Persisted values have %7C, %3A and
	 * %2F turned back into |, : and /, and each put is committed at once.
	 */
	public void storeCookies(HttpResponse httpResponse){
		Header []headers = httpResponse.getHeaders("Set-Cookie");
		if(headers != null){
			int totalFixHeader=0;
			for (int i=0;i<headers.length;i++){
				String tmp_cookie = headers[i].getValue();
				if(tmp_cookie.indexOf("PHPSESSID")> -1 ||tmp_cookie.indexOf("USERINFO") > -1 
						|| tmp_cookie.indexOf("COMMON_HASH") > -1 ||tmp_cookie.indexOf("RAW_HASH") > -1
						|| tmp_cookie.indexOf("HASH") > -1 ||tmp_cookie.indexOf("IM_SERVER_HOST") > -1){
					totalFixHeader++;
				}
			}
			SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			for (int i=0;i<headers.length;i++){
				String[] cookievalues = headers[i].getValue().split(";");
				for(int j=0;j<cookievalues.length;j++){
					String[] keyPair =cookievalues[j].split("=");
					String key = keyPair[0].trim();
					String val;
					if(keyPair.length > 1)val =keyPair[1].trim();else val="";
					cookieMap.put(key,val);
					if(totalFixHeader == 6){
						String temp_val =val.replace("%7C", "|").replace("%3A", ":").replace("%2F", "/");
						editor.putString(key, temp_val);
						editor.commit();
					}
				}
			}
		}
	}
	@Override
	public StringBuilder currentBaseUrl() {
		return getBaseUrl();
	}
}
