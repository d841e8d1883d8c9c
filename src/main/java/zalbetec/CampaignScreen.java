/*
 * Shows the campaign map between battles, where the player picks which node to attack and buys or
 * sells units for the coming fight. initMapData or loadProgress must fill the static node graph,
 * ownership flags and unit stock before a CampaignScreen is built. The constructor works out which
 * nodes can be attacked from those statics. handleKey then moves through map, menu, buy and sell
 * modes, and paintScreen draws whatever the current mode shows. nextScreen passes the selected
 * node to Master.savedLevel and starts the battle.
 */
package zalbetec;

import javax.microedition.lcdui.Graphics;

/**
 * Campaign map between battles: the cursor moves only among reachable nodes, the select key opens
 * the buy/sell trade menus, and the right soft key starts a battle on the selected node.
 */
public class CampaignScreen extends BaseScreen {
	
	// nodes the cursor can move to
	public int[] reachable = null;
	/**
	 * Only the first reachableCount entries of reachable are valid; the rest of the
	 * nodeCount-sized array is left at 0.
	 */
	public int reachableCount = 0;
	
	// number of unit slots used
	public static int slotCount = 0;

	/**
	 * Set to 600 by initMapData, lowered by buyUnit and raised by two thirds of the list price in
	 * sellUnit.
	 */
	public static int cash = 0;
	/**
	 * Indexed by unit type 0-13, the same indexing as unitNames and unitPrices; loadProgress
	 * rebuilds the counts by tallying the saved slot records.
	 */
	public static int[] unitCounts = new int[14];
	/**
	 * resetCounts gives tier 0 by default, tier 1 to types 3, 4, 10 and 11, and tier 2 to types 5,
	 * 6, 12 and 13; loadProgress then overwrites every entry from saveData[30..43].
	 */
	public static int[] unitTier = new int[14];
	public static int[] unitExp = new int[14];

	// player's current rank
	public static int rank = 0;
	/**
	 * Two blocks of seven names; the trade menus show the block starting at rank * 14 / 2, so rank
	 * 0 shows types 0-6 and rank 1 shows types 7-13.
	 */
	static String[] unitNames = {"infantry","bazooka","jeep","light tank","artillery","heavy tank","commander",
		"infantry", "bazooka", "jeep", "light tank", "artillery", "heavy tank","sniper"
	};
	static String[] rankNames = {"private","lieutenant","major","colonel"};
	/**
	 * List prices by unit type, in the same two seven-entry blocks as unitNames; a sale refunds
	 * price * 2 / 3.
	 */
	static int[] unitPrices ={
		100, 200, 250, 600, 1000, 2000, 2500,
		100, 200, 250, 600, 1000, 2000, 2500,
	};
	

	private SpriteSheet mapSheet = null;
	private SpriteSheet citySheet = null;
	private AnimatedSprite cursor = null;

	// views for the "trade" / "fight" interface
	private Menu fightMenu = null;
	private Menu tradeMenu = null;
	private Menu buyMenu = null;
	private Menu sellMenu = null;
	private Menu cashLabel = null;
	private Menu modeList = null;
	private Menu priceLabel = null;

	/**
	 * The last node, index nodeCount - 1, is the final level: it has no links and only becomes
	 * reachable once every other node is owned.
	 */
	public static int nodeCount = 9;
	private static int[] nodeX = new int[nodeCount];
	private static int[] nodeY = new int[nodeCount];
	private static int[] linkCount = new int[nodeCount];
	private static int[][] links = new int[nodeCount][];
	public static boolean[] owned = new boolean[nodeCount]; // have they beaten this level?
	private static boolean[] inReach = new boolean[nodeCount]; // are they able to attack this level?
	/**
	 * True when nodes 0 to nodeCount-2 are all owned; the constructor sets it and paintScreen
	 * reads it to decide whether to draw the final city.
	 */
	private boolean allOwned = false;

