/*
 * Opens the first unit's menu in a two-unit first-level battle, where only move is enabled with no
 * enemy in range. It moves the unit three tiles right and checks that the grid updates before the
 * walk animates. Once the walk ends, the menu offers attack and stop, and stop marks the unit
 * acted. The second unit then rests from 50 hp to 70.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UnitCommandsTest {

	@Test
	public void moveWalksThePathThenStopRestHeals() {
		GameScreen battle = Battle.start(0, 0, 0, 2);
		Battle.toPlayerPhase();
		BattleUnit unit = Battle.at(0, 4);

		Battle.hover(0, 4);
		Phone.press(Phone.FIRE);
		Battle.waitState(3);
		Menu menu = (Menu) Phone.get(battle, "activeMenu");
		assertEquals("move", menu.labels[0]);
		assertFalse("no enemy in range", menu.enabled[1]);

		Battle.choose("move");
		Battle.waitState(6);
		assertTrue(Battle.inMoveRange(3, 4));
		assertFalse("an infantry moves 3", Battle.inMoveRange(4, 4));
		assertFalse("its own tile is taken", Battle.inMoveRange(0, 4));

		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// The grid is updated at once, before the sprite has moved; the walk starts afterwards,
		// when posX leaves 0.
		assertSame("the grid holds the unit at once", unit, Battle.at(3, 4));
		assertNull(Battle.at(0, 4));
		Phone.waitFor("the walk to begin", () -> unit.posX > 0);
		Battle.waitState(3);
		assertEquals(3, unit.tileX);
		// Three tiles give a posX of 60, which fits 20 pixels per tile.
		assertEquals(60, unit.posX);
		menu = (Menu) Phone.get(battle, "activeMenu");
		assertEquals("attack", menu.labels[0]);
		assertEquals("stop", menu.labels[1]);

		Battle.choose("stop");
		Battle.waitTurnOrEnd();
		assertTrue(unit.acted);

		BattleUnit other = Battle.at(0, 5);
		other.hp = 50;
		other.nextHp = 50;
		Battle.command(0, 5, "rest");
		Phone.waitFor("the rest", () -> other.acted);
		// From 50 hp, a fifth of 100 is 20, which gives 70.
		assertEquals("a fifth of 100 healed", 70, other.hp);
	}
}
