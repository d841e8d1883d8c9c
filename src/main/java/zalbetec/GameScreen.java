package zalbetec;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Battle screen run as a state machine. updateScreen moves the numeric state on once per frame,
 * and handleKey reacts to input in the same state. The codes are the ones named in the case
 * comments: for example 4 cursor, 3 command menu, 8 walk path, 10 and 17 attack and counter, 15
 * battle popups, 20 message.
 */
public class GameScreen extends BaseScreen {
	
	/**
	 * Static, so the state and its stack outlive a GameScreen instance and carry into the next
	 * one.
	 */
	private static int state = 4;
	/**
	 * Ring buffer of earlier states. setState pushes, popState pops, and both wrap at 10, so more
	 * than 10 pushes without pops overwrite the oldest entries.
	 */
	static private int stateStack[] = new int[10];
	static private int stackTop = 0;
	/**
	 * Set only by showMessage; state 20 continues with it on a key press.
	 */
	static private int messageNext = 4; // default restore to cursor move
	static public boolean playerPhase = false;
	static public int dayNumber = 1;
	private boolean surrendered = false; 
	
	static byte[] moveCost = null;
	static public byte[][] tiles = null;
	static public SpriteSheet tileImage = null;
	static public int mapWidth, mapHeight;
	
	static public AnimatedSprite cashBag = null, medKit = null;
	static public SpriteSheet planeSheet = null, rangeMarkers = null;
	
	static MapCamera camera = null;
	static AnimatedSprite cursor = null;
	private Menu activeMenu = null, unitMenu = null, attackMenu = null;
	public Menu mainMenu = null;
	private Menu confirmMenu = null;
	private int timer = 0;
	public int startCash = 0, unitsKilled = 0, unitsLost = 0;
	
	/**
	 * Keyed by tile id mapHeight * col + row. It holds every PathNode reached by the last
	 * top-level markReachable call.
	 */
	static Hashtable nodeTable = new Hashtable();
	/**
	 * Filled by buildPath from the destination back to the start, so the last element is the first
	 * step.
	 */
	static Vector pathNodes = new Vector();
	public static boolean anyMarks = false;
	/**
	 * For in-range target i (an index into BattleUnit.inRange): up to 10 stoppable tiles from
	 * which that target is within attack range. markCounts[i] says how many are valid.
	 */
	public static PathNode markedNodes[][] = new PathNode[10][10];
	public static int markCounts[] = new int[10];
	
	private final int unitSlots = 5; // 4 directions and the main slot
	private boolean popupDone[], missed[], showTrail[];
	/**
	 * Parallel arrays indexed by popup slot. Slots 0 to 3 are the up, down, left and right
	 * neighbours of an area attack; slot unitSlots - 1 is the main hit.
	 */
	private int popupDuration[], popupFrame[], popupX[], popupY[], popupRestY[], popupVelY[], popupVelX[],
				popupSway[], popupAttackFrames[], popupHits[], popupStart[], homeX[], homeY[],
				pushDistance[], planeOffset[];
	BattleUnit targetUnits[], sourceUnits[];
	private SpriteSheet[] popupImages;
	private boolean noSource[];
	
	private BattleUnit selectedUnit; // during ai simulation state
	private int nextState; // for state == 14
	
	SpriteSheet windows[] = new SpriteSheet[3];
	int windowOffsetX[] = new int[3], windowOffsetY[] = new int[3], slideSpeed[] = new int[3];
	public int windowX[] = new int[3], windowY[] = new int[3], windowWidth[] = new int[3], windowHeight[] = new int[3],
			slideDistance[] = new int[3], windowPadding[] = new int[3], windowType[] = new int[3];
	public String windowText[] = new String[3];
	private boolean windowReady[] = new boolean[3];
	public boolean windowClosed[] = new boolean[3];
	/**
	 * ARGB values. The top byte is alpha, so the 0x66 fill and 0xbb border are partly transparent.
	 */
	public int windowFill = 0x66000000, windowBorder = 0xbb000000, windowShade = 0xBbfFFFFF;
		
	public final int stateZero = 0;
	public final int stateOne = 1;
	public final int stateTwo = 2;
	public final int stateThree = 3;
	

	/**
	 * Order matters. Windows are reset before setState(11) opens window 2. The map is read before
	 * freeFrames, and the range markers use tileImage sizes. Units are loaded before the cursor
	 * jumps to the selected one.
	 */
	public GameScreen() { // constructor
	
	initScreenSize();

	// load window definitions
	resetWindows();
	setWindowRect(0, 3, 3, 80, 20); // [0] top-left
	windowType[0] = 1; // protruding tile
	slideDistance[0] = 8; // slow
	setWindowRect(1, (screenWidth - BattleUnit.infoWidth) / 2, (screenHeight - BattleUnit.infoHeight) / 2, BattleUnit.infoWidth, BattleUnit.infoHeight); // [1] for unit details and dialogs
	windowType[1] = 2; // slide from right
	slideDistance[1] = 40; // fast
		
	// setup screen layout and game state
	surrendered = false;
	if(Master.needsReload) { // setup by master class
		playerPhase = true;
		// Read as unsigned, so a saved day lies in 0 to 255.
		dayNumber = Master.toUnsigned(Master.saveData[1]);
		closeWindow(2);
		timer = 0;
		state = 4;
	}
	else { // new game
		playerPhase = false;
		dayNumber = 1;
		setState(11);
	}

	// setup battle tiles from data file
	int[] battleTile = null;
	try { // 1 byte for width, 1 for height, then for each tile
		InputStream stream = Master.clazz.getResourceAsStream("/map/map" + Master.level + ".bin");
		DataInputStream input = new DataInputStream(stream);
		// readByte is signed, so each map side must lie in 1 to 127.
		mapWidth = input.readByte();
		mapHeight = input.readByte();
		tiles = new byte[mapHeight][mapWidth];
		battleTile = new int[mapHeight * mapWidth];
		// Tiles are stored row-major; battleTile holds the same values flattened in that order for
		// freeFrames.
		for (int i = 0, row = 0; row < mapHeight; row++)
			for (int col = 0; col < mapWidth; col++) {
				tiles[row][col] = input.readByte();
				battleTile[i++] = tiles[row][col];
			}
		input.close();
		stream.close();
	} catch (IOException ex) { }
	
	// setup tile appearance by level number and tile options
	switch(Master.level) {
		// Each case picks a move-cost table indexed by tile byte, so every tile value in that
		// level's map must be below the table length. A cost of 10 can never be paid by a mobility
		// below 10.
		case 0: case 1: case 2:
			// load move costs per terrain type
			moveCost = new byte[] { 1, 1, 1, 1, 1, 10, 10, 10, 10, 10, 2, 10, 10, 10, 10, 2, 2 };
			tileImage = new SpriteSheet("/dessert.png", 17); // load texture tiles
		break;
		case 3: case 4: case 5:
			// select tile sets
			moveCost = new byte[] { 1, 1, 10, 1, 2, 10, 1, 1, 1, 1, 1, 1, 1, 10, 10, 10, 10, 10 };
			tileImage = new SpriteSheet("/forrest.png", 18);
		break;
		case 6: case 7: case 8:
			// select tile sets
			moveCost = new byte[] { 1, 1, 1, 1, 1, 1, 2, 2, 2, 10, 10, 10, 10, 10, 2 };
			tileImage = new SpriteSheet("/ruin.png", 15);
		break;
	}
	tileImage.freeFrames(battleTile, mapHeight * mapWidth);
	
	// setup items
	if(Master.needsReload) {
		// A zero column byte means no item was saved, so an item in column 0 is not restored.
		// Items spawned in state 19 always sit at column 3 or more.
		if(Master.saveData[15] != 0) {
			cashBag = new AnimatedSprite();
			cashBag.frame = 4;
			cashBag.jumpTo(Master.saveData[15], Master.saveData[16]); // tile column, row
		}
		if(Master.saveData[17] != 0){
			medKit = new AnimatedSprite();
			medKit.frame = 2;
			medKit.jumpTo(Master.saveData[17], Master.saveData[18]); // tile column, row
		}
	}
	
	// setup units
	BattleUnit.loadBattle();
	
	// setup other sprites
	planeSheet = new SpriteSheet("/plane.png", 1); // plane horizontal
	cursor = new AnimatedSprite();
	BattleUnit.rewindSelection();
	cursor.jumpTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY); // moves instantly
	camera = new MapCamera();
	camera.follow(cursor);
	
	// Drawn once and kept in a static. release nulls it, so the next screen built draws it again.
	if(rangeMarkers == null) { // marker images are drawn once here
		rangeMarkers = new SpriteSheet(2, 20, 20); // first for range, second for targeting
		Graphics gr = rangeMarkers.frameImages[0].getGraphics();
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(gr);
		directGraphics.setARGBColor(0x44ffffff);
		gr.fillRoundRect(0, 0, tileImage.frameWidth, tileImage.frameHeight, 3, 3);
		gr.setColor(0xff000000);
		gr.drawRoundRect(0, 0, tileImage.frameWidth - 1, tileImage.frameHeight - 1, 3, 3);
		gr = rangeMarkers.frameImages[1].getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(gr);
		directGraphics.setARGBColor(0x66ffffff);
		gr.fillRoundRect(0, 0, tileImage.frameWidth, tileImage.frameHeight, 3, 3);
		gr.setColor(0xff000000);
		gr.drawRoundRect(0, 0, tileImage.frameWidth - 1, tileImage.frameHeight - 1, 3, 3);
		rangeMarkers.storePixels();
	}
	