	/**
	 * Node under the cursor; nextScreen hands it to Master.savedLevel as the level to fight.
	 */
	private int selected = 0;

	/**
	 * Builds the fixed campaign graph, resets ownership and stock, and sets the starting cash;
	 * each link is stored from both of its ends, so reachability can spread from any owned node.
	 */
	public static final void initMapData(){
		cash = 600;

		// starting area
		nodeX[0] = 35;	nodeY[0] = 52;	linkCount[0] = 2; //1,2
		nodeX[1] = 55;	nodeY[1] = 47;	linkCount[1] = 3; //0,3,4
		nodeX[2] = 46;	nodeY[2] = 66;	linkCount[2] = 2; //0,6

		// north area
		nodeX[3] = 60;	nodeY[3] = 20;	linkCount[3] = 2; // 1, 5
		nodeX[4] = 72;	nodeY[4] = 38;	linkCount[4] = 2; // 1, 5
		nodeX[5] = 83;	nodeY[5] = 27;	linkCount[5] = 2; // 4, 3

		// western area
		nodeX[6] = 23;	nodeY[6] = 83;	linkCount[6] = 2; // 2, 7
		nodeX[7] = 30;  nodeY[7] = 103; linkCount[7] = 1; // 6

		// final level
		nodeX[8] = 100;	nodeY[8] = 100;	linkCount[8] = 0;

		// links rows are sized from linkCount, so each linkCount value must match the number of
		// assignments made below.
		for(int i = 0; i < nodeCount; i ++){
			links[i] = new int[linkCount[i]];
			owned[i] = false;
			inReach[i] = false; // used to fill up reachable[] array. i.e which indeces in nodeX we can get to
		}

		// use adjacent nodes
		links[0][0] = 1; links[0][1] = 2;
		links[1][0] = 0; links[1][1] = 3; links[1][2] = 4;
		links[2][0] = 0; links[2][1] = 6;

		links[3][0] = 1; links[3][1] = 5;
		links[4][0] = 1; links[4][1] = 5;
		links[5][0] = 4; links[5][1] = 3;

		links[6][0] = 2; links[6][1] = 7;
		links[7][0] = 6;

		// Clears all unit counts and experience and restores the default tiers.
		resetCounts();
	}
	private static void resetCounts(){
		for(int i = 0; i < unitCounts.length; i ++){
			unitCounts[i] = 0;
			unitTier[i] = 0;
			unitExp[i] = 0;
		}
		unitTier[3] = 1;
		unitTier[4] = 1;
		unitTier[10] = 1;
		unitTier[11] = 1;

		unitTier[5] = 2;
		unitTier[6] = 2;
		unitTier[12] = 2;
		unitTier[13] = 2;
	}
	// restores progress from the save data
	public static final void loadProgress(){
		// Save layout read here: [2] rank, [5] slot count, [20+i] owned flag per node (1 means
		// owned), [30+i] tier and [50+i] experience per unit type, and 8-byte slot records from
		// index 70.
		rank = Master.saveData[2];
		for(int i = 0; i < nodeCount; i ++){
			owned[i] = (Master.saveData[i + 20] == 1);
		}
		resetCounts();

		slotCount = Master.saveData[5];
		int index = 70;
		// Each slot record holds its unit type at offset 2, so with slotCount 3 the types are read
		// from saveData[72], [80] and [88].
		for(int i = 0; i < slotCount; i ++){
			unitCounts[Master.saveData[index + 2]]++;
			index += 8;
		}

		for(int i = 0; i < 14; i ++){
			unitTier[i] = Master.saveData[30 + i];
			unitExp[i] = Master.saveData[50 + i];
		}
	}

	/**
	 * Modes of the input state machine; both handleKey and paintScreen switch on mode.
	 */
	private final int modeMap = 0;
	private final int modeMenu = 1;
	private final int modeBuy = 2;
	private final int modeSell = 3;
	private int mode = modeMap;

