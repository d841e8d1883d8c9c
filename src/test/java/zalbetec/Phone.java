package zalbetec;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs zalbetec.Master in MicroEmulator with no window, as a player starts it, and presses its
 * keys. The MIDlet's classes stay in this class loader, so a test reads the game's statics.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7,
			KEY_7 = 55;

	private Phone() {
	}

	/** "memory", or "file" for the record store on disk that a restart reads again. */
	static String recordStore = "memory";

	static void start() {
		Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system", "zalbetec.Master"});
		waitFor("the logo", () -> Master.level == -2 && shows(Master.splashScreen));
	}

	/** True once the phone's display shows this screen. */
	static boolean shows(Object screen) {
		return screen != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == screen;
	}

	/** Presses a key on the screen the phone shows, and returns once the game has handled it. */
	static void press(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		((BaseScreen) display.getCurrent()).keyPressed(code);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static Object get(Object target, String name) {
		try {
			Class c = target instanceof Class ? (Class) target : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the game and waits on the title menu, ready for keys. */
	static Menu toTitleMenu() {
		start();
		press(FIRE);
		waitFor("the title menu", () -> Master.level == -1 && shows(Master.splashScreen)
				&& Boolean.TRUE.equals(get(Master.splashScreen, "menuReady")));
		return (Menu) get(Master.splashScreen, "currentMenu");
	}

	/** Starts a new game for a side (0 or 1), waits for its story screen and returns it. */
	static TitleScreen toStory(int side) {
		toTitleMenu();
		press(FIRE);
		if (side == 1) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the story", () -> Master.level == side && shows(Master.splashScreen));
		return Master.splashScreen;
	}

	/** Reads a story through with keys, as a player does, until the campaign map shows. */
	static CampaignScreen toCampaign(int side) {
		readThrough(toStory(side), "the campaign map", () -> shows(Master.menuScreen));
		return Master.menuScreen;
	}

	/** Presses a key on a story screen now and then, as a reader does, until the next screen shows. */
	static void readThrough(TitleScreen story, String next, BooleanSupplier shown) {
		long end = System.currentTimeMillis() + 60000;
		while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
			story.keyPressed(FIRE);
			pause(300);
		}
		waitFor(next, shown);
	}
}
