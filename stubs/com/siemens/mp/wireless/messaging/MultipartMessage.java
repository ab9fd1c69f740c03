// Stand-in for the Siemens phone API (not served anywhere): an MMS of several parts.
package com.siemens.mp.wireless.messaging;

import javax.wireless.messaging.Message;

public interface MultipartMessage extends Message {
	void setSubject(String subject);

	void addMessagePart(MessagePart part);
}
