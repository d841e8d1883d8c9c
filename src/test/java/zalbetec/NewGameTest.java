package zalbetec;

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

		// A key fades each line out; then the text scrolls and pauses for a key.
		story.keyPressed(Phone.FIRE);
		Phone.waitFor("the second line", () -> ((Integer) Phone.get(story, "textMode")) == 1);
		story.keyPressed(Phone.FIRE);
		Phone.waitFor("the scrolling text", () -> ((Integer) Phone.get(story, "textMode")) == 2);
		assertTrue((Integer) Phone.get(story, "scrollLines") > 0);
		Phone.waitFor("the pause", () -> Boolean.TRUE.equals(Phone.get(story, "scrolling")));
		assertTrue(story.menuY < GameScreen2.screenHeight);
		story.keyPressed(Phone.FIRE);
		Phone.waitFor("scrolling again", () -> !Boolean.TRUE.equals(Phone.get(story, "scrolling")));
		story.keyPressed(Phone.FIRE);

		Phone.waitFor("the campaign map", () -> Phone.shows(Master.menuScreen));
		assertEquals("a new campaign: 600 cash, no units", 600, CampaignScreen.cash);
		assertEquals(0, CampaignScreen.slotCount);
		assertEquals("the hints show on the first campaign screen", 1, Master.level);
	}
}
