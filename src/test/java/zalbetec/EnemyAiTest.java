/*
 * Stages one enemy phase in the level-3 battle. Each enemy is placed where a different rule
 * decides its move, the player rests all units, and the test checks where each enemy went and whom
 * it hit.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One enemy phase on level 4's map (map3), units stood where each rule decides. */
public class EnemyAiTest {

	/**
	 * Distance in tile steps along rows and columns, with no diagonals.
	 */
	static int distance(BattleUnit a, BattleUnit b) {
		return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
	}

	@Test
	public void weakRetreatInRangeMoveAndStrikeRangedStrikeAwakeApproachAsleepHold() {
		Battle.start(3, 0, 0, 3);
		Battle.toPlayerPhase();
		BattleUnit weak = Battle.at(10, 3), bazooka = Battle.at(11, 5), jeep = Battle.at(10, 8),
				asleep = Battle.at(12, 10), artillery = Battle.at(11, 12);
		assertEquals(11, artillery.kind);
		BattleUnit near = Battle.at(0, 5), ranged = Battle.at(0, 6);
		Battle.place(weak, 13, 0);
		Battle.place(bazooka, 6, 1);
		Battle.place(near, 3, 1);
		Battle.place(artillery, 6, 12);
		Battle.place(ranged, 3, 12);
		Battle.place(jeep, 13, 7);
		Battle.place(asleep, 13, 13);
		// At 10 hp the weak unit retreats: healing a fifth of 130, which is 26, brings it to 36
		// while it stays in column 13.
		weak.hp = 10;
		weak.nextHp = 10;
		// Accuracy 100 makes sure the artillery's strike on the unit three tiles away at (3, 12)
		// lands.
		artillery.accuracy = 100;

		Battle.command(0, 7, "rest all");
		Battle.throughEnemyPhase();

		assertEquals("retreat: a fifth of 130 healed", 36, weak.hp);
		assertEquals(13, weak.tileX);
		assertTrue("the bazooka moved", bazooka.tileX != 6 || bazooka.tileY != 1);
		assertEquals("and struck from two tiles away", 2, distance(bazooka, near));
		assertEquals("the artillery struck without moving", 6, artillery.tileX);
		assertTrue(ranged.nextHp < ranged.maxHp);
		// The jeep starts at column 13, so any column below 13 means it moved toward the player's
		// units.
		assertTrue("the awake jeep approaches", jeep.tileX < 13);
		assertEquals("the sleeping tank holds", 13, asleep.tileX);
		assertEquals(13, asleep.tileY);
	}
}
