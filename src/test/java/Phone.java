import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless device (RMS in memory) and drives it as the phone would: keys and commands.
public class Phone {
	static GameApp app;
	static BubbleBoostCanvas canvas;

	static synchronized void start() throws Exception {
		// Runs only once per JVM. Every test class then drives this same emulator and MIDlet.
		if (app == null) {
			// Set before the emulator starts, so the game's files go under target. MmsTest changes
			// phone.outbox for a while.
			System.setProperty("phone.root", "target/phone");
			System.setProperty("phone.outbox", "target/outbox");
			// A 130x130 screen. The MMS picture sizes and map-width checks rely on it.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "130", "130", "GameApp" });
			app = (GameApp)MIDletBridge.getCurrentMIDlet();
			canvas = app.canvas;
		}
	}

	// MicroEmulator starts the MIDlet again, as after the player left it (the record store stays)
	static void restart() throws Exception {
		launch();
		waitFor("the loader", () -> canvas.resourcesLoaded);
		canvas.keyPressed('5');
		canvas.keyReleased('5');
	}

	// the MIDlet again, with its loader still running
	static void launch() throws Exception {
		// startMidlet is not public, so it is called by reflection, with no MIDletAccess.
		java.lang.reflect.Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
		start.setAccessible(true);
		start.invoke(MIDletBridge.getMicroEmulator(), GameApp.class, null);
		app = (GameApp)MIDletBridge.getCurrentMIDlet();
		canvas = app.canvas;
	}

	// Exit, OK, and the MIDlet again
	static void exitAndRestart() throws Exception {
		toMenu();
		select(canvas.mainMenu, "Exit");
		waitFor("the question", () -> canvas.getCurrentDisplayable() == canvas.confirmForm);
		canvas.commandAction(canvas.okCommand, canvas.confirmForm);
		restart();
		toMenu();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 15 s. The failure message names the screen and state on
		// show, to help find the stall.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " on " + canvas.getCurrentDisplayable() + " in state " + canvas.getGameState());
			}
		}
	}

	// back to the main menu: a game on the screen pauses with the right soft key
	static void toMenu() throws Exception {
		// The soft key is sent only when state 2 has the canvas on screen.
		if (canvas.getGameState() == 2 && canvas.getCurrentDisplayable() == canvas) {
			canvas.keyPressed(-4);
			canvas.keyReleased(-4);
		}
		// mainMenu stays null until the loader has built it.
		waitFor("main menu", () -> canvas.mainMenu != null && canvas.getCurrentDisplayable() == canvas.mainMenu);
	}

	static void select(javax.microedition.lcdui.List list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				// The item is selected first, so the handler reads the chosen index.
				list.setSelectedIndex(i, true);
				canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(item + " not in " + list.getTitle());
	}

	// from the main menu its first item (New game, Resume or Continue), then the game loop is stopped and the test runs its frames itself
	static void newGame() throws Exception {
		toMenu();
		select(canvas.mainMenu, canvas.mainMenu.getString(0));
		waitFor("game screen", () -> canvas.getGameState() == 2 && canvas.gameLoopThread != null);
		// The loop thread is stopped and given 300 ms to finish its last frame, so only the test
		// updates the game from here on.
		canvas.stopThreads();
		Thread.sleep(300);
	}

	// frames of the game loop, 83 ms each (12 a second)
	static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.updateGame(83);
			// Cleared after each update, so a key set by keyPressed is seen by the first frame
			// only, even while it is held.
			canvas.pressedKeys = 0;
			canvas.redraw();
		}
	}

	// holds a key for some frames, as a player's press does
	static void hold(int key, int frames) {
		canvas.keyPressed(key);
		step(frames);
		canvas.keyReleased(key);
	}

	// through the story into a new game's level 1
	static void playLevel1() throws Exception {
		if (canvas.getGameState() != 2) {
			newGame();
		}
		// Resets even when a game is already running, so every caller starts from the story of
		// level 1.
		canvas.newGame();
		for (int page = 0; page < 3; page++) {
			// Three story pages, each given 16 frames (about 1.3 s) before 5 turns it.
			step(16);
			hold('5', 1);
		}
		step(1);
	}

	// the game loop runs again by itself, as it does on the phone
	static void runLoop() {
		canvas.gameLoopThread = new Thread(canvas);
		canvas.gameLoopThread.start();
	}

	// the hidden key sequence 4 6 2 2 8 8
	static void skipLevel() {
		int[] keys = { '4', '6', '2', '2', '8', '8' };
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
		}
		step(2);
	}

	// puts the player on the floor of a level at x, facing right
	static void standAt(int x) {
		canvas.playerX = x;
		// 121 is the floor height the tests expect after a landing.
		canvas.playerY = 121;
		canvas.velX = 0;
		canvas.velY = 0;
		canvas.facing = 1;
		canvas.onGround = true;
		// One frame, so the collisions at the new place run.
		step(1);
	}
}
