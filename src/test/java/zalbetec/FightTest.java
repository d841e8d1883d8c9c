/*
 * Checks that the campaign map refuses a fight with no units, then buys one infantry and checks
 * the battle it opens. A refusal counts as exactly one more vibration on the DeviceControl stub.
 * The battle is the first level's 12 by 12 map with one player infantry (kind 0) at (0, 4) and
 * three enemies, including a kind 7 at (9, 4).
 */
package zalbetec;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest {

	@Test
	public void fightOnTheMapStartsTheBattleOfTheSelectedNode() {
		CampaignScreen map = Phone.toCampaign(0);
		int vibrations = DeviceControl.vibraCount;
		Phone.press(Phone.SOFT);
		assertEquals("no units: the fight is refused", vibrations + 1, DeviceControl.vibraCount);

		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Phone.press(Phone.FIRE); // an infantry
		Phone.press(Phone.SOFT);
		Phone.press(Phone.SOFT);
		Phone.press(Phone.SOFT); // fight
		// The transition flag is set as soon as the key is handled, but the battle screen shows
		// only later, hence the wait.
		assertTrue(map.transitioning);

		Phone.waitFor("the battle", () -> Phone.shows(Master.gameScreen));
		assertEquals(0, Master.level);
		assertEquals("map0 is 12 by 12", 12, GameScreen.mapWidth);
		assertEquals(12, GameScreen.mapHeight);
		assertEquals(1, BattleUnit.playerCount);
		assertEquals(0, BattleUnit.playerUnits[0].kind);
		assertEquals("the first level's enemies from char.bin", 3, BattleUnit.enemyCount);
		assertEquals("the other side's infantry", 7, Battle.at(9, 4).kind);
		assertEquals(0, BattleUnit.playerUnits[0].tileX);
		// With mapHeight 12, the row is 12 / 2 - 2 = 4.
		assertEquals("deployed from row mapHeight / 2 - 2", 4, BattleUnit.playerUnits[0].tileY);
	}
}
