/*
 * Both tests share one level-0 battle, started once with two kind-0 units and one kind-1 unit, so
 * units moved or changed in one test stay that way for the other. attackSeeing records every state
 * the battle passes through during an attack, so a test can check whether state 17, the counter
 * attack, occurred. nextRollHits seeds Master.random so that the next accuracy roll lands.
 */
package zalbetec;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Attacks on the first level: the other side's infantry has 100 hp and defense 10. */
public class CombatRulesTest {

	@BeforeClass
	public static void battle() {
		Battle.start(0, 0, 0, 2, 1, 1);
		Battle.toPlayerPhase();
	}

	/** Attacks and returns the battle states seen until the player may command again. */
	static Set attackSeeing(BattleUnit attacker, BattleUnit target) {
		Set seen = new HashSet();
		Battle.command(attacker.tileX, attacker.tileY, "attack");
		Battle.waitState(7);
		Battle.hover(target.tileX, target.tileY);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the attack to end", () -> {
			seen.add(Battle.state());
			// Requiring state 15 first stops the wait from ending on the player state left over
			// from before the attack played out.
			return seen.contains(15) && Battle.state() == 4 && GameScreen.playerPhase;
		});
		return seen;
	}

	@Test
	public void anAdjacentTargetStrikesBackAndATargetTwoAwayDoesNot() {
		BattleUnit infantry = Battle.at(0, 4), bazooka = BattleUnit.playerUnits[2];
		assertEquals(1, bazooka.kind);
		// Two enemy infantry, taken from their starting tiles.
		BattleUnit first = Battle.at(10, 7), second = Battle.at(9, 9);
		// The infantry stands one tile from the first enemy, within reach of a counter; the
		// bazooka below stands two tiles from the second.
		Battle.place(infantry, 3, 1);
		Battle.place(first, 4, 1);
		Battle.nextRollHits(infantry.accuracy);
		assertTrue("counter attack", attackSeeing(infantry, first).contains(17));
		assertTrue(first.hp < first.maxHp);
		// One hit on an enemy of equal rank raises kind 0's experience from 0 to 1.
		assertEquals("one point of experience per hit on an equal rank", 1, CampaignScreen.unitExp[0]);

		Battle.place(bazooka, 3, 9);
		Battle.place(second, 5, 9);
		assertFalse("no counter from two tiles away", attackSeeing(bazooka, second).contains(17));
		assertTrue(infantry.acted && bazooka.acted);
	}

	@Test
	public void aKillPaysSpoilsAndFullExperiencePromotesTheKind() {
		BattleUnit infantry = Battle.at(0, 5), target = Battle.at(9, 4);
		int cash = CampaignScreen.cash, enemies = BattleUnit.enemyCount;
		// From 99, the kill's experience minus 100 should leave 6, with kind 0 promoted to tier 1.
		CampaignScreen.unitExp[0] = 99;
		Battle.place(infantry, 8, 4);
		target.hp = 1;
		target.nextHp = 1;
		Battle.command(8, 4, "attack");
		Battle.waitState(7);
		Battle.hover(target.tileX, target.tileY);
		// Seeded just before FIRE, so the attack's accuracy roll is a hit.
		Battle.nextRollHits(infantry.accuracy);
		Phone.press(Phone.FIRE);

		Battle.waitState(20); // "infantry promoted!"
		assertEquals(enemies - 1, BattleUnit.enemyCount);
		assertEquals(1, Master.gameScreen.unitsKilled);
		assertTrue("spoils of 10 to 19", CampaignScreen.cash >= cash + 10 && CampaignScreen.cash <= cash + 19);
		assertEquals(1, CampaignScreen.unitTier[0]);
		assertEquals("the kill bonus past 100 carries over", 6, CampaignScreen.unitExp[0]);
		for (int i = 0; i < BattleUnit.playerCount; i++) {
			if (BattleUnit.playerUnits[i].kind == 0) {
				assertEquals(1, BattleUnit.playerUnits[i].rank);
				// Promotion applies to every player unit of kind 0: each is checked for rank 1 and
				// maxHp 130.
				assertEquals(130, BattleUnit.playerUnits[i].maxHp);
			}
		}
		Phone.press(Phone.FIRE);
		Battle.waitTurnOrEnd();
	}
}
