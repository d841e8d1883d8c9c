/*
 * Runs the unit side of a tile battle: it places player and enemy units on a shared grid, gives
 * them combat stats by kind and rank, resolves attacks, heals and deaths, and draws the units and
 * their info windows. All battle state sits in static fields that every method reads and changes.
 * loadBattle must run first, since it fills the grid, the two side arrays and the sprite sheets
 * the other methods use. Experience and rank live per kind in CampaignScreen, so one unit's gain
 * moves every unit of that kind. clearBattle drops the state, and loadBattle must run again before
 * any other static call.
 */
package zalbetec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// BattleUnit - 전투 유닛
// 유닛 배치, 병과별 능력치, 전투 피해 계산, 경험치/승급, 유닛 및 정보 창 그리기 담당.
public class BattleUnit extends TileMover {
	/**
	 * Unit sprites, addressed as kind * 2 plus Master.frame, so each kind owns two consecutive
	 * frames; loaded in loadBattle and set to null by clearBattle.
	 */
	static SpriteSheet charSheet = null;
	/**
	 * Small overlay icons: frame 0 is drawn for units that have acted, and frame rank is drawn for
	 * ranks above 0.
	 */
	static SpriteSheet starSheet = null;

	// 전투 중 유닛 배치 상태
	static BattleUnit[][] grid = null;
	/**
	 * Sized to playerCount in loadBattle; removeKilled swap-removes entries, so only the first
	 * playerCount slots are live and their order is not stable.
	 */
	static BattleUnit[] playerUnits = null;
	static BattleUnit[] enemyUnits = null;
	/**
	 * The unit acting now; attack treats it as the attacker unless opponentAttacks is true, and
	 * removeKilled clears it when it dies.
	 */
	static BattleUnit selected = null;
	/**
	 * The other side of the current exchange; removeKilled sets it to null when that unit dies.
	 */
	static BattleUnit opponent = null;
	static int playerCount = 0;
	static int enemyCount = 0;
	/**
	 * Unit under the cursor, read from the grid on every draw; compared with lastHovered so the
	 * info window is rebuilt only when the hover changes or refresh is set.
	 */
	static BattleUnit hovered = null;
	static BattleUnit lastHovered = null;
	/**
	 * Index of the selected unit within the array of the side whose phase it is; selectNext
	 * advances it modulo that side's count.
	 */
	static int selectIndex = 0;
	/**
	 * Fixed capacity of ten, and collectInRange stops at ten for that reason; only the first
	 * inRangeCount slots hold valid units.
	 */
	static BattleUnit[] inRange = new BattleUnit[10];
	static int inRangeCount = 0;
	/**
	 * Stack of units whose nextHp reached 0 in attack; removeKilled pops from the end, one unit
	 * per call.
	 */
	static Vector killed = null;
	/**
	 * Experience above 100 that attack cut off, held so that tryRankUp can start the kind's next
	 * rank from it.
	 */
	static int pendingExp = 0;
	static int spareColor = 0xBBFFFFFF;
	static int hpColor = 0xBBFF00BB;
	static int expColor = 0xBB00FFBB;
	/**
	 * Set by heal; draw then copies nextHp into hp for the hovered unit and redraws its bar.
	 */
	static boolean refresh = false;
	static int infoWidth = 85;
	static int infoHeight = 98;
	static int spareColor2 = 0xBBFFFFFF;
	int spriteIndex = 0;
	/**
	 * Shown HP; attack writes its outcome to nextHp first, and hp only catches up when commit is
	 * true or when draw applies a refresh.
	 */
	int hp = 30;
	int maxHp = 100;
	int nextHp;
	int kind = 0;
	int rank = 0;
	/**
	 * How near an enemy engages; resetTurn raises it to mapWidth + mapHeight once the day passes
	 * wakeDay.
	 */
	int approachRadius = 0;
	int attackRange = 1;
	int mobility = 3;
	/**
	 * Day after which an enemy starts approaching; the value 255 marks a player unit in the
	 * constructor.
	 */
	int wakeDay = 0;
	int attackPower = 0;
	int damage = 0;
	int accuracy = 0;
	int defense = 0;
	/**
	 * Set only for kinds 2 to 5 and 9 to 12; attack then uses the attacker's damage stat instead
	 * of attackPower against it.
	 */
	boolean vehicle = false;
	boolean player = false;
	boolean acted = false;
	boolean mirrored = true;

