package com.belvinix.service.socket;

import android.content.Context;

public class SocketManager {
    protected ChatClient chatClient=new ChatClient();
    protected HeartbeatMsgClient heartbeatMsgClient=new HeartbeatMsgClient();
    protected Context mContext;

    /**
     * The chat client is bound to the socket service; the heartbeat client receives only the
     * context.
     */
    public void start(Context ctx, SocketService ss) {
        mContext = ctx;
        chatClient.init(ctx,ss);
        heartbeatMsgClient.init(ctx);
    }

    public ChatClient getChatClient() {
        return chatClient;
    }
}
