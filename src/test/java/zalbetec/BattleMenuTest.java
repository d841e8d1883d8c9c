/*
 * Works through the battle's main menu entries in turn: a save whose record store is deleted, the
 * vibration toggle, exit then cancel, and surrender.
 */
package zalbetec;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class BattleMenuTest {

	@Test
	public void failedSaveVibraTogglesExitCancelReturnsAndSurrenderLeavesForTheMap() throws Exception {
		GameScreen battle = Battle.start(0, 0, 0, 1);
		Battle.toPlayerPhase();
		Menu menu = battle.mainMenu;

		// With its record gone the save cannot be written: it says so and closes the store again.
		RecordStore.deleteRecordStore("ZalbeTecSave");
		Battle.mainMenu("save");
		Battle.waitState(22);
		assertEquals("save failed", battle.windowText[2]);
		// Deleting the store again leaves no saved record, which is why load stays disabled below.
		RecordStore.deleteRecordStore("ZalbeTecSave");

		Battle.mainMenu("vibra:on");
		assertFalse(Master.vibraOn);
		assertEquals("vibra:off", menu.labels[3]);
		assertFalse("nothing was saved: load stays disabled", menu.enabled[1]);
		// SOFT backs out of the menu before the next entry is chosen.
		Phone.press(Phone.SOFT);

		Battle.mainMenu("exit");
		Battle.choose("cancel");
		Battle.waitState(4);
		assertSame("cancel: the battle goes on", battle, Master.gameScreen);

		// Surrender returns to the map without winning the node, and the unit goes back to the
		// roster, unlike in a loss.
		Battle.mainMenu("surrender");
		Phone.waitFor("the campaign map", () -> Phone.shows(Master.menuScreen));
		assertFalse("the node is not won", CampaignScreen.owned[0]);
		assertEquals("the units come back", 1, CampaignScreen.unitCounts[0]);
	}
}
