import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite whose frames are 4-bit palette pixels and whose position is its reference point.
// MicroEmulator's drawRGB replaces the pixels under it instead of blending them, so the canvas's pixel buffer (drawPackedTiles, paintFrame)
// would wipe the level under every sprite: each frame is made an image once, and drawn with drawImage.
// Resource: width, height, refX, refY, colours n and n RGB triples (palette 1..n, 0 is transparent),
// frames m and m packed frames (two pixels a byte, high nibble first), animations k and for each: ms a frame / 10, loops (0 or 1), length, frames.
public class AnimatedSprite extends Sprite {
	int refX;
	int refY;
	int[][] frames;
	Image[] images;
	int[][] animations;
	int sequence;
	int shown;
	long time;
	int boxX;
	int boxY;
	int boxW;
	int boxH;

	public static AnimatedSprite create(BubbleBoostCanvas canvas, int id) throws IOException {
		byte[] data = GameApp.readResource(id);
		if (data == null) {
			throw new IOException("sprite " + id);
		}
		int pos = 0;
		int width = data[pos++] & 0xff;
		int height = data[pos++] & 0xff;
		AnimatedSprite sprite = new AnimatedSprite(Image.createImage(width, height), width, height);
		sprite.refX = data[pos++] & 0xff;
		sprite.refY = data[pos++] & 0xff;
		int[] palette = new int[16];
		// At most 15 colours fit; slot 0 stays 0, which is transparent in the images and in
		// opaqueAt.
		for (int i = 1, colours = data[pos++]; i <= colours; i++, pos += 3) {
			palette[i] = 0xff000000 | (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
		}
		sprite.frames = new int[data[pos++] & 0xff][width * height];
		sprite.images = new Image[sprite.frames.length];
		// A frame takes (width + 1 >> 1) * height bytes; odd widths pad each row, so 5 by 4 takes
		// 12.
		for (int i = 0; i < sprite.frames.length; i++, pos += (width + 1 >> 1) * height) {
			for (int j = 0; j < width * height; j++) {
				// Row stride is (width + 1) >> 1 bytes: with width 5, pixel 7 (row 1, column 2) is
				// byte 3 + 1 = 4, high nibble because the column is even.
				int value = data[pos + j / width * (width + 1 >> 1) + j % width / 2];
				sprite.frames[i][j] = palette[(j % width & 1) == 0 ? value >> 4 & 0xf : value & 0xf];
			}
			sprite.images[i] = Image.createRGBImage(sprite.frames[i], width, height, true);
		}
		sprite.animations = new int[data[pos++] & 0xff][];
		for (int i = 0; i < sprite.animations.length; i++) {
			// Three header bytes plus length frame numbers, the length being read ahead at pos +
			// 2.
			sprite.animations[i] = new int[3 + (data[pos + 2] & 0xff)];
			for (int j = 0; j < sprite.animations[i].length; j++) {
				sprite.animations[i][j] = data[pos++] & 0xff;
			}
		}
		sprite.defineCollisionRectangle(0, 0, width, height);
		return sprite;
	}

	public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	public AnimatedSprite(AnimatedSprite sprite) {
		super(sprite);
		this.refX = sprite.refX;
		this.refY = sprite.refY;
		this.frames = sprite.frames;
		this.images = sprite.images;
		this.animations = sprite.animations;
		// Copies share frames, images and animations but restart the animation.
		this.defineCollisionRectangle(sprite.boxX, sprite.boxY, sprite.boxW, sprite.boxH);
		this.setSequence(sprite.sequence);
	}

	public void defineCollisionRectangle(int x, int y, int width, int height) {
		super.defineCollisionRectangle(x, y, width, height);
		this.boxX = x;
		this.boxY = y;
		this.boxW = width;
		this.boxH = height;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
		this.shown = 1;
		this.time = 0L;
	}

	public int getSequence() {
		return this.sequence;
	}

	// frames shown so far in the running animation
	public int getFrameCount() {
		return this.shown;
	}

	public boolean isFinished() {
		int[] animation = this.animations[this.sequence];
		// Looping animations never finish.
		return animation[1] == 0 && this.shown > animation[2];
	}

	public void update(long ms) {
		int[] animation = this.animations[this.sequence];
		// Each frame lasts animation[0] * 10 ms, which must be nonzero; with 5, update(120) adds 2
		// to shown and carries 20 ms.
		for (this.time += ms; this.time >= animation[0] * 10; this.time -= animation[0] * 10) {
			this.shown++;
		}
	}

	int currentFrame() {
		int[] animation = this.animations[this.sequence];
		// Non-looping animations hold their last frame; looping ones wrap, so length 4 and shown 6
		// give slot 1.
		return animation[3 + (animation[1] == 0 ? Math.min(this.shown, animation[2]) - 1 : (this.shown - 1) % animation[2])];
	}

	public int frameWidth() {
		return this.getWidth();
	}

	public int frameHeight() {
		return this.getHeight();
	}

	public void draw(Graphics graphics) {
		this.paint(graphics);
	}

	public void paintAt(BubbleBoostCanvas canvas, Graphics graphics, int dx, int dy) {
		if (this.isVisible()) {
			graphics.drawImage(this.images[this.currentFrame()], this.getX() - this.refX + dx, this.getY() - this.refY + dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	boolean opaqueAt(int x, int y) {
		x -= this.getX() - this.refX;
		y -= this.getY() - this.refY;
		if (x < 0 || y < 0 || x >= this.getWidth() || y >= this.getHeight()) {
			return false;
		}
		return this.frames[this.currentFrame()][y * this.getWidth() + x] != 0;
	}

	// collision boxes meet; with pixelLevel, an opaque pixel of each is at the same place
	public boolean overlaps(AnimatedSprite other, boolean pixelLevel) {
		if (!this.isVisible() || !other.isVisible()) {
			return false;
		}
		// An empty intersection means the loops don't run and the result is false.
		int left = Math.max(this.getX() - this.refX + this.boxX, other.getX() - other.refX + other.boxX);
		int top = Math.max(this.getY() - this.refY + this.boxY, other.getY() - other.refY + other.boxY);
		int right = Math.min(this.getX() - this.refX + this.boxX + this.boxW, other.getX() - other.refX + other.boxX + other.boxW);
		int bottom = Math.min(this.getY() - this.refY + this.boxY + this.boxH, other.getY() - other.refY + other.boxY + other.boxH);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (!pixelLevel || this.opaqueAt(x, y) && other.opaqueAt(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
