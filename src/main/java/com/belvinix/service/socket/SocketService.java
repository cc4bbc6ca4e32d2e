/*
 * Keeps one long-lived TCP connection to a chat server for the logged-in user. It reads host and
 * port from shared preferences and performs a text handshake that may redirect or refuse. It then
 * runs three threads: a send thread writes queued requests from reqs, a receive thread parses
 * frames into recvs, and a dispatch thread hands each frame to listeners registered under its
 * command code. Network and login events from the app's dispatcher drive reconnection, and I/O
 * failures funnel into onConnectionError, which notifies listeners, tears everything down and
 * schedules a retry. init must run before start or stop, because those use the context and
 * heartbeat client it sets.
 */
package com.belvinix.service.socket;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.belvinix.service.AppConstants;
import com.belvinix.service.AppServices;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.network.NetStatusWatcher;
import com.belvinix.service.socket.protocol.ChatProtocol;
import com.belvinix.service.socket.protocol.OfflineMessageProtocol;
import com.belvinix.service.socket.protocol.Protocol;
import com.belvinix.service.socket.protocol.ProtocolFactory;
import com.belvinix.service.socket.protocol.RequestOfflineMessageProtocol;
import com.belvinix.util.ListenerMap;
import com.belvinix.util.CommonUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.SocketFactory;

public class SocketService implements EventListener {
	protected String socketHost;
	protected String socketHostPort;

	protected Socket socket;
	protected Context mContext;
	public boolean isRunning;
	
	protected SendTask sendTask;
	protected RecvTask recvTask;
	protected DispatchTask dispatchTask;
	
	/**
	 * Filled by addRequest and drained by SendTask; cleared by onConnectionError, so requests
	 * still queued when a connection fails are dropped rather than sent later.
	 */
	protected ConcurrentLinkedQueue<Protocol> reqs = new ConcurrentLinkedQueue<Protocol>();
	/**
	 * Filled by RecvTask and InitTask and drained by DispatchTask; clearConnection does not empty
	 * it, so frames left over when a connection drops are delivered by the next DispatchTask.
	 */
	protected ConcurrentLinkedQueue<Protocol> recvs = new ConcurrentLinkedQueue<Protocol>();
	
	public boolean isConnected;

	protected Timer mTimer;
    protected long lasttime;
    protected HeartbeatMsgClient heartBeatClient;
    protected ListenerMap<String,SocketListener> listeners = new ListenerMap<String,SocketListener>();

    protected String vc;
    
    public final int RESULTLENGTH = 1024;
    
	/**
	 * Registration always happens; the return value only says whether the listener was told at
	 * once that the connection is ready, so a late listener still gets one ready callback.
	 * Exceptions from that callback are swallowed.
	 */
	public boolean registerListener(String protocolCode, SocketListener sl) {
	    listeners.add(protocolCode, sl);
	    boolean r = false;
	    try{
	        if(isConnected){
	            sl.onConnectionStatusChanged("com.belvinix.service.socket.SocketService.connection_ready");
	            r = true;
	        }
        }catch(Throwable e){}
		return r;
	}
	
	public void removeListener(SocketListener l){
	    listeners.remove(l);
	}
	
	/**
	 * Wakes the send thread now instead of after its 2-second wait. The field is read into a local
	 * so that clearConnection nulling it cannot break the null check and lock.
	 */
	public void addRequest(Protocol p){		
		reqs.add(p);
		SendTask s = sendTask;
		if(s != null){
			synchronized(s){
				s.notifyAll();
			}
		}
	}
	
	public void init(Context ctx){
		mContext=ctx;
		genHostInfo(ctx);

		heartBeatClient = new HeartbeatMsgClient();
		heartBeatClient.init(ctx);
		new SocketManager().start(ctx, this);
		
	    AppServices.getInstance(ctx).getEventDispatcher().addListener(this, "NETWORK_CONNECTION_ON");
	    AppServices.getInstance(ctx).getEventDispatcher().addListener(this, "NETWORK_CONNECTION_OFF");
	    AppServices.getInstance(ctx).getEventDispatcher().addListener(this, AppConstants.LOGIN_EVENT);
	    AppServices.getInstance(ctx).getEventDispatcher().addListener(this, AppConstants.LOGOUT_EVENT);
		new InitTask().init(this);
	}
	