	// setup main menu
	attackMenu = new Menu(2); // menu after a move
	attackMenu.add("attack", null, (byte) 2); // select enemy unit
	attackMenu.add("stop", null, (byte) 5);
	attackMenu.buildImage(); // don't forget after adding all menu items
	unitMenu = new Menu(5); // player's unit command menu
	unitMenu.add("move", null, (byte) 1);
	unitMenu.add("attack", null, (byte) 2);
	unitMenu.add("info", null, (byte) 6);
	unitMenu.add("rest all", null, (byte) 4); 
	unitMenu.add("rest", null, (byte) 3); 
	unitMenu.buildImage();
	activeMenu = unitMenu; // set default
	confirmMenu = new Menu(2); // confirm to exit menu
	confirmMenu.add("ok", null, (byte) 10);
	confirmMenu.add("cancel", null, (byte) 12);
	confirmMenu.buildImage();
	mainMenu = new Menu(5);
	mainMenu.add("save", null, (byte) 8);
	mainMenu.add("load", null, (byte) 9);
	mainMenu.add("surrender", null, (byte) 11);
	mainMenu.add("vibra:" + (Master.vibraOn ? "on" : "off"), null, (byte) 13);
	mainMenu.add("exit", confirmMenu, (byte) 0); // confirm before exit
	mainMenu.buildImage();
	
	// setup calculated fields
	if(Master.needsReload) {
		// Two bytes, high byte first: 0x01 and 0x2C give 256 + 44 = 300.
		startCash = Master.toUnsigned(Master.saveData[48]) * 256 + Master.toUnsigned(Master.saveData[49]);
		unitsLost = Master.saveData[13];
		unitsKilled = Master.saveData[14];
	}
	else {
		startCash = CampaignScreen.cash;
		unitsKilled = 0;
		unitsLost = 0;
	}
	
