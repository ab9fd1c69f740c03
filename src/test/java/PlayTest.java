/*
 * Plays the game frame by frame on the shared canvas: before every test, playLevel1 takes a new
 * game through its three story pages into level 1, and each Phone.step then runs one 83 ms update
 * and a redraw. Tests place the player with Phone.standAt or by writing playerX and playerY
 * directly, hold keys for counted frames, and read the canvas's fields, enemies, shots, bonuses
 * and platforms to check the result. Waits for events use bounded loops of single steps, so a miss
 * fails at the following assertion rather than hanging. The last two tests restart the game loop
 * thread to reach the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	/**
	 * Read once in start; no test here relaunches the MIDlet, so it stays the current canvas.
	 */
	static BubbleBoostCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		game = Phone.canvas;
	}

	@Before
	public void level1() throws Exception {
		Phone.playLevel1();
	}

	/**
	 * The first enemy of that type in list order, or null when none is left.
	 */
	Enemy enemy(int type) {
		for (int i = 0; i < game.enemies.size(); i++) {
			if (((Enemy)game.enemies.elementAt(i)).type == type) {
				return (Enemy)game.enemies.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void storyScrollsAndPagesOnFiveThenLevelOneStartsWithItsTitle() throws Exception {
		// Starts the story again from its first page, on top of the level1 setup.
		game.newGame();
		Phone.step(16);
		Phone.hold('8', 4);
		// Holding 8 scrolls the story text down and holding 2 scrolls it back to 0.
		assertTrue(game.helpScroll > 0);
		Phone.hold('2', 4);
		assertEquals(0, game.helpScroll);
		for (int page = 0; page < 3; page++) {
			// introStep counts the pages 0, 1, 2 and becomes -1 after the third 5.
			assertEquals(page, game.introStep);
			Phone.hold('5', 1);
			Phone.step(16);
		}
		assertEquals(-1, game.introStep);
		assertEquals(1, game.currentLevel);
		assertTrue(game.introActive);
	}

	@Test
	public void thePlayerWalksJumpsLandsAndWallsStopHim() {
		// Six frames let the player settle on the floor after the level starts.
		Phone.step(6);
		assertTrue(game.onGround);
		Phone.hold('4', 12);
		// Twelve frames left end at x 20, where the wall stops him.
		assertEquals(20, game.playerX);
		Phone.hold('2', 2);
		assertTrue(game.velY < 0);
		assertFalse(game.onGround);
		// Twenty frames are enough for the jump to come down onto the floor at y 121.
		Phone.step(20);
		assertTrue(game.onGround);
		assertEquals(121, game.playerY);
		Phone.hold('6', 6);
		assertTrue(game.playerX > 30);
	}

	@Test
	public void spikesKillAndTheLevelRestartsWithALifeLess() {
		Phone.standAt(140);
		int lives = game.lives;
		Phone.hold('6', 8);
		// Walking 8 frames right from 140 reaches the spikes, which set playerAnim to 5.
		assertEquals(5, game.playerAnim);
		Phone.step(20);
		assertEquals(lives - 1, game.lives);
		// The restarted level puts the player back at x 30.
		assertEquals(30, game.playerX);
	}

	/**
	 * Waits up to 60 frames for the enemy to come to x 240 or less, fires once from x 200, and
	 * waits up to 20 frames for the bubble to hold it.
	 */
	void trap(Enemy enemy) {
		Phone.standAt(200);
		for (int i = 0; i < 60 && enemy.xPos > 240; i++) {
			Phone.step(1);
		}
		Phone.hold('5', 1);
		for (int i = 0; i < 20 && !enemy.trapped; i++) {
			Phone.step(1);
		}
		assertTrue(enemy.trapped);
	}

	@Test
	public void aBubbleTrapsAnEnemyWhichFloatsUpAndIsLetGoAfterAWhile() {
		Enemy walker = this.enemy(4);
		this.trap(walker);
		// The catching shot is marked fired, which Shot.isActive limits to 120 frames.
		assertTrue(walker.bubbleShot.fired);
		assertEquals(5, walker.bubbleSprite.getSequence());
		assertTrue(walker.yPos < 120);
		// 125 frames pass the 120-frame limit, so the enemy is let go and its shot leaves the
		// list.
		Phone.step(125);
		assertFalse(walker.trapped);
		assertFalse(game.shots.contains(walker.bubbleShot));
		// The list's own count must match the shots vector.
		assertEquals(game.shots.size(), game.getListSize(game.shotListId));
		Phone.step(30);
		// Thirty more frames bring the enemy back down to y 120.
		assertEquals(120, walker.yPos);
	}

	@Test
	public void touchingATrappedEnemyPopsItIntoABonusThatFallsAndScores() {
		Enemy walker = this.enemy(4);
		this.trap(walker);
		int score = game.score;
		Object last = game.bonuses.isEmpty() ? null : game.bonuses.lastElement();
		// Four pixels left of the trapped enemy is close enough to touch it.
		game.playerX = walker.xPos - 4;
		Phone.step(1);
		assertFalse(game.enemies.contains(walker));
		Bonus bonus = (Bonus)game.bonuses.lastElement();
		assertNotEquals(last, bonus);
		// Bonus.update drops 3 px a frame until a platform tile, then snaps to the top of that
		// row, which here is y 120.
		for (int i = 0; i < 30 && !bonus.collectible; i++) {
			Phone.step(1);
		}
		assertTrue(bonus.collectible);
		assertEquals(120, bonus.y);
		// Touching the landed bonus removes it and raises the score.
		game.playerX = bonus.x - 4;
		Phone.step(1);
		assertFalse(game.bonuses.contains(bonus));
		assertTrue(game.score > score);
	}

	/**
	 * Fires one shot from 30 px to the left and waits up to 30 frames for the enemy to leave the
	 * list.
	 */
	void popWithABubble(Enemy enemy) {
		Phone.standAt(enemy.xPos - 30);
		Phone.hold('5', 1);
		for (int i = 0; i < 30 && game.enemies.contains(enemy); i++) {
			Phone.step(1);
		}
		assertFalse(game.enemies.contains(enemy));
	}

	@Test
	public void theExitOpensWithTheKeyOnceBubblesBeatEveryLittleEnemy() throws Exception {
		assertEquals(2, game.enemiesLeft);
		Phone.standAt(366);
		// Reaching the exit at x 366 without the key shows the key popup.
		assertEquals(game.needKeyText, game.popupText);
		Phone.standAt(286);
		assertTrue(game.hasKey);
		// Cleared so the next check sees a text set afresh.
		game.popupText = "";
		Phone.standAt(366);
		assertEquals(game.enemiesLeftText, game.popupText);
		this.popWithABubble(this.enemy(0));
		this.popWithABubble(this.enemy(0));
		assertEquals(0, game.enemiesLeft);
		Phone.standAt(366);
		// A real 2.1 s pause comes before the two frames that must find level 2.
		Thread.sleep(2100);
		Phone.step(2);
		assertEquals(2, game.currentLevel);
	}

	@Test
	public void pickUpsCountAndZeroCyclesTheWeaponsWhoseAmmoDropsAndRefills() {
		int lives = game.lives;
		// Twenty-five frames right pass over the level's pick-ups, and four more let the last ones
		// be taken.
		Phone.hold('6', 25);
		Phone.step(4);
		assertEquals(2, game.diamonds);
		assertEquals(lives + 1, game.lives);
		assertEquals(10, game.ammo[1]);
		assertEquals(10, game.ammo[3]);
		// Weapons 1 and 3 get 10 shots each; weapon 2 is filled to Shot.maxAmmo[2], which is 5.
		assertEquals(Shot.maxAmmo[2], game.ammo[2]);
		assertTrue(game.bubbleOwned[4]);
		// Each 0 moves to the next weapon, 1 to 4, and the fifth press wraps to 0.
		for (int weapon = 1; weapon <= 4; weapon++) {
			Phone.hold('0', 1);
			assertEquals(weapon, game.weaponIndex);
		}
		Phone.hold('0', 1);
		assertEquals(0, game.weaponIndex);
		Phone.hold('0', 1);
		Phone.hold('5', 1);
		Phone.step(1);
		// One shot of weapon 1 takes its ammo from 10 to 9.
		assertEquals(9, game.ammo[1]);
		Phone.hold('0', 1);
		Phone.step(10);
		Phone.hold('5', 1);
		Phone.step(1);
		// A weapon 2 shot takes its ammo from 5 to 4, and 16 frames later it is back to 5.
		assertEquals(Shot.maxAmmo[2] - 1, game.ammo[2]);
		Phone.step(16);
		assertEquals(Shot.maxAmmo[2], game.ammo[2]);
	}

	@Test
	public void aCheckpointShowsItsPopupAndTheNextLifeStartsThere() {
		Phone.standAt(126);
		assertEquals(game.checkpointText, game.popupText);
		// Touching the checkpoint stores its position in the savex setting.
		assertEquals("13", game.app.readSetting("savex"));
		Phone.standAt(150);
		Phone.hold('6', 2);
		Phone.step(20);
		// After dying on the spikes, the next life starts at x 130 instead of the level start at
		// 30.
		assertEquals(130, game.playerX);
	}

	@Test
	public void aSpringThrowsThePlayerHigh() {
		this.enemy(4).xPos = 263;
		Phone.standAt(222);
		Phone.hold('6', 2);
		// top keeps the smallest y seen; y grows downward, so a top below 41 means more than 80 px
		// above the floor at 121.
		int top = game.playerY;
		for (int i = 0; i < 10; i++) {
			Phone.step(1);
			top = Math.min(top, game.playerY);
		}
		assertTrue(top < 121 - 80);
	}

	@Test
	public void aMovingPlatformCarriesThePlayer() {
		MovingPlatform platform = (MovingPlatform)game.platforms.elementAt(0);
		game.playerX = platform.x + platform.w / 2 - 4;
		game.playerY = platform.y - 6;
		game.velY = 0;
		for (int i = 0; i < 5 && !game.onPlatform; i++) {
			Phone.step(1);
		}
		assertTrue(game.onPlatform);
		int playerX = game.playerX;
		int platformX = platform.x;
		Phone.step(3);
		assertNotEquals(playerX, game.playerX);
		// While on the platform, the player moves by the same x as the platform and stays one
		// pixel below its top y.
		assertEquals(platform.x - platformX, game.playerX - playerX);
		assertEquals(platform.y + 1, game.playerY);
	}

	@Test
	public void theHiddenKeySequenceSkipsALevel() {
		Phone.skipLevel();
		assertEquals(2, game.currentLevel);
	}

	void toTheScoreTable() throws Exception {
		Phone.runLoop();
		// runLoop runs the game thread again, which ends the game and shows the score table form
		// in state 3.
		Phone.waitFor("the score table", () -> game.getGameState() == 3 && game.getCurrentDisplayable() instanceof javax.microedition.lcdui.Form);
		assertTrue(((javax.microedition.lcdui.StringItem)((javax.microedition.lcdui.Form)game.getCurrentDisplayable()).get(0)).getText().contains("Player " + game.score));
		game.commandAction(game.backCommand, game.getCurrentDisplayable());
		Phone.waitFor("the menu", () -> game.getCurrentDisplayable() == game.mainMenu);
	}

	@Test
	public void losingTheLastLifeShowsGameOverAndAKeyEndsTheGame() throws Exception {
		// With no lives left, the next death takes lives to -1 and shows the game-over screen.
		game.lives = 0;
		game.score = 123;
		Phone.standAt(150);
		Phone.hold('6', 2);
		Phone.step(20);
		assertTrue(game.deathShown);
		assertEquals(-1, game.lives);
		Phone.hold('5', 1);
		Phone.step(1);
		assertTrue(BubbleBoostCanvas.exiting);
		this.toTheScoreTable();
	}

	@Test
	public void theBossTakesFireHitsDiesAndTheEndingPrizeAndScoresFollow() throws Exception {
		// Ten skips from level 1 end on level 11's story page 0; one 5 then starts the level.
		for (int level = 2; level <= 11; level++) {
			Phone.skipLevel();
		}
		assertEquals(0, game.introStep);
		Phone.step(16);
		Phone.hold('5', 1);
		Phone.step(2);
		assertEquals(11, game.currentLevel);
		Enemy boss = (Enemy)game.enemies.elementAt(0);
		assertEquals(11, boss.type);
		// Walking right 22 frames collects 30 ammo for weapon 3.
		Phone.hold('6', 22);
		Phone.step(4);
		assertEquals(30, game.ammo[3]);
		Phone.hold('0', 1);
		assertEquals(3, game.weaponIndex);
		// Enough lives that deaths during the fight never end the game.
		game.lives = 99;
		for (int i = 0; i < 600 && boss.health > 0; i++) {
			// Every fifth frame, unless playerAnim is 5, selects weapon 3 again, stands 36 px left
			// of the boss and fires; 600 frames at most.
			if (game.playerAnim != 5 && i % 5 == 0) {
				while (game.weaponIndex != 3) {
					Phone.hold('0', 1);
				}
				Phone.standAt(boss.xPos - 36);
				Phone.hold('5', 1);
			}
			Phone.step(1);
		}
		assertEquals(0, boss.health);
		assertTrue(boss.bonusSpawned);
		// Up to 40 frames for the game to move on to level index 12, a story page.
		for (int i = 0; i < 40 && game.levelIndex == 11; i++) {
			Phone.step(1);
		}
		assertEquals(12, game.levelIndex);
		assertEquals(0, game.introStep);
		// Deleted first, so the check below finds a prize file written by this win.
		new java.io.File("target/phone/sounds/poly/BubbleBoost.mid").delete();
		Phone.step(16);
		Phone.hold('5', 1);
		assertTrue(game.gameWon);
		Phone.step(1);
		assertTrue(game.alert.getString().startsWith("You won!"));
		// Either the melody or the picture under target/phone must have been written with some
		// content.
		assertTrue(new java.io.File("target/phone/sounds/poly/BubbleBoost.mid").length() > 0 || new java.io.File("target/phone/pictures/BubbleBoost3.jpg").length() > 0);
		Phone.hold('5', 1);
		Phone.step(1);
		this.toTheScoreTable();
	}
}
