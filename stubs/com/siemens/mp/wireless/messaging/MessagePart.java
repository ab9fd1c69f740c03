// Stand-in for the Siemens phone API (not served anywhere): one part of an MMS.
package com.siemens.mp.wireless.messaging;

public class MessagePart {
	byte[] content;
	String mimeType;
	String contentId;
	String contentLocation;

	public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding) {
		this.content = content;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
	}

	public byte[] getContent() {
		return this.content;
	}

	public String getMIMEType() {
		return this.mimeType;
	}

	public String getContentID() {
		return this.contentId;
	}

	public String getContentLocation() {
		return this.contentLocation;
	}
}
