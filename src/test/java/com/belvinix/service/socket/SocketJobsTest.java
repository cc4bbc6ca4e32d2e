/*
 * Robolectric tests that open MainTab after a backend user logs in, then follow the SocketService
 * that AppServices holds. One checks that the socket connects to the host and port the backend
 * handed out at login, and that four heartbeats each get an answer on the same connection. The
 * other clears the backend's sessions before MainTab opens and expects no connection.
 */
package com.belvinix.service.socket;

import static com.belvinix.activity.message.Talk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvinix.TestBackend;
import com.belvinix.activity.MainTab;
import com.belvinix.service.AppServices;
import com.belvinix.service.socket.protocol.Protocol;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** The chat/push socket as MainTab starts it: the address from the login cookie, the handshake, the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {
	private Context context;
	private BackendServer server;
	private Store.User me;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.start(context);
		me = user(server, "13800000001", "小明", "1");
	}

	@After
	public void tearDown() {
		TestBackend.stop(context, server);
	}

	private SocketService socket() {
		return AppServices.getInstance(context).getSocketService();
	}

	@Test
	public void connectsWhereTheLoginCookieSaysAndKeepsTheConnectionWhileHeartbeatsAreAnswered() {
		open(MainTab.class, login(me.phone));
		waitFor(() -> socket().isConnected);
		assertEquals("127.0.0.1", socket().socketHost);
		assertEquals(String.valueOf(server.socketPort()), socket().socketHostPort);

		Socket connection = socket().socket;
		AtomicInteger replies = new AtomicInteger();
		// Heartbeat answers arrive as command "14", so counting them here shows that each sendData
		// got its reply.
		socket().registerListener("14", new SocketListener() {
			@Override
			public void onDataReceived(Protocol p) {
				replies.incrementAndGet();
			}

			@Override
			public void onConnectionStatusChanged(String status) {
			}
		});
		// four heartbeats, as the client's timer sends one every two minutes: each is answered
		for (int i = 1; i <= 4; i++) {
			socket().heartBeatClient.sendData();
			int expected = i;
			waitFor(() -> replies.get() == expected);
		}
		assertTrue(socket().isConnected);
		// The same Socket object shows that the answered heartbeats kept the first connection
		// rather than a reconnect.
		assertSame(connection, socket().socket);
	}

	@Test
	public void aSessionTheServerNoLongerKnowsIsRefusedAtTheHandshake() {
		android.content.Intent main = login(me.phone);
		// Clearing the sessions after login leaves the Intent's session unknown to the backend, so
		// the handshake is refused.
		synchronized (server.store()) {
			server.store().sessions.clear();
		}
		open(MainTab.class, main);
		// Waits a fixed second instead of using waitFor, since the expected state is that no
		// connection ever appears.
		idleFor(1000);
		assertFalse(socket().isConnected);
	}
}
