/*
 * Checks that the Music option stops the level tune and keeps music off across a level change and
 * a restart. Turning the option back on loads the menu tune after the next restart. tune finds a
 * canvas Player by resource id in the first playerCount slots, and music flips the option through
 * the Options menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static Player tune(int id) {
		for (int slot = 0; slot < Phone.canvas.playerCount; slot++) {
			if (Phone.canvas.playerIds[slot] == id) {
				return Phone.canvas.players[slot];
			}
		}
		return null;
	}

	static void music() throws Exception {
		Phone.toMenu();
		Phone.select(Phone.canvas.mainMenu, "Options");
		Phone.waitFor("options", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.optionsMenu);
		Phone.select(Phone.canvas.optionsMenu, "Music");
		Phone.canvas.commandAction(Phone.canvas.backCommand, Phone.canvas.optionsMenu);
		Phone.toMenu();
	}

	@Test
	public void theMusicOptionStopsTheLevelTuneAndKeepsItOffOverARestart() throws Exception {
		Phone.playLevel1();
		Player tune = tune(194);
		assertEquals(Player.STARTED, tune.getState());
		music();
		assertFalse(Phone.app.musicOn);
		// Switching music off leaves the tune stopped in PREFETCHED rather than closed.
		assertEquals(Player.PREFETCHED, tune.getState());
		Phone.select(Phone.canvas.mainMenu, "Resume");
		Phone.waitFor("the game", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas && Phone.canvas.gameLoopThread != null);
		Phone.canvas.stopThreads();
		Thread.sleep(200);
		Phone.skipLevel();
		assertEquals(2, Phone.canvas.currentLevel);
		assertTrue(tune(193) == null || tune(193).getState() != Player.STARTED);
		Phone.exitAndRestart();
		assertFalse(Phone.app.musicOn);
		// With music off after a restart, no player holds tune 192.
		assertNull(tune(192));
		music();
		assertTrue(Phone.app.musicOn);
		Phone.exitAndRestart();
		assertNotNull(tune(192));
	}
}
