/*
 * Starts a two-unit battle on level 8 and strikes all eight enemies down in two groups of four. A
 * FIRE press in state 2 then passes to the ending screen, where Master.level is 2 and the story
 * lines read "Victory" and "The valley is free". Reading through with keys ends on the logo, where
 * Master.level is -2.
 */
package zalbetec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FinalNodeTest {

	@Test
	public void winningTheFinalNodeShowsTheSidesEndingThenTheLogo() {
		Battle.start(8, 0, 6, 2);
		Battle.toPlayerPhase();
		assertEquals("deployed from tile (11, 12)", BattleUnit.playerUnits[0], Battle.at(11, 12));
		assertEquals(8, BattleUnit.enemyCount);
		// A copy keeps the eight enemies in hand as they were before any strike, so each group can
		// be named by index.
		BattleUnit[] enemies = BattleUnit.enemyUnits.clone();
		BattleUnit first = Battle.at(11, 12), second = Battle.at(11, 13);
		Battle.strike(first, new BattleUnit[] {enemies[0], enemies[1], enemies[2], enemies[3]}, 3, 14);
		Battle.strike(second, new BattleUnit[] {enemies[4], enemies[5], enemies[6], enemies[7]}, 9, 14);

		Battle.waitState(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the ending", () -> Master.level == 2 && Phone.shows(Master.splashScreen));
		TitleScreen story = Master.splashScreen;
		assertEquals("Victory", Phone.get(story, "firstLine"));
		assertEquals("The valley is free", Phone.get(story, "secondLine"));
		Phone.readThrough(story, "the logo", () -> Master.level == -2 && Phone.shows(Master.splashScreen));
	}
}