	/**
	 * Loads the map art, builds the fixed labels, and computes the attackable nodes from the
	 * static owned and links arrays.
	 */
	public CampaignScreen(){
		initScreenSize();
		mapSheet = new SpriteSheet("/worldMap.png",1);
		citySheet = new SpriteSheet("/city.png",3);

		priceLabel = new Menu(1);
		priceLabel.add("s",null,(byte) 0);
		priceLabel.highlightColor = 0xff666688;
		priceLabel.borderColor = priceLabel.highlightColor;
		priceLabel.buildImage();

		modeList = new Menu(2);
		modeList.add("buy",null, (byte) 0);
		modeList.add("sell",null, (byte) 0);
		modeList.buildImage();

		fightMenu = new Menu(1); fightMenu.add("fight",null,(byte) 0); fightMenu.buildImage();
		tradeMenu = new Menu(1); tradeMenu.add("trade",null,(byte) 0); tradeMenu.buildImage();
		cashLabel = new Menu(1);
		cashLabel.add("s" + cash, null, (byte) 0);
		cashLabel.hideCursor = true;
		cashLabel.highlightColor = 0xee000000;
		cashLabel.borderColor = 255 << 24;
		cashLabel.buildImage();

		// determine where the cursor can move, based on relational nodes
		reachable = new int[nodeCount];
		reachableCount = 0;
		for(int i = 0; i < nodeCount; i ++){
			inReach[i] = false;
		}
		allOwned = true;
		// The loop stops one short of the final node, because that node only counts once the
		// others are owned.
		for(int i = 0; i < nodeCount - 1; i ++){
			if(!owned[i]){
				allOwned = false;
				break;
			}
		}
		if(allOwned){
			reachableCount = 1;
			reachable[0] = nodeCount-1;
			inReach[nodeCount - 1] = true;
		} else {
			// Until node 0 is owned it is the only target; after that, the targets are the unowned
			// neighbours of every owned node. With 0 and 1 owned: node 0 adds 2, node 1 adds 3 and
			// 4, giving [2, 3, 4].
			if(owned[0]){
				for(int i = 0; i < nodeCount; i ++){
					if(owned[i]){
						for(int c = 0; c < linkCount[i]; c ++){
							int t = links[i][c];
							if(!owned[t]){
								boolean ok = true;
								// A node linked from several owned nodes is added only once; with
								// 0 and 2 owned, node 6 is reached from node 2 and node 1 from
								// node 0, and no node is listed twice.
								for(int k = 0; k < reachableCount; k ++){
									if(reachable[k] == t){
										ok = false;
										break;
									}
								}
								if(ok){
									reachable[reachableCount++] = t;
									inReach[links[i][c]] = true;
								}
							}
						}
					}
				}
			} else {
				// create a path to the first node
				reachable[reachableCount++] = 0;
				inReach[0] = true;
			}
		}
		// slotCount is rebuilt from the per-type counts, so it matches the stock however it was
		// loaded.
		slotCount = 0;
		for(int i = 0; i < 14; i ++){
			slotCount += unitCounts[i];
		}
		cursor = new AnimatedSprite();
		// The cursor starts on the first attackable node and is placed directly, with no
		// animation.
		selected = reachable[0];
		cursor.setPosition(nodeX[selected] - 10, nodeY[selected] - 10);
	}

