/*
 * Drives the game's menus and stored settings through Phone: pausing and resuming, restoring
 * level, position and counters through Continue, the confirm step of New game, the five-entry
 * score table, and restoreSavedGame on a missing or empty save. The app is started once for the
 * class, and several tests restart it with exitAndRestart. Because of this, settings written in
 * one test stay stored for the later ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}


	@Test
	public void theRightSoftKeyPausesToTheMenuAndResumeGoesOnFromThere() throws Exception {
		Phone.playLevel1();
		Phone.hold('6', 5);
		Phone.step(4);
		int x = Phone.canvas.playerX;
		// Key code -4 is the right soft key that pauses the game and opens the menu.
		Phone.canvas.keyPressed(-4);
		Phone.canvas.keyReleased(-4);
		Phone.toMenu();
		List menu = Phone.canvas.mainMenu;
		assertEquals("Resume", menu.getString(0));
		assertEquals("Send MMS", menu.getString(2));
		Phone.select(menu, "Resume");
		Phone.waitFor("the game", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas && Phone.canvas.gameLoopThread != null);
		// After the loop is seen running, its threads are stopped and the test waits 200 ms. This
		// keeps the loop from moving the fields the assertions read.
		Phone.canvas.stopThreads();
		Thread.sleep(200);
		assertEquals(1, Phone.canvas.currentLevel);
		assertEquals(x, Phone.canvas.playerX);
	}

	@Test
	public void continueResumesTheSavedPlaceAndCountsAndNewGameAsksFirst() throws Exception {
		Phone.playLevel1();
		Phone.skipLevel();
		Phone.canvas.score = 777;
		Phone.canvas.lives = 3;
		Phone.canvas.ammo[3] = 7;
		// Standing at x 136 stores savex "14". Continue then puts playerX at 140, which is 14 ×
		// 10.
		Phone.standAt(136);
		assertEquals("14", Phone.app.readSetting("savex"));
		Phone.canvas.keyPressed(-4);
		Phone.exitAndRestart();
		List menu = Phone.canvas.mainMenu;
		assertEquals("Continue", menu.getString(0));
		Phone.select(menu, "Continue");
		Phone.waitFor("the game", () -> Phone.canvas.getGameState() == 2 && Phone.canvas.gameLoopThread != null);
		Phone.canvas.stopThreads();
		Thread.sleep(200);
		Phone.step(2);
		assertEquals(2, Phone.canvas.currentLevel);
		assertEquals(140, Phone.canvas.playerX);
		assertEquals(777, Phone.canvas.score);
		assertEquals(3, Phone.canvas.lives);
		assertEquals(7, Phone.canvas.ammo[3]);
		Phone.canvas.keyPressed(-4);
		Phone.exitAndRestart();
		Phone.select(Phone.canvas.mainMenu, "New game");
		// With "No" on the question, the save stays and Continue is still first in the menu. With
		// "OK", the story starts from introStep 0 with score 0, 5 lives and savelevel cleared to
		// "".
		Phone.waitFor("the question", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.confirmForm);
		Phone.canvas.commandAction(Phone.canvas.noCommand, Phone.canvas.confirmForm);
		Phone.toMenu();
		assertEquals("Continue", Phone.canvas.mainMenu.getString(0));
		Phone.select(Phone.canvas.mainMenu, "New game");
		Phone.waitFor("the question", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.confirmForm);
		Phone.canvas.commandAction(Phone.canvas.okCommand, Phone.canvas.confirmForm);
		Phone.waitFor("the story", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas && Phone.canvas.gameLoopThread != null);
		Phone.canvas.stopThreads();
		Thread.sleep(200);
		assertEquals(0, Phone.canvas.introStep);
		assertEquals(0, Phone.canvas.score);
		assertEquals(5, Phone.canvas.lives);
		assertEquals("", Phone.app.readSetting("savelevel"));
	}

	@Test
	public void theScoreTableKeepsTheBestFiveInOrderOverARestart() throws Exception {
		GameApp app = Phone.app;
		app.scoreCount = 0;
		int[] scores = { 300, 100, 500, 200, 400 };
		for (int i = 0; i < scores.length; i++) {
			// Setting scoreCount to 0 empties the table. rankFor returns 3 for each score that
			// enters the table and 1 for one that does not. Once five scores are held, 50 and a
			// tie at 100 return 1, while 250 returns 3 and pushes 100 out.
			assertEquals(3, app.rankFor(scores[i]));
		}
		assertEquals(1, app.rankFor(50));
		assertEquals(1, app.rankFor(100));
		assertEquals(3, app.rankFor(250));
		assertArrayEquals(new int[] { 500, 400, 300, 250, 200 }, app.scoreValues);
		Phone.exitAndRestart();
		assertEquals(5, Phone.app.scoreCount);
		assertArrayEquals(new int[] { 500, 400, 300, 250, 200 }, Phone.app.scoreValues);
		Phone.select(Phone.canvas.mainMenu, "High scores");
		Phone.waitFor("the table", () -> Phone.canvas.getCurrentDisplayable() instanceof Form);
		String table = ((StringItem)((Form)Phone.canvas.getCurrentDisplayable()).get(0)).getText();
		assertTrue(table.startsWith("1. Player 500\n2. Player 400\n"));
		Phone.canvas.commandAction(Phone.canvas.backCommand, Phone.canvas.getCurrentDisplayable());
		Phone.toMenu();
	}

	@Test
	public void aMissingOrEmptySaveMeansNoContinue() throws Exception {
		Phone.exitAndRestart();
		Phone.app.settings.remove("savelevel");
		assertNull(Phone.app.readSetting("savelevel"));
		assertFalse(Phone.canvas.restoreSavedGame());
		Phone.app.writeSetting("savelevel", "", true);
		assertFalse(Phone.canvas.restoreSavedGame());
		Phone.app.writeSetting("savex", "4", false);
		Phone.app.writeSetting("savey", "11", false);
		Phone.app.writeSetting("savelevel", "2", true);
		assertTrue(Phone.canvas.restoreSavedGame());
		// Clearing savelevel again keeps Continue out of the menu in tests that run after this
		// one.
		Phone.app.writeSetting("savelevel", "", true);
	}
}