	/**
	 * The preference holds "host:port", so "abc:9000" gives host "abc" and port "9000", while
	 * "abc" alone takes the port from channel config. A missing value or one of length 0 or 1
	 * leaves socketHost as it was.
	 */
	protected void genHostInfo(Context ctx) {
		String hostPostFromSpf=PreferenceManager.getDefaultSharedPreferences(ctx).getString("IM_SERVER_HOST",null);
		if(hostPostFromSpf!=null&&hostPostFromSpf.length()>1){
			String[] hostAndPost=  hostPostFromSpf.split(":");
			socketHost=hostAndPost[0];
			socketHostPort=hostAndPost.length>1?hostAndPost[1]:AppServices.getInstance(ctx).getChannelConfig().getValue("socketHostPort");
		}
		
	}

	/**
	 * Only the first call after stop has an effect. isRunning is set even with no user, so a later
	 * login event or timer can still connect.
	 */
	public void start(){
		if(!isRunning){
			isRunning = true;
			if(AppServices.getInstance(mContext).getUserManager().getUserId() != null){
				genHostInfo(mContext);
				setupConnection();
			}
		}
	}
	
	/**
	 * Only the network listeners are removed here; the login and logout listeners stay registered.
	 */
	public void stop(){
		isRunning = false;	
		heartBeatClient.stop();
		socketHost=null;
		clearConnection();
		AppServices.getInstance(mContext).getEventDispatcher().removeListener(this, "NETWORK_CONNECTION_ON");
	    AppServices.getInstance(mContext).getEventDispatcher().removeListener(this, "NETWORK_CONNECTION_OFF");
	}
	
	/**
	 * Synchronized, and the guard returns unless running and connected. When the send and receive
	 * threads both fail on one broken socket, only the first call notifies and tears down, because
	 * clearConnection has set isConnected false before the second call enters. A retry is
	 * scheduled only if the watcher reports the network on; otherwise the later
	 * NETWORK_CONNECTION_ON event triggers one.
	 */
	public synchronized void onConnectionError(){
		try {
			if(!isRunning || !isConnected){
			    return;
			}
			for(Set<SocketListener> set:listeners.values()){
    			for(SocketListener sl:set){
    			    if(sl!=null){
    			        sl.onConnectionStatusChanged("com.belvinix.service.socket.SocketService.connection_failed");
    			    }
    			}
			}
			reqs.clear();
			Log.i("socket-test", "socketService-关闭socket链接");
			clearConnection();
			if(TextUtils.equals(AppServices.getInstance(mContext).getNetStatusWatcher().getState(), "NETWORK_CONNECTION_ON")){
				delayConnect();
			}
		}catch (Throwable e) {
		}
	}
	
	/**
	 * r starts true and is cleared only in the OFF branch, so any state other than off returns
	 * true, whatever the type or APN.
	 */
	protected boolean isNetworkReady(){
		boolean r = true;
		NetStatusWatcher nsw = AppServices.getInstance(mContext).getNetStatusWatcher();
		if(TextUtils.equals(nsw.getState(), "NETWORK_CONNECTION_OFF")){
			r = false;
		}else{
			if(TextUtils.equals(nsw.getType(), "NETWORK_CONNECTION_TYPE_WIFI")){
				r = true;
			}else if(TextUtils.equals(nsw.getType(), "NETWORK_CONNECTION_TYPE_GPRS")){
				if(TextUtils.equals(nsw.getApnType(), "CONNECTION_APN_TYPE_WAP")){
					r = true;
				}
			}
		}
		return r;
	}