	// setup layered info displays
	initUnitSlots();
	}
	
	/**
	 * The camera stops following before it is dropped; units are cleared through BattleUnit.
	 */
	public final void release() {
		tiles = null; // terrain data
		tileImage = null;
		cashBag = null;
		medKit = null;
		planeSheet = null;
		BattleUnit.clearBattle(); // units
		camera.follow(null);
		camera = null;
		selectedUnit = null;
		rangeMarkers = null;
		cursor = null;
		releaseUnitSlots();
		releaseWindows();
		if(unitMenu != null) {
			unitMenu.clear();
			unitMenu = null;
		}
		if(attackMenu != null) {
			attackMenu.clear();
			attackMenu = null;
		}
		if(activeMenu != null) {
			activeMenu.clear();
			activeMenu = null;
		}
		if(mainMenu != null) {
			mainMenu.clear();
			mainMenu = null;
		}
	} // release
	
	/**
	 * Called once per frame; takes at most one state step.
	 */
	final void updateScreen() { // core method
		cursor.animate();
		camera.updateView();
		// Nothing advances while the camera pans, so every state below waits for the pan to end.
		if(camera.dirty == true) return; // no cursor movement during transition
		
		switch(state) {
		case 8: // move along path
			if(stepAlongPath()) { // when path is complete
				if(playerPhase) { // player unit reached its destination
					if(BattleUnit.selected.kind == 6 || BattleUnit.selected.kind == 4 || BattleUnit.selected.kind == 13 || BattleUnit.selected.kind == 11) 
						attackMenu.enabled[0] = false; // these kinds can't attack after moving
					else { 
						BattleUnit.collectInRange(BattleUnit.selected.attackRange);
						attackMenu.enabled[0] = (BattleUnit.inRangeCount != 0);
					}
					activeMenu = attackMenu;
					if(cashBag != null && BattleUnit.selected.tileX == cashBag.tileX && BattleUnit.selected.tileY == cashBag.tileY) {
						cashBag = null;
						// The remainder lies in -99 to 99 before abs, so gains run from 30 *
						// (level + 1) to that plus 99. Level 0 gives 30 to 129.
						int gains = Math.abs(Master.random.nextInt() % 100) + 30 * (Master.level + 1);
						CampaignScreen.cash += gains;
						showMessage(3, "$" + gains + " found!", BattleUnit.selected);
					}
					else if(medKit != null && BattleUnit.selected.tileX == medKit.tileX && BattleUnit.selected.tileY == medKit.tileY) {
						medKit = null;
						// heal
						BattleUnit.selected.nextHp = BattleUnit.selected.maxHp;
						BattleUnit.refresh = true;
						showMessage(3, "unit recovered!", BattleUnit.selected);
					}
					else setState(3); // command menu
				}
				else { // enemy turn
					if(BattleUnit.opponent != null) setState(10); // attack after path
					else setState(12); // just skip turn
				}
			}
		break;
		case 22: // save game popup
			if(timer > 0) {
				timer--;
				// With timer = 20 the window rests 10 frames, then slides out for 10. A key press
				// sets timer to 1, which closes it on the next update without the slide.
				if(timer == 10) slideWindowOut(2);
				else if(timer == 0) {
					closeWindow(2);
					tiledBackdrop = false;
				}
			}
			else setState(4); // back to cursor
		break;
		case 1: // unit info
			if(windows[1] == null) {
				tiledBackdrop = true;
				openWindow(1);
				BattleUnit.hovered.drawInfo();
			}
			// see handleKey
		break;
        case 21: // campaign map
            startTransition();
        break;
		case 11: // day and night turn
			if(timer > 0) {
				timer--;
				if(timer == 10) slideWindowOut(2); // show title
				else if(timer == 0) closeWindow(2); // clear title
			}
			else {
				// Phase flips each time the countdown ends. The day count rises only when the
				// player gets the turn back.
				playerPhase = !playerPhase;
				if(playerPhase) {
					dayNumber++;
					camera.follow(cursor);
					// reset units
					BattleUnit.resetTurn();
					BattleUnit.rewindSelection(); // start with player
					cursor.jumpTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY); // moves instantly
					setState(4); // back to cursor
				}
				else {
					camera.follow(null);
					BattleUnit.rewindSelection();
					setState(13); // ai simulation
				}
			}
		break;
		case 12: // auto unit wait
			// go to next enemy or player
			if(BattleUnit.selected != null) BattleUnit.selected.acted = true;
			// A side with no units left ends the battle, and the result window replaces the normal
			// turn flow.
			if(BattleUnit.playerCount == 0 || BattleUnit.enemyCount == 0) {
				tiledBackdrop = true;
				int width = 110, height = 70, padding = 3;
				setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
				windowPadding[2] = padding;
				windowType[2] = 2; // slide from right
				slideDistance[2] = 20;
				openWindow(2);
				Graphics gr = windows[2].frameImages[0].getGraphics();
				gr.translate(padding * 2, padding * 2);
				if(BattleUnit.playerCount == 0) drawText(gr, "   Mission failed");
				else {
					drawText(gr, "Mission accomplished");
					// Marks this level as won on the campaign map.
					CampaignScreen.owned[Master.level] = true;
				}
				gr.translate(0, font.frameHeight + padding * 3);
				drawText(gr, "    day used: " + dayNumber);
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "   Unit lost: " + unitsLost);
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, " Unit killed: " + unitsKilled);
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, " cash earned: " + (CampaignScreen.cash - startCash));
				gr.translate(0, font.frameHeight + padding * 2);
				windows[2].storePixels();
				setState(2); // phase end
			}
			else {
				BattleUnit.selectNext();
				if(BattleUnit.selected != null) {
					cursor.moveTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY);
					setState(playerPhase ? 4 : 13); // next player or enemy
				}
				else setState(19); // next enemy or finish turn
			}
		break;
		case 13: // AI run through units
			// Waits until the camera stops following before the AI chooses.
			if(camera.dirty) break; // target still busy
			BattleUnit.opponent = null; // possible target
			selectedUnit = BattleUnit.selected;
			// Integer division: maxHp 24 means a retreat below 4 hp.
			if(selectedUnit.hp < selectedUnit.maxHp / 5) {
				nextState = 16; // short retreat
				setState(14);
				break;
			}
			// ranged move towards target
			if((selectedUnit.kind == 8 || selectedUnit.kind == 12 || selectedUnit.kind == 7
					|| selectedUnit.kind == 9 || selectedUnit.kind == 10 || selectedUnit.kind == 1
					|| selectedUnit.kind == 5 || selectedUnit.kind == 0 || selectedUnit.kind == 2 || selectedUnit.kind == 3)
					&& autoMoveToTarget()) {
				nextState = 8; // move to the chosen tile
				setState(14);
				break;
			}
			// just attack if possible
			if(selectedUnit.kind == 13 || selectedUnit.kind == 11
					|| selectedUnit.kind == 4 ||selectedUnit.kind == 6) {
				BattleUnit.collectInRange(selectedUnit.attackRange);
				if(BattleUnit.inRangeCount > 0) {
					BattleUnit.sortInRange();
					BattleUnit.opponent = null;
					// This kind skips targets whose vehicle flag is set and takes the first other
					// target in sorted order.
					if(selectedUnit.kind == 13) {
						// first target that is not a vehicle
						for(int i = 0; i < BattleUnit.inRangeCount; i++) {
							if(BattleUnit.inRange[i].vehicle == false) {
								BattleUnit.opponent = BattleUnit.inRange[i];
								break;
							}
						}
					}
					else {
						// first target after sorting
						BattleUnit.opponent = BattleUnit.inRange[0];
					}
					if(BattleUnit.opponent != null) {
						nextState = 10; // attack
						setState(14);
						break;
					}
				}
			}
			// else just approach the nearest reachable tile
			BattleUnit.opponent = null;
			// The radius for the fallback approach is the approach radius, not the attack range.
			BattleUnit.collectInRange(selectedUnit.approachRadius);
			if(BattleUnit.inRangeCount > 0) {
				BattleUnit.sortInRange();
				// While playerPhase is true, markReachable uses the player rule: only empty tiles
				// are stoppable and no attack-range cache is filled. The flag is restored right
				// after.
				playerPhase = true;
				markReachable(selectedUnit.tileX, selectedUnit.tileY, selectedUnit.mobility, null);
				playerPhase = false;
				PathNode node = null;
				for(int i = 0; i < BattleUnit.inRangeCount; i++) {
					node = findNearestReachable(BattleUnit.inRange[i]);
					if(node != null) break;
				}
				if(node != null) {
					buildPath(node.col, node.row);
					nextState = 8; // move along path
					setState(14); // camera follow
					break;
				}
			}
			// State 16 heals the unit and ends its action.
			nextState = 16; // retreat if not choosen a target
			setState(14); // camera follow
		break;
		case 14: // ai camera follow
			// A retreat leaves the camera where it is; every other action follows the unit.
			if(nextState != 16) camera.follow(BattleUnit.selected);
			setState(nextState);
		break;
		case 15: // view battle (via camera follow)
			// Kind 6 hits up to five tiles, so it waits until all five slots finish before
			// counting kills.
			if(BattleUnit.selected != null && BattleUnit.selected.kind == 6) {
				boolean done = true;
				if(!popupDone[unitSlots - 1]) done = false;
				else for(int i = 0; i < unitSlots - 1; i++)
					if(!popupDone[i]) {
						done = false;
						break;
					}
				if(done) {
					int numKills = BattleUnit.killed.size();
					// Kills are shown only when they fit in the four neighbour slots. None, or
					// more than four, goes straight to the rank check.
					if(numKills > 0 && numKills < unitSlots) {
						for(int i = 0; i < numKills; i++) {
							BattleUnit unit = (BattleUnit)BattleUnit.killed.lastElement();
							// spoils of war
							int gain = (30 + Master.random.nextInt() % 10) * (Master.level + 1) / 2;
							startPopup(i, null, unit, (unit.player ? null : "$" + gain), 0xfffffb97, false);
							BattleUnit.removeKilled(gain);
						}
						Master.vibrate();
					}
					else {
						if(BattleUnit.tryRankUp(BattleUnit.selected)) // check new rank
							showMessage(12, CampaignScreen.unitNames[BattleUnit.selected.kind] + " promoted!", BattleUnit.selected);
						else setState(12); // auto unit wait
					}
				}
			}
			// plane was handled before
			else if(popupDone[unitSlots - 1]) {
				// spoils of war
				Vector list = BattleUnit.killed;
				// One kill is shown per pass; the next pass reads lastElement again after
				// removeKilled.
				if(list.size() > 0) {
					int gain = (30 + Master.random.nextInt() % 10) * (Master.level + 1) / 2;
					BattleUnit unit = (BattleUnit)list.lastElement();
					startPopup(unitSlots - 1, null, unit, (unit.player ? null : "$" + gain), 0xfffffb97, false);
					BattleUnit.removeKilled(gain);
					Master.vibrate();
				}
				else {
					camera.follow(BattleUnit.selected); // focus attacking unit
					if(BattleUnit.opponent != null) { // counter attack
						// The popped state tells which blow just ended: 10 means the first attack,
						// 17 the counter. setState pushes it back, so the stack depth stays
						// unchanged.
						popState();
						if(state == 10) {
							setState(10);
							// Counter only at Manhattan distance 1, and only for kinds allowed to
							// strike back. A finished counter goes on to the rank check.
							if(Math.abs(BattleUnit.selected.tileX - BattleUnit.opponent.tileX) + Math.abs(BattleUnit.selected.tileY - BattleUnit.opponent.tileY) == 1
							&& BattleUnit.opponent.kind != 11 && BattleUnit.opponent.kind != 13 && BattleUnit.opponent.kind != 6 && BattleUnit.opponent.kind != 4) {
								setState(17); // counter attack only when adjacent
								break;
							}
						}
						else if (state == 17) setState(17);
					}
					if(BattleUnit.tryRankUp(BattleUnit.selected)) // check new rank
						showMessage(12, CampaignScreen.unitNames[BattleUnit.selected.kind] + " promoted!", BattleUnit.selected);
					else setState(12); // auto unit wait
				}
			}
		break;
		case 16: // retreat
			BattleUnit.heal();
			setState(12); // next unit
		break;
		case 10: // selected unit attacks opponent unit
			// Power drops 9 per unit of cursor bob: bobX 2 and bobY 1 give 100 - 27 = 73.
			int powerPercent = 100 - 9 * (Math.abs(cursor.bobX) + Math.abs(cursor.bobY));
			int damage = BattleUnit.attack(false, powerPercent, false);
			startHitPopup(unitSlots - 1, BattleUnit.selected, BattleUnit.opponent, (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0), (BattleUnit.selected.kind == 6));
			// area attack on the four neighbours
			if(BattleUnit.selected.kind == 6) {
				int x = BattleUnit.opponent.tileX, y = BattleUnit.opponent.tileY;
				// Neighbour slots count as finished up front, so an empty or friendly side never
				// keeps state 15 waiting.
				for(int i = 0; i < unitSlots - 1; i++) popupDone[i] = true; // for #15, to start counting kills (4 first slots reseted)
				if(y > 0 && BattleUnit.grid[y - 1][x] != null) { // up
					BattleUnit.opponent = BattleUnit.grid[y - 1][x];
					if(BattleUnit.opponent.player != BattleUnit.selected.player) {
						damage = BattleUnit.attack(false, powerPercent, true);
						startPopup(0, BattleUnit.selected, BattleUnit.grid[y - 1][x], (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0));
					}
				}
				if(y < mapHeight - 1 && BattleUnit.grid[y + 1][x] != null) { // down
					BattleUnit.opponent = BattleUnit.grid[y + 1][x];
					if(BattleUnit.opponent.player != BattleUnit.selected.player) {
						damage = BattleUnit.attack(false, powerPercent, true);
						startPopup(1, BattleUnit.selected, BattleUnit.grid[y + 1][x], (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0));
					}
				}
				if(x > 0 && BattleUnit.grid[y][x - 1] != null) { // left
					BattleUnit.opponent = BattleUnit.grid[y][x - 1];
					if(BattleUnit.opponent.player != BattleUnit.selected.player) {
						damage = BattleUnit.attack(false, powerPercent, true);
						startPopup(2, BattleUnit.selected, BattleUnit.grid[y][x - 1], (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0));
					}
				}
				if(x < mapWidth - 1 && BattleUnit.grid[y][x + 1] != null) { // right
					BattleUnit.opponent = BattleUnit.grid[y][x + 1];
					if(BattleUnit.opponent.player != BattleUnit.selected.player) {
						damage = BattleUnit.attack(false, powerPercent, true);
						startPopup(3, BattleUnit.selected, BattleUnit.grid[y][x + 1], (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0));
					}
				}
				// opponent was pointed at each neighbour for the extra attacks; this points it back
				// at the centre target.
				BattleUnit.opponent = BattleUnit.grid[y][x];
			}
			camera.follow(BattleUnit.opponent); // focus attacked unit while popup animated
			cursor.jumpTo(BattleUnit.opponent.tileX, BattleUnit.opponent.tileY); // moves instantly
			if(cursor.tileX < BattleUnit.selected.tileX) // face the target
				BattleUnit.selected.mirrored = true;
			else if(cursor.tileX > BattleUnit.selected.tileX)
				BattleUnit.selected.mirrored = false;
			setState(15); // view battle
		break;
		case 17: // opponent unit counter attacks selected unit
			damage = BattleUnit.attack(true, 0, false);
			startPopup(unitSlots - 1, BattleUnit.opponent, BattleUnit.selected, (damage == 0 ? "miss" : "-" + damage), 0xffff0000, (damage == 0));
			camera.follow(BattleUnit.selected); // focus attacked unit while popup animated
			cursor.jumpTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY); // moves instantly
			if(cursor.tileX < BattleUnit.opponent.tileX) // face the target
				BattleUnit.opponent.mirrored = true;
			else if(cursor.tileX > BattleUnit.opponent.tileX)
				BattleUnit.opponent.mirrored = false;
			setState(15); // view battle
		break;
		case 18: // rest all remaining units
			// Runs at least once, so a unit must be selected on entry. Every remaining unit heals
			// and is marked as acted.
			do {
				BattleUnit.heal();
				BattleUnit.selected.acted = true;
				BattleUnit.selectNext();
			} while(BattleUnit.selected != null); // reaches the last unit
			setState(12); // auto unit wait
		break;
		case 19: // finish enemy turn
			if(playerPhase) setState(11); // day and night turn
			else { // random items
				// Values 81 to 99 pass, about 19 in 100 per enemy turn. A cash bag is tried before
				// a med kit.
				if(cashBag == null && Math.abs(Master.random.nextInt()) % 100 > 80) {
					cashBag = new AnimatedSprite();
					cashBag.frame = 4;
					int x, y;
					boolean relocate;
					do {
						relocate = false;
						// Values below 3 are raised to 3, so items land in columns 3 to mapWidth -
						// 4 and rows 3 to mapHeight - 4. The loop needs at least one flat, free
						// tile in that band to end.
						x = Math.max(3, Math.abs(Master.random.nextInt()) % (mapWidth - 3));
						y = Math.max(3, Math.abs(Master.random.nextInt()) % (mapHeight - 3));
						if(moveCost[tiles[y][x]] != 1) relocate = true; // flat
						if(BattleUnit.grid[y][x] != null) relocate = true; // free
						if(medKit != null && medKit.tileX == x && medKit.tileY == y) relocate = true; // not both
					} while(relocate);
					cashBag.jumpTo(x, y); // moves instantly
					showMessage(11, "a cash bag spotted!", cashBag);
				}
				else if(medKit == null && Math.abs(Master.random.nextInt() % 100) > 80) {
					medKit = new AnimatedSprite();
					medKit.frame = 2;
					int x, y;
					boolean relocate;
					do {
						relocate = false;
						x = Math.max(3, Math.abs(Master.random.nextInt()) % (mapWidth - 3));
						y = Math.max(3, Math.abs(Master.random.nextInt()) % (mapHeight - 3));
						if(moveCost[tiles[y][x]] != 1) relocate = true; // flat
						if(BattleUnit.grid[y][x] != null) relocate = true; // free
						if(cashBag != null && cashBag.tileX == x && cashBag.tileY == y) relocate = true; // not both
					} while(relocate);
					medKit.jumpTo(x, y); // moves instantly
					showMessage(11, "a medi kit spotted!", medKit);
				}
				else setState(11); // day and night turn
			}
		break;
		}
	} // updateScreen

	// *** Finish this level and exit to next screen ***
	public final void nextScreen() {
		stopLoop();
		release();
		// A load was chosen, so the game restarts and reads the save.
		if(Master.needsReload) Master.instance.startGame();
		else {
			// Any exit with player units alive comes here: a won battle or a surrender.
			if(BattleUnit.playerCount != 0) { // either quits or completed this level
				if(Master.level == 8 && !surrendered) {
					if(CampaignScreen.rank == 0) {
						Master.level = 2;
						Master.instance.showSplash();
					}
					else {
						Master.level = 3;
						Master.instance.showSplash();
					}
				}
				else {
					Master.level = 3;
					Master.instance.showMenu();
				}
			}
			else { // lose
				Master.level = 4;
				Master.instance.showSplash();
			}
		}
	}

	public final void handleKey(int pressedKey) {
		// Keys are ignored during a screen transition.
		if(transitioning) return; // delay input
		
		keyCode = pressedKey;
		gameAction = getGameAction(pressedKey);
		switch(state) {
		
		case 4: // select unit or main menu
			if(isSelectKey()) {
				if(BattleUnit.hovered == null) { // main menu
					activeMenu = mainMenu;
					// Load is offered only when a save exists.
					mainMenu.enabled[1] = Master.saveLoaded;
					setState(3);
				}
				else if(BattleUnit.hovered.player && BattleUnit.hovered.acted == false) { // touched own unit
					BattleUnit.selected = BattleUnit.hovered;
					BattleUnit.collectInRange(BattleUnit.selected.attackRange);
					unitMenu.enabled[1] = (BattleUnit.inRangeCount != 0);
					activeMenu = unitMenu;
					setState(3);
				}
			}
			else if(isSoftKeyRight()) {
				BattleUnit.selectNext();
				if(BattleUnit.selected != null) cursor.moveTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY);
			}
			else if(keyCode == Canvas.KEY_NUM7 && BattleUnit.hovered != null) // unit info
				showUnitInfo();
			else moveCursor();	
		break;
		case 3: // command menu
			if(isSoftKeyRight()) {
				// At the top menu, back returns to the state that opened it; in a submenu it goes
				// up one level.
				if(activeMenu.parent == null) popState(); // back
				else activeMenu = activeMenu.parent; // back menu
			}
			else if(gameAction == Canvas.UP) activeMenu.selectPrevious(); // move item up
			else if(gameAction == Canvas.DOWN) activeMenu.selectNext(); // move item down
			else if(isSelectKey()) activeMenu = activeMenu.current(); // open submenu or choose
		break;
		case 6: // move into path on grid
			if(isSoftKeyRight()) {
				cursor.moveTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY);
				popState();
			}
			else if(isSelectKey()) {
				// Only tiles that markReachable marked as stoppable are accepted; others vibrate.
				if(isReachable(cursor.tileX, cursor.tileY)) {
					buildPath(cursor.tileX, cursor.tileY);
					setState(8); // move along path
				}
				else Master.vibrate();
			}
			else {
				moveCursor(); // free
				if(cursor.tileX < BattleUnit.selected.tileX) // face the cursor
					BattleUnit.selected.mirrored = true;
				else if(cursor.tileX > BattleUnit.selected.tileX)
					BattleUnit.selected.mirrored = false;
			}
		break;
		case 7: // choose enemy for battle
			if(isSoftKeyRight()) {
				cursor.animating = false;
				cursor.moveTo(BattleUnit.selected.tileX, BattleUnit.selected.tileY);
				popState();
			}
			else if(isSelectKey()) {
				if(BattleUnit.hovered != null) {
					int i = 0;
					// Leaving the loop with i equal to inRangeCount means the hovered unit is not
					// a valid target.
					for(; i < BattleUnit.inRangeCount; i++) 
						if(BattleUnit.hovered == BattleUnit.inRange[i]) {
							BattleUnit.opponent = BattleUnit.hovered; // attack hovered target
							cursor.animating = false;
							setState(10); // attack
							break;
						}
					if(i == BattleUnit.inRangeCount)
						Master.vibrate();
				}
				else Master.vibrate();
			}
			else  {
				moveCursor(); // free
				if(cursor.tileX < BattleUnit.selected.tileX) // face the cursor
					BattleUnit.selected.mirrored = true;
				else if(cursor.tileX > BattleUnit.selected.tileX)
					BattleUnit.selected.mirrored = false;
			}
		break;
		case 11: // title message (next: day night turn)
			// A countdown of 1 closes the banner on the next update.
			timer = 1;
		break;
		case 2: // phase end window
			setState(21); // campaign map
		break;
		case 22: // save message window
			timer = 1;
		break;
		case 1: // unit info window
			slideWindowOut(1);
			tiledBackdrop = false;
			popState();
		break;
		case 20: // message window
			closeWindow(2);
			setState(messageNext); // next;
		break;
		}
	} // handleKey

	final void paintScreen(Graphics gr) {
		resetGraphics(gr);
		camera.applyView(gr);
		// Painting can still run after release; a null tileImage marks that case.
		if(tileImage == null) return; // just if released
		
		// draw tiles by camera view
		for(int col = camera.firstCol; col < camera.lastCol; col++)
			for(int row = camera.firstRow; row < camera.lastRow; row++)
				tileImage.drawFrameAt(gr, tiles[row][col], col * tileImage.frameWidth, row * tileImage.frameHeight);
	
		// draw map items
		if(cashBag != null) cashBag.draw(gr);
		if(medKit != null) medKit.draw(gr);
	
		// draw units
		BattleUnit.draw(gr);
		
		// overlay ranges
		if(state == 6) drawReachable(gr);
		else if(state == 7) {
			for(int i = 0; i < BattleUnit.inRangeCount; i++) {
				if(cursor.animating)
					Master.effects.drawFrameAt(gr, 15, BattleUnit.inRange[i].tileX * tileImage.frameWidth, BattleUnit.inRange[i].tileY  * tileImage.frameHeight);
				else rangeMarkers.drawFrameAt(gr, Master.frame, BattleUnit.inRange[i].tileX * tileImage.frameWidth, BattleUnit.inRange[i].tileY * tileImage.frameHeight);
			}
		}
		
		// draw overlays
		if(tiledBackdrop) return; // text dialogs or info are drawn elsewhere
		
		// An open message window hides the cursor, popups and menus for this frame.
		if(windowClosed[2] == false) {// message window overlay
			drawWindow(2, gr);
			return;
		}
	
		if(playerPhase && state != 15) cursor.draw(gr);
		
		// draw battle popups
		if(state == 15 && camera.dirty == false) { // no popups during transition
			// Main slot first, so neighbour popups draw on top of it.
			drawPopup(unitSlots - 1, gr); // main slot first
			if(BattleUnit.selected != null && BattleUnit.selected.kind == 6) {
				for(int i = 0; i < unitSlots - 1; i++)
					drawPopup(i, gr);
			}
		}
		
		drawWindow(0, gr);
		drawWindow(1, gr); // unit info overlay
		
		// The menu waits until the cursor stops moving.
		if(state == 3 && cursor.dirty == false) { // menu overlay
			resetGraphics(gr);
			camera.applyView(gr);
			// Keeps the menu beside the cursor, but clamps it so its right and bottom edges stay
			// on screen.
			gr.translate(Math.min(cursor.posX + 20, camera.posX + screenWidth - activeMenu.width), // make sure menu is fully inside the screen
						 Math.min(cursor.posY + 5, camera.posY + screenHeight - activeMenu.height));
			activeMenu.paint(gr);
		}
        resetGraphics(gr);
	}
	
	// visible layer
	public final void paintHintBar(Graphics gr) {
		
		if(state == 1) drawWindow(1, gr); // unit info
		else if(state == 22 || state == 2) drawWindow(2, gr); // save message or phase end
		
		// ui line
		int light = 170 + Master.pulse / 3;
		// Grey level pulses with Master.pulse; light 200 gives 0xFFC8C8C8.
		light = (0xFF << 24) + (light << 16) + (light << 8) + light;
		gr.setColor(light);
		gr.fillRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
		gr.setColor(0xff666666);
		gr.drawRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
	}
	
	// helper functions
	private boolean moveCursor() {
		// free cursor move
		if(gameAction == Canvas.LEFT) {
			cursor.moveBy(-1, 0);
			return true;
		}
		else if(gameAction == Canvas.RIGHT) {
			cursor.moveBy(1, 0);
			return true;
		}
		else if(gameAction == Canvas.UP) {
			cursor.moveBy(0, -1);
			return true;
		}
		else if(gameAction == Canvas.DOWN) {
			cursor.moveBy(0, 1);
			return true;
		}
		return false;
	}

	/**
	 * Side effects for the new state run before the old state is pushed, so they still see the
	 * current state and playerPhase.
	 */
	private void setState(int newState) { // does not exit menu
		switch(newState) {
		case 3:
			activeMenu.selectFirst();
		break;
		case 4:
			camera.follow(cursor); // visible return from others
		break;
		case 11:
			int width, height, padding;
			if(playerPhase) {
				// At the end of the player phase no title is shown. Timer 0 makes the next update
				// switch to the enemy phase at once.
				closeWindow(2); // instant hide
				timer = 0;
			}
			else if(Master.level == 0 && dayNumber == 1) {
				// On the first level these tutorial windows replace the day title and stay up 150
				// frames instead of 20.
				width = 120; height = 80; padding = 3;
				setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
				windowPadding[2] = padding;
				windowType[2] = 2; // slide from right
				slideDistance[2] = 20;
				openWindow(2);
				Graphics gr = windows[2].frameImages[0].getGraphics();
				gr.translate(padding * 2, padding * 2);
				drawText(gr, "welcome to mobile war!");
				gr.translate(0, font.frameHeight + padding * 2 + 10);
				drawText(gr, "- to command a unit, ");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "  click on it");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "- to save progress,");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "  click on the ground");
				windows[2].storePixels();
				timer = 150;
			}
			else if(Master.level == 0 && dayNumber == 4) {
				width = 120; height = 80; padding = 3;
				setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
				windowPadding[2] = padding;
				windowType[2] = 2;
				slideDistance[2] = 20;
				openWindow(2);
				Graphics gr = windows[2].frameImages[0].getGraphics();
				gr.translate(padding * 2, padding * 2);
				drawText(gr, "tip: experience");
				gr.translate(0, font.frameHeight + padding * 2 + 10);
				drawText(gr, "- units earn exp each");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "  time they attack.");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "- higher rank enemies");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "  give better exp!");
				windows[2].storePixels();
				timer = 150;
			}
			else if(Master.level == 0 && dayNumber == 8) {
				width = 110; height = 90; padding = 3;
				setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
				windowPadding[2] = padding;
				windowType[2] = 2;
				slideDistance[2] = 20;
				openWindow(2);
				Graphics gr = windows[2].frameImages[0].getGraphics();
				gr.translate(padding * 2, padding * 2);
				drawText(gr, "tip: surrender");
				gr.translate(0, font.frameHeight + padding * 2 + 10);
				drawText(gr, "don't just fight! if ");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "your enemies are too");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "strong, surrender, ");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "strengthen your army");
				gr.translate(0, font.frameHeight + padding * 2);
				drawText(gr, "and try again!");
				windows[2].storePixels();
				timer = 150;
			}
			else {
				String title = "day " + dayNumber;
				width = measureText(title) + 12; height = font.frameHeight + 12; padding = 6;
				setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
				windowPadding[2] = padding;
				windowType[2] = 2; // slide from right
				slideDistance[2] = 12;
				windowText[2] = title;
				openWindow(2);
				windows[2].storePixels();
				timer = 20;
			}
		break;
		}
		// Every setState pushes the state being left, even when it equals the new one.
		stateStack[stackTop++] = state;
		if(stackTop == 10) stackTop = 0;
		state = newState;
	}
	
	private void showMessage(int valueIfClosed, String message, TileMover camTarget) { // message dialog
		messageNext = valueIfClosed;
		// The current state is replaced, not pushed. Closing the message continues with
		// valueIfClosed through setState.
		state = 20; // not pushed on the state stack
		int width = measureText(message) + 8, height = font.frameHeight + 8, padding = 4;
		setWindowRect(2, (screenWidth - width) / 2, 5, width, height); 
		windowPadding[2] = padding;
		windowType[2] = 1; // top bubble
		slideDistance[2] = 10;
		windowText[2] = message;
		openWindow(2);
		windows[2].storePixels();
		camera.follow(camTarget);
	}

	private void popState() {
		// Mirrors the wrap in setState. Popping more than was pushed reads old entries from the
		// ring.
		stackTop--;
		if(stackTop == -1) stackTop = 9;
		state = stateStack[stackTop];
	} // pop state

	// game principal auto actions
	public final void showUnitInfo() {
		// show unit info, returning to cursor state
		state = 4;
		// State was set to 4 just above, so this pushes the cursor state and closing the info
		// window pops back to it.
		setState(1);
	} // showUnitInfo

	public final void showMoveRange() {
		if(BattleUnit.selected == null)
			popState();
		setState(6);
		nodeTable.clear(); // clear from last mark player moves
		markReachable(BattleUnit.selected.tileX, BattleUnit.selected.tileY, BattleUnit.selected.mobility, null);
	} // showMoveRange

	public final void surrender() {
		surrendered = true;
		startTransition();
	}
	public final void saveGame() {
		tiledBackdrop = true;
		Master.saveGame();
		setState(22);
		String title = Master.saved ? "game saved" : "save failed"; 
		
		int width = measureText(title) + 12, height = font.frameHeight + 12, padding = 6;
		setWindowRect(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height); 
		windowPadding[2] = padding;
		windowType[2] = 2; // slide from right
		slideDistance[2] = 20;
		windowText[2] = title;
		openWindow(2);
		windows[2].storePixels();
		timer = 20;
	}
	
	public final void stopUnit() {
		setState(12);
	}
	public final void rest() {
		setState(16);
	}
	public final void cancelState() {
		popState();
	}
	public final void restAll() {
		setState(18);
	}
	public final void selectTarget() {
		// Needs at least one unit in range; the attack item is enabled only when inRangeCount is
		// above zero.
		cursor.moveTo(BattleUnit.inRange[0].tileX, BattleUnit.inRange[0].tileY); // first in range
		if(cursor.tileX < BattleUnit.selected.tileX) // face the target
			BattleUnit.selected.mirrored = true;
		else if(cursor.tileX > BattleUnit.selected.tileX)
			BattleUnit.selected.mirrored = false;
		setState(7); // choose enemy target
		// These kinds show an animated effect frame over targets instead of the range marker.
		if(BattleUnit.selected.kind == 6 || BattleUnit.selected.kind == 13)
			cursor.animating = true;
	}
	
	public static final void clearMarks() {
		anyMarks = false;
		for(int i = 0; i < 10; i++)
			markCounts[i] = 0;
	}

	// *** Marks the tiles reachable with the remaining movement points, recursively ***
	private static final void markReachable(int col, int row, int cost, PathNode node) {
		// Flood fill over tiles within the remaining movement points. A tile is entered only if it
		// is on the map and not held by the other side. It is expanded again only with more points
		// left than before, so the recursion ends. Top-level calls pass node null and start from
		// an empty table.
		if(node == null) nodeTable.clear(); // clear from non-recursive calls
		if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) return; // offmap
		if(BattleUnit.grid[row][col] != null) { // cross-through or just forbidden
			if(BattleUnit.grid[row][col].player != BattleUnit.selected.player)
				return;
		}
		// Entering a tile pays that tile's cost; the start tile pays nothing. Mobility 4 entering
		// tiles of cost 1 then 2 leaves 3, then 1.
		cost = (node == null ? cost : cost - moveCost[tiles[row][col]]); // first node has no cost
		boolean newOrBetter = false;
		// Unique per tile because row < mapHeight: with mapHeight 12, col 3 row 5 gives 41.
		Integer id = new Integer(mapHeight * col + row);
		PathNode p = null;
		if(cost >= 0) { // enough points
			if(nodeTable.containsKey(id)) { // visited node
				p = (PathNode)nodeTable.get(id);
				// even if visited, should override, because first path can be more expensive than later path
				if(cost > p.cost) {
					// A cheaper later route replaces the parent link and spreads again from this
					// tile.
					p.cost = cost; // more remaining
					p.next = node;
					newOrBetter = true;
				}
			}
			if(p == null || newOrBetter == true) { // fresh or updated to better path
				if(p == null) { // first time
					p = new PathNode(col, row, cost, node); // insert into hash
					nodeTable.put(id, p);
					// Own units may be walked through but not stopped on.
					if(playerPhase) { // can be stopped only if not occupied
						if(BattleUnit.grid[row][col] == null) p.stoppable = true; // mark the fresh as reachable
					}
					else { // AI selected unit marks only if can stop here
						// The AI unit may also stay on its own tile.
						if(BattleUnit.grid[row][col] == null || (row == BattleUnit.selected.tileY && col == BattleUnit.selected.tileX)) {
							p.stoppable = true;
							for(int i = 0; i < BattleUnit.inRangeCount; i++) {
								int distance = Math.abs(BattleUnit.inRange[i].tileX - col) + Math.abs(BattleUnit.inRange[i].tileY - row);
								// cache the tiles in attack range of each potential target
								if(distance <= BattleUnit.selected.attackRange) {
									// At most 10 tiles are cached per target; later ones are
									// dropped.
									if(markCounts[i] < 10) {
										markedNodes[i][markCounts[i]] = p;
										markCounts[i]++;
										anyMarks = true;
									}
								}
							}
						}
					}
				}
				// A tile with 0 points left is marked but not expanded.
				if(cost > 0) { // no points left to go further
					markReachable(col, row + 1, cost, p);
					markReachable(col, row - 1, cost, p);
					markReachable(col + 1, row, cost, p);
					markReachable(col - 1, row, cost, p);
				}
			}
		}
	} // markReachable
	
	private static void drawReachable(Graphics gr) {
		Enumeration list = nodeTable.elements();
		PathNode p = null;
		while(list.hasMoreElements()) {
			p = (PathNode)list.nextElement();
			if(p.stoppable == false) continue;
			// rangeMarkers has two frames, so Master.frame must be 0 or 1 here.
			rangeMarkers.drawFrameAt(gr, Master.frame, p.col * tileImage.frameWidth, p.row * tileImage.frameHeight);
		}
	} // drawReachable

	private static boolean isReachable(int col, int row) {
		Integer key = new Integer(mapHeight * col + row);
		if(nodeTable.containsKey(key)) {
			PathNode node = (PathNode)nodeTable.get(key);
			if(node.stoppable == false) return false;
			else return true;
		}
		else return false;
	} // isReachable

	/**
	 * Updates the grid at once, before the walk animation, so the destination counts as occupied
	 * from now on. The path comes from the nodeTable of the last markReachable call and includes
	 * the start tile.
	 */
	public static final void buildPath(int col, int row) {
		// move current unit
		BattleUnit.grid[BattleUnit.selected.tileY][BattleUnit.selected.tileX] = null;
		BattleUnit.grid[row][col] = BattleUnit.selected;
		// collect the path back from the destination
		Integer key = new Integer(mapHeight * col + row);
		PathNode p = (PathNode)nodeTable.get(key);
		pathNodes.removeAllElements();
		while(p != null) {
			pathNodes.addElement(p);
			p = p.next;
		}
	} // buildPath

	/**
	 * Returns true only when the unit is idle and no steps remain. Each idle call starts the next
	 * step, taken from the end of pathNodes.
	 */
	private static boolean stepAlongPath() { // called through update
		BattleUnit.selected.update();
		if(!BattleUnit.selected.dirty) { // not animation
			if(pathNodes.size() == 0) return true; // ended
			PathNode newStep = (PathNode)pathNodes.lastElement();
			pathNodes.removeElement(newStep);
			BattleUnit.selected.moveTo(newStep.col, newStep.row); // move to next step
		}
		return false; // still moving
	} // stepAlongPath



	
