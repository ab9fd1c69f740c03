// Stand-in for the Siemens phone API (not served anywhere): a connection to a file of the phone, opened by Connector.open("file:///0:/...").
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
	boolean exists();

	void create() throws IOException;

	long fileSize() throws IOException;

	DataInputStream openDataInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
