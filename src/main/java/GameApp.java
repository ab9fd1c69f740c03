/*
 * Loads UI texts from a bundled key=value resource and settings from the first record of the
 * "settings" record store, then rebuilds the high-score table from the "hiscoreN" settings before
 * building the canvas and switching it to state 7. All settings live in one Hashtable:
 * writeSetting changes it and, when told to commit, rewrites the whole table as one record.
 * rankFor keeps the table in descending order and stores every entry again. startApp returns early
 * once the canvas exists, so a resumed MIDlet keeps its state.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the MIDlet: texts, settings kept in a record store, the high-score table, and the start of the canvas
public class GameApp extends MIDlet {
	private static final Random random = new Random();
	public boolean sfxOn;
	public boolean musicOn;
	public boolean vibrateOn;
	public boolean lightOn;
	public Displayable rootDisplay;
	public Command menuCommand;
	public int scoreCount;
	public String[] scoreNames = new String[5];
	public int[] scoreValues = new int[5];
	BubbleBoostCanvas canvas;
	Hashtable texts;
	Hashtable settings;

	protected void startApp() {
		if (this.canvas != null) {
			return;
		}
		try {
			this.texts = readPairs(readFile("/texts.txt"));
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// An empty store gives an empty byte array, so readPairs returns an empty table.
			this.settings = readPairs(store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0]);
			store.closeRecordStore();
			// Stops at the first missing "hiscoreN" key or after five entries; each value is
			// "score name", split at the first space, so a name may contain spaces.
			for (String entry; this.scoreCount < this.scoreNames.length && (entry = this.readSetting("hiscore" + this.scoreCount)) != null; this.scoreCount++) {
				this.scoreValues[this.scoreCount] = Integer.parseInt(entry.substring(0, entry.indexOf(' ')));
				this.scoreNames[this.scoreCount] = entry.substring(entry.indexOf(' ') + 1);
			}
			this.rootDisplay = new Form(this.getText(201));
			this.menuCommand = new Command(this.getText(21), Command.SCREEN, 0);
			this.rootDisplay.addCommand(this.menuCommand);
			this.canvas = new BubbleBoostCanvas(this);
			this.canvas.setCommandListener(this.canvas);
			this.canvas.loadSettings();
			this.canvas.switchState(7);
		} catch (Exception e) {
			e.printStackTrace();
			this.notifyDestroyed();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.canvas.saveSettings();
		this.notifyDestroyed();
	}

	// "key=value" lines; a '|' in a value stands for a line break
	static Hashtable readPairs(byte[] data) throws IOException {
		Hashtable pairs = new Hashtable();
		String text = new String(data, "UTF-8");
		// Each line is cut at its first '='; a line with no '=' before its newline is skipped.
		// Example: "21=Menu|Back" gives key "21" and value "Menu\nBack".
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			int split = text.indexOf('=', start);
			if (split != -1 && split < end) {
				pairs.put(text.substring(start, split), text.substring(split + 1, end).replace('|', '\n'));
			}
		}
		return pairs;
	}

	public static byte[] readResource(int id) {
		// Example: id 255 reads the resource "/_FF".
		return readFile("/_" + Integer.toHexString(id).toUpperCase());
	}

	public static byte[] readFile(String name) {
		try {
			InputStream stream = GameApp.class.getResourceAsStream(name);
			// Both a missing resource and a read error give null.
			if (stream == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = stream.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			stream.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static int nextRandom(int n) {
		return random.nextInt(n);
	}

	public String getText(int id) {
		return (String)this.texts.get("" + id);
	}

	public String readSetting(String key) {
		return (String)this.settings.get(key);
	}

	public void writeSetting(String key, String value, boolean commit) {
		this.settings.put(key, value);
		if (commit) {
			StringBuffer buffer = new StringBuffer();
			for (Enumeration keys = this.settings.keys(); keys.hasMoreElements();) {
				String name = (String)keys.nextElement();
				buffer.append(name).append('=').append(this.settings.get(name)).append('\n');
			}
			try {
				byte[] data = buffer.toString().getBytes("UTF-8");
				RecordStore store = RecordStore.openRecordStore("settings", true);
				// Record 1 is added on the first commit and overwritten afterwards, always with
				// every key in the table.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// enters the score when it makes the table and answers the state to show next: the table (3) or the menu (1)
	public int rankFor(int score) {
		// Moves up while the entry above is strictly lower, so a tie ranks below the older score.
		// Example: values 500, 300, 100 with score 300: rank starts at 3, passes 100 to reach 2,
		// then stops at 300.
		int rank = this.scoreCount;
		while (rank > 0 && this.scoreValues[rank - 1] < score) {
			rank--;
		}
		// The table is full and the score beat no entry, so nothing is stored.
		if (rank == this.scoreNames.length) {
			return 1;
		}
		if (this.scoreCount < this.scoreNames.length) {
			this.scoreCount++;
		}
		// With a full table the count stays at five, so the shift drops the last entry.
		for (int i = this.scoreCount - 1; i > rank; i--) {
			this.scoreNames[i] = this.scoreNames[i - 1];
			this.scoreValues[i] = this.scoreValues[i - 1];
		}
		this.scoreNames[rank] = "Player";
		this.scoreValues[rank] = score;
		for (int i = 0; i < this.scoreCount; i++) {
			// Only the last write commits, so the record store is written once for the whole
			// table.
			this.writeSetting("hiscore" + i, this.scoreValues[i] + " " + this.scoreNames[i], i == this.scoreCount - 1);
		}
		return 3;
	}

	// the tunes in the resources are MIDI, the first of BubbleBoostCanvas.SOUND_FILE_EXTENSIONS
	public int getSoundFormat() {
		return 3;
	}
}