// BATTLE UI //

	// battle popups, one main slot and four for the neighbours
	private void initUnitSlots() {
		popupDone = new boolean[unitSlots];
		popupDuration = new int[unitSlots];
		popupFrame = new int[unitSlots];
		popupX = new int[unitSlots];  popupY = new int[unitSlots];
		popupRestY = new int[unitSlots]; // floor of the bouncing damage text
		popupVelX = new int[unitSlots]; popupVelY = new int[unitSlots]; popupSway = new int[unitSlots];
		popupAttackFrames = new int[unitSlots]; popupHits = new int[unitSlots];
		popupStart = new int[unitSlots];
		homeX = new int[unitSlots]; homeY = new int[unitSlots];
		pushDistance = new int[unitSlots]; planeOffset = new int[unitSlots];
		targetUnits = new BattleUnit[unitSlots]; sourceUnits = new BattleUnit[unitSlots];
		missed = new boolean[unitSlots];
		popupImages = new SpriteSheet[unitSlots]; // damage text images
		noSource = new boolean[unitSlots];
		showTrail = new boolean[unitSlots];
		
		for(int i = 0; i < unitSlots; i++) {
			popupDone[i] = true;
			popupDuration[i] = 15;
			popupFrame[i] = 0;
			popupX[i] = 0;
			popupY[i] = 0;
			popupSway[i] = 1;
			popupAttackFrames[i] = 15;
			popupStart[i] = 0;
			targetUnits[i] = null;
			sourceUnits[i] = null;
			missed[i] = false;
			popupImages[i] = null;
			noSource[i] = false;
			showTrail[i] = false;
		}
	} // initUnitSlots
	private void releaseUnitSlots() {
		popupDone = null;
		popupDuration = null;
		popupFrame = null;
		popupX = null;  popupY = null;
		popupRestY = null;
		popupVelX = null; popupVelY = null; popupSway = null;
		popupAttackFrames = null; popupHits = null;
		popupStart = null;
		homeX = null; homeY = null;
		pushDistance = null; planeOffset = null;
		for(int i = 0; i < unitSlots; i++) {
			targetUnits[i] = null;
			sourceUnits[i] = null;
			popupImages[i] = null;
		}
		targetUnits = null; sourceUnits = null;
		popupImages = null;
		missed = null;
		noSource = null;
		showTrail = null;
	} // releaseUnitSlots
	/**
	 * Same as startPopup, but sets the plane trail flag, which startPopup clears.
	 */
	private void startHitPopup(int slot, BattleUnit source, BattleUnit target, String text, int color, boolean missed, boolean trail) {
		startPopup(slot, source, target, text, color, missed);
		showTrail[slot] = trail;
	}
	/**
	 * Starts one popup slot. A null source means a hit with no attacker, which uses 1 hit frame
	 * and 5 extra explosion frames. target must not be null.
	 */
	public final void startPopup(int slot, BattleUnit source, BattleUnit target, String text, int color, boolean missed) {
		showTrail[slot] = false;
		this.missed[slot] = missed;
		popupDone[slot] = false;
		popupFrame[slot] = 0;
		sourceUnits[slot] = source;
		targetUnits[slot] = target;
		if(sourceUnits[slot] == null) noSource[slot] = true;
		else noSource[slot] = false;
		popupX[slot] = targetUnits[slot].posX; 
		popupY[slot] = targetUnits[slot].posY;
		if(text != null) {
			// The text is drawn in black at four diagonal offsets, then in colour in the middle,
			// giving an outline inside a 40 by 20 image.
			popupImages[slot] = new SpriteSheet(1, 40, 20); // fixed size
			Graphics gr = popupImages[slot].frameImages[0].getGraphics();
			gr.setColor(0);
			gr.drawString(text, 19, 2, Graphics.HCENTER | Graphics.TOP);
			gr.drawString(text, 19, 4, Graphics.HCENTER | Graphics.TOP);
			gr.drawString(text, 21, 2, Graphics.HCENTER | Graphics.TOP);
			gr.drawString(text, 21, 4, Graphics.HCENTER | Graphics.TOP);
			gr.setColor(color);
			gr.drawString(text, 20, 3, Graphics.HCENTER | Graphics.TOP);
			popupImages[slot].storePixels();
		} else popupImages[slot] = null;
		popupRestY[slot] = popupY[slot];
		// Targets in the last two columns drift left so the text stays on the map: with mapWidth
		// 15, columns 13 and 14.
		popupVelX[slot] = 3 * (targetUnits[slot].tileX > (mapWidth - 3) ? -1 : 1); // towards middle
		popupVelY[slot] = -9;
		if(noSource[slot]) {
			popupHits[slot] = 1;
			popupStart[slot] = 10;
		}
		else {
			// Saved home position of the attacker. Pushback moves it, and drawPopup walks it back
			// 1 pixel per frame.
			homeX[slot] = sourceUnits[slot].posX;
			homeY[slot] = sourceUnits[slot].posY;
			if(sourceUnits[slot].kind == 0 || sourceUnits[slot].kind == 7
			|| sourceUnits[slot].kind == 2 || sourceUnits[slot].kind == 9) {
				popupAttackFrames[slot] = 10;
				popupHits[slot] = 2;
				popupStart[slot] = 10;
			}
			else if(sourceUnits[slot].kind == 5 || sourceUnits[slot].kind == 12) {
				popupAttackFrames[slot] = 2;
				popupHits[slot] = 2;
				popupStart[slot] = 10;
				pushDistance[slot] = 6;
			}
			else if(sourceUnits[slot].kind == 3 || sourceUnits[slot].kind == 10) {
				popupAttackFrames[slot] = 2;
				popupHits[slot] = 2;
				popupStart[slot] = 10;
				pushDistance[slot] = 3;
			}
			else if(sourceUnits[slot].kind == 4 || sourceUnits[slot].kind == 11) {
				popupAttackFrames[slot] = 2;
				popupHits[slot] = 2;
				popupStart[slot] = 10;
				pushDistance[slot] = 3;
			}
			else if(sourceUnits[slot].kind == 1 || sourceUnits[slot].kind == 8) {
				popupAttackFrames[slot] = 4;
				popupHits[slot] = 4;
				popupStart[slot] = 10;
			}
			else if(sourceUnits[slot].kind == 6) { // plane
				popupAttackFrames[slot] = 20;
				popupHits[slot] = 10;
				popupStart[slot] = 18;
				// The plane starts at the left screen edge relative to the target and moves 10
				// pixels per frame.
				planeOffset[slot] = camera.posX - targetUnits[slot].posX; // starts at the left screen edge
			}
			else {
				popupAttackFrames[slot] = 10;
				popupHits[slot] = 2;
				popupStart[slot] = 10;
			}
		}
		// With a source and 2 hits the slot runs 12 frames; a popup with no source and 1 hit runs
		// 16.
		popupDuration[slot] = 10 + popupHits[slot] + (noSource[slot] ? 5 : 0); // explosion gets 5 more frames
	} // startPopup
	public final void drawPopup(int id, Graphics gr) {
		if(popupDone[id]) return;
		if(noSource[id] == false) { // normal attack
			// The unit display refreshes on the frame the hit lands.
			if(popupFrame[id] == popupHits[id]) BattleUnit.refresh = true;
			if(missed[id] == false) {
				if(popupFrame[id] % 2 == 0) popupSway[id] = -popupSway[id];
				if(popupFrame[id] > popupHits[id]) {
					// Once hit, these kinds are covered by their ground tile and drawn as an
					// effect frame.
					if(targetUnits[id].kind == 7 || targetUnits[id].kind == 8 || targetUnits[id].kind == 13) {
						tileImage.drawFrameAt(gr, tiles[targetUnits[id].tileY][targetUnits[id].tileX], targetUnits[id].posX, targetUnits[id].posY); // hide unit below
						Master.effects.drawFrameFlipped(gr, 7, (targetUnits[id].posX + popupSway[id]), targetUnits[id].posY, targetUnits[id].mirrored);
					}
					else if(targetUnits[id].kind == 6 || targetUnits[id].kind == 1 || targetUnits[id].kind == 0) {
						tileImage.drawFrameAt(gr, tiles[targetUnits[id].tileY][targetUnits[id].tileX], targetUnits[id].posX, targetUnits[id].posY); // hide unit below
						Master.effects.drawFrameFlipped(gr, 6, (targetUnits[id].posX + popupSway[id]), targetUnits[id].posY, targetUnits[id].mirrored);
					}
					else if(popupFrame[id] % 2 == 0) Master.effects.drawFrameAt(gr, 12, (targetUnits[id].posX + Master.random.nextInt() % 10), (targetUnits[id].posY + Master.random.nextInt() % 10)); // smoke every second frame
					if((sourceUnits[id].kind == 1 || sourceUnits[id].kind == 4 || sourceUnits[id].kind == 5
							|| sourceUnits[id].kind == 3
							|| sourceUnits[id].kind == 6
							|| sourceUnits[id].kind == 11 || sourceUnits[id].kind == 12
							|| sourceUnits[id].kind == 10
							|| sourceUnits[id].kind == 8
							)
							&& popupFrame[id] % 2 == 0) // every second frame
						Master.effects.drawFrameAt(gr, 10, (targetUnits[id].posX + Master.random.nextInt() % 8), (targetUnits[id].posY + Master.random.nextInt() % 5));
				}
			}
			// flash and fly from source
			if(popupFrame[id] < popupAttackFrames[id]) { // launching
				if(sourceUnits[id].kind == 0 || sourceUnits[id].kind == 7) {
					if(popupFrame[id] % 2 == 0) Master.effects.drawFrameFlipped(gr, 8, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? -6 : 6)), (sourceUnits[id].posY + 2), sourceUnits[id].mirrored);
				}
				else if(sourceUnits[id].kind == 2 || sourceUnits[id].kind == 9) {
					if(popupFrame[id] % 2 == 0) Master.effects.drawFrameFlipped(gr, 8, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? -3 : 3)), (sourceUnits[id].posY - 7), sourceUnits[id].mirrored);
				}
				else if(sourceUnits[id].kind == 5 || sourceUnits[id].kind == 12) {
					// shoot forward
					Master.effects.drawFrameFlipped(gr, 8, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? -8 : 8)), (sourceUnits[id].posY - 5), sourceUnits[id].mirrored);
					// sudden strong pushback backward
					if(popupFrame[id] == 0) {
						// Pushes the attacker away from the side it faces, once, on frame 0.
						sourceUnits[id].posX -= sourceUnits[id].mirrored ? -pushDistance[id] : pushDistance[id]; // backfire pushback
					}
				}
				else if(sourceUnits[id].kind == 3 || sourceUnits[id].kind == 10) {
					Master.effects.drawFrameFlipped(gr, 8, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? -8 : 8)), (sourceUnits[id].posY - 3), sourceUnits[id].mirrored);
					// strong pushback backward
					if(popupFrame[id] == 0)
						sourceUnits[id].posX -= sourceUnits[id].mirrored ? -pushDistance[id] : pushDistance[id]; // backfire pushback
				}
				else if(sourceUnits[id].kind == 1 || sourceUnits[id].kind == 8) {
					if(popupFrame[id] < 2) Master.effects.drawFrameFlipped(gr, 9, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? 8 : -8)), (sourceUnits[id].posY - 1), sourceUnits[id].mirrored);
					else if(popupFrame[id] == 2) Master.effects.drawFrameFlipped(gr, 13, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? 8 : -8)), (sourceUnits[id].posY - 1), sourceUnits[id].mirrored);
				}
				else if(sourceUnits[id].kind == 4 || sourceUnits[id].kind == 11) {
					// 1 fire
					Master.effects.drawFrameFlipped(gr, 10, (sourceUnits[id].posX + (sourceUnits[id].mirrored ? -8 : 8)), (sourceUnits[id].posY - 7), sourceUnits[id].mirrored);
					// sudden strong pushback backward
					if(popupFrame[id] == 0) {
						sourceUnits[id].posX -= sourceUnits[id].mirrored ? -pushDistance[id] : pushDistance[id]; // backfire pushback
						sourceUnits[id].posY += pushDistance[id];
					}
				}
				else if(sourceUnits[id].kind == 6 && showTrail[id]) {
					planeSheet.drawFrameAt(gr, 0, targetUnits[id].posX + planeOffset[id], targetUnits[id].posY - 10); // flying plane
					planeOffset[id] += 10;
				}
			}
			else { // move back to the original place
				if(sourceUnits[id].posX != homeX[id])
					sourceUnits[id].posX += (homeX[id] > sourceUnits[id].posX ? 1 : -1);
				if(sourceUnits[id].posY != homeY[id])
					sourceUnits[id].posY += (homeY[id] > sourceUnits[id].posY ? 1 : -1);
			}
		}
		else { // no attacking unit
			if(popupFrame[id] <= popupHits[id]) {
				Master.effects.drawFrameAt(gr, 13, targetUnits[id].posX + Master.random.nextInt() % 10 + 5, targetUnits[id].posY + Master.random.nextInt() % 10 -5); // hit
				Master.effects.drawFrameAt(gr, 13, targetUnits[id].posX + Master.random.nextInt() % 10 + 5, targetUnits[id].posY + Master.random.nextInt() % 10 -5); // hit
				Master.effects.drawFrameAt(gr, 13, targetUnits[id].posX + Master.random.nextInt() % 10 + 5, targetUnits[id].posY + Master.random.nextInt() % 10 -5); // hit
				Master.effects.drawFrameAt(gr, 13, targetUnits[id].posX + Master.random.nextInt() % 10 + 5, targetUnits[id].posY + Master.random.nextInt() % 10 -5); // hit
			}
			else Master.effects.drawFrameAt(gr, 11, targetUnits[id].posX, popupY[id]); // explosion
		}
		if(popupFrame[id] > popupHits[id]) { // bouncing damage popups
			if(popupImages[id] != null) popupImages[id].drawFrameAt(gr, 0, popupX[id], popupY[id]);
			popupX[id] += popupVelX[id];
			popupY[id] += popupVelY[id];
			// Bounce: velocity starts at -9 and gains 8 per frame, so the text moves -9, -1, +7,
			// +15. On landing the downward speed 15 turns into -13.
			if(popupY[id] > popupRestY[id]) {
				popupY[id] = popupRestY[id];
				popupVelY[id] = -popupVelY[id] * 9 / 10; // bounce
				popupVelX[id] = popupVelX[id] * 9 / 10;
			}
			popupVelY[id] += 8; // gravity
		}
		// Post-increment: the slot draws popupDuration + 1 frames before it is freed and its unit
		// references are cleared.
		if(popupFrame[id]++ == popupDuration[id]) {
			popupDone[id] = true;
			sourceUnits[id] = null;
			targetUnits[id] = null;
			popupImages[id] = null;
		}
	} // draw popup
	
	// *** Nearest reachable tile to the unit that is not closer than the attack range ***
	private PathNode findNearestReachable(BattleUnit unit) {
		Enumeration list = nodeTable.elements();
		PathNode p = null, nearestNode = null;
		int dist = 0, prevDist = 9999;
		while(list.hasMoreElements()) {
			p = (PathNode)list.nextElement();
			if(p.stoppable == false) continue;
			dist = Math.abs(p.col - unit.tileX) + Math.abs(p.row - unit.tileY);
			// Skips tiles closer than the attack range and keeps the nearest of the rest. 9999 is
			// above any map distance.
			if(dist < prevDist && dist >= selectedUnit.attackRange) {
				nearestNode = p;
				prevDist = dist;
			}
		}
		return nearestNode;
	} // findNearestReachable
	
	private boolean autoMoveToTarget() {
		// find a tile from which a target can be attacked
		BattleUnit.collectInRange(Math.min(selectedUnit.mobility, selectedUnit.approachRadius) + selectedUnit.attackRange);
		if(BattleUnit.inRangeCount > 0) {
			BattleUnit.sortInRange();
			// Marks must be reset before markReachable refills them for the current targets.
			clearMarks(); // reset caches approaches array
			markReachable(selectedUnit.tileX, selectedUnit.tileY, selectedUnit.mobility, null);
			if(anyMarks) { // set auto move to target
				for(int t = 0; t < BattleUnit.inRangeCount; t++) {
					// -1 is below any stored cost, because only tiles with cost 0 or more are
					// marked.
					int bestNode = -1, nodeId = 0;
					if(markCounts[t] > 0) {
						// pick the marked tile with the most movement points left
						BattleUnit.opponent = BattleUnit.inRange[t];
						// These kinds first look for a tile exactly 2 away from the target. If
						// none exists, any marked tile with the most points left is used.
						if(selectedUnit.kind == 1 || selectedUnit.kind == 3 || selectedUnit.kind == 5
						|| (selectedUnit.kind == 8 || selectedUnit.kind == 10 || selectedUnit.kind == 12))
							// first try tiles at distance 2 from the target
							for(int i = 0; i < markCounts[t]; i++)
								if(Math.abs(markedNodes[t][i].col - BattleUnit.opponent.tileX) + Math.abs(markedNodes[t][i].row - BattleUnit.opponent.tileY) == 2
								&& markedNodes[t][i].cost > bestNode) {
									bestNode = markedNodes[t][i].cost;
									nodeId = i;
								}
						if(bestNode == -1) { // not found
							for(int i = 0; i < markCounts[t]; i++)
								if(markedNodes[t][i].cost > bestNode) {
									bestNode = markedNodes[t][i].cost;
									nodeId = i;
								}
						}
						buildPath(markedNodes[t][nodeId].col, markedNodes[t][nodeId].row); // finally calculate path for best node
						if(markedNodes[t][nodeId].col < selectedUnit.tileX) // face the destination
							selectedUnit.mirrored = true;
						else if(markedNodes[t][nodeId].col > selectedUnit.tileX)
							selectedUnit.mirrored = false;
						// Targets are tried in sorted order; the first one with any marked tile
						// decides the move.
						return true;
					}
				}
				return false;
			}
		}
		return false;				
	} // autoMoveToTarget



	