	/**
	 * Builds a fresh battle: it clears the grid, places units from the save bytes or from the
	 * level resource plus the campaign roster, builds the side arrays in grid order, applies
	 * stats, and then restores saved HP and acted flags.
	 */
	public static final void loadBattle() {
		playerCount = 0;
		enemyCount = 0;
		inRange = new BattleUnit[10];
		inRangeCount = 0;
		// The grid is indexed [row][column], that is [tileY][tileX], throughout this class.
		grid = new BattleUnit[GameScreen.mapHeight][GameScreen.mapWidth];
		for (int i = 0; i < GameScreen.mapHeight; i++)
			for (int j = 0; j < GameScreen.mapWidth; j++)
				grid[i][j] = null;

		// When resuming, placement comes only from saveData; the resource file and the roster are
		// not read.
		if (Master.needsReload) {
			// 저장 데이터에서 유닛 배치 복원
			byte playerTotal = Master.saveData[5];
			byte enemyTotal = Master.saveData[6];
			// Save records are 8 bytes each: column, row, kind, rank, hp, acted flag, approach radius
			// and wake-up day. Player records start at 70 and enemy records at 134, so at most 8
			// player records fit before the enemy block.
			int offset = 70;
			for (int i = 0; i < playerTotal; i++) {
				// Player units get approach radius 0 and wake-up day 255, and the constructor treats
				// 255 as the player marker.
				placeUnit(new BattleUnit(Master.saveData[offset + 0],
						Master.saveData[offset + 1],
						Master.saveData[offset + 2],
						Master.saveData[offset + 3], 0, 255));
				offset += 8;
			}
			// Enemy records keep their saved approach radius (byte 6) and wake-up day (byte 7),
			// unlike player records.
			offset = 134;
			for (int j = 0; j < enemyTotal; j++) {
				placeUnit(new BattleUnit(Master.saveData[offset + 0],
						Master.saveData[offset + 1],
						Master.saveData[offset + 2],
						Master.saveData[offset + 3],
						Master.saveData[offset + 6],
						Master.saveData[offset + 7]));
				offset += 8;
			}
		} else {
			try
			{
				InputStream resourceAsStream = Master.clazz
						.getResourceAsStream("/char/char.bin");
				DataInputStream dataInputStream = new DataInputStream(
						resourceAsStream);
				// 현재 레벨 앞의 구간(-1로 끝남)은 건너뜀
				for (int n = 0; n < Master.level; n++) {
					while (dataInputStream.readByte() != -1) {
					}
				}
				byte x;
				// Each enemy record is six bytes: column, row, kind, rank, approach radius and
				// wake-up day; a leading -1 ends the level's section.
				while ((x = dataInputStream.readByte()) != -1) {
					int mapX = Master.toUnsigned(x);
					int mapY = Master.toUnsigned(dataInputStream.readByte());
					int kind = Master.toUnsigned(dataInputStream
							.readByte());
					int rank = Master.toUnsigned(dataInputStream.readByte());
					int approachRadius = Master.toUnsigned(dataInputStream
							.readByte());
					int wakeDay = Master.toUnsigned(dataInputStream
							.readByte());
					placeUnit(new BattleUnit(mapX, mapY, kind, rank,
							approachRadius, wakeDay));
				}
				// An IOException stops reading, so only the units placed before it stay on the
				// grid.
				dataInputStream.close();
				resourceAsStream.close();
			} catch (IOException ex) {
			}
			// Player units come from the campaign roster: unitCounts[k] units of kind k at rank
			// unitTier[k], placed in columns of four that start two rows above the map's middle
			// row.
			if (Master.level != 8) {
				int col = 0;
				int row = 0;
				int originX = 0;
				int originY = GameScreen.mapHeight / 2 - 2;
				for (int k = 0; k < 14; k++) {
					for (int l = 0; l < CampaignScreen.unitCounts[k]; l++) {
						BattleUnit unit = new BattleUnit(col + originX, row + originY,
								k, CampaignScreen.unitTier[k], 0, 255);
						placeUnit(unit);
						// The row counter runs on across kinds, so kinds pack together; with
						// mapHeight 20 and five units, they fill (0,8), (0,9), (0,10), (0,11) and
						// then (1,8).
						if (++row == 4) {
							row = 0;
							col++;
						}
					}
				}
			} else {
				int col = 0;
				int row = 0;
				// Level 8 uses columns of two that start at column 11, row 12.
				int originX = 11;
				int originY = 12;
				for (int k = 0; k < 14; k++) {
					for (int l = 0; l < CampaignScreen.unitCounts[k]; l++) {
						BattleUnit unit = new BattleUnit(col + originX, row + originY,
								k, CampaignScreen.unitTier[k], 0, 255);
						placeUnit(unit);
						if (++row == 2) {
							row = 0;
							col++;
						}
					}
				}
			}
		}
		// The arrays are filled by scanning the grid row by row, so array order follows map
		// position, not placement order.
		playerUnits = new BattleUnit[playerCount];
		enemyUnits = new BattleUnit[enemyCount];
		int playerIndex = 0;
		int enemyIndex = 0;
		for (int p = 0; p < GameScreen.mapHeight; p++) {
			for (int q = 0; q < GameScreen.mapWidth; q++) {
				if (grid[p][q] != null) {
					if (grid[p][q].player)
						playerUnits[playerIndex++] = grid[p][q];
					else
						enemyUnits[enemyIndex++] = grid[p][q];
				}
			}
		}
		// 전체 유닛 스텟 분배
		applyStatsToAll();
		if (Master.needsReload) {
			int offset = 70;
			for (int i = 0; i < playerCount; i++) {
				// Units are found again by their saved column and row, which relies on placement
				// having put each unit on exactly that tile.
				BattleUnit unit = grid[Master.saveData[offset + 1]][Master.saveData[offset
						+ 0]];
				unit.hp = Master.toUnsigned(Master.saveData[offset + 4]);
				unit.nextHp = unit.hp;
				unit.acted = (Master.saveData[offset + 5] == 1);
				offset += 8;
			}
			offset = 134;
			for (int i = 0; i < enemyCount; i++) {
				BattleUnit unit = grid[Master.saveData[offset + 1]][Master.saveData[offset
						+ 0]];
				unit.hp = Master.toUnsigned(Master.saveData[offset + 4]);
				unit.nextHp = unit.hp;
				unit.acted = (Master.saveData[offset + 5] == 1);
				offset += 8;
			}
		} else if (Master.level == 8) {
			for (int i = 0; i < enemyCount; i++) {
				// Java's % keeps the sign of the left operand, so the added defense ranges from 21
				// to 39.
				enemyUnits[i].defense += 30 + Master.random.nextInt() % 10;
			}
		}
		killed = new Vector();
		charSheet = new SpriteSheet("/char.png", 28);
		starSheet = new SpriteSheet("/stars.png", 4);
		// Marks which of the 14 kinds appear in this battle, so that only their frame pairs are
		// collected.
		boolean[] usedKinds = new boolean[14];
		int frameCount = 0;
		for (int i = 0; i < 14; i++)
			usedKinds[i] = false;
		for (int i = 0; i < playerCount; i++)
			usedKinds[playerUnits[i].kind] = true;
		for (int i = 0; i < enemyCount; i++)
			usedKinds[enemyUnits[i].kind] = true;
		for (int i = 0; i < 14; i++) {
			if (usedKinds[i]) {
				frameCount += 2;
			}
		}
		// 사용되는 종류마다 두 프레임
		int[] freeFrames = new int[frameCount];
		int frameIndex = 0;
		for (int i = 0; i < 14; i++) {
			if (usedKinds[i]) {
				freeFrames[frameIndex++] = i * 2;
				freeFrames[frameIndex++] = i * 2 + 1;
			}
		}
		charSheet.freeFrames(freeFrames, frameCount);
	}

