// a short text that rises a little for a given time: on the screen, or in the level (inWorld)
public class FloatingText {
	public int x;
	public int y;
	public String text;
	public boolean inWorld;
	long endTime;

	public FloatingText(int x, int y, String text, boolean inWorld, int ms) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.inWorld = inWorld;
		this.endTime = System.currentTimeMillis() + ms;
	}

	public boolean update() {
		this.y--;
		return System.currentTimeMillis() < this.endTime;
	}
}
