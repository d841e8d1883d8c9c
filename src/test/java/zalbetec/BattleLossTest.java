/*
 * Loses level 7 with its only unit, then checks that the unit leaves the roster and that the game
 * goes through the defeat story to the logo.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BattleLossTest {

	@Test
	public void lossShowsTheDefeatStoryThenTheLogo() {
		GameScreen battle = Battle.start(7, 0, 0, 1);
		Battle.toPlayerPhase();
		BattleUnit unit = BattleUnit.playerUnits[0];
		Battle.place(unit, 12, 9); // beside the jeep, in the sniper's range
		unit.hp = 1;
		unit.nextHp = 1;
		// Resting ends the turn with the unit at 1 hp in the enemy's reach, so the enemy phase can
		// finish it and leave no player units.
		Battle.command(12, 9, "rest");

		Battle.waitState(2);
		assertEquals(0, BattleUnit.playerCount);
		assertEquals(1, battle.unitsLost);
		assertFalse(CampaignScreen.owned[7]);
		assertEquals("the lost unit leaves the roster", 0, CampaignScreen.unitCounts[0]);

		Phone.press(Phone.FIRE);
		Phone.waitFor("the defeat story", () -> Master.level == 4 && Phone.shows(Master.splashScreen));
		TitleScreen story = Master.splashScreen;
		assertEquals("Defeat", Phone.get(story, "firstLine"));
		Phone.readThrough(story, "the logo", () -> Master.level == -2 && Phone.shows(Master.splashScreen));
	}
}
