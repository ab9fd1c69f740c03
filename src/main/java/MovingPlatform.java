// A platform on a track: it starts at the marker's cell plus the offset and goes to and fro over rangeX tiles (mode 0, sideways) or rangeY tiles (mode 1, up and down).
// Its layer has one row of parts partW x partH (two parts high make a tile), position in level pixels.
public class MovingPlatform {
	public int x;
	public int y;
	public int w;
	public int h;
	public int mode;
	public int speed;
	public int dir = 1;
	public int dxStep;
	public int dyStep;
	public TileMapLayer layer;
	int startX;
	int startY;
	int range;

	public MovingPlatform(int col, int row, int rangeX, int rangeY, int offsetX, int offsetY, int speed, int partW, int partH, byte[] cells, BubbleBoostCanvas canvas) {
		this.x = this.startX = (col + offsetX) * canvas.tileW;
		this.y = this.startY = (row + offsetY) * canvas.tileH;
		this.w = cells.length * partW;
		this.h = partH;
		this.mode = rangeX > 0 ? 0 : 1;
		this.range = this.mode == 0 ? rangeX * canvas.tileW : rangeY * canvas.tileH;
		this.speed = speed;
		this.layer = new TileMapLayer(cells.length, 1, canvas.tilesImage, partW, partH, cells);
		this.layer.setPosition(this.x, this.y);
	}

	public void update() {
		int travelled = this.mode == 0 ? this.x - this.startX : this.y - this.startY;
		if (travelled + this.speed * this.dir > this.range || travelled + this.speed * this.dir < 0) {
			this.dir = -this.dir;
		}
		this.dxStep = this.mode == 0 ? this.speed * this.dir : 0;
		this.dyStep = this.mode == 1 ? this.speed * this.dir : 0;
		this.x += this.dxStep;
		this.y += this.dyStep;
		this.layer.setPosition(this.x, this.y);
	}
}
