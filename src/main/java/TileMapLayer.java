import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// a tiled layer filled from a byte map of unsigned tile numbers
public class TileMapLayer extends TiledLayer {
	public TileMapLayer(int cols, int rows, Image image, int tileW, int tileH, byte[] cells) {
		super(cols, rows, image, tileW, tileH);
		for (int i = 0; i < cols * rows; i++) {
			this.setCell(i % cols, i / cols, cells[i] & 0xff);
		}
	}

	public void paintAt(Graphics graphics, int dx, int dy) {
		graphics.translate(dx, dy);
		this.paint(graphics);
		graphics.translate(-dx, -dy);
	}
}
