// Stand-in for the Siemens phone API (not served anywhere): a command shown with a key icon; the host shows its label only.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
	public Command(String label, int commandType, int priority, Image icon) {
		super(label, commandType, priority);
	}
}
