/*
 * Wires every socket client to one SocketService. start keeps the context and initialises the chat
 * and heartbeat clients. It then creates each push client, which registers itself inside init.
 * Only the chat client stays reachable afterwards; the push clients live on through the service's
 * listener registrations.
 */
package com.belvinix.service.socket;

import android.content.Context;

import com.belvinix.service.socket.protocol.ProtocolFactory;

public class SocketManager {
    protected ChatClient chatClient=new ChatClient();
    protected HeartbeatMsgClient heartbeatMsgClient=new HeartbeatMsgClient();
    protected Context mContext;

    public void start(Context ctx, SocketService ss) {
        mContext = ctx;
        chatClient.init(ctx,ss);
        heartbeatMsgClient.init(ctx);
        // 推送也走这条socket
        new NotifiCountClient().init(ctx, ss);
        new PushMsgClient().init(ctx, ss);
        new PushNewmsgChatClient().init(ctx, ss);
        new PushNewmsgSysClient().init(ctx, ss);
        new PushNewmsgQuestionClient().init(ctx, ss);
        new PushNewmsgAnswerClient().init(ctx, ss);
        new PushNewmsgCommentClient().init(ctx, ss);
        new PushNewmsgLikeClient().init(ctx, ss);
        new PushNewmsgReplyClient().init(ctx, ss);
        RedirectProtocolClient redirectClient = new RedirectProtocolClient();
        redirectClient.init(ctx, ss);
        // The redirect client is registered here because its init does not register it, and there
        // is no containsListener check, unlike in the push clients.
        ss.registerListener(ProtocolFactory.CMD_REDIRECT, redirectClient);
    }

    public ChatClient getChatClient() {
        return chatClient;
    }
}
