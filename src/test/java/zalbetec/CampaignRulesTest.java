/*
 * Checks the campaign map's rules one at a time: which nodes the cursor can reach, the limits on
 * buying and selling, and refusing to fight with no units. Each test resets the campaign with
 * initMapData and rank 0, sets only the state it needs, then opens the map with showMap. A refused
 * action shows up as DeviceControl.vibraCount rising by exactly one.
 */
package zalbetec;

import com.nokia.mid.ui.DeviceControl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The campaign rules, each on a map that Master builds from the campaign state it is given. */
public class CampaignRulesTest {

	/**
	 * Runs once before every test in the class, so the phone is past start-up before showMenu is
	 * first called.
	 */
	@BeforeClass
	public static void startPhone() {
		Phone.toTitleMenu();
	}

	/** Shows the campaign map as the end of a story does, for a campaign set up by the caller. */
	static CampaignScreen showMap() {
		Master.instance.showMenu();
		Phone.waitFor("the campaign map", () -> Phone.shows(Master.menuScreen));
		return Master.menuScreen;
	}

	static void newCampaign() {
		CampaignScreen.initMapData();
		// Rank 0 is the first side; sellingUsesTheSecondSidesUnits sets rank 1 afterwards.
		CampaignScreen.rank = 0;
	}

	@Test
	public void cursorMovesAmongTheUnownedNeighboursOfOwnedNodes() {
		newCampaign();
		CampaignScreen.owned[0] = true;
		CampaignScreen.owned[1] = true;
		CampaignScreen map = showMap();
		// With nodes 0 and 1 owned, the targets are nodes 2, 3 and 4, in that order in reachable.
		assertEquals(3, map.reachableCount);
		assertEquals(2, map.reachable[0]);
		assertEquals(3, map.reachable[1]);
		assertEquals(4, map.reachable[2]);

		// UP goes to node 4, then to node 3. At node 3 another UP finds nothing, vibrates once and
		// leaves the selection unchanged; LEFT then reaches node 2.
		Phone.press(Phone.UP);
		assertEquals("the nearest node above", 4, Phone.get(map, "selected"));
		Phone.press(Phone.UP);
		assertEquals(3, Phone.get(map, "selected"));
		int vibrations = DeviceControl.vibraCount;
		Phone.press(Phone.UP);
		assertEquals("nothing reachable above node 3", vibrations + 1, DeviceControl.vibraCount);
		assertEquals(3, Phone.get(map, "selected"));
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.get(map, "selected"));
	}

	@Test
	public void finalNodeIsTheOnlyTargetOnceTheOthersAreOwned() {
		newCampaign();
		// With nodes 0 to 7 all owned, node 8 is the only target and is selected at once.
		for (int i = 0; i < 8; i++) {
			CampaignScreen.owned[i] = true;
		}
		CampaignScreen map = showMap();
		assertEquals(1, map.reachableCount);
		assertEquals(8, map.reachable[0]);
		assertEquals(8, Phone.get(map, "selected"));
	}

	@Test
	public void buyingIsRefusedWithEightSlotsUsed() {
		newCampaign();
		// Eight units of kind 0 use up the slots, so even the first buy entry is disabled.
		CampaignScreen.unitCounts[0] = 8;
		showMap();
		// The first FIRE opens the map's menu, and the second, on its first entry, opens buy.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Menu buy = (Menu) Phone.get(Master.menuScreen, "buyMenu");
		assertFalse(buy.enabled[0]);
		assertTrue("nothing to buy hides the cursor", buy.hideCursor);
		int vibrations = DeviceControl.vibraCount;
		Phone.press(Phone.FIRE);
		assertEquals(vibrations + 1, DeviceControl.vibraCount);
		assertEquals(600, CampaignScreen.cash);
		assertEquals(8, CampaignScreen.unitCounts[0]);
	}

	@Test
	public void buyingIsRefusedPastTheCash() {
		newCampaign();
		// 150 pays for one infantry at 100 but not a bazooka at 200. After one buy, the 50 left is
		// too little for anything, so the cursor hides and a further FIRE changes nothing.
		CampaignScreen.cash = 150;
		showMap();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Menu buy = (Menu) Phone.get(Master.menuScreen, "buyMenu");
		assertTrue(buy.enabled[0]);
		assertFalse("a bazooka costs 200", buy.enabled[1]);
		Phone.press(Phone.FIRE);
		assertEquals(50, CampaignScreen.cash);
		assertTrue("nothing affordable is left", buy.hideCursor);
		Phone.press(Phone.FIRE);
		assertEquals(50, CampaignScreen.cash);
		assertEquals(1, CampaignScreen.unitCounts[0]);
	}

	@Test
	public void sellingWithNothingOwnedVibrates() {
		newCampaign();
		showMap();
		Phone.press(Phone.FIRE);
		// DOWN moves to the second entry, sell.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // sell
		int vibrations = DeviceControl.vibraCount;
		Phone.press(Phone.FIRE);
		assertEquals(vibrations + 1, DeviceControl.vibraCount);
		assertEquals(600, CampaignScreen.cash);
	}

	@Test
	public void sellingUsesTheSecondSidesUnits() {
		newCampaign();
		CampaignScreen.rank = 1;
		// Rank 1 lists a sniper at sell index 6 for kind 13. It refunds two thirds of 2500, which
		// is 1666 after integer division, so cash becomes 2266.
		CampaignScreen.unitCounts[13] = 1;
		showMap();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // sell
		Menu sell = (Menu) Phone.get(Master.menuScreen, "sellMenu");
		assertTrue(sell.labels[6].startsWith("sniper"));
		assertEquals(6, sell.selected);
		Phone.press(Phone.FIRE);
		assertEquals(600 + 2500 * 2 / 3, CampaignScreen.cash);
		assertEquals(0, CampaignScreen.unitCounts[13]);
	}

	@Test
	public void fightIsRefusedWithNoUnits() {
		newCampaign();
		CampaignScreen map = showMap();
		int vibrations = DeviceControl.vibraCount;
		// With no units, SOFT vibrates instead of starting the fight's screen transition.
		Phone.press(Phone.SOFT);
		assertEquals(vibrations + 1, DeviceControl.vibraCount);
		assertFalse(map.transitioning);
	}
}