// OVERLAY WINDOW BOX UI //
	
	// reusable layered overlays
	public final void resetWindows() {
		for(int i = 0; i < 3; i++) {
			windows[i] = null;
			windowOffsetX[i] = 0; windowOffsetY[i] = 0; slideSpeed[i] = 0;
			windowX[i] = 0; windowY[i] = 0; windowWidth[i] = 0; windowHeight[i] = 0;
			slideDistance[i] = 20; windowPadding[i] = 2; windowType[i] = 0; // none
			windowText[i] = null;
			windowReady[i] = false;
			windowClosed[i] = false;
		}
	} // resetWindows
	public final void setWindowRect(int window, int x, int y, int width, int height) {
		windowX[window] = x; windowY[window] = y; windowWidth[window] = width; windowHeight[window] = height;
		// A new rect starts fully hidden; openWindow then slides it in.
		windowOffsetX[window] = -windowWidth[window]; windowOffsetY[window] = -windowHeight[window];
		windowClosed[window] = false; 
	} // setWindowRect
	public final void closeWindow(int window) {
		windows[window] = null;
		windowText[window] = null;
		windowClosed[window] = true;
	} // closeWindow
	public final void releaseWindows() {
		for(int i = 0; i < 3; i++) {
			windows[i] = null;
			windowText[i] = null;
		}
		windows = null;
		windowOffsetX = null; windowOffsetY = null; slideSpeed = null;
		windowX = null; windowY = null; windowWidth = null; windowHeight = null;
		slideDistance = null; windowPadding = null; windowType = null;
		windowText = null;
		windowReady = null;
		windowClosed = null;
	} // releaseWindows
	public final void openWindow(int window) {
		windowReady[window] = false;
		// create from scratch by stored settings
		windows[window] = new SpriteSheet(1, windowWidth[window], windowHeight[window]);
		Graphics gr = windows[window].frameImages[0].getGraphics();
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(gr);
		directGraphics.setARGBColor(windowFill);
		gr.fillRoundRect(0, 0, windowWidth[window], windowHeight[window], 3, 3);
		gr.fillRect(0, 0, windowWidth[window], windowHeight[window]);
		directGraphics.setARGBColor(windowBorder);
		gr.setStrokeStyle(Graphics.SOLID);
		gr.drawRoundRect(0, 0, windowWidth[window] - 1, windowHeight[window] - 1, 3, 3);
		if(windowText[window] != null) {
			gr.translate(windowPadding[window], windowPadding[window]);
			drawText(gr, windowText[window]);
		}
		// A positive speed slides the window in; slideWindowOut makes it negative.
		slideSpeed[window] = slideDistance[window]; // slide in
		windowReady[window] = true;
	} // openWindow
	public final void slideWindowOut(int window) {
		slideSpeed[window] = -slideDistance[window]; // slide out
	} // slideWindowOut
	public final void drawWindow(int window, Graphics gr) {
		// Nothing is drawn before openWindow finishes or after the image is released.
		if(windowReady[window] == false) return;
		if(windows[window] == null) return;

		if(windowType[window] == 0) { // none
			windowOffsetY[window] = 0;
			if(slideSpeed[window] != 0) {
				windowOffsetX[window] += slideSpeed[window];
				if(slideSpeed[window] > 0) {
					if(windowOffsetX[window] >= 0) {
						windowOffsetX[window] = 0; // stopped on screen
						slideSpeed[window] = 0;
					}
				}
				else {
					if(windowOffsetX[window] <= -windowWidth[window]) {
						windowOffsetX[window] = -windowWidth[window]; // stopped outside
						slideSpeed[window] = 0;
						// Releasing the image ends the slide-out; later calls return early.
						windows[window] = null; // release
					}
				}
			}
		}
		else if(windowType[window] == 1 || windowType[window] == 3) { // protruding bubble top or bottom
			windowOffsetX[window] = 0;
			if(slideSpeed[window] != 0) {
				windowOffsetY[window] += slideSpeed[window];
				if(slideSpeed[window] > 0) {
					if(windowOffsetY[window] >= 0) {
						windowOffsetY[window] = 0; // stopped on screen
						slideSpeed[window] = 0;
					}
				}
				else {
					if(windowOffsetY[window] <= -windowHeight[window]) {
						windowOffsetY[window] = -windowHeight[window]; // stopped outside
						slideSpeed[window] = 0;
						windows[window] = null; // release
					}
				}
			}
		} // bubble type1
		else if(windowType[window] == 2) { // slide from right
			windowOffsetY[window] = 0;
			if(slideSpeed[window] != 0) {
				if(slideSpeed[window] > 0) { // right to left
					windowOffsetX[window] += slideSpeed[window];
					if(windowOffsetX[window] >= 0) {
						windowOffsetX[window] = 0; // stopped on screen
						slideSpeed[window] = 0;
					}
				}
				else { // left to right
					// A type 2 window slides out to the right until it is off the screen, then its
					// offset is reset to hidden.
					windowOffsetX[window] -= slideSpeed[window];
					if(windowOffsetX[window] >= screenWidth) {
						windowOffsetX[window] = -windowWidth[window]; // stopped outside
						slideSpeed[window] = 0;
						windows[window] = null; // release
					}
				}
			}
		}
		
		if(windows[window] == null) return;
		// Type 3 uses the negated offset so it slides in from below. The sign is restored after
		// drawing so the slide logic keeps one direction.
		if(windowType[window] == 3) windowOffsetY[window] = -windowOffsetY[window];
		resetGraphics(gr);
		windows[window].drawFrameAt(gr, 0, windowOffsetX[window] + windowX[window], windowOffsetY[window] + windowY[window]);
		if(windowType[window] == 3) windowOffsetY[window] = -windowOffsetY[window];
	} // drawWindow
}
