// Stand-in for the Siemens phone API (not served anywhere): the phone's built-in resources. The host draws no key icons, so the icon is blank.
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
	public static Image getCenterKeyIcon(int id) {
		return Image.createImage(1, 1);
	}
}
