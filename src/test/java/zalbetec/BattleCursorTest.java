/*
 * Drives a battle with key presses and checks three things: arrows move the cursor, the soft key
 * jumps to another player unit, and key 7 opens an info window. The game changes its state between
 * presses, so each change is awaited with Phone.waitFor rather than asserted at once.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BattleCursorTest {

	@Test
	public void arrowsMoveTheCursorSoftPicksTheNextUnitAndSevenShowsInfo() {
		// Level 0 for side 0, with two units of kind 0 and one of kind 1.
		GameScreen battle = Battle.start(0, 0, 0, 2, 1, 1);
		Battle.toPlayerPhase();
		AnimatedSprite cursor = GameScreen.cursor;
		// A non-zero top-left pixel in the window's frame shows the window has been drawn, not
		// just created.
		Phone.waitFor("the hovered unit's window, drawn", () -> BattleUnit.hovered == Battle.at(0, 4)
				&& battle.windows[0] != null && battle.windows[0].framePixels[0][0] != 0);

		// One step right and one down from (0, 4) lands on (1, 5), an empty tile, so the hover
		// clears and the window slides away.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(1, cursor.tileX);
		assertEquals(5, cursor.tileY);
		Phone.waitFor("no unit under the cursor", () -> BattleUnit.hovered == null);
		Phone.waitFor("the window to slide out", () -> battle.windows[0] == null);

		BattleUnit before = BattleUnit.selected;
		// The soft key picks a player unit other than the one selected before and moves the cursor
		// onto it.
		Phone.press(Phone.SOFT);
		assertNotEquals(before, BattleUnit.selected);
		assertTrue(BattleUnit.selected.player);
		assertEquals(BattleUnit.selected.tileX, cursor.tileX);
		assertEquals(BattleUnit.selected.tileY, cursor.tileY);
		Phone.waitFor("the selected unit hovered", () -> BattleUnit.hovered == BattleUnit.selected);

		Phone.press(Phone.KEY_7);
		Battle.waitState(1);
		// An offset of 0 means the info window has finished sliding in over the tiled backdrop.
		Phone.waitFor("the info window", () -> battle.windows[1] != null && battle.tiledBackdrop
				&& ((int[]) Phone.get(battle, "windowOffsetX"))[1] == 0);
		Phone.press(Phone.FIRE);
		Battle.waitState(4);
		Phone.waitFor("the info window to close", () -> battle.windows[1] == null);
		assertSame(BattleUnit.selected, BattleUnit.hovered);
	}
}
