import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase text message on a thread of its own. getStatus() is 1 while it works, then 2
 * once the message went out (the purchase dialog unlocks) or 0 when it could not be sent.
 */
public final class Assets extends Thread {
	private static int status;

	public Assets() {
		// Status is static and shared: making the thread marks the send as under way before
		// start() runs.
		status = 1;
	}

	public static int getStatus() {
		return status;
	}

	public void run() {
		int outcome = 0;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(GameStrings.smsAddress);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(GameStrings.productCode);
			connection.send(message);
			outcome = 2;
		} catch (Throwable e) {
			System.out.println(GameStrings.msgSendCaught + e);
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				System.out.println(GameStrings.msgCloseCaught + e);
			}
		}
		// Set only after the close attempt, so 2 or 0 never shows while the connection is still
		// open; any failure leaves 0.
		status = outcome;
	}
}
