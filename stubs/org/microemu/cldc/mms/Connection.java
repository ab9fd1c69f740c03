// Stand-in for the phone's MMS centre (not served anywhere): MicroEmulator opens "mms:" through this class.
// send() delivers each message into a new folder under the one named by the system property phone.outbox (by default ~/.bubbleboost/outbox):
// message.txt holds the address, the subject and a line for each part (file, MIME type, content id); each part is a file of its own.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.wireless.messaging.Message;

import org.microemu.microedition.io.ConnectionImplementation;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

public class Connection implements ConnectionImplementation, MessageConnection {
	static int sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	/**
	 * Any type gives a multipart message in this stub, while a Wireless Messaging connection makes
	 * the type asked for.
	 */
	public Message newMessage(String type) {
		return new Multipart();
	}

	public void send(Message message) throws IOException {
		Multipart mms = (Multipart)message;
		File folder = new File(System.getProperty("phone.outbox", System.getProperty("user.home") + "/.bubbleboost/outbox"), System.currentTimeMillis() + "-" + ++sent);
		if (!folder.mkdirs()) {
			throw new IOException("cannot deliver to " + folder);
		}
		StringBuffer index = new StringBuffer("To: " + mms.address + "\nSubject: " + mms.subject + "\n");
		for (int i = 0; i < mms.parts.size(); i++) {
			MessagePart part = (MessagePart)mms.parts.elementAt(i);
			String name = i + "-" + (part.getContentLocation() != null ? part.getContentLocation() : part.getContentID());
			index.append("Part: " + name + " " + part.getMIMEType() + " " + part.getContentID() + "\n");
			write(new File(folder, name), part.getContent());
		}
		write(new File(folder, "message.txt"), index.toString().getBytes("UTF-8"));
	}

	static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public void close() {
	}

	static class Multipart implements MultipartMessage {
		String address;
		String subject;
		Vector parts = new Vector();

		public void setAddress(String address) {
			this.address = address;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public void addMessagePart(MessagePart part) {
			this.parts.addElement(part);
		}
	}
}