	/**
	 * Places a unit on its tile and counts its side; a later unit on the same tile replaces the
	 * earlier one in the grid but is still counted.
	 */
	private static void placeUnit(BattleUnit battleUnit) {
		// 지정 타일에 유닛 배치
		grid[battleUnit.tileY][battleUnit.tileX] = battleUnit;
		if (battleUnit.player)
			++playerCount;
		else
			++enemyCount;
	}

	/**
	 * Uses the side arrays, so it must follow the array build in loadBattle.
	 */
	private static void applyStatsToAll() {
		for (int i = 0; i < playerCount; i++)
			applyTypeStats(playerUnits[i]);
		for (int j = 0; j < enemyCount; j++)
			applyTypeStats(enemyUnits[j]);
	}

	// 전투 스텟 설정
	private static void applyTypeStats(BattleUnit battleUnit) {
		switch (battleUnit.kind) {
		case 0:
		case 7:
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 20;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 16;
				battleUnit.attackRange = 1;
				battleUnit.defense = 10;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 3;
				break;
			case 1:
				battleUnit.attackPower = 24;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 22;
				battleUnit.attackRange = 1;
				battleUnit.defense = 12;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 3;
				break;
			case 2:
				battleUnit.attackPower = 28;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 28;
				battleUnit.attackRange = 1;
				battleUnit.defense = 14;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 3;
				break;
			case 3:
				battleUnit.attackPower = 32;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 34;
				battleUnit.attackRange = 1;
				battleUnit.defense = 16;
				battleUnit.accuracy = 99;
				battleUnit.mobility = 3;
				break;
			}
			break;
		case 1:
		case 8:
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 22;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 26;
				battleUnit.attackRange = 2;
				battleUnit.defense = 10;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 3;
				break;
			case 1:
				battleUnit.attackPower = 28;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 34;
				battleUnit.attackRange = 2;
				battleUnit.defense = 12;
				battleUnit.accuracy = 75;
				battleUnit.mobility = 3;
				break;
			case 2:
				battleUnit.attackPower = 35;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 42;
				battleUnit.attackRange = 2;
				battleUnit.defense = 14;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 3;
				break;
			case 3:
				battleUnit.attackPower = 40;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 50;
				battleUnit.attackRange = 2;
				battleUnit.defense = 16;
				battleUnit.accuracy = 85;
				battleUnit.mobility = 3;
				break;
			}
			break;
		case 2:
		case 9:
			// vehicle is only ever set to true here, never cleared.
			battleUnit.vehicle = true;
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 24;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 24;
				battleUnit.attackRange = 1;
				battleUnit.defense = 20;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 5;
				break;
			case 1:
				battleUnit.attackPower = 32;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 32;
				battleUnit.attackRange = 1;
				battleUnit.defense = 30;
				battleUnit.accuracy = 85;
				battleUnit.mobility = 5;
				break;
			case 2:
				battleUnit.attackPower = 40;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 40;
				battleUnit.attackRange = 1;
				battleUnit.defense = 40;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 5;
				break;
			case 3:
				battleUnit.attackPower = 48;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 48;
				battleUnit.attackRange = 1;
				battleUnit.defense = 50;
				battleUnit.accuracy = 95;
				battleUnit.mobility = 5;
				break;
			}
			break;
		case 3:
		case 10:
			battleUnit.vehicle = true;
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 20;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 34;
				battleUnit.attackRange = 2;
				battleUnit.defense = 30;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 4;
				break;
			case 1:
				battleUnit.attackPower = 24;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 42;
				battleUnit.attackRange = 2;
				battleUnit.defense = 40;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 4;
				break;
			case 2:
				battleUnit.attackPower = 28;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 50;
				battleUnit.attackRange = 2;
				battleUnit.defense = 50;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 4;
				break;
			case 3:
				battleUnit.attackPower = 32;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 58;
				battleUnit.attackRange = 2;
				battleUnit.defense = 60;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 4;
				break;
			}
			break;
		case 4:
		case 11:
			battleUnit.vehicle = true;
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 30;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 30;
				battleUnit.attackRange = 4;
				battleUnit.defense = 20;
				battleUnit.accuracy = 50;
				battleUnit.mobility = 2;
				break;
			case 1:
				battleUnit.attackPower = 40;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 40;
				battleUnit.attackRange = 4;
				battleUnit.defense = 30;
				battleUnit.accuracy = 60;
				battleUnit.mobility = 2;
				break;
			case 2:
				battleUnit.attackPower = 50;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 50;
				battleUnit.attackRange = 4;
				battleUnit.defense = 40;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 2;
				break;
			case 3:
				battleUnit.attackPower = 60;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 60;
				battleUnit.attackRange = 4;
				battleUnit.defense = 50;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 2;
				break;
			}
			break;
		case 5:
		case 12:
			battleUnit.vehicle = true;
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 30;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 42;
				battleUnit.attackRange = 3;
				battleUnit.defense = 40;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 4;
				break;
			case 1:
				battleUnit.attackPower = 38;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 50;
				battleUnit.attackRange = 3;
				battleUnit.defense = 50;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 4;
				break;
			case 2:
				battleUnit.attackPower = 46;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 58;
				battleUnit.attackRange = 3;
				battleUnit.defense = 60;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 4;
				break;
			case 3:
				battleUnit.attackPower = 54;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 66;
				battleUnit.attackRange = 3;
				battleUnit.defense = 70;
				battleUnit.accuracy = 90;
				battleUnit.mobility = 4;
				break;
			}
			break;
		case 6:
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 40;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				battleUnit.damage = 60;
				battleUnit.attackRange = 3;
				battleUnit.defense = 4;
				battleUnit.accuracy = 50;
				battleUnit.mobility = 2;
				break;
			case 1:
				battleUnit.attackPower = 52;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 75;
				battleUnit.attackRange = 3;
				battleUnit.defense = 6;
				battleUnit.accuracy = 60;
				battleUnit.mobility = 2;
				break;
			case 2:
				battleUnit.attackPower = 64;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 90;
				battleUnit.attackRange = 3;
				battleUnit.defense = 8;
				battleUnit.accuracy = 70;
				battleUnit.mobility = 2;
				break;
			case 3:
				battleUnit.attackPower = 76;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 105;
				battleUnit.attackRange = 3;
				battleUnit.defense = 10;
				battleUnit.accuracy = 80;
				battleUnit.mobility = 2;
				break;
			}
			break;
		case 13:
			switch (battleUnit.rank) {
			case 0:
				battleUnit.attackPower = 60;
				battleUnit.hp = 100;
				battleUnit.maxHp = 100;
				// Kind 13 never reads its damage stat in attack, since only kind 6 switches to
				// damage against vehicles.
				battleUnit.damage = 0;
				battleUnit.attackRange = 4;
				battleUnit.defense = 2;
				battleUnit.accuracy = 10;
				battleUnit.mobility = 3;
				break;
			case 1:
				battleUnit.attackPower = 75;
				battleUnit.hp = 130;
				battleUnit.maxHp = 130;
				battleUnit.damage = 0;
				battleUnit.attackRange = 4;
				battleUnit.defense = 4;
				battleUnit.accuracy = 20;
				battleUnit.mobility = 3;
				break;
			case 2:
				battleUnit.attackPower = 90;
				battleUnit.hp = 160;
				battleUnit.maxHp = 160;
				battleUnit.damage = 0;
				battleUnit.attackRange = 4;
				battleUnit.defense = 6;
				battleUnit.accuracy = 30;
				battleUnit.mobility = 3;
				break;
			case 3:
				battleUnit.attackPower = 105;
				battleUnit.hp = 200;
				battleUnit.maxHp = 200;
				battleUnit.damage = 0;
				battleUnit.attackRange = 4;
				battleUnit.defense = 8;
				battleUnit.accuracy = 40;
				battleUnit.mobility = 3;
				break;
			}
			break;
		}
		battleUnit.nextHp = battleUnit.hp;
	}

	// opponentAttacks: actor가 selected를 공격 (피해 절반, 경험치 없음)
	// powerPercent: 종류 6, 13 아군 유닛의 위력 비율, commit: 계산된 HP를 바로 반영
	public static final int attack(boolean opponentAttacks, int powerPercent, boolean commit) {
		BattleUnit attacker;
		BattleUnit target;
		int baseDamage;
		int stat;
		if (opponentAttacks) {
			attacker = opponent;
			target = selected;
		} else {
			attacker = selected;
			target = opponent;
		}

		int damage = 0;
		// Kinds 6 and 13 always deal damage: a player's uses powerPercent, and an enemy's uses a
		// random 80 to 99 percent; for example, an enemy rank 0 kind 6 against infantry with
		// defense 10 does 2*40*80/100-10 = 54 up to 2*40*99/100-10 = 69.
		if (attacker.kind == 6 || attacker.kind == 13) {
			// 명중 판정 없이 항상 피해를 줌
			stat = (attacker.kind == 6 && target.vehicle) ? attacker.damage
					: attacker.attackPower;
			if (attacker.player) {
				damage = 2 * stat * powerPercent / 100 - target.defense;
			} else {
				damage = 2 * stat
						* (Math.abs(Master.random.nextInt() % 20) + 80)
						/ 100 - target.defense;
			}
		} else {
			// 명중했을 때만 피해 계산
			if (Math.abs(Master.random.nextInt() % 100) < attacker.accuracy) {
				if (target.vehicle) {
					baseDamage = 2 * attacker.damage - target.defense;
				} else {
					baseDamage = 2 * attacker.attackPower - target.defense;
				}
				// nextInt() % 10 gives -9 to 9, so the base is scaled by 91 to 109 percent; a rank
				// 0 kind 0 hitting defense 10 has base 30 and deals 27 to 32.
				damage = baseDamage * (Master.random.nextInt() % 10 + 100) / 100;
			}
		}
		// 피해는 0~200 범위로 제한
		damage = Math.max(0, Math.min(200, damage));
		if (opponentAttacks) {
			// Halving comes after the clamp, so a counterattack deals at most 100.
			damage /= 2;
		} else {
			// Experience is granted per attack even on a miss: target rank minus attacker rank
			// plus 1, never below 0, so rank 0 against rank 1 gains 2.
			if (attacker.rank < 3 && attacker.player) {
				CampaignScreen.unitExp[attacker.kind] += Math.max(0, target.rank - attacker.rank + 1);
			}
		}
		target.nextHp = target.hp - damage;
		if (target.nextHp <= 0) {
			// The kill bonus is six times the same amount; killing a rank 1 unit with rank 0 adds
			// 12 to the 2 already given, 14 in all.
			if (attacker.rank < 3 && attacker.player && !opponentAttacks) {
				// 처치 보너스 경험치
				CampaignScreen.unitExp[attacker.kind] += 6
						* Math.max(0, target.rank - attacker.rank + 1);
			}
			target.nextHp = 0;
			killed.addElement(target);
		}
		// 경험치가 100을 넘으면 넘친 양은 승급 후를 위해 보관
		if (attacker.player && CampaignScreen.unitExp[attacker.kind] >= 100) {
			pendingExp = CampaignScreen.unitExp[attacker.kind] - 100;
			CampaignScreen.unitExp[attacker.kind] = 100;
		}
		// With commit false, hp stays as it was until draw copies nextHp during a refresh.
		if (commit)
			target.hp = target.nextHp;
		return damage;
	}

	/**
	 * Promotes the unit's whole kind when its experience sits at the cap; every player unit of
	 * that kind gets the new rank and fresh stats, which also brings it back to full HP.
	 */
	public static final boolean tryRankUp(BattleUnit battleUnit) {
		if (battleUnit == null) {
			return false;
		}
		if (!battleUnit.player) {
			return false;
		}
		// Tier 3 is the top rank, so no promotion happens there and its experience stays capped.
		if (CampaignScreen.unitTier[battleUnit.kind] == 3) {
			return false;
		}
		if (CampaignScreen.unitExp[battleUnit.kind] == 100) {
			// Experience restarts from the overflow that attack stored.
			CampaignScreen.unitExp[battleUnit.kind] = pendingExp;
			CampaignScreen.unitTier[battleUnit.kind]++;
			for (int i = 0; i < playerCount; i++) {
				if (playerUnits[i].kind != battleUnit.kind) {
					continue;
				}
				playerUnits[i].rank = CampaignScreen.unitTier[battleUnit.kind];
				applyTypeStats(playerUnits[i]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Restores a fifth of maxHp to the selected unit, up to maxHp; at maxHp 130 and hp 120 it
	 * gives 146, capped to 130.
	 */
	public static final void heal() {
		selected.nextHp = selected.hp + selected.maxHp / 5;
		if (selected.nextHp > selected.maxHp) {
			selected.nextHp = selected.maxHp;
		}
		// Makes draw rebuild the HP bar even though the hovered unit has not changed.
		refresh = true;
		selected.hp = selected.nextHp;
	}

	/**
	 * Removes the most recently killed unit from the grid, its side array and selection, and books
	 * the loss or the kill; call it once for each queued unit.
	 */
	public static final void removeKilled(int reward) {
		if (killed.size() == 0) {
			return;
		}
		BattleUnit battleUnit = (BattleUnit) killed.lastElement();
		killed.removeElementAt(killed.size() - 1);
		BattleUnit[] units = battleUnit.player ? playerUnits : enemyUnits;
		int count = battleUnit.player ? playerCount : enemyCount;
		if (opponent == battleUnit) {
			opponent = null;
		}
		if (selected == battleUnit) {
			selected = null;
		}
		grid[battleUnit.tileY][battleUnit.tileX] = null;
		for (int i = 0; i < count; i++) {
			if (battleUnit == units[i]) {
				// Swap-removal: the last live unit fills the gap, which changes array order and so
				// the indices selectNext steps through.
				units[i] = units[count - 1];
				units[count - 1] = null;
				--count;
				if (battleUnit.player) {
					--playerCount;
					++Master.gameScreen.unitsLost;
					// A player loss also lowers the campaign roster count of that kind, so it
					// carries into later battles.
					--CampaignScreen.unitCounts[battleUnit.kind];
				} else {
					// The reward is paid only for enemy deaths.
					CampaignScreen.cash += reward;
					--enemyCount;
					++Master.gameScreen.unitsKilled;
				}
			}
		}
	}

	/**
	 * Starts a new turn by clearing acted for both sides and waking enemies whose day has come.
	 */
	public static final void resetTurn() {
		for (int i = 0; i < playerCount; i++) {
			playerUnits[i].acted = false;
		}
		for (int j = 0; j < enemyCount; j++) {
			enemyUnits[j].acted = false;
			// Enemies whose wake-up day is below the current day get approach radius mapWidth +
			// mapHeight. That is larger than the largest tile distance on the map, (mapWidth - 1) +
			// (mapHeight - 1).
			if (GameScreen.dayNumber > enemyUnits[j].wakeDay) {
				enemyUnits[j].approachRadius = GameScreen.mapWidth
						+ GameScreen.mapHeight;
			}
		}
	}

	/**
	 * Puts selectIndex one before the first slot so that selectNext wraps round to index 0; with
	 * no units it leaves -1 and selectNext selects nothing.
	 */
	public static final void rewindSelection() {
		selectIndex = (GameScreen.playerPhase ? playerCount : enemyCount);
		--selectIndex;
		selectNext();
	}

	/**
	 * Selects the next unit of the phase's side that has not acted, wrapping round; it sets
	 * selected to null when the side is empty or everyone has acted.
	 */
	public static final void selectNext() {
		int tries = 0;
		int count = (GameScreen.playerPhase ? playerCount : enemyCount);
		BattleUnit[] units = GameScreen.playerPhase ? playerUnits : enemyUnits;
		if (count == 0) {
			selected = null;
			return;
		}
		// 아직 행동하지 않은 다음 유닛 탐색
		do {
			++selectIndex;
			selectIndex %= count;
			++tries;
		} while (units[selectIndex].acted && tries <= count);
		if (tries > count) {
			selected = null;
			return;
		}
		selected = units[selectIndex];
	}

	/**
	 * Collects opposing units, relative to the current phase, within Manhattan distance n of the
	 * selected unit; the box is clipped to the map first and the scan runs column by column.
	 */
	public static final void collectInRange(int n) {
		int firstCol = Math.max(0, selected.tileX - n);
		int lastCol = Math.min(GameScreen.mapWidth - 1, selected.tileX + n);
		int firstRow = Math.max(0, selected.tileY - n);
		int lastRow = Math.min(GameScreen.mapHeight - 1, selected.tileY + n);
		inRangeCount = 0;
		for (int i = firstCol; i <= lastCol; i++) {
			for (int j = firstRow; j <= lastRow; j++) {
				if (grid[j][i] != null) {
					if (grid[j][i].player != GameScreen.playerPhase) {
						// The box corners are too far for a diamond range; with n = 2, the tile
						// (+2, +2) lies at distance 4 and is skipped.
						if (Math.abs(i - selected.tileX)
								+ Math.abs(j - selected.tileY) <= n) {
							inRange[inRangeCount++] = grid[j][i];
							if (inRangeCount >= 10) {
								return;
							}
						}
					}
				}
			}
		}
	}

	// HP 오름차순 버블 정렬
	public static final void sortInRange() {
		// Each pass moves the largest remaining HP to the end, and a pass with no swap ends the
		// sort early.
		for (int pass = 1; pass < inRangeCount; pass++) {
			int swapped = 0;
			for (int j = 0; j < inRangeCount - pass; j++) {
				if (inRange[j + 1].hp < inRange[j].hp) {
					BattleUnit battleUnit = inRange[j + 1];
					inRange[j + 1] = inRange[j];
					inRange[j] = battleUnit;
					swapped = 1;
				}
			}
			if (swapped == 0) {
				return;
			}
		}
	}

	/**
	 * Drops every battle reference, but playerCount and enemyCount keep their values until
	 * loadBattle resets them.
	 */
	public static final void clearBattle() {
		killed = null;
		for (int i = 0; i < playerCount; i++) {
			playerUnits[i] = null;
		}
		playerUnits = null;
		for (int j = 0; j < enemyCount; j++) {
			enemyUnits[j] = null;
		}
		enemyUnits = null;
		for (int k = 0; k < GameScreen.mapHeight; k++) {
			for (int l = 0; l < GameScreen.mapWidth; l++) {
				grid[k][l] = null;
			}
			grid[k] = null;
		}
		grid = null;
		charSheet = null;
		starSheet = null;
		selected = null;
		opponent = null;
		hovered = null;
		lastHovered = null;
		for (int n = 0; n < 10; n++) {
			inRange[n] = null;
		}
		inRange = null;
	}

	/**
	 * Draws all units with their rank and acted badges, then updates the hover window when the
	 * unit under the cursor changes or a refresh is pending.
	 */
	public static final void draw(Graphics graphics) {
		for (int i = 0; i < playerCount; i++) {
			charSheet.drawFrameFlipped(graphics, playerUnits[i].spriteIndex
					+ Master.frame, playerUnits[i].posX, playerUnits[i].posY,
					playerUnits[i].mirrored);
			// The rank star goes at the sprite's lower-left corner, and the acted mark at its
			// lower-right.
			if (playerUnits[i].rank > 0) {
				starSheet.drawFrameAt(graphics, playerUnits[i].rank,
						playerUnits[i].posX + 1, playerUnits[i].posY
								+ charSheet.frameHeight - 1
								- starSheet.frameHeight);
			}
			if (playerUnits[i].acted) {
				starSheet.drawFrameAt(graphics, 0, playerUnits[i].posX
						+ charSheet.frameWidth - starSheet.frameWidth - 1,
						playerUnits[i].posY + charSheet.frameHeight - 1
								- starSheet.frameHeight);
			}
		}
		for (int j = 0; j < enemyCount; j++) {
			charSheet.drawFrameFlipped(graphics, enemyUnits[j].spriteIndex
					+ Master.frame, enemyUnits[j].posX, enemyUnits[j].posY,
					enemyUnits[j].mirrored);
			if (enemyUnits[j].rank > 0) {
				starSheet.drawFrameAt(graphics, enemyUnits[j].rank,
						enemyUnits[j].posX + 1, enemyUnits[j].posY
								+ charSheet.frameHeight - 1
								- starSheet.frameHeight);
			}
			if (enemyUnits[j].acted) {
				starSheet.drawFrameAt(graphics, 0, enemyUnits[j].posX
						+ charSheet.frameWidth - starSheet.frameWidth - 1,
						enemyUnits[j].posY + charSheet.frameHeight - 1
								- starSheet.frameHeight);
			}
		}
		hovered = grid[GameScreen.cursor.tileY][GameScreen.cursor.tileX];
		if (lastHovered != hovered || refresh) {
			if (hovered != null) {
				if (refresh) {
					hovered.hp = hovered.nextHp;
				}
				// 커서가 화면 위쪽에 있으면 정보 창을 아래에 표시
				if (hovered.tileY - GameScreen.camera.tileY < 2) {
					Master.gameScreen.windowY[0] = BaseScreen.screenHeight
							- 3 - Master.gameScreen.windowHeight[0];
					Master.gameScreen.windowType[0] = 3;
				} else {
					Master.gameScreen.windowY[0] = 3;
					Master.gameScreen.windowType[0] = 1;
				}
				Master.gameScreen.openWindow(0);
				hovered.drawHpBar();
			} else {
				Master.gameScreen.slideWindowOut(0);
			}
			if (refresh) {
				refresh = false;
			}
			lastHovered = hovered;
		}
	}

	/**
	 * Creates a unit on the given tile; wakeDay 255 makes a player unit, which faces the other way
	 * from enemies.
	 */
	public BattleUnit(final int col, final int row, final int kind, final int rank,
			final int approachRadius, final int wakeDay) {
		super();
		// placeUnit reads the column and row back as tileX and tileY.
		this.jumpTo(col, row); // 그리드 좌표계 통일
		// A wake-up day of 255 marks a player unit; any other value builds an enemy.
		if (wakeDay == 255) {
			this.player = true;
		}
		if (this.player) {
			this.mirrored = false;
		} else {
			this.mirrored = true;
		}
		this.kind = kind;
		this.rank = rank;
		this.approachRadius = approachRadius;
		this.wakeDay = wakeDay;
		// For new battles at campaign rank 0, enemies move to the second table of kinds, 7 to 13;
		// this shift also sets which sprite frames they use.
		if (!Master.needsReload && CampaignScreen.rank == 0 && !this.player) {
			this.kind += 7;
		}
		this.spriteIndex = this.kind * 2; // 종류마다 두 프레임
	}

	/**
	 * Each call moves the unit one step along its current path through the TileMover logic.
	 */
	public final void update() {
		this.stepTowardTarget();
	}

	/**
	 * Draws the name, an HP bar and, for players, an experience bar into window 0's image and then
	 * stores its pixels.
	 */
	public final void drawHpBar() {
		int padding = Master.gameScreen.windowPadding[0];
		final Graphics graphics = Master.gameScreen.windows[0].frameImages[0]
				.getGraphics();
		graphics.translate(padding, padding);
		BaseScreen.drawText(graphics, CampaignScreen.unitNames[this.kind]);
		int width = Master.gameScreen.windowWidth[0] - padding * 2;
		int height = 3;
		graphics.translate(0, padding + BaseScreen.font.frameHeight);
		graphics.setColor(Master.gameScreen.windowFill);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(BattleUnit.hpColor);
		// The bar is scaled to hp/maxHp: with hp 65, maxHp 130 and width 60, 30 pixels are filled.
		graphics.fillRect(0, 0, this.hp * width / this.maxHp, height);
		graphics.translate(0, padding + height);
		graphics.setColor(Master.gameScreen.windowFill);
		graphics.fillRect(0, 0, width, height);
		if (this.player) {
			graphics.setColor(BattleUnit.expColor);
			// Experience runs from 0 to 100, so it maps straight onto the bar width.
			graphics.fillRect(0, 0, CampaignScreen.unitExp[this.kind] * width
					/ 100, height);
		}
		Master.gameScreen.windows[0].storePixels();
	}

	/**
	 * Writes the unit's stat sheet into window 1 line by line, moving down one font height plus
	 * the gap each time.
	 */
	public final void drawInfo() {
		int gap = Master.gameScreen.windowPadding[1] * 2;
		final Graphics graphics = Master.gameScreen.windows[1].frameImages[0]
				.getGraphics();
		graphics.translate(gap, gap);
		BaseScreen.drawText(graphics, CampaignScreen.unitNames[this.kind]);
		graphics.translate(0, BaseScreen.font.frameHeight + gap * 2);
		BaseScreen.drawText(graphics, "Rnk : "
				+ CampaignScreen.rankNames[this.rank]);
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		BaseScreen.drawText(graphics, " HP : " + this.hp + "/" + this.maxHp);
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		BaseScreen.drawText(graphics, "Mob : " + this.mobility);
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		BaseScreen.drawText(graphics, "Atk : " + this.attackPower);
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		BaseScreen.drawText(graphics, "dmg : " + this.damage);
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		BaseScreen.drawText(graphics, "acc : " + this.accuracy + "/100");
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		// Enemy defense is hidden on level 8, where loadBattle added a random bonus to it.
		if (Master.level != 8 || this.player) {
			BaseScreen.drawText(graphics, "Def : " + this.defense);
		} else {
			BaseScreen.drawText(graphics, "Def : ???");
		}
		graphics.translate(0, BaseScreen.font.frameHeight + gap);
		// Enemies always show 0 experience, since experience is kept per player kind only.
		BaseScreen.drawText(graphics,
				"Exp : " + (this.player ? CampaignScreen.unitExp[this.kind] : 0)
						+ "/100");
		Master.gameScreen.windows[1].storePixels();
	}

}
