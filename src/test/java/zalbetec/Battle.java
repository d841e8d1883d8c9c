package zalbetec;

/** Starts battles as the campaign's fight does, and reads and steers them for tests. */
final class Battle {

	private Battle() {
	}

	/**
	 * Fights the given level from a new campaign of the given side, with the given units (pairs of
	 * unit kind and count), as the campaign map's fight starts it, and waits for the battle screen.
	 */
	static GameScreen start(int level, int side, int... kindsAndCounts) {
		Phone.toTitleMenu();
		CampaignScreen.initMapData();
		CampaignScreen.rank = side;
		for (int i = 0; i < kindsAndCounts.length; i += 2) {
			CampaignScreen.unitCounts[kindsAndCounts[i]] = kindsAndCounts[i + 1];
		}
		Master.savedLevel = level;
		Master.instance.startGame();
		Phone.waitFor("the battle", () -> Phone.shows(Master.gameScreen));
		return Master.gameScreen;
	}

	static int state() {
		return (Integer) Phone.get(GameScreen.class, "state");
	}

	static void waitState(int state) {
		Phone.waitFor("battle state " + state, () -> state() == state);
	}

	/** Closes the day banner and waits for the player's turn. */
	static void toPlayerPhase() {
		waitState(11);
		Phone.waitFor("the player's turn", () -> {
			Phone.press(Phone.FIRE);
			Phone.pause(100);
			return state() == 4 && GameScreen.playerPhase;
		});
	}

	/** Moves a unit to a tile at once, as a finished walk leaves it. */
	static void place(BattleUnit unit, int col, int row) {
		BattleUnit.grid[unit.tileY][unit.tileX] = null;
		unit.jumpTo(col, row);
		BattleUnit.grid[row][col] = unit;
	}

	/** Moves the battle cursor with the arrow keys onto a tile and waits until its unit is hovered. */
	static void hover(int col, int row) {
		for (int i = 0; i < 40 && GameScreen.cursor.tileX != col; i++) {
			Phone.press(GameScreen.cursor.tileX < col ? Phone.RIGHT : Phone.LEFT);
		}
		for (int i = 0; i < 40 && GameScreen.cursor.tileY != row; i++) {
			Phone.press(GameScreen.cursor.tileY < row ? Phone.DOWN : Phone.UP);
		}
		Phone.waitFor("the hovered unit at " + col + ", " + row, () -> BattleUnit.hovered == BattleUnit.grid[row][col]);
	}

	static BattleUnit at(int col, int row) {
		return BattleUnit.grid[row][col];
	}

	/** Opens the command menu of the unit on a tile and chooses the entry with that label. */
	static void command(int col, int row, String label) {
		waitTurnOrEnd();
		hover(col, row);
		Phone.press(Phone.FIRE);
		choose(label);
	}

	/** Opens the battle's main menu from an empty tile (5, 0) and chooses an entry. */
	static Menu mainMenu(String label) {
		command(5, 0, label);
		return Master.gameScreen.mainMenu;
	}

	/** Chooses an entry of the open command menu by its label, with the arrow keys. */
	static void choose(String label) {
		waitState(3);
		Menu menu = (Menu) Phone.get(Master.gameScreen, "activeMenu");
		for (int i = 0; i < menu.count && !label.equals(menu.labels[menu.selected]); i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** Attacks with the unit on one tile the unit on another, and waits for the player's turn. */
	static void attack(BattleUnit attacker, BattleUnit target) {
		command(attacker.tileX, attacker.tileY, "attack");
		waitState(7);
		hover(target.tileX, target.tileY);
		Phone.press(Phone.FIRE);
		waitTurnOrEnd();
	}

	/** Waits until the player may command again, or the battle's result window shows. */
	static void waitTurnOrEnd() {
		Phone.waitFor("the player's turn or the result", () -> (state() == 4 && GameScreen.playerPhase
				&& !GameScreen.cursor.dirty) || state() == 2);
	}

	/** Waits through the enemy phase, closing its messages, until the player's next turn. */
	static void throughEnemyPhase() {
		Phone.waitFor("the enemy phase", () -> !GameScreen.playerPhase);
		Phone.waitFor("the next player phase", () -> {
			if (state() == 20) {
				Phone.press(Phone.FIRE);
			}
			Phone.pause(50);
			return state() == 4 && GameScreen.playerPhase;
		});
	}

	/** Makes the game's next accuracy roll a hit for the given accuracy. */
	static void nextRollHits(int accuracy) {
		for (long seed = 0;; seed++) {
			if (Math.abs(new java.util.Random(seed).nextInt() % 100) < accuracy) {
				Master.random = new java.util.Random(seed);
				return;
			}
		}
	}

	/** True if the last move range shown lets the unit stop on the tile. */
	static boolean inMoveRange(int col, int row) {
		PathNode node = (PathNode) GameScreen.nodeTable.get(new Integer(GameScreen.mapHeight * col + row));
		return node != null && node.stoppable;
	}

	/**
	 * Stands up to four targets in a cross around (col, row), rigged to fall to one blow, and
	 * strikes the centre with a commander from two tiles to the right: its blow hits the cross.
	 */
	static void strike(BattleUnit commander, BattleUnit[] targets, int col, int row) {
		int[][] cross = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}};
		for (int i = 0; i < targets.length; i++) {
			place(targets[i], col + cross[i][0], row + cross[i][1]);
			targets[i].hp = 1;
			targets[i].nextHp = 1;
			targets[i].defense = 0;
		}
		place(commander, col + 2, row);
		attack(commander, targets[0]);
	}
}
