/*
 * Saves a first-level battle midway through a turn, changes the live state, then loads from the
 * in-battle main menu. Before the save it hovers an empty tile to show that load is disabled while
 * no save exists. After the load it checks that a new GameScreen and new unit objects carry
 * exactly the saved values: unit positions, hp and acted flags, cash, owned units, experience and
 * the cash bag's tile.
 */
package zalbetec;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SaveLoadTest {

	@Test
	public void loadInBattleBringsBackTheSavedBattle() throws Exception {
		GameScreen battle = Battle.start(0, 0, 0, 2, 1, 1);
		Battle.toPlayerPhase();
		Battle.hover(5, 0);
		Phone.press(Phone.FIRE);
		Battle.waitState(3);
		assertSame(battle.mainMenu, Phone.get(battle, "activeMenu"));
		assertFalse("nothing saved yet: load is disabled", battle.mainMenu.enabled[1]);
		// SOFT closes the main menu so the setup below runs in the normal turn state.
		Phone.press(Phone.SOFT);

		BattleUnit hurt = Battle.at(0, 4), enemy = Battle.at(9, 4);
		Battle.place(hurt, 3, 3);
		hurt.hp = 55;
		// Resting marks the unit at (0, 5) as done before the save, so the load must keep it
		// acted.
		Battle.command(0, 5, "rest");
		enemy.hp = 60;
		GameScreen.cashBag = new AnimatedSprite();
		GameScreen.cashBag.jumpTo(5, 5);
		CampaignScreen.cash = 777;
		CampaignScreen.owned[1] = true;
		CampaignScreen.unitExp[1] = 42;

		Battle.mainMenu("save");
		Battle.waitState(22);
		assertEquals("game saved", battle.windowText[2]);
		RecordStore store = RecordStore.openRecordStore("ZalbeTecSave", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is checked only by its length and by the flag byte at index 8, not field by
		// field.
		assertEquals(306, record.length);
		assertEquals("the saved flag", 1, record[8]);

		// Each change after the save is one that the load has to undo.
		Battle.place(hurt, 4, 4);
		hurt.hp = 5;
		CampaignScreen.cash = 1;
		CampaignScreen.owned[1] = false;
		GameScreen.cashBag = null;
		assertTrue(Battle.mainMenu("load").enabled[1]);
		Phone.waitFor("the loaded battle", () -> Master.gameScreen != battle && Phone.shows(Master.gameScreen));
		Battle.waitState(4);

		assertEquals(0, Master.level);
		assertEquals(2, GameScreen.dayNumber);
		assertTrue(GameScreen.playerPhase);
		assertEquals(777, CampaignScreen.cash);
		assertTrue(CampaignScreen.owned[1]);
		assertEquals(42, CampaignScreen.unitExp[1]);
		assertEquals(3, BattleUnit.playerCount);
		assertEquals(3, BattleUnit.enemyCount);
		BattleUnit back = Battle.at(3, 3);
		// The load builds new units, so the unit at (3, 3) is a different object with the saved
		// kind and hp.
		assertNotSame(hurt, back);
		assertEquals(0, back.kind);
		assertEquals(55, back.hp);
		assertFalse(back.acted);
		assertTrue("the rested unit stays done for the day", Battle.at(0, 5).acted);
		assertEquals(60, Battle.at(9, 4).hp);
		assertEquals(7, Battle.at(9, 4).kind);
		// Nothing is at (4, 4), so the move made after the save is gone.
		assertNull(Battle.at(4, 4));
		assertEquals(5, GameScreen.cashBag.tileX);
		assertEquals(5, GameScreen.cashBag.tileY);
	}
}
