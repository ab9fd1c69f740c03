// Stand-in for the Siemens phone API (not served anywhere): image helpers of the phone, on the files that org.microemu.cldc.file.Connection maps to this machine.
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;

import org.microemu.cldc.file.Connection;

public class Image {
	// format 2 is JPEG, the only one the game writes
	public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, width, height, pixels, 0, width);
		java.io.File file = Connection.fileFor(path);
		file.getParentFile().mkdirs();
		if (!ImageIO.write(picture, "jpeg", file)) {
			throw new IOException("no JPEG writer");
		}
	}

	public static void setPixelColor(javax.microedition.lcdui.Image image, int x, int y, int color) {
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(x, y, 1, 1);
	}
}