	/**
	 * isConnected is cleared first so the send thread stops writing and onConnectionError rejects
	 * repeat calls. Closing the receive stream and the socket unblocks a read that an interrupt
	 * alone would leave blocked. The socket field keeps its closed object.
	 */
	protected void clearConnection(){
		this.isConnected = false;
		if(sendTask != null){
			sendTask.isStop=true;
			sendTask.interrupt();
			sendTask = null;
		}
		if(recvTask != null){
			recvTask.isStop=true;
			recvTask.interrupt();
			if(recvTask.dis!=null){
				try {
					recvTask.dis.close();
				} catch (IOException e) {

				}
			}
			recvTask = null;	
		}
		if(dispatchTask != null){
			dispatchTask.isStop=true;
			dispatchTask.interrupt();
			dispatchTask = null;
		}

		if(heartBeatClient!=null){
			heartBeatClient.stop();
		}
		
		
		
		if(socket != null){
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * On failure this returns null after already scheduling a retry, so the caller only needs to
	 * return.
	 */
	protected Socket genSocket(){
		Socket s = null;
		try {
		    s = SocketFactory.getDefault().createSocket(socketHost, CommonUtils.toInt(socketHostPort));
		} catch (Exception e) {
			delayConnect();
		}
		return s;
	}
	
	/**
	 * Handshake: sends the connect URL text, then reads the header and begin string.
	 * "Redirect:h2:7000" splits on ':' into host "h2" and port "7000". Without a third part the
	 * index error is caught and the port comes from channel config. The method then recurses on
	 * the new host, which is allowed because the lock is reentrant.
	 */
	protected synchronized void setupConnection(){
	    if(isNetworkReady() && !isConnected && AppServices.getInstance(mContext).getUserManager().getUserId() != null){
		    try{
				socket = genSocket();
				if(socket == null)return;
				
				OutputStream output = socket.getOutputStream();
				output.write(SocketUtils.getConnectUrl(mContext).getBytes());
				output.flush();
				InputStream ips = socket.getInputStream();
				DataInputStream streamReader = new DataInputStream(ips);
				ProtocolFactory.readHeader(streamReader);
				String beginStr = ProtocolFactory.checkBeginData(streamReader);
				// The redirect target is not saved. delayConnect calls genHostInfo again, so a
				// retry returns to the stored preference host when one exists.
				if(beginStr!=null&&beginStr.indexOf("Redirect")!=-1){
					socketHost=beginStr.split(":")[1];
					try{
					socketHostPort=beginStr.split(":")[2];
					}catch(Exception e){
						socketHostPort = AppServices.getInstance(mContext).getChannelConfig().getValue("socketHostPort");
					}
					clearConnection();
					setupConnection();
				}else if(beginStr!=null&&beginStr.indexOf("LoginFail")!=-1){
					// login refused: stay disconnected
					clearConnection();
				}else{
					// The threads start before isConnected is set, and SendTask polls a request
					// even when it does not write it, so a request taken in that gap is consumed
					// without being sent.
					sendTask = new SendTask();		
					sendTask.isStop=false;
					sendTask.os=new DataOutputStream(output);
						
					recvTask = new RecvTask();
					recvTask.isStop=false;
					recvTask.dis = streamReader; 
					
					dispatchTask = new DispatchTask();
					dispatchTask.isStop=false;
					sendTask.start();
					recvTask.start();
					dispatchTask.start();
						
					isConnected = true;
					heartBeatClient.start();
	                try{
                        // This is the callback that makes InitTask queue its offline message
                        // request.
                        for(String key : listeners.keys()){
                            for(SocketListener sl:listeners.get(key)){
                                if(sl!=null)sl.onConnectionStatusChanged("com.belvinix.service.socket.SocketService.connection_ready");
                            }
                        }
	                }catch(Throwable e){
	                }
			   }
		    }catch(Exception e){	
				clearConnection();
				delayConnect();
	        }catch(Error e){
				clearConnection();
				delayConnect();
	        }

	    }
	}

	
	/**
	 * Each call cancels any pending timer and replaces it, so a burst of calls yields one attempt
	 * 5 seconds after the last one. The timer thread is a daemon.
	 */
	protected void delayConnect(){
		//5秒后重连
		
		if(mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer(true);
        TimerTask tt=new TimerTask(){
            public void run(){
                if(isRunning){
					// If no user id is present yet, the login state is checked too, so a login
					// still in progress can still connect.
					if(AppServices.getInstance(mContext).getUserManager().getUserId() != null){
						Log.i("socket-test", "socketService-delayConnect-链接socket");
						genHostInfo(mContext);
						setupConnection();
					}else{
						Log.i("socket-test", "socketService-用户未登录-delayConnect()-不执行操作");
						try{
							boolean isLogin = AppServices.getInstance(mContext).getLoginState().isLoggedIn();
							if(isLogin){
								genHostInfo(mContext);
								setupConnection();
							}
						}catch (Exception e) {
						}
					}
                }
            }
        };
        mTimer.schedule(tt, 5000); 
        lasttime=System.currentTimeMillis();
	}

	
	@Override
	public void onEvent(Object source, String event) {
				// The login branch connects on a new thread so the event dispatcher is not held up
				// by socket I/O. The logout branch disconnects but leaves isRunning true.
				if("NETWORK_CONNECTION_ON".equals(event)){
					Log.i("socket-test", "socketService-网络已链接上");
					if(isNetworkReady()){
						Log.i("socket-test", "socketService-网络已链接上-延迟链接socket");
						delayConnect();
					}
				}else if("NETWORK_CONNECTION_OFF".equals(event)){
					Log.i("socket-test", "socketService-网络链接关闭");
					onConnectionError();
				}else if(AppConstants.LOGIN_EVENT.equals(event)){
					Log.i("socket-test", "socketservice-登录成功-重连socket");
					if(!isConnected){
						new Thread() {
							@Override
							public void run() {
								clearConnection();
								genHostInfo(mContext);
								setupConnection();
							}
						}.start();
					}
				}else if(AppConstants.LOGOUT_EVENT.equals(event)){
					new Thread() {
						@Override
						public void run() {
							clearConnection();
							genHostInfo(mContext);
						}
					}.start();
				}
	}
	
	/**
	 * parseData blocks on the stream, and null results are skipped. Any Exception or Error reports
	 * onConnectionError once and ends the loop.
	 */
	protected class RecvTask extends Thread {
		protected boolean isStop;
		protected InputStream is;
        DataInputStream dis;
		@Override
		public void run() {
			Protocol p;
			while(!isStop&&!this.interrupted() ){
				try{
					p = ProtocolFactory.getInstance().parseData(dis);
					if(p!=null){
						recvs.offer(p);
						synchronized(dispatchTask){
							dispatchTask.notifyAll();
						}
					}
				}catch(Exception e){
				    onConnectionError();
					break;
				}catch(Error e){
					onConnectionError();
					break;
				}
			}		
			CommonUtils.closeQuietly(dis);
			CommonUtils.closeQuietly(is);
		}
	}

	/**
	 * Each frame is written as ProtocolFactory.intToByteArray of the content length, followed by
	 * the content bytes, then flushed.
	 */
	protected class SendTask extends Thread {
		protected boolean isStop;
		protected OutputStream os;
		
		protected void toWait() {
			synchronized(this){
				try {
					// Emptiness is checked under the same monitor that addRequest notifies on, so
					// a request added just before is not missed. The 2-second bound makes the loop
					// recheck isStop.
					if (reqs.isEmpty()) wait(2000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		@Override
		public void run() {
			Protocol p;
			StringBuilder sb = new StringBuilder();
			// Exits on isStop or on the first write failure; the interrupt from clearConnection
			// cuts short a wait in toWait.
			while(!isStop){
				p = reqs.poll();
				if(p==null){
					toWait();
					continue;
				}
				try{
				    if(isConnected){
				    	sb.setLength(0);
				    	sb.append("to send message code:");
						sb.append(p.getCmd());
						sb.append("; content:");
						sb.append(new String(p.getContentData()));
					    byte[] chatContent=p.getContentData();
					    byte[] intByte= ProtocolFactory.intToByteArray(chatContent.length);	
					    os.write(intByte);
						os.write(chatContent);
						os.flush();
				    }
				}catch(SocketException e){
				    onConnectionError();
				    break;
				}catch(IOException e){
				    onConnectionError();
				    break;
				}
			}
			CommonUtils.closeQuietly(os);
		}
	}
	
	/**
	 * Waits without a timeout and depends on the interrupt from clearConnection to leave. Frames
	 * whose command has no listeners are discarded, and listener exceptions are swallowed so one
	 * listener cannot stop delivery.
	 */
	protected class DispatchTask extends Thread {
		protected boolean isStop;
		protected void toWait() {
			synchronized(this){
				try {
					// a frame queued between the empty poll and this wait has already sent its notify
					if (recvs.isEmpty()) wait();
				} catch (InterruptedException e) {
				}
			}
		}
		
		@Override
		public void run() {
			Protocol p;
			while(!isStop){
				p =  recvs.poll();
				if(p==null){
					toWait();
					continue;
				}
				Set<SocketListener> ls =  listeners.get(p.getCmd());
				if(ls != null){
					for(SocketListener sl:ls){
				        try{
						    sl.onDataReceived(p);
				        }catch(Exception e){}
					}
				}
			}
		}
	}
	
	/**
	 * On every ready callback with a logged-in user, queues a RequestOfflineMessageProtocol. The
	 * server's OfflineMessageProtocol reply is split into its ChatProtocol entries, which are
	 * pushed back into recvs so chat listeners get offline chats the same way as live ones.
	 */
	class InitTask implements SocketListener{
		protected SocketService service;
		public void init(SocketService ss){
			OfflineMessageProtocol req = new OfflineMessageProtocol();				
			ss.registerListener(req.getCmd(), this);
			service = ss;
		}
		
		@Override
		public void onDataReceived(Protocol p) {
			// The cast holds because this listener is registered only under the offline message
			// command.
			OfflineMessageProtocol req = (OfflineMessageProtocol) p;
			if(req.chats.size()>0){
				for(ChatProtocol cp : req.chats){
					recvs.offer(cp);
				}
				synchronized(dispatchTask){
					dispatchTask.notifyAll();
				}
			}
		}

		@Override
		public void onConnectionStatusChanged(String newStatus) {
			if(newStatus.equals("com.belvinix.service.socket.SocketService.connection_ready") && AppServices.getInstance(mContext).getUserManager().getUserId() != null){
				service.addRequest(new RequestOfflineMessageProtocol());
			}
		}
	}
}
