import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless device (RMS in memory) and drives it as the phone would: keys and commands.
public class Phone {
	static GameApp app;
	static BubbleBoostCanvas canvas;

	static synchronized void start() throws Exception {
		if (app == null) {
			System.setProperty("phone.root", "target/phone");
			System.setProperty("phone.outbox", "target/outbox");
			Headless.main(new String[] { "--usesystemclassloader", "GameApp" });
			app = (GameApp)MIDletBridge.getCurrentMIDlet();
			canvas = app.canvas;
		}
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	// holds a key for a few frames of the game loop, as a player's press does
	static void press(int key, long ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}
}
