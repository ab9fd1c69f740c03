// Stand-in for the Siemens phone's file system (not served anywhere): MicroEmulator opens "file:" through this class.
// "file:///0:/..." (and "0:/...") is a file under the folder named by the system property phone.root, by default ~/.bubbleboost/phone.
package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.microemu.microedition.io.ConnectionImplementation;

import com.siemens.mp.io.file.FileConnection;

public class Connection implements ConnectionImplementation, FileConnection {
	File file;

	public static File fileFor(String path) {
		return new File(System.getProperty("phone.root", System.getProperty("user.home") + "/.bubbleboost/phone"), path.substring(path.lastIndexOf(':') + 2));
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.file = fileFor(name);
		return connection;
	}

	public boolean exists() {
		return this.file.exists();
	}

	public void create() throws IOException {
		this.file.getParentFile().mkdirs();
		if (!this.file.createNewFile()) {
			throw new IOException("cannot create " + this.file);
		}
	}

	public long fileSize() {
		return this.file.length();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(new FileInputStream(this.file));
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(this.file);
	}

	public void close() {
	}
}
