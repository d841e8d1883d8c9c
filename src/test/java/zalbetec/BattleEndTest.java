/*
 * Wins level 0 and follows the result back to the campaign map, checking the node, the kill count,
 * the spoils and which nodes become reachable next.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleEndTest {

	@Test
	public void winMarksTheNodeOwnedAndReturnsToTheCampaignMap() {
		GameScreen battle = Battle.start(0, 0, 6, 1);
		Battle.toPlayerPhase();
		BattleUnit[] enemies = {BattleUnit.enemyUnits[0], BattleUnit.enemyUnits[1], BattleUnit.enemyUnits[2]};
		// One commander, kind 6, strikes three enemies that strike has placed in a cross around
		// (6, 2), each left at 1 hp with no defense.
		Battle.strike(Battle.at(0, 4), enemies, 6, 2);

		Battle.waitState(2);
		assertEquals(0, BattleUnit.enemyCount);
		assertTrue(CampaignScreen.owned[0]);
		assertEquals(3, battle.unitsKilled);
		// Cash starts at 600, and each of the three kills pays at least 10.
		assertTrue("spoils for each kill", CampaignScreen.cash >= 600 + 3 * 10);
		assertTrue("the result window", battle.windows[2] != null && battle.tiledBackdrop);

		Phone.press(Phone.FIRE);
		Phone.waitFor("the campaign map", () -> Phone.shows(Master.menuScreen));
		CampaignScreen map = Master.menuScreen;
		assertEquals("the owned node's neighbours are the targets now", 2, map.reachableCount);
		assertEquals(1, map.reachable[0]);
		assertEquals(2, map.reachable[1]);
		assertEquals(1, CampaignScreen.unitCounts[6]);
	}
}
