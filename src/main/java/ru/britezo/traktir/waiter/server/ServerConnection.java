/*
 * Holds one WebSocket client at a time and relays its open, text message and close callbacks to a
 * ConnectionHandler. connect first closes any earlier client, then builds a new one for the given
 * URI and starts connecting. A malformed URI is reported as onClose(CLOSE_CODE_INTERNAL_ERROR)
 * instead of throwing. Every socket close reaches the handler as CLOSE_CODE_DISCONNECT, whatever
 * its code or reason. connectionActive is set in onOpen and cleared on close or error, and close()
 * uses it to choose how to end the client.
 */
package ru.britezo.traktir.waiter.server;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class ServerConnection {

	/**
	 * This class's own codes for ConnectionHandler.onClose, not WebSocket close codes.
	 */
	public static final int CLOSE_CODE_INTERNAL_ERROR = 1;
	public static final int CLOSE_CODE_DISCONNECT = 2;

	public interface ConnectionHandler {
		public void onOpen();

		public void onMessage(String message);

		public void onClose(int code);
	}

	private TraktirWebSocketClient wsClient;

	private class TraktirWebSocketClient extends WebSocketClient {

		private ConnectionHandler handler;
		private boolean connectionActive = false;

		public TraktirWebSocketClient(URI wsUri, ConnectionHandler handler) {
			// Draft_17 selects the RFC 6455 handshake.
			super(wsUri, new Draft_17());
			this.handler = handler;
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			connectionActive = true;
			if (handler != null) {
				handler.onOpen();
			}
		}

		@Override
		public void onMessage(String message) {
			if (handler != null) {
				handler.onMessage(message);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			connectionActive = false;
			if (handler != null) {
				// The library's code, reason and remote flag are dropped.
				handler.onClose(CLOSE_CODE_DISCONNECT);
			}
		}

		@Override
		public void onError(Exception ex) {
			connectionActive = false;
			close();
			Log.e("Traktir_Waiter", "ERROR WS CONNECTION:" + ex.getMessage());
		}

		public boolean isConnectionActive() {
			return connectionActive;
		}
	}

	public void connect(String serverUri, ConnectionHandler handler) {
		close();
		URI uri;
		try {
			uri = new URI(serverUri);
		} catch (URISyntaxException e) {
			// Ловим исключения после неудачного формирования URI
			if (handler != null) {
				handler.onClose(CLOSE_CODE_INTERNAL_ERROR);
			}
			return;
		}

		wsClient = new TraktirWebSocketClient(uri, handler);
		// In Java-WebSocket, connect() starts its own thread and returns at once; onOpen or
		// onClose arrives later on that thread.
		wsClient.connect();
	}

	public void close() {
		if (wsClient != null) {
			// An open client gets a normal closing handshake.
			if (wsClient.isConnectionActive()) {
				wsClient.close();
			} else {
				// A client still connecting ignores close(): its socket and thread end here.
				wsClient.getConnection().closeConnection(CloseFrame.NEVER_CONNECTED, "");
			}
		}
	}

	public void send(String message) {
		if (wsClient != null) {
			wsClient.send(message);
		}
	}

	public boolean isConnectionActive() {
		// False before the first connect and after the last client has closed.
		if (wsClient != null) {
			return wsClient.isConnectionActive();
		} else {
			return false;
		}
	}
}
