/*
 * Runs its tests on one campaign map, reached once through the title and the story, so cash, slots
 * and owned units carry over between tests. Each buy or sell test reads the cash and slots it
 * starts from rather than assuming fixed values. Each one closes its menus with two SOFT presses,
 * so the next test starts from the bare map.
 */
package zalbetec;

import com.nokia.mid.ui.DeviceControl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The campaign map of a new game for the first side, reached through the title and the story. */
public class CampaignTest {

	/**
	 * Set once in newGame and shared by every test in the class.
	 */
	static CampaignScreen map;

	@BeforeClass
	public static void newGame() {
		map = Phone.toCampaign(0);
	}

	static Menu menu(String name) {
		return (Menu) Phone.get(map, name);
	}

	@Test
	public void cursorStaysOnTheOnlyReachableNodeAndVibrates() {
		// A new campaign can reach only node 0, so RIGHT and UP both find nothing, vibrate once
		// each, and leave node 0 selected.
		assertEquals(1, map.reachableCount);
		assertEquals(0, map.reachable[0]);
		int vibrations = DeviceControl.vibraCount;
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		assertEquals(vibrations + 2, DeviceControl.vibraCount);
		assertEquals(0, Phone.get(map, "selected"));
	}

	@Test
	public void buyListsTheSidesUnitsAndTakesCashAndASlot() {
		int cash = CampaignScreen.cash, slots = CampaignScreen.slotCount;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Menu buy = menu("buyMenu");
		// Seven entries for the first side, from infantry at $100 to the commander at $2500, which
		// the current cash cannot cover.
		assertEquals(7, buy.count);
		assertTrue(buy.labels[0].startsWith("infantry") && buy.labels[0].endsWith("$100"));
		assertTrue(buy.labels[6].startsWith("commander") && buy.labels[6].endsWith("$2500"));
		assertFalse("a commander costs more than the cash", buy.enabled[6]);

		// Two FIRE presses buy two infantry at 100 each, and each uses one slot.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(cash - 200, CampaignScreen.cash);
		assertEquals(slots + 2, CampaignScreen.slotCount);
		assertEquals(2, CampaignScreen.unitCounts[0]);

		Phone.press(Phone.SOFT);
		Phone.press(Phone.SOFT);
		assertNull(menu("buyMenu"));
	}

	@Test
	public void sellRefundsTwoThirdsOfThePrice() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Menu buy = menu("buyMenu");
		// Two DOWN presses move the selection from index 0 to index 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, buy.selected);
		Phone.press(Phone.FIRE); // a jeep, 250
		Phone.press(Phone.SOFT);
		int cash = CampaignScreen.cash, slots = CampaignScreen.slotCount;

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // sell
		Menu sell = menu("sellMenu");
		assertTrue(sell.labels[2].endsWith("x1"));
		// Presses DOWN until index 2 is selected, at most seven times, one for each entry.
		for (int i = 0; i < 7 && sell.selected != 2; i++) {
			Phone.press(Phone.DOWN);
		}
		// The refund is two thirds of 250, which is 166 after integer division.
		assertEquals("$166", menu("priceLabel").labels[0]);
		Phone.press(Phone.FIRE);
		assertEquals(cash + 166, CampaignScreen.cash);
		assertEquals(slots - 1, CampaignScreen.slotCount);
		// Selling the only jeep frees one slot and disables its entry.
		assertFalse("no jeep left to sell", sell.enabled[2]);

		Phone.press(Phone.SOFT);
		Phone.press(Phone.SOFT);
		assertNull(menu("sellMenu"));
	}
}
