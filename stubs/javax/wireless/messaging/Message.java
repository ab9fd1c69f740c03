// Stand-in for the Wireless Messaging API (JSR 120/205, not served anywhere): a message.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
