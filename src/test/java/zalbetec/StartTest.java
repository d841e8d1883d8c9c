/*
 * Goes from the logo to the title menu and checks its three entries, with load disabled while no
 * save exists. SOFT leaves the top menu in place, and one DOWN lands on index 2 because the
 * disabled entry is skipped. FIRE there ends the MIDlet.
 */
package zalbetec;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

	@Test
	public void logoThenTitleMenuThenExit() {
		Menu menu = Phone.toTitleMenu();
		assertEquals(3, menu.count);
		assertTrue(menu.enabled[0]);
		assertFalse("no save yet, so load game is disabled", menu.enabled[1]);

		Phone.press(Phone.SOFT);
		Phone.press(Phone.DOWN);
		assertEquals("back keeps the top menu; the cursor skips the disabled load entry", 2, menu.selected);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Master.instance);
		assertNotSame(Master.instance, MIDletBridge.getCurrentMIDlet());
	}
}
