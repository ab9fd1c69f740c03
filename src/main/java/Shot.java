// A shot of weapon 0..3: it travels, slowing down, until it stops or something blocks it; weapon 2 then stands as a bubble tile for a while.
public class Shot {
	public static int[] maxAmmo = { -1, 30, 5, 30, -1 };
	public int x;
	public int y;
	public int speed;
	public int type;
	public boolean blocked;
	public boolean hasHit;
	public boolean fired;
	public int timer;

	public Shot(int x, int y, int speed, int weapon) {
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.type = weapon;
	}

	public Shot(Shot shot) {
		this(shot.x, shot.y, shot.speed, shot.type);
		this.blocked = shot.blocked;
		this.hasHit = shot.hasHit;
		this.fired = shot.fired;
		this.timer = shot.timer;
	}

	public boolean move(long frame) {
		this.timer++;
		if (this.speed == 0 || this.blocked || this.fired) {
			return false;
		}
		this.x += this.speed;
		if (frame % 2L == 0L) {
			this.speed -= this.speed > 0 ? 1 : -1;
		}
		return true;
	}

	// a shot holding an enemy or standing as a bubble tile lasts 120 frames
	public boolean isActive() {
		if (this.fired || this.type == 2) {
			return this.timer < 120;
		}
		return this.speed != 0 && !this.blocked;
	}
}