	/**
	 * Lists the seven unit types of the current rank's block with their prices; the padding
	 * strings line the prices up after names of different lengths.
	 */
	private void buildBuyMenu(){
		int unitIndex = (rank * 14 / 2);
		buyMenu = new Menu(7);
		buyMenu.add(unitNames[unitIndex + 0] + (rank == 0 ? "         $" : "         $")+ unitPrices[unitIndex + 0], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 1] + (rank == 0 ? "          $" : "          $")+ unitPrices[unitIndex + 1], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 2] + (rank == 0 ? "             $" : "             $")+ unitPrices[unitIndex + 2], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 3] + (rank == 0 ? "       $" : "       $")+ unitPrices[unitIndex + 3], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 4] + (rank == 0 ? "        $" : "        $")+ unitPrices[unitIndex + 4], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 5] + (rank == 0 ? "       $" : "       $")+ unitPrices[unitIndex + 5], null, (byte) 0);
		buyMenu.add(unitNames[unitIndex + 6] + (rank == 0 ? "        $" : "           $")+ unitPrices[unitIndex + 6], null, (byte) 0);
		buyMenu.highlightColor = 0x99000000;
		buyMenu.buildImage();
	}
	/**
	 * Same layout as the buy menu, but each row shows the count of that type that is owned.
	 */
	private void buildSellMenu(){
		int unitIndex = (rank * 14 / 2);
		sellMenu = new Menu(7);
		sellMenu.add(unitNames[unitIndex + 0] + (rank == 0 ? "         x" : "         x")+ unitCounts[unitIndex + 0], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 1] + (rank == 0 ? "          x" : "          x")+ unitCounts[unitIndex + 1], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 2] + (rank == 0 ? "             x" : "             x")+ unitCounts[unitIndex + 2], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 3] + (rank == 0 ? "       x" : "       x")+ unitCounts[unitIndex + 3], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 4] + (rank == 0 ? "        x" : "        x")+ unitCounts[unitIndex + 4], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 5] + (rank == 0 ? "       x" : "       x")+ unitCounts[unitIndex + 5], null, (byte) 0);
		sellMenu.add(unitNames[unitIndex + 6] + (rank == 0 ? "        x" : "           x")+ unitCounts[unitIndex + 6], null, (byte) 0);
		sellMenu.highlightColor = 0x99000000;
		sellMenu.buildImage();
	}
	/**
	 * row is the menu row 0-6. A purchase is refused once 8 slots are used or when the price
	 * is not covered.
	 */
	private void buyUnit(int row){
		int unitIndex = (rank * 14 / 2);
		// Eight slots is the army limit, checked before the price.
		if(slotCount >= 8) return;
		if(cash >= unitPrices[row]){
			cash -= unitPrices[row];
 			unitCounts[unitIndex + row] ++;
			slotCount ++;
			// In buy mode the label shows the remaining slots and the cash.
			updateSlotLabel();

			// The enabled flags are recomputed with the new cash, and the selection moves off a
			// row the player can no longer afford.
			updateBuyMenu();
			if(!buyMenu.enabled[buyMenu.selected]){
				buyMenu.selectFirst();
			}
		}
	}
	/**
	 * handleKey calls this only while the sell cursor is visible, which updateSellMenu allows only
	 * when some owned count is non-zero. The refund uses integer division, so selling a 250 jeep
	 * returns 166.
	 */
	private void sellUnit(int row){
		int unitIndex = (rank * 14 / 2);
		unitCounts[unitIndex + row] --;
		slotCount --;
		cash += unitPrices[sellMenu.selected] * 2 / 3;
		updateCashLabel();

		updateSellMenu();
		if(!sellMenu.enabled[sellMenu.selected]){
			sellMenu.selectFirst();
		}
		updatePriceLabel();
	}
	/**
	 * Pads after the number so the "units" text stays in one place. For cash 600 the label is
	 * "cash:600" followed by six spaces, one more space, then "units".
	 */
	private void updateCashLabel(){
		StringBuffer b = new StringBuffer();
		b.append("cash:");
		b.append(cash);
		b.append("      ");
		if(cash < 10){
			b.append("   ");
		} else if(cash < 100){
			b.append("  ");
		} else if(cash < 1000){
			b.append(" ");
		}
		b.append("units");
		cashLabel.labels[0] = b.toString();
		cashLabel.refresh();
	}
	/**
	 * Slots left is 8 - slotCount. Padding is added before "cash:" according to how many digits
	 * the cash has, so the cash stays aligned as it changes.
	 */
	private void updateSlotLabel(){
		int slotsLeft = 8 - slotCount;
		StringBuffer b = new StringBuffer();
		b.append("slot:");
		b.append(slotsLeft);
		if(slotsLeft < 10){
			b.append(" ");
		}
		b.append("      ");
		if(cash < 10){
			b.append("   ");
		} else if(cash < 100){
			b.append("  ");
		} else if(cash < 1000){
			b.append(" ");
		}
		b.append("cash:");
		b.append(cash);
		cashLabel.labels[0] = b.toString();
		cashLabel.refresh();
	}
	/**
	 * The row labels are rewritten in place, unlike buildSellMenu which creates a new menu. A row
	 * is enabled only if at least one unit of that type is owned, and the cursor is hidden when no
	 * row is enabled.
	 */
	private void updateSellMenu(){
		boolean noneEnabled = true;
		int unitIndex = (rank * 14 / 2);
		sellMenu.labels[0] =  unitNames[unitIndex + 0] + (rank == 0 ? "          x" : "          x")+ unitCounts[unitIndex + 0];
		sellMenu.labels[1] =  unitNames[unitIndex + 1] + (rank == 0 ? "           x" : "           x")+ unitCounts[unitIndex + 1];
		sellMenu.labels[2] =  unitNames[unitIndex + 2] + (rank == 0 ? "              x" : "              x")+ unitCounts[unitIndex + 2];
		sellMenu.labels[3] =  unitNames[unitIndex + 3] + (rank == 0 ? "        x" : "        x")+ unitCounts[unitIndex + 3];
		sellMenu.labels[4] =  unitNames[unitIndex + 4] + (rank == 0 ? "         x" : "         x")+ unitCounts[unitIndex + 4];
		sellMenu.labels[5] =  unitNames[unitIndex + 5] + (rank == 0 ? "        x" : "        x")+ unitCounts[unitIndex + 5];
		sellMenu.labels[6] =  unitNames[unitIndex + 6] + (rank == 0 ? "         x" : "            x")+ unitCounts[unitIndex + 6];
		sellMenu.refresh();
		for(int i = 0; i < 7; i ++){
			sellMenu.enabled[i] = (unitCounts[unitIndex + i] != 0);
			if(sellMenu.enabled[i]){
				noneEnabled = false;
			}
		}
		if(noneEnabled){
			sellMenu.hideCursor = true;
		} else {
			sellMenu.hideCursor = false;
		}
	}
	/**
	 * A row is enabled when the cash covers that type's price and fewer than 8 slots are used; at
	 * 8 slots every row is disabled and the cursor is hidden.
	 */
	private void updateBuyMenu(){
		boolean noneEnabled = true;
		int unitIndex = (rank * 14 / 2);
		for(int i = 0; i < 7; i ++){
			buyMenu.enabled[i] = (cash >= unitPrices[unitIndex + i]);
			if(slotCount >= 8){
				buyMenu.enabled[i] = false;
			}
			if(buyMenu.enabled[i]){
				noneEnabled = false;
			}
		}
		if(noneEnabled){
			buyMenu.hideCursor = true;
		} else {
			buyMenu.hideCursor = false;
		}
	}
	/**
	 * Shows the refund for the selected sell row as price * 2 / 3, so a 600 light tank shows
	 * "$400".
	 */
	private void updatePriceLabel(){
		priceLabel.labels[0] = "$" + (unitPrices[sellMenu.selected] * 2 / 3);
		priceLabel.buildImage();
		priceLabel.hideCursor = true;
	}

	/**
	 * Drops every reference this screen holds once it is left.
	 */
	private void releaseResources(){
		reachable = null;
		mapSheet = null;
		citySheet = null;
		cursor = null;
		tradeMenu = null;
		fightMenu = null;
		buyMenu = null;
		cashLabel = null;
		modeList = null;
		sellMenu = null;
		priceLabel = null;
	}

	/**
	 * The loop is stopped before anything is released so that no further update or paint touches
	 * the nulled fields; after that the chosen node goes to Master.
	 */
	public final void nextScreen(){
		this.stopLoop();
		releaseResources();
		Master.savedLevel = selected;
		Master.instance.startGame();
	}	
	/**
	 * The select key chooses and the right soft key acts as "return" or "fight". The trade and
	 * fight labels are swapped to match each mode.
	 */
	public final void handleKey(int keyCode){
		// gameAction and keyCode are stored before dispatch because isSelectKey, isSoftKeyRight
		// and the direction checks read them.
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
		switch(mode){
			// The menu mode chooses between buy and sell. Entering either one rebuilds that menu,
			// refreshes its enabled flags, selects the first enabled row and updates the labels
			// shown with it.
			case modeMenu:
				if(this.isSelectKey()){
					if(modeList.selected == 0){ // buy mode
						mode = modeBuy;
						tradeMenu.labels[0] = "buy";
						tradeMenu.buildImage();
						fightMenu.labels[0] = "return";
						fightMenu.buildImage();
						buildBuyMenu();
						updateBuyMenu();
						buyMenu.selectFirst();
						updateSlotLabel();

					} else if(modeList.selected == 1){ // sell mode
						mode = modeSell;
						tradeMenu.labels[0] = "sell";
						tradeMenu.buildImage();
						fightMenu.labels[0] = "return";
						fightMenu.buildImage();
						buildSellMenu();
						updateSellMenu();
						sellMenu.selectFirst();
						updateCashLabel();
						updatePriceLabel();
					}
				} else if(isSoftKeyRight()){
					// Returning to the map puts back the "trade" and "fight" labels that were
					// replaced when the menu opened.
					mode = modeMap;
					tradeMenu.labels[0] = "trade";
					tradeMenu.buildImage();
					fightMenu.labels[0] = "fight";
					fightMenu.buildImage();

				} else if(gameAction == UP){
					modeList.selectPrevious();
				} else if(gameAction == DOWN){
					modeList.selectNext();
				}
				break;
			case modeSell:
				if(this.isSelectKey()){
					// With no row enabled the key only vibrates, so sellUnit never runs on an
					// empty stock.
					if(sellMenu.hideCursor)Master.vibrate();else {
					sellUnit(sellMenu.selected);}
				} else if(isSoftKeyRight()){
					mode = modeMenu;
					// The sell menu is rebuilt the next time sell is chosen; paintScreen does not
					// draw a null menu.
					sellMenu = null;

				} else if(gameAction == UP){
					sellMenu.selectPrevious();
					updatePriceLabel();
				} else if(gameAction == DOWN){
					sellMenu.selectNext();
					updatePriceLabel();
				}
				break;
			case modeBuy:
				if(this.isSelectKey()){
					if(buyMenu.hideCursor)Master.vibrate();else {
					buyUnit(buyMenu.selected);}
				} else if(isSoftKeyRight()){
					mode = modeMenu;
					buyMenu = null;

				} else if(gameAction == UP){
					buyMenu.selectPrevious();
				} else if(gameAction == DOWN){
					buyMenu.selectNext();
				}
				break;
			case modeMap:
				// -1 means no reachable node was found in the pressed direction.
				int nearest = -1;
				if(isSelectKey()){ // goto modeMenu
					mode = modeMenu;
					fightMenu.labels[0] = "return";
					fightMenu.buildImage();
					modeList.selectFirst();

				} else if(isSoftKeyRight()){ // create game
					// A battle cannot start with an empty army; the key only vibrates.
					if(slotCount == 0){
						Master.vibrate();
					} else {
						startTransition();
					}
				} else {
					// Each direction picks the closest reachable node along one axis, including
					// nodes level with the cursor but not the selected node itself. From node 2 (y
					// 66) with [2, 3, 4] reachable, UP picks node 4 (y 38) rather than node 3 (y
					// 20).
					if(gameAction == DOWN){
						int myY = nodeY[selected];
						int lowestY = 10000;
						for(int i = 0; i < reachableCount; i ++){// find the nearest node at or below the current node
							int node = reachable[i];
							if(nodeY[node] < lowestY && nodeY[node] >= myY){
								if(selected != node){
									lowestY = nodeY[node];
									nearest = node;
								}
							}
						}
					} else if (gameAction == UP){
						int myY = nodeY[selected];
						int highestY = -10000;
						for(int i = 0; i < reachableCount; i ++){// find the nearest node at or above the current node
							int node = reachable[i];
							if(nodeY[node] > highestY && nodeY[node] <= myY){
								if(selected != node){
									highestY = nodeY[node];
									nearest = node;
								}
							}
						}
					} else if (gameAction == LEFT){
						int myX = nodeX[selected];
						int highestX = -10000;
						for(int i = 0; i < reachableCount; i ++){// find the nearest node at or left of the current node
							int node = reachable[i];
							if(nodeX[node] > highestX && nodeX[node] <= myX){
								if(selected != node){
									highestX = nodeX[node];
									nearest = node;
								}
							}
						}
					} else if (gameAction == RIGHT){
						int myX = nodeX[selected];
						int lowestX = 10000;
						for(int i = 0; i < reachableCount; i ++){// find the nearest node at or right of the current node
							int node = reachable[i];
							if(nodeX[node] < lowestX && nodeX[node] >= myX){
								if(selected != node){
									lowestX = nodeX[node];
									nearest = node;
								}
							}
						}
					}

					// When no node lies in the pressed direction the selection is kept; the cursor
					// is then sent toward the same node it is already on.
					if(gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT){
						if(nearest != -1){
							selected = nearest;
						} else {
							// all reachabe nodes are out of that direction
							Master.vibrate();
						}
						// The cursor glides to the node through setTarget, centred by half the
						// frame size of Master.effects, and updateScreen animates the move.
						cursor.setTarget(nodeX[selected] - Master.effects.frameWidth / 2, nodeY[selected] - Master.effects.frameHeight / 2);
					}
				}
				break;
		}
	}

	public final void updateScreen(){
		// Advances the cursor's glide toward its target, one step per frame.
		cursor.animate();
	}

	public final void paintScreen(Graphics g){
		resetGraphics(g);
		mapSheet.drawFrame(g,0);
		
		// Each RGB channel is 255 * (192 + pulse/4) / 256, an equal grey that changes with
		// Master.pulse; with pulse 0 every channel is 191.
		g.setColor(0xff000000 + ((255 * (192 + (Master.pulse/4)) / 256) * 0x00010000)
								+ ((255 * (192 + (Master.pulse/4)) / 256) * 0x00000100)
								+ ((255 * (192 + (Master.pulse/4)) / 256)));
		g.setStrokeStyle(Graphics.SOLID);
		// linked nodes
		for(int i = 0; i < linkCount[selected]; i ++){
			// Each link is drawn three times, shifted one pixel left and one pixel up, to make a
			// thicker line.
			g.drawLine(nodeX[selected],nodeY[selected],nodeX[links[selected][i]],nodeY[links[selected][i]]);
			g.drawLine(nodeX[selected] - 1,nodeY[selected],nodeX[links[selected][i]] - 1,nodeY[links[selected][i]]);
			g.drawLine(nodeX[selected],nodeY[selected] - 1,nodeX[links[selected][i]],nodeY[links[selected][i]] - 1);
		}

		// City frame 0 marks a node that can be attacked and frame 1 one that cannot; frame 2 is
		// drawn above each owned node. The final node is left out of this loop.
		for(int i = 0; i < nodeCount - 1; i ++){
			// draw the city stuff
			citySheet.drawFrameAt(g, inReach[i] ? 0 : 1, nodeX[i] - citySheet.frameWidth/2, nodeY[i] - citySheet.frameHeight/2);
			if(owned[i]){
				citySheet.drawFrameAt(g,2, nodeX[i] - 1,nodeY[i] - citySheet.frameHeight/4*3 - 2);
			}
		}
		if(allOwned){
			int i = nodeCount - 1;
			citySheet.drawFrameAt(g, inReach[i] ? 0 : 1, nodeX[i] - citySheet.frameWidth/2, nodeY[i] - citySheet.frameHeight/2);
		}

		switch(mode){
			case modeMap:
				cursor.drawStatic(g);
				break;
			case modeSell:
				// The menu may be null or not yet built between key events, so painting stops
				// early, which also skips the bottom labels.
				if(sellMenu == null) return;
				if(!(sellMenu.built && cashLabel.built)) return;
				resetGraphics(g);
				g.translate((screenWidth - sellMenu.width)/2,(screenHeight - sellMenu.height)/2);
				sellMenu.paint(g);
				// translate adds to the menu's offset, so the cash label is drawn just above the
				// menu, 5 pixels clear.
				g.translate(0, -cashLabel.height-5);
				cashLabel.paint(g);
				if(!sellMenu.hideCursor){
					// if there is a cursor, show the price
					resetGraphics(g);
					g.translate((screenWidth - priceLabel.width)/2,screenHeight - priceLabel.height - 1);
					priceLabel.paint(g);
				}
				break;
			case modeBuy:
				if(buyMenu == null) return;
				if(!(buyMenu.built && cashLabel.built)) return;

				resetGraphics(g);
				g.translate((screenWidth - buyMenu.width)/2,(screenHeight - buyMenu.height)/2);
				buyMenu.paint(g);
				g.translate(0, -cashLabel.height-5);
				cashLabel.paint(g);
				break;
		}
		resetGraphics(g);
		// The bottom-left corner shows the buy/sell list while in the menu, and the trade label in
		// every other mode.
		if(mode != modeMenu){
			g.translate(1,screenHeight - 1 - tradeMenu.height);
			tradeMenu.paint(g);
		} else {
			g.translate(1,screenHeight - 1 - modeList.height);
			modeList.paint(g);
		}
		// On the map the fight label is hidden with no units, matching the right soft key refusing
		// to start.
		if(mode != modeMap || slotCount != 0){
			resetGraphics(g);
			g.translate(screenWidth - 1 - fightMenu.width,screenHeight - 1 - fightMenu.height);
			fightMenu.paint(g);
		}

		resetGraphics(g); // pulsing hint
		// The pulsing hints appear only on the map when Master.level is 0 or 1: "Equip your army"
		// while no units are owned, "Fight now!" once there are some. Each is drawn twice, once as
		// a dark shadow and once in a pulsing red.
		if(Master.level == 0 || Master.level == 1){
		if(mode == modeMap){
			if(slotCount == 0){
				g.setFont(Master.font);
				g.setColor(0xff000000);
				g.drawString("Equip your army",3,screenHeight - 25,Graphics.LEFT | Graphics.BOTTOM);
				g.drawLine(10,screenHeight - 24,10,screenHeight - 15);
				g.setColor(0xff000000 + ((255 * (192 + (Master.pulse/4)) / 256) * 0x00010000));
				g.drawString("Equip your army",2,screenHeight - 26,Graphics.LEFT | Graphics.BOTTOM);
				g.drawLine(9,screenHeight - 24,9,screenHeight - 15);
			} else {
				g.setFont(Master.font);
				g.setColor(0xff000000);
				g.drawString("Fight now!",screenWidth - 3,screenHeight - 25,Graphics.RIGHT | Graphics.BOTTOM);
				g.drawLine(screenWidth - 10,screenHeight - 24,screenWidth - 10,screenHeight - 15);
				g.setColor(0xff000000 + ((255 * (192 + (Master.pulse/4)) / 256) * 0x00010000));
				g.drawString("Fight now!",screenWidth - 4,screenHeight - 26,Graphics.RIGHT | Graphics.BOTTOM);
				g.drawLine(screenWidth - 9,screenHeight - 24,screenWidth - 9,screenHeight - 15);
			}
		}
		}
	}

}
