/*
 * Drives a first-level battle through two enemy phases. It checks that no enemy moves on day 2,
 * that afterwards the first two approach while the third holds, and that a forced random draw
 * drops a cash bag on a free flat tile. columns() snapshots each enemy's tileX so that positions
 * from before and after a phase can be compared index by index.
 */
package zalbetec;

import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EnemyPhaseTest {

	static int[] columns() {
		int[] cols = new int[BattleUnit.enemyCount];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = BattleUnit.enemyUnits[i].tileX;
		}
		return cols;
	}

	@Test
	public void enemiesHoldUntilTheyWakeThenApproachAndACashBagMayDrop() {
		Battle.start(0, 0, 0, 1);
		Battle.toPlayerPhase();
		int[] start = columns();

		// No enemy fights on day 2, so the turn's end makes the game's first draw: above 80
		// drops a cash bag.
		long seed = 0;
		// Seeds are tried from 0 upward until a fresh Random's first nextInt, taken as an absolute
		// value mod 100, is above 80. That makes the drop certain instead of a chance.
		while (Math.abs(new Random(seed).nextInt()) % 100 <= 80) {
			seed++;
		}
		Master.random = new Random(seed);
		Battle.command(0, 4, "rest");
		Phone.waitFor("the enemy phase", () -> !GameScreen.playerPhase);
		Battle.waitState(20); // "a cash bag spotted!"
		AnimatedSprite bag = GameScreen.cashBag;
		// The bag keeps at least 3 tiles from every edge; on the first level's 12 by 12 map that
		// is columns and rows 3 to 8.
		assertTrue(bag.tileX >= 3 && bag.tileX <= GameScreen.mapWidth - 4);
		assertTrue(bag.tileY >= 3 && bag.tileY <= GameScreen.mapHeight - 4);
		assertEquals("on flat ground", 1, GameScreen.moveCost[GameScreen.tiles[bag.tileY][bag.tileX]]);
		assertNull("on a free tile", Battle.at(bag.tileX, bag.tileY));
		Battle.throughEnemyPhase();

		assertEquals("day 2: still asleep, nobody moved", start[0], columns()[0]);
		assertEquals(start[1], columns()[1]);
		assertEquals(start[2], columns()[2]);
		// By this point the first enemy has an approachRadius of 24 and the third one of 3, which
		// is why only the first two are expected to move on day 3.
		assertEquals("day 3: the first two wake up", 24, BattleUnit.enemyUnits[0].approachRadius);
		assertEquals(3, BattleUnit.enemyUnits[2].approachRadius);

		Battle.command(0, 4, "rest");
		Battle.throughEnemyPhase();
		int[] now = columns();
		// The player's units stand at column 0, so approaching shows as a lower column than at the
		// start.
		assertTrue("the awake ones approach", now[0] < start[0] && now[1] < start[1]);
		assertEquals("the sleeping one holds", start[2], now[2]);
	}
}
