// a bonus dropped by a popped enemy: it falls onto a solid tile, then it can be collected
public class Bonus {
	public int x;
	public int y;
	public boolean collectible;
	BubbleBoostCanvas canvas;

	public Bonus(int x, int y, BubbleBoostCanvas canvas) {
		this.x = x;
		this.y = y;
		this.canvas = canvas;
	}

	public void update() {
		if (!this.collectible) {
			int row = this.y / this.canvas.tileH;
			int tile = row + 1 < this.canvas.mapHeight / this.canvas.tileH ? this.canvas.levelCells[row * this.canvas.mapCols + this.x / this.canvas.tileW] : this.canvas.platformMinTile;
			if (tile >= this.canvas.platformMinTile && tile <= this.canvas.platformMaxTile) {
				this.collectible = true;
				this.y = row * this.canvas.tileH;
			} else {
				this.y += 3;
			}
		}
	}
}
