/*
 * Starts a new game for the second side and follows its story screen until the campaign map shows.
 * textMode moves from the first line (0) to the second (1) and then to the scrolling text (2). The
 * scroll stops at a pause and goes on after a key, and a further key leaves for the map. The new
 * campaign begins with 600 cash and no unit slots.
 */
package zalbetec;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

	@Test
	public void secondSideReadsItsStoryThenShowsTheCampaignMap() {
		TitleScreen story = Phone.toStory(1);
		assertEquals(1, CampaignScreen.rank);
		assertEquals("Death Blue", Phone.get(story, "firstLine"));
		Phone.waitFor("the first line to fade in", () -> story.fade > 0);

		// The first line rests, then fades out by itself; a key fades the second one out at once.
		Phone.waitFor("the second line, with no key", () -> ((Integer) Phone.get(story, "textMode")) == 1);
		story.keyPressed(Phone.FIRE);
		Phone.waitFor("the scrolling text", () -> ((Integer) Phone.get(story, "textMode")) == 2);

		// The text's last row keeps its last letter: each glyph of the placeholder font is a block.
		Image text = (Image) Phone.get(story, "textImage");
		int[] row = new int[text.getWidth()];
		// Each text row takes frameHeight + 5 pixels, so this reads the single pixel line two row
		// pitches above the image's bottom.
		text.getRGB(row, 0, row.length, 0, text.getHeight() - 2 * (BaseScreen.font.frameHeight + 5), row.length, 1);
		int opaque = 0;
		for (int pixel : row) {
			// A pixel counts as drawn when its alpha byte, the top 8 bits, is nonzero.
			opaque += (pixel >>> 24) != 0 ? 1 : 0;
		}
		// The line has 27 letters once its spaces are removed, and each block glyph fills
		// frameWidth opaque pixels, so 27 * frameWidth pixels are expected.
		assertEquals("and order returns to the valley.".replace(" ", "").length() * BaseScreen.font.frameWidth, opaque);
		assertTrue((Integer) Phone.get(story, "pauseCount") > 0);
		Phone.waitFor("the pause", () -> Boolean.TRUE.equals(Phone.get(story, "paused")));
		// A menuY above the screen's bottom edge means the menu is on screen during the pause.
		assertTrue(story.menuY < BaseScreen.screenHeight);
		story.keyPressed(Phone.FIRE);
		Phone.waitFor("scrolling again", () -> !Boolean.TRUE.equals(Phone.get(story, "paused")));
		story.keyPressed(Phone.FIRE);

		Phone.waitFor("the campaign map", () -> Phone.shows(Master.menuScreen));
		assertEquals("a new campaign: 600 cash, no units", 600, CampaignScreen.cash);
		assertEquals(0, CampaignScreen.slotCount);
		assertEquals("the hints show on the first campaign screen", 1, Master.level);
	}
}
