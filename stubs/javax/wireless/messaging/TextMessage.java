/* Stand-in for the phone's messaging API (JSR 120), which MicroEmulator does not hold: the called members only. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
