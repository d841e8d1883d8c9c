/*
 * Follows one full day of a battle: the tips banner, the player phase, a rest-all command, the
 * enemy phase, and the next day's banner.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BattleTurnsTest {

	@Test
	public void tipsThenPlayerPhaseThenEnemyPhaseThenTheNextDay() {
		GameScreen battle = Battle.start(0, 0, 0, 2);
		Battle.waitState(11);
		assertFalse(GameScreen.playerPhase);
		// In state 11 the tips window is up, 120 pixels wide, while playerPhase is still false.
		assertNotNull("the first level opens with the tips window", battle.windows[2]);
		assertEquals(120, battle.windowWidth[2]);

		Battle.toPlayerPhase();
		// By the first player phase dayNumber already reads 2, and the tips window is marked
		// closed.
		assertEquals(2, GameScreen.dayNumber);
		assertTrue(battle.windowClosed[2]);

		Battle.command(0, 4, "rest all");
		Phone.waitFor("the enemy phase", () -> !GameScreen.playerPhase);
		assertTrue(BattleUnit.playerUnits[0].acted && BattleUnit.playerUnits[1].acted);

		// A state-20 message may come up first, and FIRE clears it; the wait ends once state 11
		// shows the banner text.
		Phone.waitFor("the day banner", () -> {
			if (Battle.state() == 20) {
				Phone.press(Phone.FIRE); // an item dropped at the turn's end
			}
			return Battle.state() == 11 && battle.windowText[2] != null;
		});
		assertEquals("day 2", battle.windowText[2]);
		for (int i = 0; i < BattleUnit.enemyCount; i++) {
			assertTrue("every enemy has had its turn", BattleUnit.enemyUnits[i].acted);
		}
		Phone.waitFor("the next player phase", () -> Battle.state() == 4 && GameScreen.playerPhase);
		// After the banner closes, dayNumber reads 3, the acted flag is cleared and the banner
		// text is gone.
		assertEquals(3, GameScreen.dayNumber);
		assertFalse("units may act again", BattleUnit.playerUnits[0].acted);
		assertNull(battle.windowText[2]);
	}
}
