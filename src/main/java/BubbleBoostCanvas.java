/*
 * Runs a tile-based platform game on a full-screen game canvas, along with its loading screen,
 * menus, option switches, sound cache and a picture-message screen. Control moves through numbered
 * states: changeState stops the current worker threads, builds the screen for the new state and
 * then records it. run dispatches each thread by identity: the loader thread shows progress, the
 * game loop thread repeats updateGame and redraw at a fixed frame delay, and a short-lived state
 * thread performs switches requested from command callbacks. updateGame changes the shared player,
 * level, shot, enemy and bonus fields, and paintGame reads them to compose each frame in an
 * off-screen image. Key events become bit masks in heldKeys and pressedKeys, and sounds live in
 * parallel slot arrays whose budget evicts the least used player.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.resource.Resource;
import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class BubbleBoostCanvas extends GameCanvas implements CommandListener, PlayerListener, Runnable {
	public GameApp app;
	private Graphics backBuffer;
	/**
	 * ARGB pixels of the software buffer, sized bufWidth by bufHeight plus one row; ensureBuffer
	 * allocates it lazily and setViewport drops it whenever the size changes.
	 */
	public int[] pixels;
	/**
	 * One row of pixels that paintBuffer copies over every row of pixels after a blit when
	 * useRowBuffer is set; it is created zero-filled, so the copy empties the buffer for the next
	 * frame.
	 */
	public int[] rowBuffer;
	public int bufWidth;
	public int bufHeight;
	public int viewX;
	public int viewY;
	/**
	 * Set by the two tile drawing routines once they have written pixels; paintBuffer blits and
	 * refills the buffer only while it is true, and clears it afterwards.
	 */
	public boolean dirty;
	public boolean useRowBuffer = true;
	/**
	 * Entry i equals 1 << i, so a key code found at keyMap index i sets bit i of its mask.
	 */
	private static final int[] POWERS_OF_TWO = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
	protected Thread gameLoopThread;
	/**
	 * Target milliseconds per frame, 1000 / frameRate; the constructor asks for 12 frames per
	 * second, which gives 83 ms.
	 */
	private int frameDelayMs;
	/**
	 * Static flag raised by endGame; the game loop sees it on its next pass, switches to the state
	 * computeRank returns and stops. changeState lowers it again.
	 */
	public static boolean exiting;
	/**
	 * Checked once when the game loop restarts after the canvas was hidden during play: when false
	 * the loop switches to state 8 instead of resuming; when true it is consumed.
	 */
	public static boolean resumeAllowed;
	public byte[] sineTable;
	Thread loaderThread;
	public Image splashImage;
	public Image splashScaled;
	public Image cursorImage;
	public int loadPercent;
	boolean resourcesLoaded;
	/**
	 * Current screen state. changeState assigns it only after the new screen is built, so code
	 * running during a switch still sees the old value. The start value 7 is the loading screen.
	 */
	int state = 7;
	/**
	 * State to go back to from dialogs and menus; changeState stores the outgoing state here, and
	 * several command handlers overwrite it with their own return target.
	 */
	int savedState = 7;
	boolean gameRunning;
	protected int bgColor;
	protected int barX;
	protected int barY;
	protected int barWidth;
	protected int barHeight;
	protected int barBorderColor;
	int cursorX;
	int cursorY;
	boolean blinkOn;
	/**
	 * Key codes matched by keyToMask, where index i contributes bit i. initLoader overwrites
	 * entries 12 to 20 before any key is mapped, so those starting values are replaced.
	 */
	private int[] keyMap = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35 };
	/**
	 * Extra mask bits OR-ed in for the first twelve keyMap entries, so a matching key raises both
	 * its own bit and the bits listed here.
	 */
	private int[] keyMaskMap = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };
	Command resumeCommand;
	Command startCommand;
	/**
	 * Position of each switch inside flags, or -1 when that option is absent; initFlags gives
	 * music index 0 and leaves the other three at -1.
	 */
	protected int soundFlagIndex = -1;
	protected int musicFlagIndex = -1;
	protected int vibrateFlagIndex = -1;
	protected int lightFlagIndex = -1;
	String[] optionNames;
	/**
	 * Option switches, stored under the setting name cfg as one '1' or '0' character per entry.
	 */
	boolean[] flags;
	/**
	 * Holds one Vector per drawing list; addList appends one and returns its index, which callers
	 * keep as the list id.
	 */
	private Vector listData = new Vector();
	long elapsedTime;
	long lastTickTime;
	boolean displayShown;
	Displayable currentDisplayable;
	/**
	 * heldKeys keeps the mask bits of keys currently down; pressedKeys gathers presses since the
	 * last frame and gameLoop zeroes it after each update.
	 */
	protected long heldKeys;
	protected long pressedKeys;
	/**
	 * State that was current when hideNotify ran, or -1; startThreads reads it to restart the
	 * matching worker when the canvas is shown again.
	 */
	int hiddenState;
	/**
	 * Parallel to MIME_TYPES: a sound read from a loose file keeps the index of the extension it
	 * was found under, and that index picks the MIME type for its player.
	 */
	static final String[] SOUND_FILE_EXTENSIONS = { "mid", "wav", "amr", "mmf", "spf", "mp3" };
	static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
	/**
	 * Parallel slot arrays for sounds: slot i holds the player, its source stream, format index,
	 * sound id (0 marks a free slot), start count and a release-at-end flag. playerCount is the
	 * number of slots in use and playerCapacity the array length.
	 */
	Player[] players;
	InputStream[] playerStreams;
	int[] playerFormats;
	short[] playerIds;
	short[] playerUseCount;
	boolean[] releaseOnEnd;
	int playerCapacity;
	int playerCount;
	/**
	 * Budgets enforced by prefetchPlayer: at most maxPrefetched players prefetched or started, and
	 * about maxCachedBytes of sound data held. prefetchedCount and cachedBytes are the running
	 * totals.
	 */
	public int maxPrefetched;
	public int prefetchedCount;
	public int maxCachedBytes;
	public int cachedBytes;
	/**
	 * When true and the byte budget is not exceeded, an evicted player is only stopped and
	 * deallocated; otherwise it is closed and its slot's player is dropped.
	 */
	boolean deallocateOnEvict;
	boolean soundPlaying;
	String newGameText;
	String continueText;
	String resumeText;
	String instructionsText;
	String aboutText;
	String highScoresText;
	String optionsText;
	String exitText;
	public Command backCommand;
	public Command okCommand;
	public Command noCommand;
	public Command extraCommand;
	public Command exitAppCommand;
	Form aboutForm;
	Form infoForm;
	Form confirmForm;
	List optionsMenu;
	public List mainMenu;
	Image[] menuIcons;
	Thread stateThread;
	/**
	 * Target state handed to the thread started by startStateThread; run passes it to switchState.
	 */
	int pendingState;
	String selectedText;
	String levelTitleFormat;
	String enemiesLeftText;
	String needKeyText;
	String checkpointText;
	String lastError = "";
	boolean waitingForKey;
	boolean firstLoad = true;
	/**
	 * Which of the five weapons the player owns. resetWeapons leaves only index 0 owned, and the
	 * weapon cycling loops skip unowned entries, so index 0 keeps them from spinning forever.
	 */
	boolean[] bubbleOwned = new boolean[5];
	boolean hasKey;
	boolean levelDone;
	boolean floating;
	boolean fireReady;
	boolean gameWon;
	boolean introActive;
	boolean needsLevelLoad = true;
	boolean jumping;
	boolean jumpStarted;
	boolean headBumped;
	boolean fireRequested;
	boolean defaultArt = true;
	boolean artReady;
	boolean directDraw;
	boolean needsRepaint = true;
	int lastKeyCode = 0;
	int weaponIndex = 0;
	int idleAnim = -1;
	int savedLevel = -1;
	int savedX = -1;
	int savedY = -1;
	/**
	 * Five {x, y, width, height} rectangles in HUD coordinates, one per weapon icon, used for
	 * clipping icons and for placing floating ammo counts.
	 */
	int[][] hudRects = new int[5][4];
	int enemiesLeft;
	int bubbleCharge = 0;
	/**
	 * For each of ten tile groups, [0] is the animated tile id made on levelLayer and [1] is the
	 * first static tile of its four-frame strip; group i starts at tile 33 + 4 * i.
	 */
	int[][] animatedTileIds;
	int animatedTileIndex;
	/**
	 * Movement intents from the held keys: moveDir 2 moves toward negative x, 5 toward positive x
	 * and 0 means none; jumpDir 1 requests a jump. onKeysReleased resets both to 0.
	 */
	int moveDir;
	int jumpDir;
	int levelCount;
	int introY;
	int floorY;
	int lives;
	/**
	 * Shots left per weapon. Weapons 0 and 4 start at -1 and are not decremented by firing, so the
	 * ammo != 0 test before a shot passes for them.
	 */
	int[] ammo = { -1, 0, 0, 0, -1 };
	public int enemyListId = -1;
	public int score;
	public int levelIndex;
	public int loadedLevel = -1;
	String[] levelNames;
	long levelStartTime;
	long introStartTime;
	/**
	 * Snapshot of heldKeys taken at the start of each updateGame; onKeysReleased and startLevel
	 * zero it.
	 */
	long keyState;
	long frameCounter = 0L;
	long bubbleStartTime = -1L;
	long idleStartTime = -1L;
	/**
	 * Low 24 bits hold the last six direction nibbles written by onKeysPressed; updateGame
	 * compares them with a fixed pattern.
	 */
	long keyHistory = 0L;
	/**
	 * Time the exit was reached with the key and no enemies left, or -1; while set, updateGame
	 * waits two seconds and then calls advanceLevel.
	 */
	long advanceTime = -1L;
	/**
	 * Start time of the game-over or win screen, or -1; five seconds after it a restart is
	 * requested.
	 */
	long levelEndTime = -1L;
	Alert alert = null;
	Form mmsForm = null;
	TextField recipientField = null;
	TextField messageField = null;
	Command submitCommand;
	Command cancelCommand;
	Displayable returnDisplayable;
	Form sendForm = null;
	Command sendCommand;
	Command skipCommand;
	public int facing = 1;
	public int lastFacing = 0;
	public int velX;
	public int velY;
	public int playerX;
	public int playerY;
	public int ticksAlive;
	public int overlayTileId;
	/**
	 * Player state code: 5 while dying, 1001 right after a shot, 0 and 1 when walking toward
	 * negative or positive x, 2 standing, and 6 to 9 in the air from 6 + facing * 2 + (falling ? 1
	 * : 0).
	 */
	public int playerAnim = 2;
	public int playerH;
	public int playerW;
	/**
	 * Camera offsets in pixels, zero or negative, added to world coordinates when drawing;
	 * updateGame clamps them so the map edges stay on screen.
	 */
	public int viewOffsetX;
	public int viewOffsetY;
	public int backgroundY;
	public int lastViewX;
	public int lastViewY;
	Image frameImage;
	Image backgroundBuffer;
	Image[] hillImages = new Image[2];
	Image[] arrowImages = new Image[2];
	Image[] cloudImages = new Image[3];
	Image backgroundImage;
	Image[] introImages;
	Image textFrameImage;
	Image introTextImage;
	Image labelImage;
	Graphics frameGraphics;
	Graphics introTextGraphics;
	Graphics labelGraphics;
	TileMapLayer[] bgLayers = new TileMapLayer[2];
	int[] bgLayerX = new int[2];
	int[] bgLayerY = new int[2];
	/**
	 * Four clouds as {x, y, image index, speed}; paintGame moves them on each painted frame and
	 * respawns one past the far edge once it leaves the hill layer's width.
	 */
	int[][] clouds = new int[4][4];
	/**
	 * Screen position where the camera keeps the player; loadResources recomputes both from the
	 * screen size and the player frame.
	 */
	int cameraAnchorX = 30;
	int cameraAnchorY = 40;
	int canvasWidth;
	/**
	 * Tile id ranges tested against map cells, set in loadResources. The exit ids are negative as
	 * bytes, so updateGame compares them as unsigned values.
	 */
	public byte platformMinTile;
	public byte platformMaxTile;
	public byte solidTileLimit;
	public byte spikeTileB;
	public byte spikeTileC;
	public byte spikeMinTile;
	public byte spikeMaxTile;
	public byte springMinTile;
	public byte springMaxTile;
	public byte exitMinTile;
	public byte exitMaxTile;
	public byte bubbleMinTile;
	public byte bubbleMaxTile;
	public byte bounceMinTile;
	public byte bounceMaxTile;
	public byte charWidth;
	public byte charHeight;
	public byte checkpointTile = 69;
	public byte springTile = 73;
	/**
	 * Highest downward speed in pixels per frame from normal gravity, and also the upward speed at
	 * which a jump made with weapon 4 turns into a float.
	 */
	int maxFall;
	int footInset;
	int edgeW;
	int hudBarLeft;
	int hudBarTop;
	int hudBarWidth;
	int hudBarHeight;
	int bossBarWidth;
	int bossBarHeight;
	Image tilesImage;
	public Vector enemies = new Vector();
	public Vector openedCells = new Vector();
	public Vector springCells = new Vector();
	public Vector pendingShotRemovals = new Vector();
	public Vector textLines = new Vector();
	public Vector collectedList = new Vector();
	boolean shooting;
	boolean restartRequested;
	boolean deathShown;
	boolean jumpHeld;
	public int tileW;
	public int tileH;
	public int cameraX;
	public int cameraY;
	public int mapHeight;
	public int mapWidth;
	public int mapCols;
	int diamonds;
	int currentLevel = -1;
	int startX;
	int startY;
	int platformIndex = -1;
	int tmpTileAbove;
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	boolean onGround;
	boolean onPlatform;
	public AnimatedSprite player;
	public AnimatedSprite[] enemySprites;
	public AnimatedSprite keySprite;
	public AnimatedSprite shotTemplate;
	public AnimatedSprite dustSprite;
	public TileMapLayer levelLayer;
	public TileMapLayer overlayLayer;
	/**
	 * levelCells holds each cell's tile, row-major with mapCols columns. levelFlags has the same
	 * size: 1 marks a block placed by a weapon 2 shot that can be stood on, 2 a hidden block that
	 * opens on a head bump. levelFlags is also passed as the cell data of overlayLayer.
	 */
	public byte[] levelCells;
	public byte[] levelFlags;
	public byte[] photoBytes;
	Image hudImage;
	Image hudBuffer;
	Image cachedImage;
	Image gameOverImage;
	Image endImage;
	Image lifeIcon;
	Image diamondIcon;
	Image fontImage;
	Image digitsImage;
	Graphics hudGraphics;
	/**
	 * crumblingCells lists cells whose tile steps up one per frame until it passes bubbleMaxTile
	 * and turns to 0. crumbleRecords stores cell + (tile << 16) for each, so startLevel can
	 * restore them on a retry.
	 */
	Vector crumblingCells = new Vector();
	Vector crumbleRecords = new Vector();
	int tmpTile;
	/**
	 * Pixels the player's feet sit below the top of their tile row during collision checks; the
	 * walking code also reuses it briefly as a speed limit.
	 */
	int fallRemainder;
	int tmpIndex;
	int iter;
	boolean wasOnGround = true;
	Vector platforms = new Vector();
	public int platformListId;
	public int shotListId;
	public int bonusListId;
	int platformDx;
	int platformDy;
	int introStep = 0;
	int helpScroll = 0;
	/**
	 * Horizontal top speed, jump and spring launch speeds and walking acceleration, in pixels per
	 * frame.
	 */
	int maxSpeed = 4;
	int jumpSpeed = 12;
	int springSpeed = 19;
	int accelStep = 2;
	AnimatedSprite tempSprite;
	AnimatedSprite bonusSprite;
	AnimatedSprite bonusTemplate;
	AnimatedSprite bubbleEffect;
	Vector shots = new Vector();
	Vector bonuses = new Vector();
	Vector floatingTexts = new Vector();
	String popupText = "";
	long popupStartTime = -1L;
	Font font;
	boolean initialLoad = true;

	/**
	 * Takes the whole screen, sets the viewport to the canvas size and keeps the canvas graphics
	 * as the back buffer that redraw paints into.
	 */
	public void setupCanvas(GameApp app) {
		this.app = app;
		this.setFullScreenMode(true);
		this.setViewport(0, 0, this.getWidth(), this.getHeight());
		this.backBuffer = this.getGraphics();
	}

	/**
	 * Paints the current screen into the back buffer and flushes it. If painting throws, the
	 * graphics object is fetched again and that frame is dropped.
	 */
	public void redraw() {
		try {
			this.paintGame(this.backBuffer);
			this.flushGraphics();
		} catch (Exception e) {
			this.backBuffer = this.getGraphics();
		}
	}

	/**
	 * A change of width or height drops both pixel arrays so the next ensureBuffer allocates them
	 * at the new size; moving the viewport alone keeps them.
	 */
	public void setViewport(int x, int y, int w, int h) {
		this.viewX = x;
		this.viewY = y;
		if (w != this.bufWidth || h != this.bufHeight) {
			this.rowBuffer = null;
			this.pixels = null;
		}
		this.bufWidth = w;
		this.bufHeight = h;
	}

	public final void paintFrame(Graphics graphics) {
		this.paintBuffer(graphics, this.viewX, this.viewY);
	}

	/**
	 * Blits the software buffer at (x, y) with alpha and then empties it. Parts left of or above
	 * the origin are cut by advancing the source offset: with bufWidth 100 and x = -30, drawing
	 * starts at source column 30, 70 pixels wide, at screen x 0.
	 */
	public void paintBuffer(Graphics graphics, int x, int y) {
		if (this.dirty) {
			int srcOff = 0;
			int w = this.bufWidth;
			int h = this.bufHeight;
			graphics.setClip(x, y, this.bufWidth, this.bufHeight);
			draw: {
				if (x < 0) {
					// Entirely left of the screen: skip the blit, but the buffer is still emptied
					// below.
					if (x < -w) {
						break draw;
					}
					srcOff = -x;
					w += x;
					x = 0;
				}
				if (y < 0) {
					// A buffer lying wholly above the top edge (y < -h) draws nothing.
					if (y >= -h) {
						srcOff += this.bufWidth * -y;
						h += y;
						y = 0;
						graphics.drawRGB(this.pixels, srcOff, this.bufWidth, x, y, w, h, true);
					}
				} else {
					graphics.drawRGB(this.pixels, srcOff, this.bufWidth, x, y, w, h, true);
				}
			}
			// Emptying the buffer here is what lets sprites draw transparent-only pixels next
			// frame without leftovers.
			if (this.useRowBuffer) {
				for (int row = 0; row < this.pixels.length; row += this.bufWidth) {
					System.arraycopy(this.rowBuffer, 0, this.pixels, row, this.bufWidth);
				}
			}
		}
		// Cleared even when nothing was drawn, so the next paintList does not flush again until
		// something new is written.
		this.dirty = false;
	}

	/**
	 * Allocation happens on the first draw after a size change; the row buffer is made only when
	 * useRowBuffer is set.
	 */
	protected void ensureBuffer() {
		if (this.pixels == null) {
			this.pixels = new int[this.bufWidth * (this.bufHeight + 1)];
			if (this.useRowBuffer) {
				this.rowBuffer = new int[this.bufWidth];
			}
		}
	}

	// packed images hold two 4-bit palette indices per byte, high nibble first
	public void drawPackedTiles(Graphics graphics, byte[] data, boolean packed, int width, int height, int[] palette, int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		// Copies an indexed image into the pixel buffer through palette, skipping entries that map
		// to 0 so they stay transparent. The target is moved by the graphics translation and
		// viewport, the clip edges are clamped to the buffer, and skipRows and skipCols count
		// source rows and columns trimmed at the top and left.
		int skipRows = 0;
		int skipCols = 0;
		int srcWidth = width;
		int srcHeight = height;
		int screenX = x + graphics.getTranslateX();
		int screenY = y + graphics.getTranslateY();
		int dstX = screenX - this.viewX;
		int dstY = screenY - this.viewY;
		int left = clipLeft - this.viewX;
		int top = clipTop - this.viewY;
		int right = clipRight - this.viewX;
		int bottom = clipBottom - this.viewY;
		if (left < 0) {
			left = 0;
		}
		if (right > this.bufWidth) {
			right = this.bufWidth;
		}
		if (top < 0) {
			top = 0;
		}
		if (bottom > this.bufHeight) {
			bottom = this.bufHeight;
		}
		// Example: dstY = -3 with top 0 and height 10 leaves height 7 and skipRows 3, so copying
		// starts at the fourth source row.
		if (dstY < top) {
			if ((height += dstY - top) <= 0) {
				return;
			}
			skipRows = -(dstY - top);
			dstY = top;
		}
		if (dstY + height > bottom && (height = bottom - dstY) <= 0) {
			return;
		}
		if (dstX < left) {
			if ((width += dstX - left) <= 0) {
				return;
			}
			skipCols = -(dstX - left);
			dstX = left;
		}
		if (dstX + width > right && (width = right - dstX) <= 0) {
			return;
		}
		// dst is the buffer index of the first pixel written, and dstSkip moves it from the end of
		// one row to the start of the next.
		int dst = dstY * this.bufWidth + dstX;
		int dstSkip = this.bufWidth - width;
		this.ensureBuffer();
		// With a flip the first source row or column is counted from the far edge, and the loops
		// below read backward.
		if (flipY) {
			skipRows = srcHeight - 1 - skipRows;
		}
		if (flipX) {
			skipCols = srcWidth - 1 - skipCols;
		}
		// Packed data holds two pixels per byte. leadingHalf marks a first column on a byte's low
		// nibble and trailingHalf a last column on a high nibble; those single pixels are drawn
		// outside the pair loop. The high nibble indexes the palette as value & 0xf0 without
		// shifting, so the palette needs at least 241 entries.
		if (packed) {
			int leadingHalf = (skipCols & 1) == 1 ? 1 : 0;
			int trailingHalf = (skipCols + width & 1) == 1 ? 1 : 0;
			int rowBytes = srcWidth + 1 >> 1;
			int pairs;
			int srcSkip;
			if (!flipX) {
				// pairs first counts the source bytes one row touches. Example: skipCols 1 and
				// width 4 give (1 + 4 + 1) >> 1 = 3 bytes; after removing the leading and trailing
				// halves, one full pair is left, giving 1 + 2 + 1 = 4 pixels.
				pairs = (skipCols & 1) + width + 1 >> 1;
				if (!flipY) {
					// srcSkip moves src from the end of the bytes read in a row to the first byte
					// of the next row, or of the previous row when flipped vertically.
					srcSkip = rowBytes - pairs;
				} else {
					srcSkip = -rowBytes - pairs;
				}
			} else {
				// Reading right to left reverses which nibble comes first in each byte, so the
				// half flags are inverted and srcSkip jumps forward past the bytes read backward.
				pairs = 1 - (skipCols & 1) + width + 1 >> 1;
				srcSkip = rowBytes + pairs;
				leadingHalf = leadingHalf == 0 ? 1 : 0;
				trailingHalf = trailingHalf == 0 ? 1 : 0;
			}
			// skipCols >> 1 picks the byte holding the first column to copy.
			int src = skipRows * rowBytes + (skipCols >> 1);
			if (leadingHalf != 0) {
				pairs--;
			}
			if (trailingHalf != 0) {
				pairs--;
			}
			if (!flipX) {
				for (int row = height; row > 0; row--) {
					if (leadingHalf != 0) {
						int color;
						if ((color = palette[data[src++] & 0xf]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					for (int pair = pairs; pair > 0; pair--) {
						byte value = data[src++];
						int color;
						if ((color = palette[value & 0xf0]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
						int color2;
						if ((color2 = palette[value & 0xf]) != 0) {
							this.pixels[dst] = color2;
						}
						dst++;
					}
					if (trailingHalf != 0) {
						int color;
						if ((color = palette[data[src++] & 0xf0]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					dst += dstSkip;
					src += srcSkip;
				}
			} else {
				for (int row = height; row > 0; row--) {
					if (leadingHalf != 0) {
						int color;
						if ((color = palette[data[src--] & 0xf0]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					for (int pair = pairs; pair > 0; pair--) {
						byte value = data[src--];
						int color;
						if ((color = palette[value & 0xf]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
						int color2;
						if ((color2 = palette[value & 0xf0]) != 0) {
							this.pixels[dst] = color2;
						}
						dst++;
					}
					if (trailingHalf != 0) {
						int color;
						if ((color = palette[data[src--] & 0xf]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					dst += dstSkip;
					src += srcSkip;
				}
			}
		} else {
			// Unpacked data holds one palette index per byte; srcSkip again returns src from the
			// end of one row to the start of the next in reading order.
			int srcSkip;
			if (!flipX) {
				if (!flipY) {
					srcSkip = srcWidth - width;
				} else {
					srcSkip = -srcWidth - width;
				}
			} else {
				srcSkip = srcWidth + width;
			}
			int src = skipRows * srcWidth + skipCols;
			if (!flipX) {
				for (int row = height; row > 0; row--) {
					for (int col = width; col > 0; col--) {
						int color;
						if ((color = palette[data[src++]]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					dst += dstSkip;
					src += srcSkip;
				}
			} else {
				for (int row = height; row > 0; row--) {
					for (int col = width; col > 0; col--) {
						int color;
						if ((color = palette[data[src--]]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
					}
					dst += dstSkip;
					src += srcSkip;
				}
			}
		}
		// Marks the buffer for the next paintBuffer flush.
		this.dirty = true;
	}

	// scales with 16.16 fixed-point source steps
	public void drawScaledTiles(Graphics graphics, byte[] data, boolean packed, int srcWidth, int srcHeight, int[] palette, int x, int y, int dstW, int dstH, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		// fx and fy are source positions in 16.16 fixed point. Example: a 16-pixel-wide source
		// drawn 32 wide gives stepX = 16 * 65536 / 32 = 32768, so each output column moves half a
		// source pixel. A zero target width or height draws nothing.
		int fy = 0;
		int fx = 0;
		if (dstW != 0 && dstH != 0) {
			int stepY = srcHeight * 65536 / dstH;
			int stepX = srcWidth * 65536 / dstW;
			int screenX = x + graphics.getTranslateX();
			int screenY = y + graphics.getTranslateY();
			int dstX = screenX - this.viewX;
			int dstY = screenY - this.viewY;
			int left = clipLeft - this.viewX;
			int top = clipTop - this.viewY;
			int right = clipRight - this.viewX;
			int bottom = clipBottom - this.viewY;
			if (left < 0) {
				left = 0;
			}
			if (right > this.bufWidth) {
				right = this.bufWidth;
			}
			if (top < 0) {
				top = 0;
			}
			if (bottom > this.bufHeight) {
				bottom = this.bufHeight;
			}
			if (dstY < top) {
				if ((dstH += dstY - top) <= 0) {
					return;
				}
				// Rows trimmed at the top advance the source by one step each, so the visible part
				// keeps its place in the scaled image.
				fy += (top - dstY) * stepY;
				dstY = top;
			}
			if (dstY + dstH > bottom && (dstH = bottom - dstY) <= 0) {
				return;
			}
			if (dstX < left) {
				if ((dstW += dstX - left) <= 0) {
					return;
				}
				fx += (left - dstX) * stepX;
				dstX = left;
			}
			if (dstX + dstW > right && (dstW = right - dstX) <= 0) {
				return;
			}
			int dst = dstY * this.bufWidth + dstX;
			int dstSkip = this.bufWidth - dstW;
			if (flipX) {
				// A horizontal flip starts at the last source column's far edge, ((srcWidth - 1)
				// << 16) + 65535, and walks backward.
				fx = (srcWidth - 1 << 16) + 65535 - fx;
				stepX = -stepX;
			} else if (flipY) {
				fy = (srcHeight - 1 << 16) + 65535 - fy;
				stepY = -stepY;
			}
			this.ensureBuffer();
			if (packed) {
				int rowBytes = srcWidth + 1 >> 1;
				for (int row = dstH; row > 0; row--) {
					// The source row is the integer part of fy; for packed data it is scaled by
					// the row length in bytes.
					int rowStart = (fy >> 16) * rowBytes;
					int sx = fx;
					for (int col = dstW; col > 0; col--) {
						int color;
						// Bit 16 of sx is the low bit of the source column: even columns use the
						// high nibble, odd ones the low nibble, and sx >> 17 is the byte. Column 5
						// reads the low nibble of byte 2.
						if ((sx & 0x10000) == 0) {
							color = palette[data[rowStart + (sx >> 17)] & 0xf0];
						} else {
							color = palette[data[rowStart + (sx >> 17)] & 0xf];
						}
						if (color != 0) {
							this.pixels[dst] = color;
						}
						dst++;
						sx += stepX;
					}
					fy += stepY;
					dst += dstSkip;
				}
			} else {
				for (int row = dstH; row > 0; row--) {
					int rowStart = (fy >> 16) * srcWidth;
					int sx = fx;
					for (int col = dstW; col > 0; col--) {
						int color;
						if ((color = palette[data[rowStart + (sx >> 16)]]) != 0) {
							this.pixels[dst] = color;
						}
						dst++;
						sx += stepX;
					}
					fy += stepY;
					dst += dstSkip;
				}
			}
			this.dirty = true;
			return;
		}
	}

	/**
	 * Reports a fixed height of 130 pixels rather than the display's; the frame image, HUD floor
	 * and loading layout are all derived from it.
	 */
	public int getHeight() {
		return 130;
	}

	public void onLightFlagChanged(int index, boolean flag) {
	}

	/**
	 * Prepares the loading screen: the progress bar covers the middle third of the width 20 pixels
	 * above the bottom, and a 10 by 10 cursor area sits in the bottom-right corner. keyMap entries
	 * 12 to 20 are replaced here, before any key is mapped.
	 */
	public void initLoader(GameApp app) throws IOException {
		this.setupCanvas(app);
		this.sineTable = GameApp.readResource(5);
		this.barX = this.getWidth() / 3;
		this.barY = this.getHeight() - 20;
		this.barWidth = this.getWidth() / 3;
		this.barHeight = 6;
		// bgColor works out to 0xFF0000 (pure red) and the border colour to black.
		this.bgColor = 0 | 255 << 16 | 0 << 8 | 0;
		this.barBorderColor = 0 | 0 << 16 | 0 << 8 | 0;
		this.cursorX = this.getWidth() - 10;
		this.cursorY = this.getHeight() - 7;
		this.keyMap[12] = -11;
		this.keyMap[13] = -12;
		this.keyMap[14] = -4;
		this.keyMap[15] = -1;
		this.keyMap[16] = -61;
		this.keyMap[17] = -62;
		this.keyMap[18] = -59;
		this.keyMap[19] = -60;
		this.keyMap[20] = -26;
		this.initFlags();
	}

	/**
	 * Reserves index 0 for music, then one slot per optionNames entry; with no optionNames, flags
	 * has length 1. Returns the length.
	 */
	int initFlags() {
		int count = 0;
		this.musicFlagIndex = count++;
		if (this.optionNames != null) {
			count += this.optionNames.length;
		}
		this.flags = new boolean[count];
		return count;
	}

	public boolean[] getFlags() {
		return this.flags;
	}

	/**
	 * A missing cfg setting reads as "1111". Only as many characters as flags has are used, and
	 * any character other than '1' means off.
	 */
	void loadSettings() {
		String value = this.app.readSetting("cfg");
		if (value == null) {
			value = "1111";
		}
		for (int i = 0; i < Math.min(value.length(), this.flags.length); i++) {
			this.flags[i] = value.charAt(i) == '1';
		}
		this.setFlags(this.flags);
	}

	/**
	 * Writes one character per flag in index order, the form loadSettings reads back.
	 */
	void saveSettings() {
		String value = "";
		for (int i = 0; i < this.flags.length; i++) {
			value = value + (this.flags[i] ? '1' : '0');
		}
		this.app.writeSetting("cfg", value, true);
	}

	/**
	 * Applies the flags from the highest index down through setOptionFlag, which also refreshes
	 * the option list icons when that list exists.
	 */
	public void setFlags(boolean[] flags) {
		for (int i = flags.length - 1; i >= 0; i--) {
			this.setOptionFlag(i, flags[i]);
		}
	}

	/**
	 * Sound and music exclude each other: switching one on while the other is on turns the other
	 * off through setOptionFlag, and switching either off stops the players. The light switch also
	 * calls onLightFlagChanged.
	 */
	public void setFlag(int index, boolean value) {
		this.flags[index] = value;
		if (index == this.soundFlagIndex) {
			this.app.sfxOn = value;
			if (value && this.musicFlagIndex != -1 && this.app.musicOn) {
				this.setOptionFlag(this.musicFlagIndex, false);
			}
			if (!value) {
				this.stopAllSounds(1);
			}
		} else if (index == this.musicFlagIndex) {
			this.app.musicOn = value;
			if (value && this.soundFlagIndex != -1 && this.app.sfxOn) {
				this.setOptionFlag(this.soundFlagIndex, false);
			}
			if (!value) {
				this.stopAllSounds(0);
			}
		} else if (index == this.vibrateFlagIndex) {
			this.app.vibrateOn = value;
		} else if (index == this.lightFlagIndex) {
			this.app.lightOn = value;
			this.onLightFlagChanged(0, value);
		}
	}

	public boolean getFlag(int index) {
		return this.flags[index];
	}

	/**
	 * Tries a PNG named by the id in upper-case hex after an underscore first, so id 26 gives
	 * /_1A.png; if that fails, uses the bytes from GameApp.readResource, and throws IOException
	 * when neither gives data.
	 */
	public Image loadImage(int id) throws IOException {
		try {
			return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
		} catch (Exception e) {
			byte[] data = GameApp.readResource(id);
			if (data != null) {
				return Image.createImage(data, 0, data.length);
			}
			throw new IOException();
		}
	}

	/**
	 * List ids are indices into listData; entries are only appended here, so an id stays valid,
	 * and loadLevel gets a fresh platform list id on each load.
	 */
	public int addList() {
		this.listData.addElement(new Vector());
		return this.listData.size() - 1;
	}

	public int getListSize(int list) {
		return ((Vector)this.listData.elementAt(list)).size();
	}

	public void addToList(int list, Object item) {
		((Vector)this.listData.elementAt(list)).addElement(item);
	}

	public void removeFromList(int list, Object item) {
		((Vector)this.listData.elementAt(list)).removeElement(item);
	}

	/**
	 * An index past the end is ignored, which lets callers remove from a list that is shorter than
	 * its parallel Vector.
	 */
	public void removeListItemAt(int list, int index) {
		Vector vector = (Vector)this.listData.elementAt(list);
		if (index < vector.size()) {
			vector.removeElementAt(index);
		}
	}

	/**
	 * Empties the list in place, so the id stays usable.
	 */
	public void clearList(int list) {
		Vector vector = (Vector)this.listData.elementAt(list);
		while (vector.size() > 0) {
			vector.removeElementAt(0);
		}
	}

	public AnimatedSprite getListItem(int list, int index) {
		return (AnimatedSprite)((Vector)this.listData.elementAt(list)).elementAt(index);
	}

	/**
	 * Paints from the last element to the first, so earlier entries end on top. Sprites draw
	 * through this canvas and may fill the pixel buffer, while layers draw straight to graphics; a
	 * dirty buffer is flushed once after the whole list.
	 */
	public void paintList(int list, Graphics graphics, int offsetX, int offsetY) {
		Vector vector = (Vector)this.listData.elementAt(list);
		for (int i = vector.size() - 1; i >= 0; i--) {
			Object object = vector.elementAt(i);
			if (object instanceof AnimatedSprite) {
				((AnimatedSprite)object).paintAt(this, graphics, offsetX, offsetY);
			} else if (object instanceof TileMapLayer) {
				((TileMapLayer)object).paintAt(graphics, offsetX, offsetY);
			}
		}
		if (this.dirty) {
			this.paintFrame(graphics);
		}
	}

	/**
	 * The frame rate must not be zero; integer division also truncates, so 12 gives 83 ms.
	 */
	public void setFrameRate(int frameRate) {
		this.frameDelayMs = 1000 / frameRate;
	}

	/**
	 * Does different work depending on the calling thread. The loader thread loads the splash and
	 * resources once, then toggles the cursor every 250 ms; after 20 ticks, about five seconds, it
	 * switches to state 1. The game loop thread frees the loading images and runs gameLoop.
	 */
	public void runLoop() {
		Thread current = Thread.currentThread();
		if (current == this.loaderThread) {
			if (!this.resourcesLoaded) {
				this.loadSplash();
				try {
					// A failure leaves resourcesLoaded false, and onKeyPressed and keyReleased
					// then ignore the keys.
					this.loadResources();
					this.resourcesLoaded = true;
				} catch (Exception e) {
				}
				if (this.startCommand != null) {
					this.addCommand(this.startCommand);
				}
			}
			int ticks = 0;
			// The blink loop stops as soon as loaderThread is cleared or replaced by stopThreads
			// or changeState.
			while (Thread.currentThread() == this.loaderThread) {
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}
				this.blinkOn = !this.blinkOn;
				this.redraw();
				if (++ticks == 20) {
					this.switchState(1);
					return;
				}
			}
		} else if (current == this.gameLoopThread) {
			// Synchronized with paintLoading, so the images are not dropped in the middle of a
			// loading-screen paint.
			synchronized (this) {
				this.cursorImage = null;
				this.splashScaled = null;
				System.gc();
			}
			this.gameLoop();
		}
	}

	/**
	 * Stores the percentage and repaints at once, which is how loadResources shows progress while
	 * it blocks the loader thread.
	 */
	public void setProgress(int percent) {
		this.loadPercent = percent;
		this.redraw();
	}

	public void paintState(Graphics graphics) {
	}

	private final void drawSplash(Graphics g) {
		if (this.splashImage != null) {
			g.setColor(this.bgColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * In the loading state, paints the splash. While loading, the bar fills with loadPercent: 51
	 * percent on a 40-pixel bar fills 50 * 40 / 100 = 20 pixels. Once loaded, the bar area is
	 * covered with the splash crop and the cursor. Other states go to paintState.
	 */
	public synchronized void paintLoading(Graphics graphics) {
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		if (this.state == 7) {
			if (this.splashImage != null) {
				this.drawSplash(graphics);
			}
			if (this.resourcesLoaded) {
				if (this.splashScaled != null) {
					graphics.drawImage(this.splashScaled, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
				}
				this.drawCursor(graphics);
			} else if (this.loadPercent > 0) {
				graphics.setColor(this.bgColor);
				graphics.fillRect(this.barX, this.barY, (this.loadPercent - 1) * this.barWidth / 100, this.barHeight);
				graphics.setColor(this.barBorderColor);
				graphics.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
			}
		} else {
			this.paintState(graphics);
		}
	}

	/**
	 * Draws the blinking marker as five shrinking lines with a one-pixel shadow while blinkOn is
	 * set and no resume command exists; otherwise the saved splash crop is drawn over the same
	 * spot.
	 */
	public void drawCursor(Graphics graphics) {
		if (this.blinkOn && this.resumeCommand == null) {
			for (int i = 0; i < 5; i++) {
				graphics.setColor(this.barBorderColor);
				graphics.drawLine(this.cursorX + i + 1, this.cursorY + i + 1, this.cursorX + 9 - i, this.cursorY + i + 1);
				graphics.setColor(this.bgColor);
				graphics.drawLine(this.cursorX + i, this.cursorY + i, this.cursorX + 8 - i, this.cursorY + i);
			}
		} else if (this.cursorImage != null) {
			graphics.drawImage(this.cursorImage, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows image 0 for two seconds, then image 2, and copies from image 2 the bar rectangle and
	 * the cursor square into small images so those spots can be repainted from the splash later.
	 * Failures leave the images null.
	 */
	public void loadSplash() {
		try {
			this.splashImage = this.loadImage(0);
			this.redraw();
			Thread.sleep(2000L);
		} catch (Exception e) {
		}
		try {
			this.splashImage = this.loadImage(2);
			this.splashScaled = Image.createImage(this.barWidth, this.barHeight);
			this.splashScaled.getGraphics().drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.barX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);
			this.cursorImage = Image.createImage(10, 10);
			this.cursorImage.getGraphics().drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.cursorX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.cursorY, Graphics.TOP | Graphics.LEFT);
			this.redraw();
		} catch (Exception e) {
		}
	}

	public int computeRank() {
		return this.app.rankFor(this.getScore());
	}

	/**
	 * Measures each frame's delta, sets blinkOn from 250 ms slices of elapsedTime, runs updateGame
	 * and redraw, then sleeps the rest of the frame delay but at least 5 ms: with 83 ms and a 30
	 * ms frame it sleeps 53 ms. The loop ends when gameLoopThread stops naming this thread, when
	 * exiting is set or when updateGame throws.
	 */
	public void gameLoop() {
		this.lastTickTime = System.currentTimeMillis();
		// Restarting after the canvas was hidden during play: resume only if resumeAllowed was
		// set, otherwise go to state 8.
		if (this.hiddenState == 2) {
			this.hiddenState = -1;
			if (!resumeAllowed) {
				this.switchState(8);
				return;
			}
			resumeAllowed = false;
		}
		while (Thread.currentThread() == this.gameLoopThread) {
			long now = System.currentTimeMillis();
			// The delta is cast through int before being widened again.
			long delta = (int)(now - this.lastTickTime);
			this.lastTickTime = now;
			this.elapsedTime += delta;
			this.blinkOn = (this.elapsedTime / 250L & 1L) == 0L;
			if (exiting) {
				this.switchState(this.computeRank());
				this.savedState = 1;
				return;
			}
			try {
				this.updateGame(delta);
			} catch (Exception e) {
				return;
			}
			// Clearing after the update lets each press be seen by exactly one updateGame call.
			this.pressedKeys = 0L;
			this.redraw();
			try {
				if (this.frameDelayMs > 0) {
					// The sleep accounts for the time this frame already took.
					Thread.sleep(Math.max(5L, this.frameDelayMs - (System.currentTimeMillis() - now)));
					continue;
				}
				Thread.yield();
			} catch (Exception e) {
			}
		}
	}

	public int getGameState() {
		return this.state;
	}

	/**
	 * displayShown records whether this canvas is the current screen; hideNotify acts only when it
	 * is.
	 */
	public void showDisplayable(Displayable displayable) {
		Display display = Display.getDisplay(this.app);
		this.currentDisplayable = displayable;
		this.displayShown = displayable == this;
		if (display != null) {
			display.setCurrent(displayable);
		}
	}

	public Displayable getCurrentDisplayable() {
		Display display = Display.getDisplay(this.app);
		if (display != null) {
			return display.getCurrent();
		}
		return null;
	}

	/**
	 * Stops the worker threads by clearing their references, clears the key masks and exiting,
	 * then builds the target screen. States 1 and 8 show the main menu, 2 the game, 3 scores, 4
	 * info, 5 about, 6 options, and 7 and 9 the loading screen with a new loader thread.
	 */
	public void changeState(int newState) {
		this.savedState = this.state;
		this.stopThreads();
		this.pressedKeys = 0L;
		this.heldKeys = 0L;
		exiting = false;
		switch (newState) {
		case 1:
			if (this.startCommand != null) {
				this.removeCommand(this.startCommand);
				this.addCommand(this.resumeCommand);
			}
			// falls through
		case 8:
			// The splash image is released once the menu is reached.
			this.splashImage = null;
			this.buildMainMenu();
			this.showMainMenuScreen();
			break;
		// Entering play restores a saved game or starts a new one only when none is running;
		// savedState 8 sends back to the menu, and a new loop thread starts on every entry.
		case 2:
			if (!this.gameRunning) {
				if (!this.restoreSavedGame()) {
					this.newGame();
				} else {
					this.onStart();
				}
			}
			this.savedState = 8;
			this.showGameScreen();
			this.gameRunning = true;
			this.gameLoopThread = new Thread(this);
			this.gameLoopThread.start();
			break;
		case 3:
			this.showScores();
			break;
		case 4:
			this.showInfo();
			break;
		case 5:
			this.showAbout();
			break;
		case 6:
			this.showOptions();
			break;
		case 7:
		case 9:
			this.showDisplayable(this);
			this.loaderThread = new Thread(this);
			this.loaderThread.start();
			break;
		default:
			break;
		}
		this.state = newState;
	}

	public void onStart() {
	}

	public void onKeysDown(long keys) {
		this.handleKeys(keys);
	}

	public void onKeysUp(long keys) {
	}

	/**
	 * During loading, any key after resources are ready goes to the menu; in play, bit 16384 or
	 * 8192 does the same.
	 */
	public void handleKeys(long keys) {
		if (this.state == 7) {
			if (this.resourcesLoaded) {
				this.switchState(1);
			}
		} else if (this.state == 2 && ((keys & 16384L) > 0L || (keys & 8192L) > 0L)) {
			this.switchState(8);
		}
	}

	public long getKeyState() {
		return this.heldKeys;
	}

	/**
	 * ORs in the bit of every keyMap index that matches, so a code listed twice raises two bits,
	 * and adds keyMaskMap bits for matches among the first twelve entries. Unknown codes give 0.
	 */
	int keyToMask(int keyCode) {
		int mask = 0;
		for (int i = 0; i < this.keyMap.length; i++) {
			if (keyCode == this.keyMap[i]) {
				mask |= POWERS_OF_TWO[i];
			}
		}
		for (int i = 0; i < this.keyMaskMap.length; i++) {
			if (keyCode == this.keyMap[i]) {
				mask |= this.keyMaskMap[i];
			}
		}
		return mask;
	}

	/**
	 * Presses update both masks, but the handlers run only after resources are loaded.
	 */
	public void onKeyPressed(int keyCode) {
		int mask = this.keyToMask(keyCode);
		this.pressedKeys |= mask;
		this.heldKeys |= mask;
		if (mask != 0 && this.resourcesLoaded) {
			this.onKeysPressed(mask);
		}
	}

	/**
	 * Only heldKeys loses the bits; pressedKeys is left for the loop to clear.
	 */
	public void keyReleased(int keyCode) {
		int mask = this.keyToMask(keyCode);
		this.heldKeys &= ~mask;
		if (mask != 0 && this.resourcesLoaded) {
			this.onKeysReleased(mask);
		}
	}

	public void keyRepeated(int keyCode) {
	}

	public void resumeState() {
		this.switchState(this.savedState);
	}

	/**
	 * Workers stop on their own: their loops compare Thread.currentThread() with these fields and
	 * end once they are cleared or replaced.
	 */
	public void stopThreads() {
		this.gameLoopThread = null;
		this.loaderThread = null;
	}

	/**
	 * Restarts what hideNotify stopped: a loader for states 7 and 9, or a game loop for state 2
	 * when none runs. hiddenState is reset here only in the loader case; gameLoop resets it for
	 * state 2.
	 */
	public void startThreads() {
		if (this.hiddenState != 7 && this.hiddenState != 9) {
			if (this.hiddenState == 2 && this.gameLoopThread == null) {
				this.gameLoopThread = new Thread(this);
				this.gameLoopThread.start();
			}
		} else {
			this.loaderThread = new Thread(this);
			this.loaderThread.start();
			this.hiddenState = -1;
		}
	}

	/**
	 * Remembers the state and stops the threads only if this canvas was the shown screen.
	 */
	public void hideNotify() {
		if (this.displayShown) {
			this.stopThreads();
			this.hiddenState = this.state;
			this.displayShown = false;
		}
	}

	public String getString(int id) {
		return this.app.getText(id);
	}

	/**
	 * The running loop picks up exiting on its next pass and leaves to the rank state.
	 */
	public void endGame() {
		this.gameRunning = false;
		exiting = true;
	}

	public boolean isGameRunning() {
		return this.gameRunning;
	}

	public void onCommandAction(Command command, Displayable displayable) {
		if (command == this.resumeCommand || command == this.startCommand) {
			this.handleKeys(16384L);
		}
	}

	/**
	 * Starts with five player slots, at most five prefetched players and a 32000-byte data budget,
	 * and evicted players are deallocated rather than closed.
	 */
	public void initSound(GameApp app) throws IOException {
		this.initLoader(app);
		this.app = app;
		this.growPlayerArrays(5);
		this.maxPrefetched = 5;
		this.deallocateOnEvict = true;
		this.maxCachedBytes = 32000;
	}

	public void playSound(int channel, int soundId) {
		this.playSoundLoop(channel, soundId, 1, false);
	}

	public void playSoundLoop(int channel, int soundId, int loops, boolean releaseWhenDone) {
		this.playSoundVolume(channel, soundId, loops, releaseWhenDone, 100);
	}

	public void playSoundVolume(int channel, int soundId, int loops, boolean releaseWhenDone, int volume) {
		// Channel 0 needs music on and channels 1 and above need effects on; negative channels
		// play unless both are off.
		if (channel == 0 && !this.app.musicOn || channel >= 1 && !this.app.sfxOn || !this.app.musicOn && !this.app.sfxOn) {
			return;
		}
		try {
			// Every player is stopped first, so one sound plays at a time.
			this.stopSounds();
			int slot = this.loadSound(soundId);
			this.releaseOnEnd[slot] = releaseWhenDone;
			// A loop count of -1 repeats until stopped, which the music calls use.
			this.players[slot].setLoopCount(loops);
			try {
				((VolumeControl)this.players[slot].getControl("VolumeControl")).setLevel(volume);
			} catch (Exception e) {
			}
			try {
				// Rewinding lets a reused player start from the beginning.
				this.players[slot].setMediaTime(0L);
			} catch (MediaException e) {
			}
			this.players[slot].start();
			// The start count is what eviction compares to pick the least used player.
			this.playerUseCount[slot]++;
			this.soundPlaying = true;
		} catch (Exception e) {
		}
	}

	public void stopAllSounds(int channel) {
		for (int i = 0; i < this.playerCount; i++) {
			if (this.players[i] != null) {
				try {
					this.players[i].stop();
				} catch (Exception e) {
				}
			}
		}
		this.soundPlaying = false;
	}

	public void stopSounds() {
		this.stopAllSounds(0);
	}

	/**
	 * On end, stop, device loss or close, finds the player's slot and releases it if it was
	 * started with release-when-done; a player not in the slots only clears soundPlaying.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
			int slot;
			for (slot = 0; slot < this.playerCount && this.players[slot] != player; slot++) {
			}
			if (slot < this.playerCount && this.releaseOnEnd[slot]) {
				this.releaseOnEnd[slot] = false;
				this.releaseSound(this.playerIds[slot]);
			}
			this.soundPlaying = false;
		}
	}

	/**
	 * Reuses the slot that holds soundId or claims a free one. Data is fetched once per slot: from
	 * GameApp.readResource with the format from getSoundFormat() - 3, or else from the first loose
	 * file found by trying each extension in turn; id 192 tries /_C0.mid, then /_C0.wav and so on.
	 */
	public int loadSound(int soundId) throws MediaException, IOException {
		int slot = this.findPlayerSlot(soundId);
		if (slot == -1) {
			slot = this.findFreePlayerSlot();
			this.playerIds[slot] = (short)soundId;
			this.playerUseCount[slot] = 0;
		}
		if (this.playerStreams[slot] == null) {
			byte[] data = GameApp.readResource(soundId);
			int format;
			if (data == null) {
				for (format = 0; format < SOUND_FILE_EXTENSIONS.length; format++) {
					data = GameApp.readFile("/_" + Integer.toHexString(soundId).toUpperCase() + "." + SOUND_FILE_EXTENSIONS[format]);
					if (data != null) {
						break;
					}
				}
				if (data == null) {
					throw new IOException();
				}
			} else {
				format = this.app.getSoundFormat() - 3;
			}
			// Counts the bytes of every stream held, which prefetchPlayer weighs against
			// maxCachedBytes.
			this.cachedBytes += data.length;
			this.playerStreams[slot] = new ByteArrayInputStream(data);
			this.playerFormats[slot] = format;
		}
		// The stream is rewound each time so a newly created player reads from the start.
		this.playerStreams[slot].reset();
		// A player is built only when the slot has none, for example after a close during
		// eviction.
		if (this.players[slot] == null) {
			this.players[slot] = Manager.createPlayer(this.playerStreams[slot], MIME_TYPES[this.playerFormats[slot]]);
			this.players[slot].addPlayerListener(this);
		}
		this.prefetchPlayer(slot);
		return slot;
	}

	/**
	 * Frees a slot by id: releases its player, drops the stream and sets the id to 0 so
	 * findFreePlayerSlot can reuse it. playerCount shrinks only when the freed slot is the last
	 * one.
	 */
	public void releaseSound(int soundId) {
		int slot = this.findPlayerSlot(soundId);
		if (slot != -1) {
			try {
				this.releasePlayer(slot, false);
				this.playerStreams[slot] = null;
				this.playerIds[slot] = 0;
				if (slot == this.playerCount - 1) {
					this.playerCount--;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies the first playerCount entries of every array into new arrays of the given size.
	 */
	private void growPlayerArrays(int capacity) {
		Player[] oldPlayers = this.players;
		boolean[] oldReleaseOnEnd = this.releaseOnEnd;
		short[] oldIds = this.playerIds;
		short[] oldUseCount = this.playerUseCount;
		InputStream[] oldStreams = this.playerStreams;
		int[] oldFormats = this.playerFormats;
		this.players = new Player[capacity];
		this.playerIds = new short[capacity];
		this.releaseOnEnd = new boolean[capacity];
		this.playerUseCount = new short[capacity];
		this.playerStreams = new InputStream[capacity];
		this.playerFormats = new int[capacity];
		if (oldPlayers != null) {
			System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
			System.arraycopy(oldReleaseOnEnd, 0, this.releaseOnEnd, 0, this.playerCount);
			System.arraycopy(oldIds, 0, this.playerIds, 0, this.playerCount);
			System.arraycopy(oldUseCount, 0, this.playerUseCount, 0, this.playerCount);
			System.arraycopy(oldStreams, 0, this.playerStreams, 0, this.playerCount);
			System.arraycopy(oldFormats, 0, this.playerFormats, 0, this.playerCount);
		}
		this.playerCapacity = capacity;
	}

	/**
	 * Linear search over the slots in use; returns -1 when the id is absent.
	 */
	private int findPlayerSlot(int soundId) {
		int i;
		for (i = 0; i < this.playerCount && this.playerIds[i] != soundId; i++) {
		}
		if (i < this.playerCount) {
			return i;
		}
		return -1;
	}

	/**
	 * Takes the first slot whose id is 0 or less, or appends one, growing the arrays by five when
	 * they are full. Ids are kept as short.
	 */
	private int findFreePlayerSlot() {
		int slot;
		for (slot = 0; slot < this.playerCount && this.playerIds[slot] > 0; slot++) {
		}
		if (slot == this.playerCount) {
			if (this.playerCount == this.playerCapacity) {
				this.growPlayerArrays(this.playerCapacity + 5);
			}
			this.playerCount++;
		}
		return slot;
	}

	// evicts the least used prefetched players while over the prefetch or memory budget
	private void prefetchPlayer(int slot) {
		// Player states 300 and 400 are the media API's PREFETCHED and STARTED, which need no
		// prefetch.
		int playerState = this.players[slot].getState();
		if (playerState != 300 && playerState != 400) {
			// Example: with five players prefetched and a limit of 5, the least started other
			// prefetched player is released before this one is prefetched. While over the byte
			// budget, any other player with a player object qualifies.
			while (this.prefetchedCount >= this.maxPrefetched || this.cachedBytes > this.maxCachedBytes) {
				int victim = -1;
				int lowestUse = Integer.MAX_VALUE;
				for (int i = 0; i < this.playerCount; i++) {
					if (slot != i && this.players[i] != null) {
						int otherState = this.players[i].getState();
						if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || this.cachedBytes > this.maxCachedBytes) && this.playerUseCount[i] < lowestUse) {
							victim = i;
							lowestUse = this.playerUseCount[i];
						}
					}
				}
				// With nothing left to evict, the player is left unprefetched and start will
				// prefetch it.
				if (victim == -1) {
					return;
				}
				this.releasePlayer(victim, this.deallocateOnEvict);
			}
			try {
				this.players[slot].prefetch();
				this.prefetchedCount++;
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Lowers the prefetched count if the player held resources. Over the byte budget the player is
	 * closed and its stream dropped, giving back available() bytes after a rewind, which is the
	 * whole array for a byte stream; within budget and with deallocate set, it is only stopped and
	 * deallocated.
	 */
	private void releasePlayer(int slot, boolean deallocate) {
		int playerState = this.players[slot].getState();
		if (playerState == Player.PREFETCHED || playerState == Player.STARTED) {
			this.prefetchedCount--;
		}
		if (this.cachedBytes > this.maxCachedBytes) {
			deallocate = false;
		}
		if (deallocate) {
			try {
				this.players[slot].stop();
				this.players[slot].deallocate();
			} catch (Exception e) {
			}
		} else {
			this.players[slot].close();
			this.players[slot] = null;
		}
		if (this.cachedBytes > this.maxCachedBytes) {
			try {
				this.playerStreams[slot].reset();
				this.cachedBytes -= this.playerStreams[slot].available();
				this.playerStreams[slot] = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the commands, menu labels, confirm form, seven icons from images 6 to 12, the info
	 * form and the about form; initSound and the rest of the init chain run first.
	 */
	public void initMenus(GameApp app) throws IOException {
		this.initSound(app);
		this.createCommands();
		this.resumeText = app.getText(0);
		this.instructionsText = app.getText(2);
		this.optionsText = app.getText(19);
		this.highScoresText = app.getText(1);
		this.exitText = app.getText(9);
		this.continueText = app.getText(40);
		this.createConfirmForm();
		this.menuIcons = new Image[7];
		for (int i = 0; i < this.menuIcons.length; i++) {
			this.menuIcons[i] = this.loadIcon(6 + i);
		}
		this.createInfoForm(app.getText(200));
		this.aboutText = app.getText(10);
		this.aboutForm = new Form(app.getText(10));
		this.aboutForm.append(app.getText(42) + "\n(2004/08/23 14:09h)");
		this.aboutForm.setCommandListener(this);
		this.aboutForm.addCommand(this.backCommand);
	}

	/**
	 * Titled and worded from texts 40 and 41; onCommand retitles it when it is used for the exit
	 * question.
	 */
	public void createConfirmForm() {
		this.confirmForm = new Form(this.app.getText(40));
		this.confirmForm.append(this.app.getText(41));
		this.confirmForm.addCommand(this.okCommand);
		this.confirmForm.addCommand(this.noCommand);
		this.confirmForm.setCommandListener(this);
	}

	/**
	 * The first entry is text 0 while a game runs, 13 when a save exists and 31 otherwise, and
	 * continue is added in the first two cases. Extra items come as triples of label, image and
	 * visibility bits: bit 1 shows them with no game running, bit 2 during one.
	 */
	public void buildMainMenu() {
		boolean hasSave = this.restoreSavedGame();
		this.mainMenu = new List(this.app.getText(201), List.IMPLICIT);
		this.newGameText = this.app.getText(this.gameRunning ? 0 : hasSave ? 13 : 31);
		this.mainMenu.append(this.newGameText, this.menuIcons[0]);
		if (hasSave || this.gameRunning) {
			this.mainMenu.append(this.continueText, this.menuIcons[0]);
		}
		Vector extraItems = this.buildExtraMenuItems();
		if (extraItems != null) {
			for (int i = 0; i < extraItems.size() / 3; i++) {
				// Example: visibility 2 shows the item only while gameRunning is true.
				int visibility = ((Integer)extraItems.elementAt(i * 3 + 2)).intValue();
				if (!this.gameRunning && (visibility & 1) == 1 || this.gameRunning && (visibility & 2) == 2) {
					this.mainMenu.append((String)extraItems.elementAt(i * 3), (Image)extraItems.elementAt(i * 3 + 1));
				}
			}
		}
		// onMenuCommand compares labels by reference, so these same String objects must be the
		// ones appended.
		this.mainMenu.append(this.instructionsText, this.menuIcons[1]);
		this.mainMenu.append(this.optionsText, this.menuIcons[2]);
		this.mainMenu.append(this.highScoresText, this.menuIcons[3]);
		this.mainMenu.append(this.aboutText, this.menuIcons[1]);
		this.mainMenu.append(this.exitText, this.menuIcons[4]);
		this.mainMenu.setCommandListener(this);
		if (this.extraCommand != null) {
			this.mainMenu.addCommand(this.extraCommand);
		}
		this.mainMenu.addCommand(this.exitAppCommand);
	}

	Image loadIcon(int id) {
		try {
			return this.loadImage(id);
		} catch (Exception e) {
			return null;
		}
	}

	public void showMainMenuScreen() {
		this.showDisplayable(this.mainMenu);
	}

	public void showGameScreen() {
		this.showDisplayable(this);
	}

	public void showInfo() {
		this.showDisplayable(this.infoForm);
	}

	public void showAbout() {
		this.showDisplayable(this.aboutForm);
	}

	/**
	 * Builds the list in flag order. With only music present it sits at index 0, followed by
	 * optionNames from 1, matching initFlags, so a list index equals its flag index for
	 * setOptionFlag.
	 */
	public void showOptions() {
		this.optionsMenu = new List(this.app.getText(19), List.IMPLICIT);
		if (this.soundFlagIndex != -1) {
			this.optionsMenu.append(this.app.getText(3), null);
		}
		if (this.musicFlagIndex != -1) {
			this.optionsMenu.append(this.app.getText(4), null);
		}
		if (this.vibrateFlagIndex != -1) {
			this.optionsMenu.append(this.app.getText(5), null);
		}
		if (this.lightFlagIndex != -1) {
			this.optionsMenu.append(this.app.getText(6), null);
		}
		if (this.optionNames != null) {
			for (int i = 0; i < this.optionNames.length; i++) {
				this.optionsMenu.append(this.optionNames[i], null);
			}
		}
		this.optionsMenu.setCommandListener(this);
		this.optionsMenu.addCommand(this.backCommand);
		this.setFlags(this.flags);
		this.showDisplayable(this.optionsMenu);
	}

	/**
	 * When the options list exists, its row at the same index is redrawn with icon 6 for on or
	 * icon 5 for off.
	 */
	public void setOptionFlag(int index, boolean flag) {
		this.setFlag(index, flag);
		if (this.optionsMenu != null) {
			String label = this.optionsMenu.getString(index);
			this.optionsMenu.set(index, label, flag ? this.menuIcons[6] : this.menuIcons[5]);
		}
	}

	/**
	 * Back and no return to savedState through a new thread; ok on the confirm form starts a new
	 * game and enters play, and ok elsewhere goes to state 1. Options rows toggle their flag, and
	 * main menu rows are matched by String identity with the labels buildMainMenu used.
	 */
	public void onMenuCommand(Command command, Displayable displayable) {
		this.onCommandAction(command, displayable);
		if (command != this.backCommand && command != this.noCommand) {
			if (command == this.okCommand) {
				if (displayable == this.confirmForm) {
					this.newGame();
					this.startStateThread(2);
				} else {
					this.switchState(1);
				}
			}
		} else {
			this.startStateThread(this.savedState);
		}
		if (displayable == this.optionsMenu && command == List.SELECT_COMMAND) {
			int selectedIndex = this.optionsMenu.getSelectedIndex();
			this.setOptionFlag(selectedIndex, !this.getFlag(selectedIndex));
		} else if (displayable == this.mainMenu) {
			if (command == this.exitAppCommand) {
				if (this.gameRunning) {
					this.startStateThread(2);
				} else {
					this.app.destroyApp(true);
				}
				return;
			}
			String label = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
			if (label == this.newGameText) {
				this.startStateThread(2);
			} else if (label == this.continueText) {
				this.savedState = 1;
				this.showDisplayable(this.confirmForm);
			} else if (label == this.instructionsText) {
				this.startStateThread(4);
			} else if (label == this.highScoresText) {
				this.startStateThread(3);
			} else if (label == this.aboutText) {
				this.startStateThread(5);
			} else if (label == this.optionsText) {
				this.startStateThread(6);
			} else if (label == this.exitText) {
				this.app.destroyApp(true);
			} else {
				this.onExtraMenuItem(label);
			}
		}
	}

	/**
	 * Runs switchState on a fresh thread so the command callback returns at once; run tells this
	 * thread apart by comparing it with stateThread.
	 */
	void startStateThread(int targetState) {
		this.pendingState = targetState;
		this.stateThread = new Thread(this);
		this.stateThread.start();
	}

	/**
	 * Entry point for all worker threads: the state thread switches state, loader and game loop
	 * threads go to runLoop.
	 */
	public void run() {
		if (Thread.currentThread() == this.stateThread) {
			this.switchState(this.pendingState);
		} else {
			this.runLoop();
		}
	}

	public void initExtras(GameApp app) throws IOException {
		this.initMenus(app);
	}

	/**
	 * One line per stored score: rank from 1, name and value.
	 */
	public void showScores() {
		Form form = new Form(this.app.getText(1));
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < this.app.scoreCount; i++) {
			buffer.append(i + 1);
			buffer.append(". ");
			buffer.append(this.app.scoreNames[i]);
			buffer.append(" ");
			buffer.append(this.app.scoreValues[i]);
			buffer.append("\n");
		}
		Item item = new StringItem(null, buffer.toString());
		item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		form.append(item);
		form.addCommand(this.backCommand);
		form.setCommandListener(this);
		this.showDisplayable(form);
	}

	public void createInfoForm(String text) {
		this.infoForm = new Form(this.app.getText(2));
		Item item = new StringItem(null, text);
		item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		this.infoForm.append(item);
		this.infoForm.setCommandListener(this);
		this.infoForm.addCommand(this.backCommand);
	}

	/**
	 * Replaces the root display's menu command with a new one and creates ok, no, back and an
	 * unlabeled exit command.
	 */
	public void createCommands() {
		this.app.rootDisplay.removeCommand(this.app.menuCommand);
		this.app.menuCommand = new com.siemens.mp.lcdui.Command(this.getString(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
		this.app.rootDisplay.addCommand(this.app.menuCommand);
		this.okCommand = new com.siemens.mp.lcdui.Command(this.getString(35), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
		this.noCommand = new Command(this.app.getText(12), Command.BACK, 0);
		this.backCommand = new com.siemens.mp.lcdui.Command(this.getString(35), Command.BACK, 0, Resource.getCenterKeyIcon(1));
		this.exitAppCommand = new Command("", Command.BACK, 0);
	}

	/**
	 * An exit picked from the main menu, or the exit command when no game runs and loading is
	 * over, asks through confirmForm titled with the exit text. Ok then destroys the app; any
	 * other command returns to savedState and restores the title. Other commands go to
	 * onMenuCommand.
	 */
	public void onCommand(Command command, Displayable displayable) {
		if (displayable == this.mainMenu) {
			this.selectedText = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
		}
		if (displayable == this.mainMenu && this.selectedText == this.exitText || command == this.exitAppCommand && !this.gameRunning && this.state != 7) {
			this.savedState = this.state;
			this.selectedText = this.exitText;
			this.confirmForm.setTitle(this.exitText);
			this.showDisplayable(this.confirmForm);
		} else if (displayable == this.confirmForm && this.selectedText == this.exitText) {
			if (command == this.okCommand) {
				this.app.destroyApp(true);
			} else {
				this.switchState(this.savedState);
				this.confirmForm.setTitle(this.app.getText(40));
			}
		} else {
			this.onMenuCommand(command, displayable);
		}
	}

	public void initAll(GameApp app) throws IOException {
		this.initExtras(app);
	}

	/**
	 * initAll runs initExtras, initMenus, initSound, initLoader and setupCanvas, each calling the
	 * next before doing its own work; then direct drawing is chosen and 12 frames per second set.
	 */
	public BubbleBoostCanvas(GameApp app) throws IOException {
		super(false);
		this.initAll(app);
		this.directDraw = true;
		this.setFrameRate(12);
	}

	/**
	 * Entering state 7 plays sound 192 on channel -1; entering state 1 with music or effects off
	 * stops all sounds.
	 */
	public void switchState(int newState) {
		if (newState == 7) {
			this.playSound(-1, 192);
		} else if (newState == 1 && (!this.app.sfxOn || !this.app.musicOn)) {
			this.stopSounds();
		}
		this.changeState(newState);
	}

	/**
	 * Returns to the saved state and clears motion and fire intents, so no stale input carries
	 * into play.
	 */
	public void resumeAndResetInput() {
		this.resumeState();
		this.velY = 0;
		this.velX = 0;
		this.jumpDir = 0;
		this.moveDir = 0;
		this.fireRequested = false;
	}

	/**
	 * Clears motion intents before restarting the workers, since key releases missed while hidden
	 * would leave them set.
	 */
	public void showNotify() {
		this.velY = 0;
		this.velX = 0;
		this.jumpDir = 0;
		this.moveDir = 0;
		this.fireRequested = false;
		this.startThreads();
	}

	/**
	 * One triple with visibility 2, so the item shows only during a game. If image 13 fails to
	 * load the triple has two elements, size / 3 is 0, and buildMainMenu adds no extra item.
	 */
	public Vector buildExtraMenuItems() {
		Vector items = new Vector();
		items.addElement(this.app.getText(221));
		try {
			items.addElement(this.loadImage(13));
		} catch (Exception e) {
		}
		items.addElement(new Integer(2));
		return items;
	}

	/**
	 * Builds the message form with a phone-number recipient field of up to 80 characters, the last
	 * rendered frame image and a free-text field of up to 120. The screen shown before is saved to
	 * return to.
	 */
	public void onExtraMenuItem(String label) {
		if (label.equals(this.getString(221))) {
			this.mmsForm = new Form(this.getString(227));
			this.mmsForm.append(this.recipientField = new TextField(this.getString(229), "", 80, TextField.PHONENUMBER));
			this.mmsForm.append(this.frameImage);
			this.mmsForm.append(this.messageField = new TextField("", "", 120, TextField.ANY));
			this.mmsForm.append("\n" + this.getString(228));
			this.submitCommand = new Command(this.getString(230), Command.SCREEN, 0);
			this.mmsForm.addCommand(this.cancelCommand = new Command(this.getString(22), Command.BACK, 1));
			this.mmsForm.addCommand(this.submitCommand);
			this.mmsForm.setCommandListener(this);
			this.returnDisplayable = this.getCurrentDisplayable();
			this.showDisplayable(this.mmsForm);
		}
	}

	/**
	 * Submitting with a blank recipient does nothing. Otherwise the frame image is written as a
	 * JPEG file through the vendor image helper and read back into photoBytes; a failure appends
	 * an error line but the send-or-skip form is still shown. Every command is then also handed to
	 * onCommand.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this.mmsForm) {
			if (command.equals(this.submitCommand)) {
				if (this.recipientField.getString().trim().equals("")) {
					return;
				}
				try {
					com.siemens.mp.lcdui.Image.writeImageToFile(this.frameImage, "0:/Pictures/shot.jpg", 2);
					FileConnection connection = (FileConnection)Connector.open("file:///0:/Pictures/shot.jpg");
					DataInputStream stream = connection.openDataInputStream();
					// The buffer is sized from the file length, and readFully fills it completely.
					this.photoBytes = new byte[(int)connection.fileSize()];
					stream.readFully(this.photoBytes);
					stream.close();
					connection.close();
				} catch (Exception e) {
					this.mmsForm.append("\n" + this.getString(232));
				}
				this.sendForm = new Form(this.getString(239));
				this.sendForm.append(this.getString(237));
				this.sendForm.addCommand(this.sendCommand);
				this.sendForm.addCommand(this.skipCommand);
				this.sendForm.setCommandListener(this);
				this.showDisplayable(this.sendForm);
			} else {
				this.showDisplayable(this.returnDisplayable);
			}
		} else if (displayable == this.sendForm) {
			// Sending returns to the previous screen first; an alert with lastError appears when
			// there is no photo or the send fails.
			boolean sent = false;
			if (command == this.sendCommand) {
				this.mmsForm.deleteAll();
				this.mmsForm.append(this.getString(233));
				this.showDisplayable(this.returnDisplayable);
				if (this.photoBytes != null) {
					sent = this.sendMms(this.photoBytes);
				}
				if (!sent || this.photoBytes == null) {
					this.showDisplayable(new Alert(this.getString(234), this.getString(232) + "\n" + this.lastError, null, AlertType.ERROR));
				}
			} else {
				this.showDisplayable(this.returnDisplayable);
			}
		}
		this.onCommand(command, displayable);
	}

	/**
	 * Sends a multipart message with an optional plain-text part and the JPEG part to the typed
	 * recipient. A blank recipient or any exception returns false, with the exception text kept in
	 * lastError; the connection is closed on both paths.
	 */
	public boolean sendMms(byte[] imageBytes) {
		String recipient = this.recipientField.getString().trim();
		this.lastError = "";
		if (recipient.equals("")) {
			return false;
		}
		String address = "mms://" + recipient;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection)Connector.open(address);
			MultipartMessage message = (MultipartMessage)connection.newMessage("multipart");
			message.setSubject("Bubble Boost");
			message.setAddress(address);
			if (!this.messageField.getString().equals("")) {
				message.addMessagePart(new MessagePart(this.messageField.getString().getBytes(), "text/plain", "Id2", null, "UTF-8"));
			}
			message.addMessagePart(new MessagePart(imageBytes, "image/jpeg", "Id1", "BubbleBoost.jpg", "UTF-8"));
			connection.send(message);
			connection.close();
			return true;
		} catch (Exception e) {
			this.lastError = "" + e;
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e2) {
			}
			return false;
		}
	}

	/**
	 * Choice 0 copies sound resource 192 into a file unless it already exists; any other choice
	 * writes images 2, 28 and 29 as three numbered JPEG files. IOExceptions are swallowed.
	 */
	public void saveAssets(int what) {
		try {
			if (what == 0) {
				byte[] soundBytes = GameApp.readResource(192);
				FileConnection connection = (FileConnection)Connector.open("file:///0:/sounds/poly/BubbleBoost.mid");
				if (connection.exists()) {
					connection.close();
					return;
				}
				connection.create();
				OutputStream stream = connection.openOutputStream();
				stream.write(soundBytes);
				stream.flush();
				stream.close();
				connection.close();
			} else {
				int[] imageIds = { 2, 28, 29 };
				for (int i = 0; i < imageIds.length; i++) {
					com.siemens.mp.lcdui.Image.writeImageToFile(this.loadImage(imageIds[i]), "0:/pictures/BubbleBoost" + (i + 1) + ".jpg", 2);
				}
			}
		} catch (IOException e) {
		}
	}

	public int getScore() {
		return this.score;
	}

	/**
	 * Loads art, sprites and tuning constants while moving the loading bar. Tiles are 10 by 10
	 * pixels. The block under firstLoad runs once per canvas and creates the enemy and platform
	 * lists, HUD buffers and the player sprite.
	 */
	public void loadResources() throws IOException {
		this.frameImage = Image.createImage(this.getWidth(), this.getHeight());
		this.frameGraphics = this.frameImage.getGraphics();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.levelCount = 11;
		this.levelNames = new String[this.levelCount];
		for (int i = 0; i < this.levelCount; i++) {
			this.levelNames[i] = this.app.getText(203 + i);
		}
		this.platformMinTile = 1;
		this.platformMaxTile = 32;
		this.solidTileLimit = 33;
		this.spikeTileB = 41;
		this.spikeTileC = 47;
		this.spikeMinTile = 33;
		this.spikeMaxTile = 36;
		this.springMinTile = 37;
		this.springMaxTile = 40;
		this.exitMinTile = -69;
		this.exitMaxTile = -68;
		this.bubbleMinTile = 4;
		this.bubbleMaxTile = 8;
		this.bounceMinTile = 118;
		this.bounceMaxTile = 119;
		this.hudBarLeft = 53;
		this.hudBarTop = 17;
		this.hudBarWidth = 48;
		this.hudBarHeight = 2;
		this.bossBarWidth = 22;
		this.bossBarHeight = 3;
		this.charWidth = 8;
		this.charHeight = 11;
		// Rectangles for weapons 0 to 4 inside the HUD strip, in HUD pixel coordinates.
		this.hudRects = new int[][] { { 7, 2, 19, 19 }, { 35, 12, 14, 9 }, { 45, 2, 9, 9 }, { 82, 2, 14, 13 }, { 105, 2, 25, 19 } };
		this.overlayTileId = 49;
		this.textX = 4;
		this.textY = 75;
		this.textWidth = 122;
		this.textHeight = 51;
		this.maxFall = 8;
		this.footInset = 3;
		this.edgeW = 8;
		this.backgroundImage = this.loadImage(74);
		this.setProgress(2);
		this.tilesImage = this.loadImage(52);
		this.setProgress(5);
		for (int i = 0; i < 3; i++) {
			this.cloudImages[i] = this.loadImage(75 + i);
		}
		this.setProgress(7);
		for (int i = 0; i < 2; i++) {
			this.hillImages[i] = this.loadImage(78 + i);
			// The two hill layers are one row of 7 and 5 cells, each showing tile 1 of its image.
			byte[] cells = new byte[i == 0 ? 7 : 5];
			for (int j = 0; j < cells.length; j++) {
				cells[j] = 1;
			}
			this.bgLayers[i] = new TileMapLayer(cells.length, 1, this.hillImages[i], this.hillImages[i].getWidth(), this.hillImages[i].getHeight(), cells);
		}
		this.setProgress(9);
		this.lifeIcon = this.loadImage(35);
		this.setProgress(10);
		this.diamondIcon = this.loadImage(36);
		this.setProgress(11);
		for (int i = 0; i < 2; i++) {
			this.arrowImages[i] = this.loadImage(18 + i);
		}
		this.setProgress(12);
		this.shotTemplate = AnimatedSprite.create(this, 22);
		this.setProgress(13);
		this.enemySprites = new AnimatedSprite[12];
		for (int i = 0; i < this.enemySprites.length; i++) {
			this.enemySprites[i] = AnimatedSprite.create(this, 177 + i);
			this.setProgress(14 + i);
		}
		this.textFrameImage = this.loadImage(23);
		this.setProgress(28);
		this.shotListId = this.addList();
		this.bonusListId = this.addList();
		this.setProgress(30);
		this.bubbleEffect = AnimatedSprite.create(this, 190);
		this.setProgress(40);
		this.bonusTemplate = AnimatedSprite.create(this, 189);
		this.tileW = 10;
		this.tileH = 10;
		this.keySprite = new AnimatedSprite(this.tilesImage, this.tileW, this.tileH);
		this.setProgress(50);
		if (this.firstLoad) {
			this.firstLoad = false;
			try {
				this.enemyListId = this.addList();
				this.platformListId = this.addList();
				this.fontImage = this.loadImage(34);
				this.digitsImage = this.loadImage(27);
				this.setProgress(60);
				this.hudImage = this.loadImage(17);
				this.setProgress(62);
				// The HUD image stacks seven bands vertically, and the buffer holds one band;
				// floorY, where the HUD starts, is the canvas height minus that band.
				this.hudBuffer = Image.createImage(this.getWidth(), this.hudImage.getHeight() / 7);
				this.setProgress(65);
				this.floorY = this.getHeight() - this.hudBuffer.getHeight();
				if (!this.directDraw) {
					this.backgroundBuffer = Image.createImage(this.getWidth(), this.floorY);
					this.setProgress(68);
				}
				this.setProgress(70);
				this.setProgress(75);
				this.player = AnimatedSprite.create(this, 176);
				this.setProgress(77);
				// The collision box is narrower than the frame by edgeW.
				this.playerW = this.player.frameWidth() - this.edgeW;
				this.playerH = this.player.frameHeight();
				// The camera anchor is set so the player appears near the middle of the screen.
				this.cameraAnchorY = (this.getHeight() + this.playerH) / 2;
				this.cameraAnchorX = (this.getWidth() - this.playerW) / 2;
				this.player.defineCollisionRectangle(0, 0, this.playerW, this.playerH);
				this.setProgress(85);
				this.dustSprite = AnimatedSprite.create(this, 191);
				this.dustSprite.setVisible(false);
				this.setProgress(90);
				this.setProgress(95);
				this.canvasWidth = this.getWidth();
				this.hudGraphics = this.hudBuffer.getGraphics();
				this.setProgress(100);
				// Dropping back to 0 stops paintLoading from drawing the bar.
				this.setProgress(0);
			} catch (Exception e) {
			}
		}
		this.levelTitleFormat = this.getString(214);
		this.enemiesLeftText = this.getString(215);
		this.needKeyText = this.getString(216);
		this.checkpointText = this.getString(217);
		this.sendCommand = new Command(this.getString(240), Command.OK, 0);
		this.skipCommand = new Command(this.getString(241), Command.BACK, 1);
		// The level label image is as wide as the widest level name and tall enough for two
		// outlined lines.
		int labelWidth = 0;
		for (int i = 0; i < this.levelCount; i++) {
			labelWidth = Math.max(this.font.stringWidth(this.getString(203 + i)), labelWidth);
		}
		this.labelImage = Image.createImage(labelWidth, 2 * this.font.getHeight() + 7);
		this.labelGraphics = this.labelImage.getGraphics();
	}

	/**
	 * Paints the label image white pixel by pixel through the vendor helper, once per level load.
	 */
	public void clearLabelImage() {
		for (int y = 0; y < this.labelImage.getHeight(); y++) {
			for (int x = 0; x < this.labelImage.getWidth(); x++) {
				com.siemens.mp.lcdui.Image.setPixelColor(this.labelImage, x, y, 16777215);
			}
		}
	}

	/**
	 * Puts every per-game counter back to its start: five lives, no score, level 1 and only weapon
	 * 0. currentLevel -1 makes startLevel load the map.
	 */
	public void resetGame() {
		this.alert = null;
		this.fireRequested = false;
		this.floating = false;
		this.deathShown = false;
		this.restartRequested = false;
		this.initialLoad = false;
		this.loadedLevel = -1;
		this.currentLevel = -1;
		this.loadedLevel = 1;
		this.levelIndex = 1;
		this.bubbleCharge = 0;
		this.diamonds = 0;
		this.score = 0;
		this.needsLevelLoad = true;
		this.defaultArt = true;
		this.lives = 5;
		this.cachedImage = null;
		this.endImage = null;
		this.helpScroll = 0;
		this.velY = 0;
		this.velX = 0;
		this.jumpDir = 0;
		this.moveDir = 0;
		this.heldKeys = 0L;
		this.weaponIndex = 0;
		this.facing = 1;
		this.playerAnim = 2;
		this.player.setVisible(true);
		this.gameWon = false;
		this.jumpHeld = false;
		this.resetWeapons();
		this.pendingShotRemovals.removeAllElements();
		this.frameCounter = 0L;
	}

	/**
	 * Prepares the three opening pages: wraps text 218 and loads images 24 to 26. artReady is
	 * false while this runs.
	 */
	public void startIntro() {
		this.artReady = false;
		this.wrapText(this.getString(218), this.textWidth);
		try {
			this.introImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				this.introImages[i] = this.loadImage(24 + i);
			}
		} catch (Exception e) {
		}
		this.introStep = 0;
		this.frameCounter = 0L;
		this.artReady = true;
	}

	/**
	 * Starts a fresh game with its intro and looping music, and writes empty position fields so no
	 * checkpoint survives.
	 */
	public void newGame() {
		this.resetGame();
		this.startIntro();
		this.playSoundLoop(0, 197, -1, false);
		this.savedY = -1;
		this.savedX = -1;
		this.savedLevel = -1;
		this.saveProgress("", "", "");
	}

	/**
	 * Returns false while a game runs. A save exists when savelevel, savex and savey are all
	 * non-empty; a missing setting throws inside the try and counts as none. A save past level 1
	 * skips the intro by setting introStep -1, and level 1 replays it.
	 */
	public boolean restoreSavedGame() {
		boolean restored = false;
		if (this.isGameRunning()) {
			return false;
		}
		try {
			String level = this.app.readSetting("savelevel");
			String x = this.app.readSetting("savex");
			String y = this.app.readSetting("savey");
			if (!level.equals("") && !x.equals("") && !y.equals("")) {
				this.savedLevel = Integer.valueOf(level).intValue();
				this.savedX = Integer.valueOf(x).intValue();
				this.savedY = Integer.valueOf(y).intValue();
				if (this.savedLevel > 1) {
					this.introStep = -1;
				} else {
					this.startIntro();
				}
				restored = true;
			} else {
				this.savedY = -1;
				this.savedX = -1;
				this.savedLevel = -1;
			}
		} catch (Exception e) {
			this.savedY = -1;
			this.savedX = -1;
			this.savedLevel = -1;
		}
		if (restored) {
			this.resetGame();
			// Counters read back are clamped to at least 0.
			this.score = Math.max(Integer.valueOf(this.app.readSetting("score")).intValue(), 0);
			this.lives = Math.max(Integer.valueOf(this.app.readSetting("lives")).intValue(), 0);
			String fireCount = this.app.readSetting("firecount");
			this.ammo[3] = Math.max(0, Integer.valueOf(fireCount).intValue());
			String bowlCount = this.app.readSetting("bowlcount");
			this.ammo[1] = Math.max(0, Integer.valueOf(bowlCount).intValue());
			this.diamonds = Math.max(0, Integer.valueOf(this.app.readSetting("diamonds")).intValue());
			// Four bits give ownership of weapons 1 to 4, weapon 4 in bit 0: 10 (binary 1010)
			// makes weapons 1 and 3 owned.
			int bits = Integer.valueOf(this.app.readSetting("bubbles")).intValue() & 0xf;
			for (int i = 4; i > 0; i--) {
				this.bubbleOwned[i] = (bits & 1) > 0;
				bits >>= 1;
			}
		}
		return restored;
	}

	/**
	 * Checks the given cell and the one above it, row clamped at 0, for a platform tile. After a
	 * head bump nothing blocks; with the player's centre outside 0 to mapWidth * tileW everything
	 * blocks. Cell 205 with mapCols 50 tests rows 3 and 4 of column 5.
	 */
	boolean isBlockedTile(int cell) {
		if (this.headBumped) {
			return false;
		}
		if (this.playerX + this.playerW / 2 >= 0 && this.playerX + this.playerW / 2 <= this.mapWidth * this.tileW) {
			for (int i = 0; i < 2; i++) {
				byte tile = this.levelCells[Math.max(0, cell / this.mapCols - 1 + i) * this.mapCols + cell % this.mapCols];
				if (tile >= this.platformMinTile && tile <= this.platformMaxTile) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Leaves weapon 0 as the only owned one.
	 */
	public void resetWeapons() {
		for (int i = 0; i < 5; i++) {
			this.bubbleOwned[i] = i <= 0;
		}
	}

	/**
	 * Empties the cell on the layer and applies the pickup for the tile group it belongs to: group
	 * 8 gives 50 points, group 2 weapon 1 ammo, 3 weapon 3 ammo, 4 refills weapon 2, 5 gives
	 * weapon 4, 6 a life and 7 the key. Ammo gains stop at Shot.maxAmmo.
	 */
	public void collectCell(int tile, int cell) {
		this.levelLayer.setCell(cell % this.mapCols, cell / this.mapCols, 0);
		if (tile == this.animatedTileIds[8][0]) {
			// A life is added on every 50th pickup: going from 49 to 50 gives one.
			if (++this.diamonds % 50 == 0) {
				this.lives++;
			}
			this.score += 50;
		} else if (tile == this.animatedTileIds[2][0]) {
			this.playSound(1, 203);
			this.bubbleOwned[1] = true;
			this.score += 230;
			this.ammo[1] = Math.min(Shot.maxAmmo[1], this.ammo[1] + 10);
			// The "+10" text is placed at the middle of the weapon's HUD rectangle; floorY is
			// added because the HUD is drawn at that height.
			this.floatingTexts.addElement(new FloatingText(this.hudRects[1][0] + this.hudRects[1][2] / 2, this.hudRects[1][1] + this.floorY + this.hudRects[1][3] / 2, "+10", false, 500));
		} else if (tile == this.animatedTileIds[3][0]) {
			this.playSound(1, 203);
			this.recordCollected(cell);
			this.bubbleOwned[3] = true;
			this.score += 200;
			this.ammo[3] = Math.min(Shot.maxAmmo[3], this.ammo[3] + 10);
			this.floatingTexts.addElement(new FloatingText(this.hudRects[3][0] + this.hudRects[3][2] / 2, this.hudRects[3][1] + this.floorY + this.hudRects[3][3] / 2, "+10", false, 500));
		} else if (tile == this.animatedTileIds[4][0]) {
			this.playSound(1, 203);
			this.bubbleOwned[2] = true;
			this.ammo[2] = Shot.maxAmmo[2];
			this.score += 80;
		} else if (tile == this.animatedTileIds[5][0]) {
			this.playSound(1, 203);
			this.bubbleOwned[4] = true;
			this.score += 130;
		} else if (tile == this.animatedTileIds[6][0]) {
			this.playSound(1, 203);
			this.lives++;
			this.score += 1200;
		} else if (tile == this.animatedTileIds[7][0]) {
			this.playSound(1, 203);
			this.hasKey = true;
		}
		this.needsRepaint = true;
	}

	/**
	 * Starts dying: sequence 8, upward speed 14 and playerAnim 5, which updateGame treats as dying
	 * until the player drops below the floor. Placed blocks (flag 1) are removed, the overlay is
	 * emptied, shots are dropped and type 10 enemies removed.
	 */
	public void killPlayer() {
		this.playerAnim = 5;
		this.player.setSequence(8);
		this.velY = -14;
		for (int i = 0; i < this.levelFlags.length; i++) {
			if (this.levelFlags[i] == 1) {
				this.levelFlags[i] = 0;
			}
			this.overlayLayer.setCell(i % this.mapCols, i / this.mapCols, 0);
		}
		this.shots.removeAllElements();
		this.clearList(this.shotListId);
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy)this.enemies.elementAt(i);
			if (enemy.type == 10) {
				this.removeFromList(this.enemyListId, enemy.sprite);
				this.enemies.removeElementAt(i--);
			}
		}
	}

	/**
	 * Writes the checkpoint position and counters. Weapons 1 to 4 pack into four bits with weapon
	 * 1 highest, so owning 1 and 3 writes 10, the form restoreSavedGame decodes.
	 */
	public void saveProgress(String level, String x, String y) {
		this.app.writeSetting("savelevel", level, false);
		this.app.writeSetting("savex", x, false);
		this.app.writeSetting("savey", y, false);
		this.app.writeSetting("diamonds", "" + this.diamonds, false);
		this.app.writeSetting("lives", "" + this.lives, false);
		this.app.writeSetting("firecount", "" + this.ammo[3], false);
		this.app.writeSetting("bowlcount", "" + this.ammo[1], false);
		this.app.writeSetting("score", "" + this.score, false);
		int bits = 0;
		for (int i = 0; i < 4; i++) {
			bits |= this.bubbleOwned[i + 1] ? 1 : 0;
			if (i < 3) {
				bits <<= 1;
			}
		}
		this.app.writeSetting("bubbles", "" + bits, true);
	}

	/**
	 * Going below zero ends the game: the save is cleared, the game-over picture shown and
	 * deathShown set, after which a key or five seconds requests a restart. With 0 lives left the
	 * next death is the last, so lives counts spare lives.
	 */
	public void loseLife() {
		this.lives--;
		this.player.setVisible(false);
		this.clearList(this.bonusListId);
		this.bonuses.removeAllElements();
		if (this.lives < 0) {
			this.playSound(0, 196);
			this.saveProgress("", "", "");
			this.clearList(this.platformListId);
			this.platforms.removeAllElements();
			try {
				this.gameOverImage = this.loadImage(28);
				this.deathShown = true;
				this.levelEndTime = System.currentTimeMillis();
			} catch (Exception e) {
			}
		} else {
			// Otherwise the level reloads at the next update, keeping collected progress since
			// currentLevel is unchanged.
			this.needsLevelLoad = true;
		}
	}

	/**
	 * The popup start is counted in frames, and paintGame scrolls the text from it.
	 */
	public void showPopup(String text) {
		this.popupText = text;
		this.popupStartTime = this.frameCounter;
	}

	/**
	 * Past level 11, loads the ending picture and text 236 into the intro pages; reaching 11 flags
	 * a load and shows the text 235 page first; other levels just flag a load. Resetting introStep
	 * and frameCounter makes updateGame show those pages.
	 */
	public void advanceLevel() {
		if (++this.levelIndex > 11) {
			try {
				this.introImages = new Image[1];
				this.introImages[0] = this.loadImage(31);
				this.wrapText(this.getString(236), this.textWidth);
				this.helpScroll = 0;
				this.introStep = 0;
				this.frameCounter = 0L;
				this.playSoundLoop(0, 197, -1, false);
			} catch (Exception e) {
			}
		} else {
			this.needsLevelLoad = true;
			if (this.levelIndex == 11) {
				this.introImages = new Image[1];
				try {
					this.introImages[0] = this.loadImage(30);
				} catch (Exception e) {
				}
				this.wrapText(this.getString(235), this.textWidth);
				this.helpScroll = 0;
				this.introStep = 0;
				this.playSoundLoop(0, 197, -1, false);
				this.frameCounter = 0L;
			}
		}
	}

	/**
	 * Counts only on level 11, and a cell is stored once however often it is picked up.
	 */
	public void recordCollected(int cell) {
		if (this.levelIndex != 11) {
			return;
		}
		boolean isNew = true;
		for (int i = 0; i < this.collectedList.size(); i++) {
			if (((Integer)this.collectedList.elementAt(i)).intValue() == cell) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			this.collectedList.addElement(new Integer(cell));
		}
	}

	/**
	 * On level 11, puts weapon 3 pickups back on the map; updateGame calls this when weapon 3 runs
	 * out.
	 */
	public void applyCollectedTiles() {
		if (this.levelIndex != 11) {
			return;
		}
		for (int i = 0; i < this.collectedList.size(); i++) {
			int cell = ((Integer)this.collectedList.elementAt(i)).intValue();
			this.levelLayer.setCell(cell % this.mapCols, cell / this.mapCols, this.levelCells[cell] = (byte)this.animatedTileIds[3][0]);
		}
	}

	/**
	 * Advances one frame, only in the game state. Order matters: a pending advance waits two
	 * seconds, held keys set intents, intro pages consume input and return, a pending level loads,
	 * win and death screens wait for input, and then the world steps. Exceptions from the step are
	 * swallowed so one bad frame does not stop the loop.
	 */
	public void updateGame(long elapsed) {
		if (this.getGameState() != 2) {
			return;
		}
		if (this.advanceTime != -1L) {
			if (System.currentTimeMillis() - this.advanceTime < 2000L) {
				return;
			}
			this.advanceTime = -1L;
			this.advanceLevel();
		}
		this.frameCounter += 1L;
		this.keyState = this.getKeyState();
		// Bit 0x10000 sets moveDir 2 and bit 0x20000 sets 5; the first wins when both are held.
		if ((this.keyState & 0x10000L) > 0L) {
			this.moveDir = 2;
		} else if ((this.keyState & 0x20000L) > 0L) {
			this.moveDir = 5;
		}
		if ((this.keyState & 0x40000L) > 0L) {
			this.jumpDir = 1;
		}
		// While an intro page shows, the fire bit turns pages once 15 frames have passed; the
		// opening has pages 0 to 2, the boss and ending texts one page each. Bits 0x40000 and
		// 0x80000 scroll by 4 pixels.
		if (this.introStep != -1) {
			if ((this.keyState & 0x100000L) > 0L && this.frameCounter > 15L) {
				// The last page ends the intro; after level 11 it also clears the save and shows
				// the win picture.
				if (this.levelIndex < 11 && this.introStep == 2 || this.levelIndex >= 11 && this.introStep == 0) {
					this.introStep = -1;
					this.stopSounds();
					if (this.levelIndex > 11) {
						try {
							this.saveProgress("", "", "");
							this.endImage = this.loadImage(29);
							this.gameWon = true;
							this.levelEndTime = System.currentTimeMillis();
						} catch (Exception e) {
						}
					}
				} else {
					this.frameCounter = 0L;
					this.helpScroll = 0;
					int textId = 218;
					if (this.levelIndex == 11) {
						textId = 235;
					} else if (this.levelIndex > 11) {
						textId = 236;
					}
					this.introStep++;
					// Page text ids follow the base id, so the second opening page is 218 + 1 =
					// 219.
					this.wrapText(this.getString(textId + this.introStep), this.textWidth);
				}
			} else if ((this.keyState & 0x40000L) > 0L) {
				this.helpScroll = Math.max(this.helpScroll - 4, 0);
			} else if ((this.keyState & 0x80000L) > 0L) {
				// The scroll limit is the text height minus the box: 8 lines with a 12-pixel font
				// give 8 * 13 - 51 = 53.
				this.helpScroll = Math.min(this.textLines.size() * (this.font.getHeight() + 1) - this.textHeight, this.helpScroll + 4);
			}
			return;
		}
		// Intro pictures are released on the first frame of play.
		if (this.introImages != null) {
			for (int i = 0; i < this.introImages.length; i++) {
				this.introImages[i] = null;
			}
			this.introImages = null;
			System.gc();
		}
		// A restored save names its level; this forces that level to load.
		if (this.savedLevel != -1 && this.savedLevel != this.levelIndex) {
			this.levelIndex = this.savedLevel;
			this.needsLevelLoad = true;
		}
		if (this.needsLevelLoad) {
			this.startLevel(this.levelIndex);
		}
		try {
			if (this.restartRequested) {
				this.restartRequested = false;
				this.endGame();
				return;
			}
			// After a win, the alert is shown once; then bit 0x20 or five seconds set
			// restartRequested, which ends the game on the next frame.
			if (this.gameWon) {
				if (this.alert == null) {
					int choice = GameApp.nextRandom(2);
					this.showAlert(223 + choice);
					this.saveAssets(choice);
				}
				if ((this.getKeyState() & 0x20L) == 0L && (this.levelEndTime == -1L || System.currentTimeMillis() - this.levelEndTime <= 5000L)) {
					return;
				}
				this.restartRequested = true;
				this.levelEndTime = -1L;
				return;
			}
			if (!this.deathShown) {
				// hidden key sequence skips to the next level
				if ((this.keyHistory & 0xffffffL) == 1197192L) {
					this.advanceLevel();
					this.keyHistory = 0L;
				}
				// Crumbling tiles step once per frame: a tile at 4 becomes 5, 6, 7 and 8, then
				// empty on the fifth frame.
				this.iter = 0;
				while (this.iter < this.crumblingCells.size()) {
					this.tmpIndex = ((Integer)this.crumblingCells.elementAt(this.iter)).intValue();
					byte tile = this.levelCells[this.tmpIndex];
					if (tile < this.bubbleMaxTile) {
						this.levelCells[this.tmpIndex] = (byte)(tile + 1);
					} else {
						this.levelCells[this.tmpIndex] = 0;
						this.crumblingCells.removeElementAt(this.iter);
						this.iter--;
					}
					this.levelLayer.setCell(this.tmpIndex % this.mapCols, this.tmpIndex / this.mapCols, this.levelCells[this.tmpIndex]);
					this.iter++;
				}
				for (int i = 0; i < this.platforms.size(); i++) {
					((MovingPlatform)this.platforms.elementAt(i)).update();
				}
				// Bubble float: position moves only while inside the map, velY gains 1 every sixth
				// frame up to 4 and velX decays toward 0, while keys push up to 4 either way. Any
				// held key drains bubbleCharge; the fire bit with fireReady ends the float at
				// once.
				if (this.floating) {
					long keys = this.getKeyState();
					if (this.velY > 0 && this.playerY < this.mapHeight || this.velY < 0 && this.playerY - this.playerH > 0) {
						this.playerY += this.velY;
					}
					if (this.velX > 0 && this.playerX + this.playerW / 2 < this.mapWidth || this.velX < 0 && this.playerX + this.playerW / 2 > 0) {
						this.playerX += this.velX;
					}
					if (this.frameCounter % 6L == 0L) {
						if (this.velY < 4) {
							this.velY++;
						}
						if (this.velX < 0) {
							this.velX++;
						} else if (this.velX > 0) {
							this.velX--;
						}
					}
					if ((keys & 0x10000L) > 0L && this.velX > -4) {
						this.velX--;
					}
					if ((keys & 0x20000L) > 0L && this.velX < 4) {
						this.velX++;
					}
					if ((keys & 0x40000L) > 0L && this.velY > -4) {
						this.velY--;
					}
					if (keys != 0L) {
						this.bubbleCharge--;
					}
					if ((keys & 0x100000L) > 0L && this.fireReady) {
						this.stopFloating();
						this.fireReady = false;
						return;
					}
					int row = (this.playerY - this.playerH / 2) / this.tileH;
					int col = (this.playerX + this.playerW / 2) / this.tileW;
					// The four diagonal neighbours of the cell at the player's middle; a platform
					// tile or moving platform there ends the float.
					int[][] corners = { { col - 1, row - 1 }, { col + 1, row - 1 }, { col - 1, row + 1 }, { col + 1, row + 1 } };
					for (int i = 0; i < corners.length; i++) {
						if (this.levelLayer.getCell(corners[i][0], corners[i][1]) >= this.platformMinTile && this.levelLayer.getCell(corners[i][0], corners[i][1]) <= this.platformMaxTile) {
							this.stopFloating();
							break;
						}
						for (int j = 0; j < this.platforms.size(); j++) {
							MovingPlatform platform = (MovingPlatform)this.platforms.elementAt(j);
							if (platform.x / this.tileW <= corners[i][0] && (platform.x + platform.w) / this.tileW >= corners[i][0] && platform.y / this.tileH == corners[i][1]) {
								this.stopFloating();
								break;
							}
						}
					}
					long floatTime = System.currentTimeMillis() - this.bubbleStartTime;
					// startFloating sets the charge to 16, so 16 frames of held keys or five
					// seconds end the float; after three seconds the bubble blinks.
					if (this.bubbleCharge == 0 || System.currentTimeMillis() - this.bubbleStartTime > 5000L) {
						this.stopFloating();
					}
					if (floatTime > 3000L) {
						this.bubbleEffect.setVisible(this.frameCounter % 4L < 2L);
					}
				} else {
					long keys = this.getKeyState();
					// The level title rises 8 pixels per frame, pauses one second once it reaches
					// mid-screen and stops once above the top.
					if (this.introActive) {
						if (this.introStartTime == -1L || System.currentTimeMillis() - this.introStartTime >= 1000L) {
							this.introY -= 8;
						}
						if (this.introY <= this.floorY / 2 - this.font.getHeight() && this.introStartTime == -1L) {
							this.introStartTime = System.currentTimeMillis();
						}
						if (this.introY < -(2 * this.font.getHeight() + 5 + 2)) {
							this.introActive = false;
						}
					}
					// The bubble effect is taken off the list once its closing sequence ends.
					if (this.bubbleEffect.getSequence() == 1 && this.bubbleEffect.isFinished()) {
						this.removeFromList(this.enemyListId, this.bubbleEffect);
					} else {
						this.bubbleEffect.update(elapsed);
					}
					// Gravity adds 2 per frame up to maxFall. A weapon 4 jump of -12 reaches -10
					// and then -8, and on the next frame the float starts instead of falling.
					if (!this.onGround && this.velY < this.maxFall) {
						if (this.velY == -this.maxFall && this.jumpStarted) {
							this.startFloating();
							return;
						}
						this.velY += 2;
						if (this.velY > this.maxFall) {
							this.velY = this.maxFall;
						}
					}
					this.playerY += this.velY;
					// While dying the player keeps falling, and the life is lost once the top of
					// the sprite is below the floor on screen.
					if (this.playerAnim == 5) {
						this.player.setPosition(this.playerX + this.playerW / 2, this.playerY);
						if (this.velY < 10) {
							this.velY += 2;
						}
						if (this.playerY - this.playerH + this.viewOffsetY > this.floorY) {
							this.loseLife();
						}
						return;
					}
					if (this.playerAnim != 5) {
						// Holding fire with weapon 4 starts a float, jumping first when on the
						// ground; with other weapons it raises bubbleCharge up to 16, which speeds
						// the next shot.
						if ((keys & 0x100000L) > 0L && this.fireReady) {
							if (this.weaponIndex == 4) {
								if (!this.floating) {
									if (!this.onGround) {
										this.startFloating();
									} else {
										this.jump(false);
										this.jumpStarted = true;
									}
									this.fireReady = false;
									return;
								}
							} else if (this.bubbleCharge < 16) {
								this.bubbleCharge++;
							}
						}
						this.playerX += this.velX;
						// Friction of 2 per frame applies only when neither horizontal bit is held
						// and the player is not moving vertically.
						if ((keys & 0x30000L) == 0L) {
							if (this.velX > 0 && this.velY == 0) {
								this.velX = Math.max(0, this.velX - 2);
							}
							if (this.velX < 0 && this.velY == 0) {
								this.velX = Math.min(0, this.velX + 2);
							}
						}
						// Keeps the player two pixels from the left edge and one tile plus half a
						// body from the right.
						if (this.playerX < 2) {
							this.playerX = 2;
						} else if (this.playerX + this.playerW / 2 + this.tileW > this.mapWidth) {
							this.playerX = this.mapWidth - 1 - this.playerW / 2 - this.tileW;
						}
						// Sequences come four per facing (0 walk, 1 air, 2 stand, 3 shoot), with
						// 8, 9 and 10 up for dying, floating and idling. Coming to rest from
						// another sequence plays dust and the standing one.
						if (this.velX == 0 && this.velY == 0 && this.player.getSequence() != 3 + this.facing * 4 && this.player.getSequence() < 10 && this.player.getSequence() != 1 + this.facing * 4 && (this.facing == 0 && this.player.getSequence() != 2 || this.facing == 1 && this.player.getSequence() != 2 + this.facing * 4)) {
							this.showDust();
							this.player.setSequence(2 + this.facing * 4);
						}
						if (this.velX != 0 && this.velY == 0 && this.player.getSequence() != 0 + this.facing * 4 && this.player.getSequence() != 3 + this.facing * 4) {
							this.player.setSequence(0 + this.facing * 4);
							// Starting to walk snaps the speed to maxSpeed in the direction of
							// travel.
							this.velX = this.velX / Math.abs(this.velX) * this.maxSpeed;
						}
						// Centres the player horizontally within the map. With a 128-pixel screen
						// and a 500-pixel map, playerX 300 gives 64 - 300 = -236, inside the range
						// -372 to 0.
						this.viewOffsetX = Math.min(Math.max(this.getWidth() / 2 - this.playerX, this.getWidth() - this.mapWidth), 0);
						this.viewOffsetY = this.cameraAnchorY - this.playerY;
						if (this.viewOffsetX > 0) {
							this.viewOffsetX = 0;
						} else if (this.viewOffsetX < -(this.mapWidth - this.getWidth())) {
							this.viewOffsetX = -this.mapWidth + this.getWidth();
						}
						if (this.viewOffsetY > 0) {
							this.viewOffsetY = 0;
						} else if (this.viewOffsetY < -(this.mapHeight - this.floorY)) {
							this.viewOffsetY = -this.mapHeight + this.floorY;
						}
						if (!this.directDraw) {
							// When a background buffer is used, it is redrawn only after the view
							// moves 25 pixels or more while the player is still or after a
							// 45-pixel jump, or when an edge is reached; otherwise the camera
							// stays at the last drawn offsets.
							if ((this.velX == 0 && this.velY == 0 || Math.abs(this.viewOffsetY - this.lastViewY) >= 45 || Math.abs(this.viewOffsetX - this.lastViewX) >= 45) && (Math.abs(this.viewOffsetY - this.lastViewY) >= 25 || Math.abs(this.viewOffsetX - this.lastViewX) >= 25)) {
								this.needsRepaint = true;
							} else if (this.viewOffsetY != this.lastViewY && (this.viewOffsetY == 0 || this.viewOffsetY == -this.mapHeight + this.floorY)) {
								this.needsRepaint = true;
							} else if (this.viewOffsetX != this.lastViewX && (this.viewOffsetX == 0 || this.viewOffsetX == -this.mapWidth + this.getWidth())) {
								this.needsRepaint = true;
							} else {
								this.viewOffsetY = this.lastViewY;
								this.viewOffsetX = this.lastViewX;
							}
							if (this.needsRepaint) {
								this.lastViewX = this.viewOffsetX;
								this.lastViewY = this.viewOffsetY;
							}
						}
					}
					// Tile collisions run only with the player's centre inside the map and its
					// feet below the second row.
					if (this.playerX + this.playerW / 2 < this.mapWidth && this.playerY < this.mapHeight && this.playerX + this.playerW / 2 > 0 && this.playerY > 2 * this.tileH) {
						this.fallRemainder = (this.playerY - 1) % this.tileH;
						this.wasOnGround = this.onGround;
						this.onGround = false;
						// Cell at the player's middle on the row holding the feet: centre x 46 and
						// playerY 55 give column 4, row 4.
						this.tmpIndex = (this.playerX + this.playerW / 2) / this.tileW + (this.playerY / this.tileH - 1) * this.mapCols;
						this.tmpTile = this.levelLayer.getCell(this.tmpIndex % this.mapCols, this.tmpIndex / this.mapCols);
						this.tmpTileAbove = this.levelLayer.getCell(this.tmpIndex % this.mapCols, Math.max(0, this.tmpIndex / this.mapCols - 1));
						// Spike-to-spring tiles (33 to 40) and the bounce range at the feet, or
						// the bounce range just above, kill the player.
						if (this.tmpTile >= this.bounceMinTile && this.tmpTile <= this.bounceMaxTile || this.tmpTile >= this.spikeMinTile && this.tmpTile <= this.springMaxTile || this.tmpTileAbove >= this.bounceMinTile && this.tmpTileAbove <= this.bounceMaxTile) {
							this.killPlayer();
							return;
						}
						// A checkpoint becomes the group 9 animated tile and saves this cell as
						// the restart point.
						if (this.tmpTile == this.checkpointTile) {
							this.levelLayer.setCell(this.tmpIndex % this.mapCols, this.tmpIndex / this.mapCols, this.animatedTileIds[9][0]);
							this.levelCells[this.tmpIndex] = 0;
							this.showPopup(this.checkpointText);
							this.saveProgress("" + this.levelIndex, "" + this.tmpIndex % this.mapCols, "" + this.tmpIndex / this.mapCols);
						}
						// Tiles below group 1's animated id, except group 9's, count as pickups.
						if (this.tmpTile < this.animatedTileIds[1][0] && this.tmpTile != this.animatedTileIds[9][0]) {
							this.levelCells[this.tmpIndex] = 0;
							this.collectCell(this.tmpTile, this.tmpIndex);
						}
						if (this.tmpTileAbove < this.animatedTileIds[1][0] && this.tmpTileAbove != this.animatedTileIds[9][0] && this.tmpIndex - this.mapCols >= 0) {
							this.levelCells[this.tmpIndex - this.mapCols] = 0;
							this.collectCell(this.tmpTileAbove, this.tmpIndex - this.mapCols);
						}
						// The exit ids are negative bytes, so both sides are compared as unsigned
						// values: -69 becomes 187.
						if ((this.tmpTile & 0xff) >= (this.exitMinTile & 0xff) && (this.tmpTile & 0xff) <= (this.exitMaxTile & 0xff)) {
							// Leaving needs the key and no enemies left, and then starts the
							// two-second wait; otherwise a popup explains what is missing.
							if (this.hasKey) {
								if (this.enemiesLeft == 0) {
									this.playSound(0, 195);
									this.advanceTime = System.currentTimeMillis();
								} else {
									this.showPopup(this.enemiesLeftText);
								}
							} else if (this.popupText.equals("")) {
								this.showPopup(this.needKeyText);
							}
						} else if (this.tmpTile == this.springTile) {
							this.playerY = (this.tmpIndex / this.mapCols + 1) * this.tileH;
							this.jump(true);
							this.levelLayer.setCell(this.tmpIndex % this.mapCols, this.tmpIndex / this.mapCols, this.checkpointTile + 3);
							this.springCells.addElement(new Integer(this.tmpIndex));
							this.springCells.addElement(new Long(this.frameCounter));
						}
						// While falling or resting, the cells under the feet are tested once they
						// cross a tile line this frame or while on a platform, starting with the
						// side the player faces away from.
						if (this.velY > -1) {
							if (this.fallRemainder == 0 || this.fallRemainder < this.velY || this.onPlatform) {
								for (int side = 0; side < 2 && !this.onGround; side++) {
									this.tmpIndex = (this.playerX + this.playerW / 2) / this.tileW + this.playerY / this.tileH * this.mapCols + (this.facing == 0 ? 1 - side : side);
									this.tmpTile = this.levelCells[this.tmpIndex];
									if (this.tmpTile >= this.spikeMinTile && this.tmpTile <= this.springMaxTile || this.tmpTile >= this.bounceMinTile && this.tmpTile <= this.bounceMaxTile) {
										this.killPlayer();
										return;
									}
									// Ground is a platform tile or a block placed by a weapon 2
									// shot.
									this.onGround = this.tmpTile >= this.platformMinTile && this.tmpTile <= this.platformMaxTile || this.levelFlags[this.tmpIndex] == 1;
									this.onPlatform = this.onPlatform && !this.onGround;
									if (this.onGround) {
										// mapWidth is in pixels by now, so mapWidth / tileW is
										// mapCols and this reads the cell one row up; a solid tile
										// there nudges the player by the speed.
										byte above = this.levelCells[this.tmpIndex - this.mapWidth / this.tileW];
										if (above >= this.platformMinTile && above <= this.platformMaxTile) {
											this.playerX += this.velX < 0 ? -this.velX : this.velX;
										}
									}
									if (this.onPlatform) {
										this.onPlatform = false;
										MovingPlatform platform = (MovingPlatform)this.platforms.elementAt(this.platformIndex);
										this.playerY += platform.dyStep;
										this.platformIndex = -1;
									}
									for (int j = 0; j < this.platforms.size(); j++) {
										MovingPlatform platform = (MovingPlatform)this.platforms.elementAt(j);
										// A moving platform catches the player within 3 pixels
										// plus the speed vertically and with horizontal overlap;
										// the player is put on top and keeps its step for the next
										// jump. Setting j to 100 ends the search.
										if (this.playerY + 3 + this.velY > platform.y && this.playerY - 3 - this.velY - platform.h * 2 < platform.y && this.playerX + this.playerW / 2 + Math.abs(this.velX) >= platform.x && this.playerX + this.playerW / 2 - Math.abs(this.velX) <= platform.x + platform.w) {
											this.onPlatform = true;
											this.onGround = true;
											this.playerX += platform.mode == 0 ? platform.speed * platform.dir : 0;
											this.playerY = platform.y + 1;
											this.platformIndex = j;
											j = 100;
											this.fallRemainder = 0;
											this.velY = 0;
											this.velX = 0;
											this.platformDx = platform.dxStep;
											this.platformDy = platform.dyStep;
										}
									}
									if (this.onGround && !this.onPlatform) {
										this.platformDx = 0;
										this.platformDy = 0;
									}
									// Lifts the feet back to the tile top by the overshoot.
									if (this.onGround && this.fallRemainder > 0) {
										this.playerY -= this.fallRemainder;
										this.velX = 0;
									}
									if (this.onGround) {
										if (this.player.getSequence() == 1 + this.facing * 4 && !this.wasOnGround) {
											this.showDust();
											this.player.setSequence(2 + this.facing * 4);
										}
										this.velY = 0;
										// Crumbling tiles are queued once, with their original
										// tile saved for retries.
										if (this.tmpTile >= this.bubbleMinTile && this.tmpTile <= this.bubbleMaxTile && this.crumblingCells.indexOf(new Integer(this.tmpIndex)) == -1) {
											this.crumblingCells.addElement(new Integer(this.tmpIndex));
											this.crumbleRecords.addElement(new Integer(this.tmpIndex + (this.tmpTile << 16)));
										}
									}
								}
							}
						} else {
							// While rising, the cell at the head is tested. A solid tile or hidden
							// block stops the rise, sets headBumped and pushes the player down to
							// the next tile line; a hidden block opens, shows "10" and is cleared.
							this.onPlatform = false;
							if (this.playerY - this.playerH + this.footInset > 0) {
								this.tmpTile = this.levelCells[(this.playerX + this.playerW / 2) / this.tileW + (this.playerY - this.playerH + this.footInset) / this.tileH * this.mapCols];
								byte flag = this.levelFlags[(this.playerX + this.playerW / 2) / this.tileW + (this.playerY - this.playerH + this.footInset) / this.tileH * this.mapCols];
								if (this.tmpTile >= this.platformMinTile && this.tmpTile <= this.platformMaxTile || flag == 2) {
									if (flag == 2) {
										this.levelLayer.setCell((this.playerX + this.playerW / 2) / this.tileW, (this.playerY - this.playerH + this.footInset) / this.tileH, 29);
										this.openedCells.addElement(new Integer((this.playerX + this.playerW / 2) / this.tileW + (this.playerY - this.playerH + this.footInset) / this.tileH * this.mapCols));
										this.floatingTexts.addElement(new FloatingText((this.playerX + this.playerW / 2) / this.tileW * this.tileW + this.tileW / 2, (this.playerY - this.playerH + this.footInset) / this.tileH * this.tileH, "10", true, 1000));
										this.levelFlags[(this.playerX + this.playerW / 2) / this.tileW + (this.playerY - this.playerH + this.footInset) / this.tileH * this.mapCols] = 0;
									}
									this.velY = 0;
									this.headBumped = true;
									// Example: head at 47 with tileH 10 leaves remainder 7, so the
									// player moves down 3 and the head sits at 50.
									this.playerY += this.tileH - (this.playerY - this.playerH + this.footInset) % this.tileH;
								}
							}
						}
						if (this.velX >= 0) {
							// The cell at the right edge when not moving left; a block pushes
							// back: right edge 52 gives 52 % 10 + 1 = 3, so playerX 40 becomes 37.
							this.tmpIndex = (this.playerX + this.playerW) / this.tileW + ((this.playerY - 1) / this.tileH - 1) * this.mapCols;
							if (this.isBlockedTile(this.tmpIndex)) {
								this.velX = 0;
								this.playerX -= (this.playerX + this.playerW) % this.tileW + 1;
							}
						}
						if (this.velX <= 0) {
							// The cell at the left edge when not moving right; a block moves the
							// player to the next tile line: 43 becomes 43 - (3 - 10) = 50.
							this.tmpIndex = this.playerX / this.tileW + ((this.playerY - 1) / this.tileH - 1) * this.mapCols;
							if (this.isBlockedTile(this.tmpIndex)) {
								this.velX = 0;
								this.playerX -= this.playerX % this.tileW - this.tileW;
							}
						}
					} else {
						this.onGround = false;
					}
					// Landing releases a held jump, so holding the key does not jump again by
					// itself.
					if (this.onGround) {
						if (this.jumpHeld) {
							this.jumpDir = 0;
						}
						this.jumpHeld = false;
					}
					// On the ground, intents become a jump or acceleration of accelStep per frame
					// up to maxSpeed, unless a shot is in progress; in the air, moves change speed
					// by 2 up to 4.
					if (this.onGround && !this.shooting) {
						if (1 == this.jumpDir) {
							this.jump(false);
						}
						if (2 == this.moveDir) {
							this.tmpIndex = (this.playerX + this.playerW / 2) / this.tileW + ((this.playerY - 2) / this.tileH - 1) * this.mapCols;
							if (!this.isBlockedTile(this.tmpIndex)) {
								this.velX -= this.accelStep;
								// fallRemainder is borrowed here as the speed limit.
								this.fallRemainder = -this.maxSpeed;
								if (this.velX < this.fallRemainder) {
									this.velX = this.fallRemainder;
								}
							}
							this.facing = 0;
							if (this.jumpHeld) {
								this.player.setSequence(1 + this.facing * 4);
							} else if (this.player.getSequence() != 0 + this.facing * 4) {
								this.player.setSequence(0 + this.facing * 4);
							}
							this.lastFacing = this.facing;
						} else if (5 == this.moveDir) {
							this.tmpIndex = (this.playerX + this.playerW / 2) / this.tileW + ((this.playerY - 2) / this.tileH - 1) * this.mapCols;
							if (!this.isBlockedTile(this.tmpIndex)) {
								this.velX += this.accelStep;
								this.fallRemainder = this.maxSpeed;
								if (this.velX > this.fallRemainder) {
									this.velX = this.fallRemainder;
								}
							}
							this.facing = 1;
							if (this.jumpHeld) {
								this.player.setSequence(1 + this.facing * 4);
							} else if (this.player.getSequence() != 0 + this.facing * 4) {
								this.player.setSequence(0 + this.facing * 4);
							}
							this.lastFacing = this.facing;
						}
					} else {
						if (2 == this.moveDir) {
							this.velX -= 2;
							if (this.velX < -4) {
								this.velX = -4;
							}
							this.facing = 0;
						} else if (5 == this.moveDir) {
							this.velX += 2;
							if (this.velX > 4) {
								this.velX = 4;
							}
							this.facing = 1;
						}
						if (!this.onGround && this.player.getSequence() != 3 + this.facing * 4) {
							this.player.setSequence(1 + this.facing * 4);
						}
					}
					// Firing needs a release of the fire bit, no shot in progress and ammo other
					// than 0.
					if (this.fireRequested && !this.shooting && this.ammo[this.weaponIndex] != 0) {
						this.playerAnim = 1001;
						this.fireRequested = false;
						this.player.setSequence(3 + this.facing * 4);
						this.tempSprite = new AnimatedSprite(this.shotTemplate);
						this.tempSprite.setSequence(this.weaponIndex);
						this.tempSprite.setVisible(true);
						int shotY = this.playerY - this.playerH / 2;
						// A weapon 2 shot is aligned to the tile row it travels in.
						this.tempSprite.setPosition(this.facing == 0 ? this.playerX - this.tempSprite.frameWidth() - this.playerW / 2 : this.playerX + this.playerW / 2, this.weaponIndex == 2 ? shotY / this.tileH * this.tileH + this.tempSprite.frameHeight() / 2 : shotY);
						// Shot speed is 6 plus two thirds of the charge: a full charge of 16 gives
						// 6 + 32 / 3 = 16.
						Shot shot = new Shot(this.tempSprite.getX(), this.tempSprite.getY(), this.facing == 0 ? -(6 + this.bubbleCharge * 2 / 3) : 6 + this.bubbleCharge * 2 / 3, this.weaponIndex);
						this.bubbleCharge = 0;
						this.shots.addElement(shot);
						this.addToList(this.shotListId, this.tempSprite);
						this.playSound(1, 200);
						this.shooting = true;
						// Weapons 1, 2 and 3 use ammo. Running out of 1 or 3 removes the weapon
						// and moves to the next owned one; moving to 3 puts its pickups back on
						// the boss level.
						if (this.weaponIndex == 3 || this.weaponIndex == 1 || this.weaponIndex == 2) {
							this.ammo[this.weaponIndex]--;
							if (this.ammo[this.weaponIndex] == 0 && this.weaponIndex != 2) {
								this.bubbleOwned[this.weaponIndex] = false;
								while (!this.bubbleOwned[this.weaponIndex = (this.weaponIndex + 1) % 5]) {
								}
								if (this.weaponIndex == 3) {
									this.applyCollectedTiles();
								}
							}
							if (this.weaponIndex != 2) {
								this.floatingTexts.addElement(new FloatingText(this.hudRects[this.weaponIndex][0] + this.hudRects[this.weaponIndex][2] / 2, this.hudRects[this.weaponIndex][1] + this.floorY + this.hudRects[this.weaponIndex][3] / 2, "" + this.ammo[this.weaponIndex], false, 500));
							}
						}
					}
					// Falling below the map kills.
					if (this.playerY > this.mapHeight && this.playerAnim != 5) {
						this.killPlayer();
					}
					if (this.playerAnim != 5) {
						if (this.onGround) {
							if (this.velX > 0) {
								this.playerAnim = 1;
							} else if (this.velX < 0) {
								this.playerAnim = 0;
							}
						} else {
							this.playerAnim = 6 + this.facing * 2 + (this.velY > 0 ? 1 : 0);
						}
					}
				}
				// The sprite is anchored at the body centre and one pixel above the feet.
				this.player.setPosition(this.playerX + this.playerW / 2, this.playerY - 1);
				this.player.update(elapsed);
				if (this.playerAnim == 5) {
					return;
				}
				if (this.onGround) {
					this.headBumped = false;
				}
				// Shot sprites in the shot list and Shot objects in shots are paired by index, so
				// both are removed together. The cell under a shot blocks it below solidTileLimit.
				for (int i = 0; i < this.getListSize(this.shotListId); i++) {
					AnimatedSprite sprite = this.getListItem(this.shotListId, i);
					Shot shot = (Shot)this.shots.elementAt(i);
					boolean moving = shot.move(this.frameCounter);
					sprite.setPosition(shot.x, sprite.getY());
					int cellTile = this.levelCells[shot.y / this.tileH * this.mapCols + shot.x / this.tileW] & 0xff;
					if (!shot.blocked) {
						shot.blocked = cellTile < this.solidTileLimit && cellTile > 0;
					}
					// A spent shot first plays pop sequence 6 (or 7 for weapon 3), and is removed
					// when that finishes, clearing any block flag at its cell.
					if (!shot.isActive()) {
						if (sprite.getSequence() != 6 && sprite.getSequence() != 7) {
							this.playSound(1, 199);
							sprite.setSequence(shot.type == 3 ? 7 : 6);
							if (shot.type == 2) {
								sprite.setVisible(true);
								this.overlayLayer.setCell(shot.x / this.tileW, shot.y / this.tileH, 0);
							}
						} else if (sprite.isFinished()) {
							this.removeListItemAt(this.shotListId, i);
							sprite = null;
							this.shots.removeElementAt(i--);
							this.levelFlags[shot.x / this.tileW + shot.y / this.tileH * this.mapCols] = 0;
						}
					} else if (!moving && shot.type == 2) {
						// A stopped weapon 2 shot becomes a block: overlay tile, flag 1 and a
						// hidden sprite snapped to the cell.
						this.overlayLayer.setCell(shot.x / this.tileW, shot.y / this.tileH, this.animatedTileIndex);
						this.levelFlags[shot.y / this.tileH * this.mapCols + shot.x / this.tileW] = 1;
						sprite.setVisible(false);
						sprite.setPosition(shot.x / this.tileW * this.tileW + this.tempSprite.frameWidth() / 2, shot.y / this.tileH * this.tileH + this.tempSprite.frameHeight() / 2);
						shot.x = sprite.getX();
						shot.y = sprite.getY();
					}
					if (sprite != null) {
						sprite.update(elapsed);
					}
				}
				for (int i = 0; i < this.getListSize(this.bonusListId); i++) {
					Bonus bonus = (Bonus)this.bonuses.elementAt(i);
					bonus.update();
					this.getListItem(this.bonusListId, i).setPosition(bonus.x, bonus.y);
				}
				// Texts whose update returns false are dropped.
				for (int i = 0; i < this.floatingTexts.size(); i++) {
					if (!((FloatingText)this.floatingTexts.elementAt(i)).update()) {
						this.floatingTexts.removeElementAt(i--);
					}
				}
				if (this.dustSprite.isVisible()) {
					this.dustSprite.setPosition(this.playerX + this.playerW / 2, this.playerY - 2);
					this.dustSprite.update(elapsed);
					this.dustSprite.setVisible(!this.dustSprite.isFinished());
				}
				if (this.onGround || this.playerAnim == 5) {
					this.ticksAlive++;
				}
				// The shooting state ends when the shoot sequence finishes.
				if (this.player.getSequence() == 3 + this.facing * 4 && this.player.isFinished()) {
					this.shooting = false;
					if (this.onGround) {
						this.player.setSequence(2 + this.facing * 4);
						this.playerAnim = 2;
					} else {
						this.player.setSequence(1 + this.facing * 4);
					}
				}
				this.iter = 0;
				// Removals step iter back so the element that moves into its slot is not skipped.
				while (this.iter < this.enemies.size()) {
					Enemy enemy = (Enemy)this.enemies.elementAt(this.iter);
					// A trapped enemy that left the screen is released.
					if (!enemy.onScreen && enemy.trapped) {
						enemy.attachTo(false, null, null);
					}
					next: {
						// An enemy whose update returns false is removed; when it is type 11, the
						// level advances.
						if (!enemy.update(elapsed)) {
							this.enemies.removeElementAt(this.iter--);
							this.removeFromList(this.enemyListId, enemy.sprite);
							if (enemy.type == 11) {
								this.advanceLevel();
							}
						} else {
							// Touching a trapped enemy other than type 0 pops it into a bonus;
							// touching an untrapped enemy other than type 9 kills the player.
							if (enemy.sprite.overlaps(this.player, true) && (enemy.type != 11 || enemy.sprite.getSequence() != 6 + enemy.facing)) {
								if (enemy.trapped) {
									if (enemy.type != 0) {
										this.enemies.removeElementAt(this.iter--);
										this.removeFromList(this.shotListId, enemy.bubbleSprite);
										this.removeFromList(this.enemyListId, enemy.sprite);
										this.shots.removeElement(enemy.bubbleShot);
										this.spawnBonusAt(enemy.bubbleSprite);
										break next;
									}
								} else if (enemy.type != 9) {
									this.killPlayer();
									return;
								}
							}
							// Shot removals queued elsewhere are applied before hits are tested,
							// keeping the two lists paired.
							if ((enemy.type != 1 || enemy.sprite.getSequence() <= 1) && enemy.type != 10) {
								while (this.pendingShotRemovals.size() > 0) {
									int index = this.shots.indexOf(this.pendingShotRemovals.elementAt(0));
									this.removeListItemAt(this.shotListId, index);
									this.shots.removeElementAt(index);
									this.pendingShotRemovals.removeElementAt(0);
								}
								for (int i = 0; i < this.shots.size(); i++) {
									Shot shot = (Shot)this.shots.elementAt(i);
									this.tempSprite = this.getListItem(this.shotListId, i);
									// A hit needs a moving shot that has not hit yet, overlapping
									// an untrapped enemy, with weapon 2 shots and type 9 enemies
									// excluded.
									if (shot.isActive() && shot.speed != 0 && !shot.hasHit && !enemy.trapped && this.tempSprite.overlaps(enemy.sprite, true) && shot.type != 2 && enemy.type != 9) {
										// Other shots trap the enemy: type 0 counts toward
										// enemiesLeft, others ride in the bubble, and a weapon 1
										// shot also splits off a slow copy.
										if (shot.type != 3) {
											if (enemy.type != 11) {
												enemy.sprite.setSequence(2);
												if (shot.type == 1) {
													Shot split = new Shot(shot);
													// The copy keeps the direction at speed 2: -16 gives
													// 2 * -16 / 16 = -2.
													split.speed = 2 * shot.speed / Math.abs(shot.speed);
													this.shots.addElement(split);
													AnimatedSprite splitSprite = new AnimatedSprite(this.tempSprite);
													splitSprite.setPosition(this.tempSprite.getX(), this.tempSprite.getY());
													splitSprite.setSequence(split.type);
													this.addToList(this.shotListId, splitSprite);
												}
												if (enemy.type != 0) {
													this.tempSprite.setSequence(5);
													this.tempSprite.setPosition(enemy.sprite.getX(), shot.y);
													enemy.attachTo(true, shot, this.tempSprite);
												} else {
													enemy.sprite.setSequence(2 + GameApp.nextRandom(2));
													if (--this.enemiesLeft == 0) {
														this.showPopup(this.getString(238));
													}
													enemy.trapped = true;
													shot.blocked = true;
												}
											}
										} else if (this.tempSprite.getSequence() != 7) {
											// A weapon 3 shot traps type 0, damages type 11 (with
											// five bonuses once its health reaches 0) and removes
											// other enemies with a bonus.
											this.playSound(1, 199);
											this.tempSprite.setSequence(7);
											if (enemy.type == 0) {
												enemy.sprite.setSequence(2 + GameApp.nextRandom(2));
												if (--this.enemiesLeft == 0) {
													this.showPopup(this.getString(238));
												}
												enemy.trapped = true;
											} else if (enemy.type == 11) {
												if (enemy.takeDamage() == 0 && !enemy.bonusSpawned) {
													for (int j = 0; j < 5; j++) {
														this.spawnBonus(enemy.xPos - 20 + GameApp.nextRandom(40), enemy.yPos - 5 - GameApp.nextRandom(20));
													}
													enemy.bonusSpawned = true;
												}
											} else {
												this.enemies.removeElementAt(this.iter--);
												this.removeFromList(this.enemyListId, enemy.sprite);
												this.spawnBonusAt(this.tempSprite);
											}
											shot.speed = 0;
										} else if (this.tempSprite.isFinished()) {
											this.removeFromList(this.shotListId, this.tempSprite);
											this.shots.removeElementAt(i--);
										}
										shot.hasHit = true;
									}
								}
							}
						}
					}
					this.iter++;
				}
				// Points are 30 times one plus the bonus sequence: sequence 7 gives 240.
				for (int i = 0; i < this.bonuses.size(); i++) {
					Bonus bonus = (Bonus)this.bonuses.elementAt(i);
					if (this.player.overlaps(this.getListItem(this.bonusListId, i), true) && bonus.collectible) {
						this.playSound(1, 198);
						this.bonuses.removeElementAt(i);
						int points = (1 + this.getListItem(this.bonusListId, i).getSequence()) * 30;
						this.floatingTexts.addElement(new FloatingText(bonus.x, bonus.y - 5, "" + points, true, 1000));
						this.score += points;
						this.removeListItemAt(this.bonusListId, i--);
					}
				}
				if (this.directDraw) {
					this.iter = 0;
					while (this.iter < this.animatedTileIds.length) {
						// Animated tiles cycle through four frames, changing every second frame.
						this.levelLayer.setAnimatedTile(this.animatedTileIds[this.iter][0], this.animatedTileIds[this.iter][1] + (int)(this.frameCounter / 2L) % 4);
						this.iter++;
					}
					this.overlayLayer.setAnimatedTile(this.animatedTileIndex, this.animatedTileIds[4][1] + (int)(this.frameCounter / 2L) % 4);
				}
				if (this.frameCounter % 2L == 0L) {
					for (int i = 0; i < this.openedCells.size(); i++) {
						int cell = ((Integer)this.openedCells.elementAt(i)).intValue();
						// Opened hidden blocks step up one tile every second frame until 32, then
						// become solid tile 32.
						if (this.levelLayer.getCell(cell % this.mapCols, cell / this.mapCols) < 32) {
							this.levelLayer.setCell(cell % this.mapCols, cell / this.mapCols, this.levelLayer.getCell(cell % this.mapCols, cell / this.mapCols) + 1);
						} else {
							this.levelCells[cell] = 32;
							this.openedCells.removeElementAt(i--);
							this.needsRepaint = true;
						}
					}
				}
				// springCells holds (cell, start frame) pairs. The tile counts down from
				// springTile + 3 every four frames and ends at springTile after 12 frames.
				for (int i = 0; i < this.springCells.size() / 2; i++) {
					int cell = ((Integer)this.springCells.elementAt(i * 2)).intValue();
					long start = ((Long)this.springCells.elementAt(i * 2 + 1)).longValue();
					this.levelLayer.setCell(cell % this.mapCols, cell / this.mapCols, this.springTile + 3 - (int)(this.frameCounter - start) / 4);
					if ((this.frameCounter - start) / 4L == 3L) {
						for (int j = 0; j < 2; j++) {
							this.springCells.removeElementAt(i * 2);
						}
						i--;
						this.needsRepaint = true;
					}
				}
				// Parallax: the sky scrolls in proportion to the camera, the full camera range
				// mapping to the sky's spare height.
				this.backgroundY = (this.backgroundImage.getHeight() - this.floorY) * this.viewOffsetY / (this.mapHeight - this.floorY);
				for (int i = 0; i < this.bgLayers.length; i++) {
					// Each hill layer scrolls by the share of its spare width; the nearer layer
					// uses 90 percent of the sky height, the farther 80.
					this.bgLayerX[i] = (this.bgLayers[i].getColumns() * this.hillImages[i].getWidth() - this.getWidth()) * this.viewOffsetX / (this.mapWidth - this.getWidth());
					this.bgLayerY[i] = (this.backgroundImage.getHeight() * (90 - i * 10) / 100 - this.floorY) * this.viewOffsetY / (this.mapHeight - this.floorY);
				}
				// Five seconds without keys starts an idle animation; variant 0 holds its middle
				// part until eight seconds.
				if (this.idleStartTime != -1L && System.currentTimeMillis() - this.idleStartTime >= 5000L) {
					if (this.idleAnim == -1) {
						this.idleAnim = GameApp.nextRandom(2);
						this.player.setSequence(10 + this.idleAnim * 6 + this.facing * (this.idleAnim == 0 ? 3 : 1));
					} else if (this.idleAnim == 0) {
						if (this.player.getSequence() == 10 + this.facing * 3 && this.player.isFinished()) {
							this.player.setSequence(11 + this.facing * 3);
						} else if (this.player.getSequence() == 11 + this.facing * 3 && System.currentTimeMillis() - this.idleStartTime > 8000L) {
							this.player.setSequence(12 + this.facing * 3);
						} else if (this.player.getSequence() == 12 + this.facing * 3 && this.player.isFinished()) {
							this.player.setSequence(2 + this.facing * 4);
							this.idleAnim = -1;
							this.idleStartTime = -1L;
						}
					} else if (this.idleAnim == 1 && this.player.isFinished()) {
						this.player.setSequence(2 + this.facing * 4);
						this.idleAnim = -1;
						this.idleStartTime = -1L;
					}
				}
			} else if (this.levelEndTime != -1L && System.currentTimeMillis() - this.levelEndTime > 5000L) {
				this.restartRequested = true;
			}
			// Moves the camera point a tenth of the way toward the player each frame.
			this.cameraX = (this.playerX + this.cameraX * 9) / 10;
			this.cameraY = (this.playerY + this.cameraY * 9) / 10;
			// Weapon 2 regains one shot every 15 frames up to its maximum.
			if (this.frameCounter % 15L == 1L) {
				this.ammo[2] = Math.min(Shot.maxAmmo[2], this.ammo[2] + 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A jump is taken only when not already held, unless from a spring, and adds the platform's
	 * step; springs use 19 instead of 12. jumpHeld blocks another jump until release or landing.
	 */
	public void jump(boolean spring) {
		if (!this.jumpHeld || spring) {
			this.jumping = true;
			this.velX += this.platformDx;
			this.velY = (spring ? -this.springSpeed : -this.jumpSpeed) + this.platformDy;
		}
		this.jumpHeld = true;
		if (this.moveDir == 0) {
			this.player.setSequence(1 + this.facing * 4);
		}
		this.playSound(1, 202);
	}

	/**
	 * Starts the bubble float: no vertical speed, a full charge of 16 and the bubble effect added
	 * to the enemy list; bubbleStartTime times it.
	 */
	public void startFloating() {
		this.floating = true;
		this.player.setSequence(9);
		this.jumpStarted = false;
		this.velY = 0;
		this.bubbleCharge = 16;
		this.bubbleEffect.setVisible(true);
		this.bubbleEffect.setSequence(0);
		this.addToList(this.enemyListId, this.bubbleEffect);
		this.bubbleStartTime = System.currentTimeMillis();
	}

	/**
	 * Ends the float with a small upward push and starts the bubble's closing sequence, after
	 * which updateGame removes it.
	 */
	public void stopFloating() {
		this.floating = false;
		this.velY = -6;
		this.player.setSequence(1 + this.facing * 4);
		this.bubbleCharge = 0;
		this.bubbleEffect.setSequence(1);
	}

	/**
	 * Adds a bonus sprite with a random sequence from 0 to 7 and its Bonus at the same index in
	 * the bonus list and bonuses.
	 */
	public void spawnBonus(int x, int y) {
		try {
			this.bonusSprite = new AnimatedSprite(this.bonusTemplate);
		} catch (Exception e) {
		}
		this.bonusSprite.setPosition(x, y);
		this.bonusSprite.setSequence(GameApp.nextRandom(8));
		this.addToList(this.bonusListId, this.bonusSprite);
		this.bonuses.addElement(new Bonus(x, y, this));
	}

	public void spawnBonusAt(AnimatedSprite sprite) {
		this.spawnBonus(sprite.getX(), sprite.getY());
	}

	/**
	 * Composes the frame in frameImage and then copies it to graphics. Outside play it draws the
	 * loading screen; in play it draws the win picture, game-over picture, an intro page or the
	 * level, in that order of priority.
	 */
	public void paintGame(Graphics graphics) {
		if (this.getGameState() != 2) {
			this.paintLoading(graphics);
			return;
		}
		if (this.frameGraphics == null) {
			return;
		}
		int width = this.getWidth();
		int height = this.getHeight();
		this.frameGraphics.setClip(0, 0, width, height);
		if (this.endImage != null) {
			this.frameGraphics.drawImage(this.endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.frameGraphics.drawImage(this.arrowImages[0], width - 2, height - 2 - (int)(this.frameCounter / 2L) % 3, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (this.deathShown) {
			this.frameGraphics.drawImage(this.gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.drawOutlinedText(this.frameGraphics, this.getString(225), width / 2, height / 2, 12016836, Graphics.HCENTER);
			this.frameGraphics.drawImage(this.arrowImages[0], width - 2, height - 2 - (int)(this.frameCounter / 2L) % 3, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Intro pages slide in from the right by (127 - table value) * width / 127, and the
		// previous page slides out beside them; frame 15 fills a white rectangle instead.
		if (this.introStep != -1) {
			if (this.frameCounter == 15L) {
				this.frameGraphics.setColor(16777215);
				this.frameGraphics.fillRect((127 - this.sineTable[Math.min((int)this.frameCounter * 4, 64)]) * width / 127, 0, this.introImages[0].getWidth(), this.introImages[0].getHeight());
			} else {
				this.frameGraphics.setColor(0);
				this.frameGraphics.fillRect(0, 0, width, height);
				this.frameGraphics.drawImage(this.introImages[this.introStep], (127 - this.sineTable[Math.min((int)this.frameCounter * 4, 64)]) * width / 127, 0, Graphics.TOP | Graphics.LEFT);
				if (this.introStep > 0) {
					this.frameGraphics.drawImage(this.introImages[this.introStep - 1], (127 - this.sineTable[Math.min((int)this.frameCounter * 4, 64)]) * width / 127 - 1, 0, Graphics.TOP | Graphics.RIGHT);
				}
			}
			this.frameGraphics.drawImage(this.textFrameImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
			this.frameGraphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
			this.frameGraphics.drawImage(this.introTextImage, width / 2, -this.helpScroll + this.textY + 1, Graphics.TOP | Graphics.HCENTER);
			this.frameGraphics.setClip(0, 0, width, height);
			if (this.helpScroll > 0 && this.frameCounter % 6L < 3L) {
				this.frameGraphics.drawImage(this.arrowImages[1], width / 2, this.textY - 1, Graphics.BOTTOM | Graphics.HCENTER);
			}
			// Scroll arrows blink when more text lies above or below.
			if (this.helpScroll < this.textLines.size() * (this.font.getHeight() + 1) - this.textHeight && this.frameCounter % 6L < 3L) {
				this.frameGraphics.drawImage(this.arrowImages[0], width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			// Nothing is drawn while a level is waiting to load.
			if (this.needsLevelLoad) {
				return;
			}
			// With a background buffer and no redraw needed, the cached background is reused.
			if (!this.needsRepaint && !this.directDraw) {
				this.frameGraphics.drawImage(this.backgroundBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				Graphics target;
				if (!this.directDraw) {
					this.needsRepaint = false;
					target = this.backgroundBuffer.getGraphics();
				} else {
					target = this.frameGraphics;
				}
				// The boss level has its own fill colour and no hills or clouds.
				target.setColor(this.levelIndex == 11 ? 16188418 : 7646459);
				target.fillRect(0, 0, width, height);
				// Direct drawing places the sky by backgroundY; the buffer puts it at the buffer's
				// bottom.
				target.drawImage(this.backgroundImage, 0, this.directDraw ? this.backgroundY : this.backgroundBuffer.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
				if (this.levelIndex != 11 && this.directDraw) {
					for (int i = this.bgLayers.length - 1; i >= 0; i--) {
						this.bgLayers[i].setPosition(this.bgLayerX[i], this.backgroundY + this.backgroundImage.getHeight() - this.bgLayers[i].getHeight());
						this.bgLayers[i].paint(target);
					}
					// Clouds move on each painted frame, and one that leaves the hill layer's
					// width is respawned with a new image, height and speed.
					for (int i = 0; i < 4; i++) {
						target.drawImage(this.cloudImages[this.clouds[i][2]], this.clouds[i][0] + this.bgLayerX[1], this.clouds[i][1] + this.backgroundY, Graphics.TOP | Graphics.LEFT);
						this.clouds[i][0] += this.clouds[i][3];
						if (this.clouds[i][3] < 0) {
							if (this.clouds[i][0] < -this.cloudImages[this.clouds[i][2]].getWidth()) {
								this.clouds[i][2] = GameApp.nextRandom(3);
								this.clouds[i][3] = -(1 + GameApp.nextRandom(2));
								this.clouds[i][1] = 15 + GameApp.nextRandom(this.backgroundImage.getHeight() * 5 / 10);
								this.clouds[i][0] = this.bgLayers[1].getWidth() + GameApp.nextRandom(this.cloudImages[this.clouds[i][2]].getWidth());
							}
						} else if (this.clouds[i][0] > this.bgLayers[1].getWidth()) {
							this.clouds[i][2] = GameApp.nextRandom(3);
							// c / c is 1, so a cloud moving right gets speed 1 or 2.
							this.clouds[i][3] = 1 + GameApp.nextRandom(2) * this.clouds[i][3] / this.clouds[i][3];
							this.clouds[i][1] = 15 + GameApp.nextRandom(this.backgroundImage.getHeight() * 5 / 10);
							this.clouds[i][0] = -this.cloudImages[this.clouds[i][2]].getWidth() - GameApp.nextRandom(this.cloudImages[this.clouds[i][2]].getWidth());
						}
					}
				}
				// The map is clipped above the HUD floor.
				target.setClip(0, 0, width, this.floorY);
				this.levelLayer.setPosition(this.viewOffsetX, this.viewOffsetY);
				this.levelLayer.paint(target);
				if (!this.directDraw) {
					this.frameGraphics.drawImage(this.backgroundBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			this.overlayLayer.setPosition(this.viewOffsetX, this.viewOffsetY);
			this.overlayLayer.paint(this.frameGraphics);
			// Painting order, back to front: overlay, platforms, enemies, player, dust, shots and
			// bonuses.
			this.paintList(this.platformListId, this.frameGraphics, this.levelLayer.getX(), this.levelLayer.getY());
			this.paintList(this.enemyListId, this.frameGraphics, this.viewOffsetX, this.viewOffsetY);
			this.player.paintAt(this, this.frameGraphics, this.viewOffsetX, this.viewOffsetY);
			if (this.floating && this.bubbleEffect.getSequence() == 0) {
				this.bubbleEffect.setPosition(this.playerX + this.playerW / 2, this.playerY - this.playerH / 2);
			}
			this.dustSprite.paintAt(this, this.frameGraphics, this.viewOffsetX, this.viewOffsetY);
			this.paintList(this.shotListId, this.frameGraphics, this.viewOffsetX, this.viewOffsetY);
			this.paintList(this.bonusListId, this.frameGraphics, this.viewOffsetX, this.viewOffsetY);
			this.frameGraphics.setClip(0, 0, width, height);
			this.drawScore(this.frameGraphics, this.frameCounter * 10L);
			this.frameGraphics.setClip(0, 0, width, height);
			// Up to three lives are drawn as icons, more as an icon and a number; the last life
			// blinks while dying.
			if (this.lives <= 3) {
				for (int i = 0; i < this.lives; i++) {
					if (i != this.lives - 1 || this.frameCounter % 4L >= 2L || this.playerAnim != 5) {
						this.frameGraphics.drawImage(this.lifeIcon, 1 + (this.lifeIcon.getWidth() + 1) * i, 1, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				this.frameGraphics.drawImage(this.lifeIcon, 1, 1, Graphics.TOP | Graphics.LEFT);
				if (this.playerAnim != 5 || this.frameCounter % 4L >= 2L) {
					this.drawGlyph(this.frameGraphics, "" + this.lives, 1 + this.lifeIcon.getWidth(), 1);
				}
			}
			// Tens and ones digits of the diamond count.
			this.drawGlyph(this.frameGraphics, "" + this.diamonds / 10, width - 2 * this.charWidth, 1);
			this.drawGlyph(this.frameGraphics, "" + this.diamonds % 10, width - this.charWidth, 1);
			// The diamond icon is a horizontal strip of four frames shown through a clip window,
			// changing every second frame.
			this.frameGraphics.setClip(width - 1 - 2 * this.charWidth - this.diamondIcon.getHeight(), 1, this.diamondIcon.getHeight(), this.diamondIcon.getHeight());
			this.frameGraphics.drawImage(this.diamondIcon, width - 1 - 2 * this.charWidth - this.diamondIcon.getHeight() - (int)((this.frameCounter + 2L) / 2L % 4L) * this.diamondIcon.getHeight(), 1, Graphics.TOP | Graphics.LEFT);
			if (this.hasKey) {
				this.frameGraphics.setClip(0, 0, width, height);
				// The key is drawn from tile frames 60 to 63.
				this.keySprite.setFrame(60 + (int)(this.frameCounter / 2L % 4L));
				this.keySprite.setPosition(1, 2 + this.lifeIcon.getHeight());
				this.keySprite.draw(this.frameGraphics);
			}
			if (this.introActive && this.directDraw) {
				this.frameGraphics.setClip(0, 0, width, height);
				this.frameGraphics.drawImage(this.labelImage, width / 2, this.introY, Graphics.TOP | Graphics.HCENTER);
			}
			this.drawHud();
			this.frameGraphics.setClip(0, 0, width, height);
			this.frameGraphics.drawImage(this.hudBuffer, 0, this.floorY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < this.floatingTexts.size(); i++) {
				FloatingText text = (FloatingText)this.floatingTexts.elementAt(i);
				this.drawDigits(this.frameGraphics, text.text, text.x + (text.inWorld ? this.viewOffsetX : 0), text.y + (text.inWorld ? this.viewOffsetY : 0));
			}
			this.frameGraphics.setClip(0, 0, width, height);
			if (this.levelIndex == 11) {
				this.frameGraphics.setColor(0);
				// The boss health bar assumes a health of 15 at full.
				this.frameGraphics.fillRect((width - this.bossBarWidth) / 2, this.floorY - this.bossBarHeight - 1, this.bossBarWidth, this.bossBarHeight);
				this.frameGraphics.setColor(16711680);
				Enemy boss = (Enemy)this.enemies.elementAt(0);
				this.frameGraphics.fillRect((width - this.bossBarWidth) / 2 + 1, this.floorY - this.bossBarHeight, (this.bossBarWidth - 2) * boss.health / 15, this.bossBarHeight - 2);
			}
		}
		if (!this.popupText.equals("")) {
			if (this.introStep != -1) {
				this.popupStartTime = this.frameCounter;
			}
			// The popup scrolls left 4 pixels per frame from the right edge and is cleared once
			// its whole width has passed; intro pages hold it at the start.
			int scroll = (int)(this.frameCounter - this.popupStartTime) * 4;
			this.drawOutlinedText(this.frameGraphics, this.popupText, width - scroll, this.floorY - this.charHeight - 1, 12016836, Graphics.LEFT);
			if (-this.font.stringWidth(this.popupText) > scroll) {
				this.popupText = "";
			}
		}
		this.frameGraphics.drawImage(this.arrowImages[0], width - 2, height - 2 - (int)(this.frameCounter / 2L) % 3, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Keeps the raw code, then maps it to mask bits.
	 */
	public void keyPressed(int keyCode) {
		this.lastKeyCode = keyCode;
		this.onKeyPressed(keyCode);
	}

	public void onKeysPressed(long keys) {
		// Bit 0x2000 is turned into 16384, so both reach handleKeys' menu switch the same way.
		if ((keys & 0x2000L) > 0L) {
			keys = 16384L;
		}
		this.onKeysDown(keys);
		this.idleAnim = -1;
		this.idleStartTime = -1;
		if (this.player.getSequence() >= 10) {
			this.player.setSequence(2 + this.facing * 4);
		}
		try {
			// keyState is 0 after a release, so the first press after one ends the game-over wait.
			if (this.keyState == 0L) {
				this.waitingForKey = false;
				if (this.deathShown) {
					this.restartRequested = true;
					this.deathShown = false;
					this.levelEndTime = -1L;
				}
			}
			// remembers the last directions pressed, one nibble each
			this.keyHistory <<= 4;
			if ((keys & 0x10000L) > 0L) {
				this.keyHistory |= 1L;
			} else if ((keys & 0x20000L) > 0L) {
				this.keyHistory |= 2L;
			} else if ((keys & 0x40000L) > 0L) {
				this.keyHistory |= 4L;
			} else if ((keys & 0x80000L) > 0L) {
				this.keyHistory |= 8L;
			}
		} catch (Exception e) {
		}
	}

	public void onKeysReleased(long keys) {
		this.onKeysUp(keys);
		// When the last key is released the idle timer starts.
		if (this.heldKeys == 0L) {
			this.idleStartTime = System.currentTimeMillis();
		}
		// Fire acts on release, outside the intro and except with weapon 4; other keys bring a
		// walking player to rest, and bit 1 picks the next owned weapon.
		if ((keys & 0x100000L) > 0L) {
			if (this.introStep == -1 && this.weaponIndex != 4) {
				this.fireRequested = true;
			}
		} else {
			if (this.player.getSequence() == 0 + this.facing * 4) {
				this.showDust();
				this.player.setSequence(2 + this.facing * 4);
			}
			// key 0 cycles to the next owned weapon
			if ((keys & 1L) > 0L) {
				while (!this.bubbleOwned[this.weaponIndex = (this.weaponIndex + 1) % 5]) {
				}
			}
		}
		// Every release clears all intents, even if other keys remain held.
		this.moveDir = 0;
		this.jumpDir = 0;
		this.keyState = 0L;
		this.jumpHeld = false;
		this.fireReady = true;
	}

	public void showDust() {
		this.dustSprite.setPosition(this.playerX + this.playerW / 2, this.playerY - 2);
		this.dustSprite.setSequence(0);
		this.dustSprite.setVisible(true);
	}

	/**
	 * Shows an information alert with title 222, leaving this screen.
	 */
	public void showAlert(int textId) {
		this.alert = new Alert(this.getString(222), this.getString(textId), null, AlertType.INFO);
		this.showDisplayable(this.alert);
	}

	/**
	 * Reads a level file: first byte the width (unsigned), second the height, then one tile byte
	 * per cell. Each negative cell, in row-major order, is then followed by its own extra bytes in
	 * the stream.
	 */
	public void loadLevel(int level) {
		this.resetWeapons();
		this.enemiesLeft = 0;
		this.crumbleRecords.removeAllElements();
		for (int i = 0; i < this.enemies.size(); i++) {
			((Enemy)this.enemies.elementAt(i)).hide();
		}
		this.enemies.removeAllElements();
		// Platforms get a fresh list id each load; earlier lists stay in listData empty.
		this.platforms = null;
		this.clearList(this.platformListId);
		this.platforms = new Vector();
		this.platformListId = this.addList();
		try {
			if (level == 11) {
				this.backgroundImage = this.loadImage(80);
				this.tilesImage = this.loadImage(81);
			} else if (this.defaultArt) {
				this.backgroundImage = this.loadImage(74);
				this.tilesImage = this.loadImage(52);
			}
		} catch (Exception e) {
		}
		this.loadedLevel = level;
		try {
			// The level file is named from the level number.
			DataInputStream stream = new DataInputStream(this.app.getClass().getResourceAsStream("/l" + level + ".lvl"));
			this.mapCols = this.mapWidth = stream.readByte() & 0xff;
			this.mapHeight = stream.readByte();
			this.levelCells = null;
			this.levelFlags = null;
			System.gc();
			this.levelCells = new byte[this.mapWidth * this.mapHeight];
			this.levelFlags = new byte[this.levelCells.length];
			int total = 0;
			// Reads until the whole map is filled or the stream ends.
			for (int count = 0; count != -1 && total < this.mapWidth * this.mapHeight; count = stream.read(this.levelCells, total, this.mapWidth * this.mapHeight - total), total += count) {
			}
			for (int row = 0; row < this.mapHeight; row++) {
				for (int col = 0; col < this.mapWidth; col++) {
					int cell = row * this.mapWidth + col;
					byte code = this.levelCells[cell];
					// negative cells are markers followed by extra bytes in the stream
					if (code < 0) {
						// Start marker: remembers the position and reads the tile under it, stored
						// as the read byte plus one: 0 becomes 1.
						if (code == -1) {
							this.startX = col * this.tileW;
							this.startY = (row + 1) * this.tileH;
							this.levelCells[cell] = stream.readByte();
							this.levelCells[cell] &= 0xff;
							this.levelCells[cell]++;
						} else if (code == -4) {
							// Platform marker: reads x and y range, x and y offset and length, and
							// writes -91 at both ends of the platform cells with 0 between.
							byte rangeX = stream.readByte();
							byte rangeY = stream.readByte();
							byte offsetX = stream.readByte();
							byte offsetY = stream.readByte();
							byte length = stream.readByte();
							this.levelCells[cell] = -91;
							byte[] cells = new byte[length];
							for (int i = 0; i < length; i++) {
								if (i == 0) {
									cells[i] = 1;
								} else {
									cells[i] = (byte)(i < length - 1 ? 2 : 3);
								}
								this.levelCells[cell + offsetY * this.mapCols + offsetX + i] = i != 0 && i != length - 1 ? (byte)0 : (byte)-91;
							}
							MovingPlatform platform = new MovingPlatform(col & 0xff, row & 0xff, rangeX & 0xff, rangeY & 0xff, offsetX & 0xff, offsetY & 0xff, 2, 5, 5, cells, this);
							this.platforms.addElement(platform);
							this.addToList(this.platformListId, platform.layer);
						} else if (code == -5) {
							// Enemy marker: the type byte, forced to 11 on level 11, then the
							// underlying tile plus one.
							int type = stream.readByte() & 0xff;
							if (level == 11) {
								type = 11;
							}
							Enemy enemy = new Enemy(this, type, col, row);
							if (type == 0) {
								this.enemiesLeft++;
							}
							this.enemies.addElement(enemy);
							this.levelCells[cell] = stream.readByte();
							this.levelCells[cell] &= 0xff;
							this.levelCells[cell]++;
						}
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
		// levelLayer and overlayLayer share the map size; overlay cells come from levelFlags.
		this.levelLayer = new TileMapLayer(this.mapWidth, this.mapHeight, this.tilesImage, this.tileW, this.tileH, this.levelCells);
		this.overlayLayer = new TileMapLayer(this.mapWidth, this.mapHeight, this.tilesImage, this.tileW, this.tileH, this.levelFlags);
		this.animatedTileIndex = this.overlayLayer.createAnimatedTile(this.overlayTileId);
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.mapWidth; col++) {
				// Tile 29 in the file marks a hidden block: the cell becomes empty with flag 2.
				if (this.levelCells[row * this.mapWidth + col] == 29) {
					this.levelLayer.setCell(col, row, 0);
					this.levelCells[row * this.mapWidth + col] = 0;
					this.levelFlags[row * this.mapCols + col] = 2;
				}
			}
		}
		try {
			for (int i = 0; i < this.enemies.size(); i++) {
				((Enemy)this.enemies.elementAt(i)).place();
			}
		} catch (Exception e) {
		}
		this.levelLayer.setPosition(0, 0);
		this.levelLayer.setVisible(true);
		// Ten groups starting at tile 33 in steps of 4; group 9 starts at 69, the checkpoint tile,
		// and keeps static cells until touched.
		this.animatedTileIds = new int[10][2];
		int firstTile = 33;
		for (int i = 0; i < this.animatedTileIds.length; i++) {
			this.animatedTileIds[i][0] = this.levelLayer.createAnimatedTile(firstTile + i * 4);
			this.animatedTileIds[i][1] = firstTile + i * 4;
			if (i != 9) {
				for (int cell = 0; cell < this.levelCells.length; cell++) {
					if (this.levelCells[cell] == firstTile + i * 4) {
						this.levelLayer.setCell(cell % this.mapWidth, cell / this.mapWidth, this.animatedTileIds[i][0]);
					}
				}
			}
		}
		// From here mapWidth and mapHeight are in pixels, while mapCols keeps the column count.
		this.mapWidth *= this.tileW;
		this.mapHeight *= this.tileH;
		this.levelDone = false;
		this.hasKey = false;
		this.saveProgress("" + level, "" + this.startX / this.tileW, "" + this.startY / this.tileH);
		this.clearLabelImage();
		// The first '@' in the title format is replaced by the level number.
		String title = this.levelTitleFormat.substring(0, this.levelTitleFormat.indexOf("@")) + level + this.levelTitleFormat.substring(this.levelTitleFormat.indexOf("@") + 1);
		this.drawOutlinedText(this.labelGraphics, title, this.labelImage.getWidth() / 2, 1, 12016836, Graphics.HCENTER);
		this.drawOutlinedText(this.labelGraphics, this.levelNames[level - 1], this.labelImage.getWidth() / 2, this.font.getHeight() + 6, 12016836, Graphics.HCENTER);
	}

	/**
	 * Puts the player at the start of a level. A new level is loaded; on a retry, crumbled cells
	 * are restored and the saved checkpoint, if it is this level's, becomes the start. A restored
	 * save's position wins over both.
	 */
	public void startLevel(int level) {
		try {
			this.waitingForKey = false;
			this.initialLoad = false;
			this.keyState = 0L;
			for (int i = 0; i < this.enemies.size(); i++) {
				Enemy enemy = (Enemy)this.enemies.elementAt(i);
				if (enemy.type == 10) {
					this.enemies.removeElementAt(i--);
				} else {
					enemy.reset();
				}
			}
			this.shots.removeAllElements();
			this.clearList(this.shotListId);
			this.player.setVisible(true);
			this.crumblingCells.removeAllElements();
			if (level != this.currentLevel) {
				this.loadLevel(level);
			} else {
				for (int i = 0; i < this.crumbleRecords.size(); i++) {
					int record = ((Integer)this.crumbleRecords.elementAt(i)).intValue();
					// Records pack the cell in the low 16 bits and the tile in bits 16 to 23:
					// 65536 * 5 + 300 restores tile 5 at cell 300.
					this.levelCells[record & 0xffff] = (byte)((record & 0xff0000) >> 16);
					int cell = record & 0xffff;
					this.levelLayer.setCell(cell % this.mapCols, cell / this.mapCols, this.bubbleMinTile);
				}
				String savedLevelText = this.app.readSetting("savelevel");
				if (savedLevelText != null && !savedLevelText.equals("") && Integer.valueOf(savedLevelText).intValue() == level) {
					String x = this.app.readSetting("savex");
					String y = this.app.readSetting("savey");
					if (x != null && y != null && !x.equals("") && !y.equals("")) {
						this.startX = Integer.valueOf(x).intValue() * this.tileW;
						this.startY = Integer.valueOf(y).intValue() * this.tileH;
					}
				}
			}
			if (this.savedLevel != -1) {
				this.startX = this.savedX * this.tileW;
				this.startY = this.savedY * this.tileH;
				this.savedLevel = -1;
			}
			this.playerX = this.startX;
			this.playerY = this.startY - 2 * this.tileH;
			// The player faces the map's centre.
			this.facing = this.playerX > this.mapWidth / 2 ? 0 : 1;
			this.weaponIndex = 0;
			this.velY = 0;
			this.velX = 0;
			this.playerAnim = 2;
			this.player.setSequence(2 + this.facing * 4);
			this.currentLevel = level;
			this.stopSounds();
			if (this.directDraw) {
				// Clouds start off screen on the side they drift from, all in one random
				// direction.
				int direction = GameApp.nextRandom(2) == 1 ? 1 : -1;
				for (int i = 0; i < 4; i++) {
					int image = GameApp.nextRandom(3);
					this.clouds[i][0] = direction < 0 ? this.getWidth() + GameApp.nextRandom(this.cloudImages[image].getWidth()) : -this.cloudImages[image].getWidth() - GameApp.nextRandom(this.cloudImages[image].getWidth());
					this.clouds[i][1] = 15 + GameApp.nextRandom(this.backgroundImage.getHeight() * 5 / 10);
					this.clouds[i][2] = image;
					this.clouds[i][3] = direction * (1 + GameApp.nextRandom(2));
				}
			}
			this.lastFacing = -1;
			this.jumpHeld = false;
			this.introActive = true;
			this.levelStartTime = System.currentTimeMillis();
			this.introStartTime = -1L;
			this.introY = this.floorY;
			this.popupText = "";
			// Music alternates between 193 and 194 by level parity.
			this.playSoundLoop(0, 193 + level % 2, -1, false);
			this.bubbleCharge = 0;
			this.moveDir = 0;
			this.jumpDir = 0;
			this.fireRequested = false;
			this.shooting = false;
			this.needsLevelLoad = false;
			this.idleStartTime = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	/**
	 * Redraws the HUD strip: owned weapons from band 3, the selected one animating through bands 4
	 * to 6. For ammo weapons the clip top drops by the used share: with maxAmmo 20, ammo 5 and
	 * height 19, the top moves 19 * 15 / 20 = 14.
	 */
	void drawHud() {
		Graphics hud = this.hudGraphics;
		hud.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
		hud.setColor(0);
		hud.fillRect(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
		for (int i = 0; i < 5; i++) {
			if (this.bubbleOwned[i]) {
				hud.setClip(this.hudRects[i][0], this.hudRects[i][1] + (i != 3 && i != 1 && i != 2 ? 0 : this.hudRects[i][3] * (Shot.maxAmmo[i] - this.ammo[i]) / Shot.maxAmmo[i]), this.hudRects[i][2], this.hudRects[i][3]);
				if (this.weaponIndex == i) {
					hud.drawImage(this.hudImage, 0, -(4 + (int)(this.frameCounter % 3L)) * this.hudBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					hud.drawImage(this.hudImage, 0, -3 * this.hudBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		hud.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
		// Band 0 is then drawn over the whole strip, and bands 0 to 2 cycle inside the selected
		// weapon's rectangle.
		hud.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		hud.setClip(this.hudRects[this.weaponIndex][0], this.hudRects[this.weaponIndex][1], this.hudRects[this.weaponIndex][2], this.hudRects[this.weaponIndex][3]);
		hud.drawImage(this.hudImage, 0, -(int)(this.frameCounter % 3L) * this.hudBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
		hud.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
		hud.setColor(0);
		// Blacks out the unused part of the charge bar from the right, hudBarWidth / 16 pixels per
		// missing step.
		hud.fillRect(this.hudBarLeft + this.hudBarWidth - (16 - this.bubbleCharge) * (this.hudBarWidth / 16), this.hudBarTop, (16 - this.bubbleCharge) * (this.hudBarWidth / 16), this.hudBarHeight);
	}

	/**
	 * Draws text four times in black, offset one pixel in each direction, and once in colour on
	 * top.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int anchor) {
		graphics.setFont(this.font);
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y, Graphics.TOP | anchor);
		graphics.drawString(text, x - 1, y, Graphics.TOP | anchor);
		graphics.drawString(text, x, y - 1, Graphics.TOP | anchor);
		graphics.drawString(text, x, y + 1, Graphics.TOP | anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | anchor);
	}

	public void drawGlyph(Graphics graphics, String text, int x, int y) {
		// The glyph index is the string's position in the fixed alphabet; the font image is a grid
		// of charWidth by charHeight cells. With 16 glyphs per row, "5" at index 57 is row 3,
		// column 9.
		int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".indexOf(text);
		graphics.setClip(x, y, this.charWidth, this.charHeight);
		graphics.drawImage(this.fontImage, x - index % (this.fontImage.getWidth() / this.charWidth) * this.charWidth, y - index / (this.fontImage.getWidth() / this.charWidth) * this.charHeight, Graphics.TOP | Graphics.LEFT);
	}

	public void drawScore(Graphics graphics, long phase) {
		String text = "" + this.score;
		int x = (this.getWidth() - text.length() * this.charWidth) / 2;
		for (int i = 0; i < text.length(); i++) {
			// Each digit bobs by the table value scaled to within 3 pixels, 40 phase steps after
			// the previous one.
			this.drawGlyph(graphics, text.substring(i, i + 1), x + i * this.charWidth, 4 + this.sineTable[(int)phase % 256] * 3 / 127);
			phase += 40L;
		}
	}

	public void drawDigits(Graphics graphics, String text, int x, int y) {
		// Centres the text on x; the digit image is one column of 11 glyphs, digits then "+".
		int left = x - text.length() * this.digitsImage.getWidth() / 2;
		int top = y - this.digitsImage.getHeight() / 11;
		String digits = "0123456789+";
		for (int i = 0; i < text.length(); i++) {
			// A character outside the set gives -1.
			int index = digits.indexOf(text.substring(i, i + 1));
			graphics.setClip(left + i * this.digitsImage.getWidth(), top, this.digitsImage.getWidth(), this.digitsImage.getHeight() / 11);
			graphics.drawImage(this.digitsImage, left + i * this.digitsImage.getWidth(), top - index * this.digitsImage.getHeight() / 11, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	public void wrapText(String text, int maxWidth) {
		// Greedy wrap using font widths plus a 2-pixel margin. An overflowing word moves to the
		// next line from the last space; a word longer than a line is cut one character early. The
		// lines are then rendered into introTextImage.
		String line = "";
		this.textLines = new Vector();
		int lastSpace = 0;
		int pos = 0;
		int lineWidth = 0;
		this.textLines.removeAllElements();
		while (pos < text.length()) {
			char ch = text.charAt(pos);
			// A newline ends the line at once.
			if (ch == '\n') {
				lineWidth = 0;
				pos++;
				this.textLines.addElement(line);
				line = new String();
				continue;
			}
			if (ch == ' ') {
				lastSpace = pos + 1;
				line = line + new String(new char[] { ch });
				// Spaces at the start of a line are kept in the line but do not count toward its
				// width.
				if (lineWidth == 0) {
					pos++;
					continue;
				}
			} else {
				line = line + new String(new char[] { ch });
			}
			pos++;
			// Width is measured again after each character.
			lineWidth = this.font.stringWidth(line) + 2;
			if (lineWidth > maxWidth) {
				if (ch != ' ') {
					// The line is cut at its last space, and reading restarts just after it.
					if (line.indexOf(32) > -1) {
						pos = lastSpace;
						this.textLines.addElement(line.substring(0, line.lastIndexOf(32)));
					} else {
						// No space to break at: the last character moves to the next line.
						this.textLines.addElement(line.substring(0, line.length() - 1));
						pos--;
					}
					line = new String();
				} else {
					this.textLines.addElement(line.substring(0, line.length() - 1));
					line = new String();
				}
				lineWidth = 0;
			}
		}
		if (line.length() > 0) {
			this.textLines.addElement(line);
		}
		// The text image is one font height plus one pixel per line, on black, and paintGame
		// scrolls it by helpScroll.
		this.introTextImage = Image.createImage(this.getWidth(), this.textLines.size() * (this.font.getHeight() + 1));
		this.introTextGraphics = this.introTextImage.getGraphics();
		this.introTextGraphics.setColor(0);
		this.introTextGraphics.fillRect(0, 0, this.introTextImage.getWidth(), this.introTextImage.getHeight());
		for (int i = 0; i < this.textLines.size(); i++) {
			this.drawOutlinedText(this.introTextGraphics, (String)this.textLines.elementAt(i), this.getWidth() / 2, i * (this.font.getHeight() + 1), 16777215, Graphics.HCENTER);
		}
	}

	// integer square root, bit by bit
	public static final int isqrt(long value) {
		// Builds the root from bit 15 down for values below 2^32, keeping a bit when adding it
		// keeps the square within value. isqrt(10) keeps bits 2 and 1 and returns 3.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long trial;
			// Adding bit b to root r raises the square by b * (2r + b), which is (2r + b) << shift
			// because b is 1 << shift.
			if (value >= (trial = (root << 1) + bit << (int)shift--)) {
				root += bit;
				value -= trial;
			}
		} while ((bit >>= 1) > 0L);
		return (int)root;
	}
}
