/*
 * Starts a first-level battle with four units, once for both tests. The first test places units
 * around the wall to check the move range, then cancels the move without the unit acting. The
 * second test plants a cash bag and a med kit next to units at (0, 6) and (0, 7) and walks onto
 * them. Both tests share the same statics, and the second one does not touch the tiles the first
 * one moves.
 */
package zalbetec;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Move ranges and pickups on the first level's map (see map0: a wall at (7, 6), cost 2 at (8, 6)). */
public class MoveRulesTest {

	@BeforeClass
	public static void battle() {
		Battle.start(0, 0, 0, 4);
		Battle.toPlayerPhase();
	}

	@Test
	public void rangePaysTileCostsPassesOwnUnitsAndStopsAtWallsAndEnemies() {
		Battle.place(Battle.at(0, 4), 6, 6);
		Battle.place(Battle.at(0, 5), 6, 5);
		Battle.place(BattleUnit.enemyUnits[0], 5, 6);
		Battle.command(6, 6, "move");
		Battle.waitState(6);
		// From (6, 6), the tile (6, 4) is 2 steps away, through the own unit at (6, 5), within an
		// infantry's range of 3.
		assertTrue("through an own unit", Battle.inMoveRange(6, 4));
		assertFalse("not onto it", Battle.inMoveRange(6, 5));
		assertFalse("a wall costs 10", Battle.inMoveRange(7, 6));
		// The cheapest detour is (6, 5) 1, (7, 5) 2, (8, 5) 3, and then the cost-2 tile makes 5,
		// which is over the range of 3.
		assertFalse("cost 2 behind the wall is 5 away", Battle.inMoveRange(8, 6));
		// The three steps are (6, 5), (7, 5), (8, 5), each costing 1.
		assertTrue("three flat tiles", Battle.inMoveRange(8, 5));
		// With (5, 6) blocked, the shortest way round, for example (6, 5), (5, 5), (4, 5), (4, 6),
		// takes 4 steps.
		assertFalse("the enemy blocks the way", Battle.inMoveRange(4, 6));

		Phone.press(Phone.FIRE);
		assertEquals("a tile out of range is refused", 6, Battle.state());
		Phone.press(Phone.SOFT);
		Phone.press(Phone.SOFT);
		// Two SOFT presses leave move mode and then the unit menu, back to state 4, and the unit
		// is still free to act.
		Battle.waitState(4);
		assertFalse(Battle.at(6, 6).acted);
	}

	/** Moves the unit on one tile to another and waits for the pickup's message. */
	static void walkOnto(int col, int row, int toCol, int toRow) {
		Battle.command(col, row, "move");
		Battle.waitState(6);
		Battle.hover(toCol, toRow);
		Phone.press(Phone.FIRE);
		Battle.waitState(20);
	}

	@Test
	public void walkingOntoACashBagOrAMedKitPicksItUp() {
		BattleUnit unit = Battle.at(0, 6), other = Battle.at(0, 7);
		GameScreen.cashBag = new AnimatedSprite();
		GameScreen.cashBag.jumpTo(2, 6);
		int cash = CampaignScreen.cash;
		walkOnto(0, 6, 2, 6);
		assertNull(GameScreen.cashBag);
		// The first level's find ranges over 100 values, from 30 to 129.
		assertTrue("30 to 129 found on the first level", CampaignScreen.cash >= cash + 30 && CampaignScreen.cash <= cash + 129);
		Phone.press(Phone.FIRE);
		Battle.choose("stop");

		// Lowering both hp and nextHp below maxHp makes the med kit's heal visible in nextHp.
		other.hp = 40;
		other.nextHp = 40;
		GameScreen.medKit = new AnimatedSprite();
		GameScreen.medKit.jumpTo(1, 7);
		walkOnto(0, 7, 1, 7);
		assertNull(GameScreen.medKit);
		assertEquals(other.maxHp, other.nextHp);
		Phone.press(Phone.FIRE);
		Battle.choose("stop");
		// Once both units have acted, the turn can pass on.
		Battle.waitTurnOrEnd();
		assertTrue(unit.acted && other.acted);
	}
}
