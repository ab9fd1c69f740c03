/*
 * Drives the menus of the one headless phone that Phone.start launches, so the tests share a
 * single MIDlet and each one first calls Phone.toMenu to start from the main menu whatever ran
 * before. Items are picked with Phone.select, which marks the item and fires the list's select
 * command, and screens are left by calling commandAction with the canvas's back, no or ok command
 * directly. The exit test ends the MIDlet and relaunches it, so after Phone.restart it reads
 * Phone.app and Phone.canvas afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenusTest {
	@BeforeClass
	public static void start() throws Exception {
		// Phone.start only launches when no app exists yet, so every test class reuses the same
		// MIDlet.
		Phone.start();
	}


	@Test
	public void theLoaderFillsItsBarAndOpensTheMainMenu() throws Exception {
		Phone.toMenu();
		// By the time the menu is current, the loader's flag must already be set.
		assertTrue(Phone.canvas.resourcesLoaded);
		List menu = Phone.canvas.mainMenu;
		String[] items = { "New game", "Instructions", "Options", "High scores", "About", "Exit" };
		// The size is checked first, so a missing or extra item fails before the index-by-index
		// comparison, which also fails on a reordered menu.
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
	}

	// keys through the host's event thread during the splash, before the sprites exist: the loader goes on
	@Test
	public void keysPressedWhileTheLoaderRunsStillLeadToTheMainMenu() throws Exception {
		// A fresh MIDlet whose loader is still running; the keys go through the host's
		// DisplayAccess, not canvas.keyPressed.
		Phone.launch();
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Twenty presses 50 ms apart cover about one second of the load.
		for (int i = 0; i < 20; i++) {
			display.keyPressed('5');
			display.keyReleased('5');
			Thread.sleep(50);
		}
		// The test passes only if the menu still shows within toMenu's 15 s wait.
		Phone.toMenu();
	}

	@Test
	public void instructionsOptionsScoresAndAboutOpenAndGoBack() throws Exception {
		String[] items = { "Instructions", "Options", "High scores", "About" };
		for (int i = 0; i < items.length; i++) {
			// Each pass begins at the menu, since the previous one went back with the back
			// command.
			Phone.toMenu();
			Phone.select(Phone.canvas.mainMenu, items[i]);
			// Returns as soon as any screen other than the main menu is current.
			Phone.waitFor(items[i], () -> Phone.canvas.getCurrentDisplayable() != Phone.canvas.mainMenu);
			Displayable screen = Phone.canvas.getCurrentDisplayable();
			assertEquals(i == 3 ? "About" : items[i], screen.getTitle());
			Phone.canvas.commandAction(Phone.canvas.backCommand, screen);
		}
		Phone.toMenu();
	}

	@Test
	public void exitAsksFirstAndTheMusicChoiceOutlivesARestart() throws Exception {
		Phone.toMenu();
		Phone.select(Phone.canvas.mainMenu, "Options");
		Phone.waitFor("options", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.optionsMenu);
		// A fresh run has music on.
		assertTrue(Phone.app.musicOn);
		Phone.select(Phone.canvas.optionsMenu, "Music");
		// Selecting Music switches it at once, without opening another screen.
		assertFalse(Phone.app.musicOn);
		Phone.canvas.commandAction(Phone.canvas.backCommand, Phone.canvas.optionsMenu);
		Phone.toMenu();
		Phone.select(Phone.canvas.mainMenu, "Exit");
		Phone.waitFor("the question", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.confirmForm);
		assertEquals("Exit", Phone.canvas.confirmForm.getTitle());
		// No keeps the MIDlet running; toMenu then waits for the menu to come back.
		Phone.canvas.commandAction(Phone.canvas.noCommand, Phone.canvas.confirmForm);
		Phone.toMenu();
		// Kept to compare with the instance created by the restart.
		GameApp before = Phone.app;
		Phone.select(Phone.canvas.mainMenu, "Exit");
		Phone.canvas.commandAction(Phone.canvas.okCommand, Phone.canvas.confirmForm);
		// With music off, the stored cfg setting already reads "0" once OK has been handled.
		assertEquals("0", before.readSetting("cfg"));
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != before);
		// Relaunches on the same record store and presses 5 once the loader is done.
		Phone.restart();
		assertNotSame(before, Phone.app);
		// The new instance reads music off from the stored setting.
		assertFalse(Phone.app.musicOn);
		Phone.toMenu();
		Phone.select(Phone.canvas.mainMenu, "Options");
		Phone.waitFor("options", () -> Phone.canvas.getCurrentDisplayable() == Phone.canvas.optionsMenu);
		// A second toggle leaves music on, as it was when the test began.
		Phone.select(Phone.canvas.optionsMenu, "Music");
		assertTrue(Phone.app.musicOn);
		Phone.canvas.commandAction(Phone.canvas.backCommand, Phone.canvas.optionsMenu);
		Phone.toMenu();
	}
}
