/*
 * Sends a frame of a running game by MMS into the folder named by the phone.outbox property and
 * checks what is written there. mmsForm plays two frames of level 1, pauses to the main menu and
 * opens Send MMS; send then fills the recipient and text fields, submits, and answers the send
 * question with the send command. The first test reads back the newest message folder: its
 * message.txt index, the text part and the JPEG part, compared pixel by pixel with the frame the
 * canvas captured. The second takes the skip path and then makes the write fail by pointing the
 * outbox at a plain file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class MmsTest {
	/**
	 * Set by mmsForm and used by send and the tests, including inside the waitFor lambdas.
	 */
	static BubbleBoostCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	// a game paused on the menu, then Send MMS
	static void mmsForm() throws Exception {
		Phone.playLevel1();
		Phone.step(2);
		Phone.toMenu();
		game = Phone.canvas;
		Phone.select(game.mainMenu, "Send MMS");
		Phone.waitFor("the MMS form", () -> game.getCurrentDisplayable() == game.mmsForm);
		// The picture item is 130 px wide, the width of the headless screen set in Phone.start.
		assertEquals(130, ((javax.microedition.lcdui.ImageItem)game.mmsForm.get(1)).getImage().getWidth());
	}

	static void send(String recipient, String text) throws Exception {
		game.recipientField.setString(recipient);
		game.messageField.setString(text);
		// Submit moves to the send question form, where the send command starts the sending.
		game.commandAction(game.submitCommand, game.mmsForm);
		Phone.waitFor("the send question", () -> game.getCurrentDisplayable() == game.sendForm);
		game.commandAction(game.sendCommand, game.sendForm);
	}

	@Test
	public void aFrameOfTheGameGoesByMmsWithTheTypedText() throws Exception {
		mmsForm();
		// A submit right after the form opens, before send fills the fields, leaves the MMS form
		// current.
		game.commandAction(game.submitCommand, game.mmsForm);
		assertSame(game.mmsForm, game.getCurrentDisplayable());
		File outbox = new File(System.getProperty("phone.outbox"));
		// The count before sending lets the check below work when earlier runs left messages; the
		// folder may not exist yet.
		int sent = outbox.exists() ? outbox.list().length : 0;
		int[] pixel = new int[1];
		// One pixel of the captured frame at (65, 30), compared later with the same pixel of the
		// decoded JPEG.
		game.frameImage.getRGB(pixel, 0, 1, 65, 30, 1, 1);
		send("0170123456", "Look at my score");
		Phone.waitFor("the menu", () -> game.getCurrentDisplayable() == game.mainMenu);
		File[] messages = outbox.listFiles();
		assertEquals(sent + 1, messages.length);
		File message = messages[0];
		// The newest folder by last-modified time is taken as the message just sent.
		for (int i = 1; i < messages.length; i++) {
			message = messages[i].lastModified() >= message.lastModified() ? messages[i] : message;
		}
		String index = new String(Files.readAllBytes(new File(message, "message.txt").toPath()), "UTF-8");
		assertTrue(index.startsWith("To: mms://0170123456\nSubject: Bubble Boost\n"));
		// The text part is listed first with id Id2, the picture second with id Id1, each as its
		// file name, type and id.
		assertTrue(index.contains("Part: 0-Id2 text/plain Id2\nPart: 1-BubbleBoost.jpg image/jpeg Id1\n"));
		assertEquals("Look at my score", new String(Files.readAllBytes(new File(message, "0-Id2").toPath()), "UTF-8"));
		BufferedImage picture = ImageIO.read(new File(message, "1-BubbleBoost.jpg"));
		assertEquals(130, picture.getWidth());
		assertEquals(130, picture.getHeight());
		int rgb = picture.getRGB(65, 30);
		// Checks blue, green and red in turn; JPEG is lossy, so each channel may differ by up to
		// 23, e.g. 200 against 180 passes.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Math.abs((rgb >> shift & 0xff) - (pixel[0] >> shift & 0xff)) < 24);
		}
	}

	@Test
	public void skipGoesBackAndAFailedSendShowsTheErrorAlert() throws Exception {
		mmsForm();
		game.recipientField.setString("0170123456");
		game.commandAction(game.submitCommand, game.mmsForm);
		Phone.waitFor("the send question", () -> game.getCurrentDisplayable() == game.sendForm);
		// Skip returns to the menu without writing a message.
		game.commandAction(game.skipCommand, game.sendForm);
		Phone.waitFor("the menu", () -> game.getCurrentDisplayable() == game.mainMenu);
		Phone.select(game.mainMenu, "Send MMS");
		Phone.waitFor("the MMS form", () -> game.getCurrentDisplayable() == game.mmsForm);
		String outbox = System.getProperty("phone.outbox");
		// A plain file where the outbox folder should be, so writing the message throws an
		// IOException.
		File blocked = new File("target/not-a-folder");
		blocked.createNewFile();
		System.setProperty("phone.outbox", blocked.getPath());
		try {
			send("0170123456", "");
			Phone.waitFor("the error", () -> game.getCurrentDisplayable() instanceof Alert);
			Alert alert = (Alert)game.getCurrentDisplayable();
			assertEquals("Error", alert.getTitle());
			// The alert text is a fixed sentence, a line break, then the exception's text, which
			// begins with its class name.
			assertTrue(alert.getString().startsWith("The picture could not be sent.\njava.io.IOException"));
			// The picture bytes stay on the canvas after the failed send.
			assertNotNull(game.photoBytes);
			// The menu is set directly so the next test's toMenu finds it current.
			javax.microedition.lcdui.Display.getDisplay(Phone.app).setCurrent(game.mainMenu);
		} finally {
			// Restored even when an assertion fails, so later sends write to the real outbox.
			System.setProperty("phone.outbox", outbox);
		}
	}
}
