/*
 * Saves a battle into MicroEmulator's file-backed record store, exits the MIDlet and starts the
 * game again. The statics that this class loader keeps are cleared first, so only what was read
 * from disk can satisfy the checks. Loading from the title menu must then bring back the level,
 * rank, cash, unit counts, the jeep at (2, 2) and the vibra setting.
 */
package zalbetec;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The save in the emulator's file record store, across an exit and a new start of the game. */
public class PersistenceTest {

	@Test
	public void aSaveSurvivesARestartAndLoadsFromTheTitle() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// A fresh temporary directory becomes user.home for this run, before the phone starts with
		// the "file" store.
		System.setProperty("user.home", home.getPath());
		Phone.recordStore = "file";
		Battle.start(2, 1, 7, 1, 9, 1);
		Battle.toPlayerPhase();
		BattleUnit jeep = Battle.at(0, 6);
		assertEquals(9, jeep.kind);
		Battle.place(jeep, 2, 2);
		CampaignScreen.cash = 345;
		// Choosing "vibra:on" switches vibration off; SOFT then closes the menu before it is
		// opened again to save.
		Battle.mainMenu("vibra:on");
		Phone.press(Phone.SOFT);
		Battle.mainMenu("save");
		Battle.waitState(22);

		Master first = Master.instance;
		Battle.mainMenu("exit");
		Battle.choose("ok");
		Phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != first);

		// What a new start of the phone has: nothing but the record store on disk.
		Master.saveLoaded = false;
		Master.saveData = null;
		CampaignScreen.rank = 0;
		Master.vibraOn = true;
		Menu title = Phone.toTitleMenu();
		assertNotSame(first, Master.instance);
		assertTrue("a save exists: load game is enabled", title.enabled[1]);
		assertFalse("the vibra setting was saved", Master.vibraOn);
		// DOWN moves onto the load game entry, which is now enabled, and FIRE chooses it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the saved battle", () -> Phone.shows(Master.gameScreen));

		assertEquals(2, Master.level);
		assertEquals(1, CampaignScreen.rank);
		assertEquals(345, CampaignScreen.cash);
		assertEquals(9, Battle.at(2, 2).kind);
		assertEquals(1, CampaignScreen.unitCounts[7]);
		assertFalse(Battle.at(2, 2).acted);
	}
}
