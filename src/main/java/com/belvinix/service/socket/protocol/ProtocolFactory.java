/*
 * Reads the socket stream: readHeader skips the HTTP-style response head once after connecting,
 * then checkBeginData and parseData each consume one length-prefixed frame. parseData pulls the
 * cmd field from the JSON and create maps it to a new Protocol subclass, which then parses the
 * whole JSON text itself. intToByteArray builds the big-endian length prefix for outgoing frames.
 */
package com.belvinix.service.socket.protocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import com.belvinix.service.socket.SocketUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket的数据格式：连接时服务器先回一个HTTP/1.0式的应答头（状态行、头部、空行），
 * 之后双向都是帧：4字节大端长度 + UTF-8的JSON，JSON里的"cmd"决定协议类.
 */
public class ProtocolFactory {
	public static final String CMD_REDIRECT = "15";
	public static final String CMD_REPEATED_REQUEST = "16";
	/**
	 * Limit of 4,194,304 bytes, checked before the buffer is allocated so a corrupted length
	 * cannot request a huge array.
	 */
	protected static final int MAX_FRAME = 4 * 1024 * 1024;
	private static ProtocolFactory instance = new ProtocolFactory();

	public static ProtocolFactory getInstance() {
		return instance;
	}

	public static byte[] intToByteArray(int n) {
		// Big-endian, e.g. 300 becomes 0x00 0x00 0x01 0x2C, the byte order DataInputStream.readInt
		// reads back.
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/**
	 * 读掉应答头，直到空行.
	 */
	public static void readHeader(DataInputStream in) throws IOException {
		// lineLength counts the non-CR characters of the current line; an LF seen at count 0 is a
		// blank line, whether written as LF or CR LF, and ends the head.
		int lineLength = 0, c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				if (lineLength == 0) return;
				lineLength = 0;
			} else if (c != '\r') {
				lineLength++;
			}
		}
		throw new EOFException("socket closed in header");
	}

	/**
	 * 服务器的第一帧（连接确认、LoginFail或Redirect:host:port），返回其JSON文本.
	 */
	public static String checkBeginData(DataInputStream in) throws IOException {
		return readFrame(in);
	}

	protected static String readFrame(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0 || len > MAX_FRAME) throw new IOException("bad frame length " + len);
		byte[] data = new byte[len];
		// readFully blocks until all len bytes arrive or throws EOFException, so a partial frame
		// never reaches the parser.
		in.readFully(data);
		return new String(data, "UTF-8");
	}

	/**
	 * 读一帧并解析；不认识的cmd返回null（跳过），流出错时抛异常.
	 */
	public Protocol parseData(DataInputStream in) throws IOException {
		String json = readFrame(in);
		String cmd;
		try {
			// A missing cmd gives an empty string, which create maps to null.
			cmd = new JSONObject(json).optString("cmd");
		} catch (JSONException e) {
			// Bad JSON is skipped like an unknown command; the frame is already fully consumed, so
			// the stream stays aligned on the next length prefix.
			return null;
		}
		Protocol p = create(cmd);
		if (p != null) p.parseBinary(json);
		return p;
	}

	protected Protocol create(String cmd) {
		if (SocketUtils.JUEDUI100_HEART_BEAT.equals(cmd)) return new HeartbeatProtocol();
		if (SocketUtils.JUEDUI100_CHAT.equals(cmd)) return new ChatProtocol();
		if ("62".equals(cmd)) return new OfflineMessageProtocol();
		if ("13".equals(cmd)) return new LoginFailProtocol();
		if ("54".equals(cmd)) return new ServerConnectAcknowledgementProtocol();
		if (SocketUtils.JUEDUI100_COUNT.equals(cmd)) return new NotifiCountProtocol();
		if (SocketUtils.JUEDUI100_PUSH.equals(cmd)) return new PushMsgProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_CHAT_MSG.equals(cmd)) return new PushNewmsgChatProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_SYS_MSG.equals(cmd)) return new PushNewmsgSysProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_QUESTION_MSG.equals(cmd)) return new PushNewmsgQuestionProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_ANSWER_MSG.equals(cmd)) return new PushNewmsgAnswerProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_COMMENT_MSG.equals(cmd)) return new PushNewmsgCommentProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_LIKE_MSG.equals(cmd)) return new PushNewmsgLikeProtocol();
		if (SocketUtils.JUEDUI100_PUSH_NEW_REPLY_MSG.equals(cmd)) return new PushNewmsgReplyProtocol();
		if (CMD_REDIRECT.equals(cmd)) return new RedirectProtocol();
		if (CMD_REPEATED_REQUEST.equals(cmd)) return new RepeatedRequestProtocol();
		return null;
	}
}
