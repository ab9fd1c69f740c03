/*
 * Checks level reading, hidden, bubble and block-bubble tiles, sprite timing and overlap, and the
 * saving of the prize melody. Before each test Phone loads level 1 afresh and game takes the new
 * canvas. Cells are indexed row × 40 + column, with 10-pixel cells, as the shot cell formula
 * shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	static BubbleBoostCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void level1() throws Exception {
		Phone.playLevel1();
		game = Phone.canvas;
	}

	@Test
	public void theLevelReaderPlacesMarkersEnemiesPlatformsAndHiddenBlocks() {
		// A map 400 wide and 140 high is 40 × 14 cells of 10 pixels, and startX 30 is column 3,
		// the start cell that is emptied.
		assertEquals(40, game.mapCols);
		assertEquals(400, game.mapWidth);
		assertEquals(140, game.mapHeight);
		assertEquals(30, game.startX);
		assertEquals(120, game.startY);
		assertEquals(0, game.levelCells[11 * 40 + 3]);
		assertEquals(3, game.enemies.size());
		// Three enemies are placed but enemiesLeft is 2, so the count is not the size of the list.
		assertEquals(2, game.enemiesLeft);
		assertEquals(250, ((Enemy)game.enemies.elementAt(0)).startX);
		assertEquals(1, game.platforms.size());
		assertEquals(-91, game.levelCells[9 * 40 + 15]);
		assertEquals(-91, game.levelCells[9 * 40 + 18]);
		// The hidden block at row 8, column 25 shows no tile yet and is marked only by flag 2.
		assertEquals(0, game.levelCells[8 * 40 + 25]);
		assertEquals(2, game.levelFlags[8 * 40 + 25]);
		assertEquals(187, ((TiledLayer)game.levelLayer).getCell(37, 11));
		for (int level = 2; level <= 11; level++) {
			game.loadLevel(level);
			assertTrue(game.mapWidth > 130 && game.mapHeight > game.floorY);
			for (int i = 0; i < game.enemies.size(); i++) {
				assertEquals(level == 11, ((Enemy)game.enemies.elementAt(i)).type == 11);
			}
			assertEquals(level == 11 ? 0 : 2, game.enemiesLeft);
		}
	}

	@Test
	public void aHeadBumpOpensAHiddenBlockThatTurnsSolid() {
		((Enemy)game.enemies.elementAt(0)).xPos = 226;
		Phone.standAt(246);
		Phone.hold('2', 2);
		Phone.step(6);
		assertEquals(0, game.levelFlags[8 * 40 + 25]);
		Phone.step(10);
		assertEquals(32, game.levelCells[8 * 40 + 25]);
	}

	@Test
	public void aBubbleTileCrumblesUnderThePlayer() {
		Phone.standAt(206);
		Phone.step(8);
		assertEquals(0, game.levelCells[12 * 40 + 21]);
	}

	@Test
	public void aBlockBubbleStandsAsATileForAWhileThenPops() {
		Phone.hold('6', 25);
		Phone.step(4);
		Phone.hold('0', 1);
		Phone.hold('0', 1);
		assertEquals(2, game.weaponIndex);
		Phone.hold('5', 1);
		Phone.step(14);
		Shot shot = (Shot)game.shots.elementAt(0);
		int cell = shot.y / 10 * 40 + shot.x / 10;
		// While the bubble stands as a tile, its cell carries flag 1 and its sprite is hidden.
		// After 120 steps the flag is back to 0 and the shot is gone.
		assertEquals(1, game.levelFlags[cell]);
		assertFalse(game.getListItem(game.shotListId, 0).isVisible());
		Phone.step(120);
		assertEquals(0, game.levelFlags[cell]);
		assertTrue(game.shots.isEmpty());
	}

	@Test
	public void spritesPlayOnceOrLoopAndOnlyVisibleOnesOverlap() {
		AnimatedSprite dust = new AnimatedSprite(game.dustSprite);
		dust.setSequence(0);
		// The dust sequence is not finished after 200 but is finished after 300 in all. The walker
		// loops, so it is still not finished after 10000.
		dust.update(200);
		assertFalse(dust.isFinished());
		dust.update(100);
		assertTrue(dust.isFinished());
		AnimatedSprite walker = new AnimatedSprite(game.enemySprites[0]);
		walker.setSequence(0);
		walker.update(10000);
		assertFalse(walker.isFinished());
		assertEquals(67, walker.getFrameCount());
		AnimatedSprite other = new AnimatedSprite(walker);
		walker.setPosition(100, 100);
		other.setPosition(111, 100);
		assertTrue(walker.overlaps(other, true));
		other.setPosition(112, 100);
		assertFalse(walker.overlaps(other, true));
		other.setPosition(111, 100);
		other.setVisible(false);
		assertFalse(walker.overlaps(other, true));
	}

	@Test
	public void thePrizeMelodyIsSavedOnceAndNotOverwritten() throws Exception {
		java.io.File melody = new java.io.File("target/phone/sounds/poly/BubbleBoost.mid");
		// Deleting the file makes saveAssets write resource 192 in full. Once the file is cut to
		// one byte, a second call leaves it as it is.
		melody.delete();
		game.saveAssets(0);
		assertEquals(GameApp.readResource(192).length, melody.length());
		java.nio.file.Files.write(melody.toPath(), new byte[] { 1 });
		game.saveAssets(0);
		assertEquals(1, melody.length());
	}
}
