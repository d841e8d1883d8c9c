/*
 * Camera that slides the view toward a followed TileMover, kept inside the map. Each frame
 * updateView clamps the target, works out the range of tiles worth drawing and steps toward the
 * target. applyView then shifts the Graphics origin so the map is drawn in world coordinates.
 */
package zalbetec;

import javax.microedition.lcdui.Graphics;

public class MapCamera extends TileMover {
	private TileMover target = null;
	int firstCol = 0;
	int firstRow = 0;
	int lastCol = 0;
	int lastRow = 0;
	int maxX = 0;
	int maxY = 0;

	public MapCamera(){
		speed = 15;
		// The scroll limits are the map size in pixels minus the screen size; if the map is
		// smaller than the screen the limit is negative and the clamp below gives 0.
		maxX = (GameScreen.mapWidth * GameScreen.tileImage.frameWidth) - BaseScreen.screenWidth;
		maxY = (GameScreen.mapHeight * GameScreen.tileImage.frameHeight)- BaseScreen.screenHeight;
		jumpTo(0,0);
	}
	public final void follow(TileMover mover){
		target = mover;
		dirty = true;
	}

	public final void updateView(){
		if(target != null){
			targetX = target.targetX - BaseScreen.centerX;
			targetY = target.targetY - BaseScreen.centerY;
			targetX = Math.max(0,Math.min(targetX,maxX));
			targetY = Math.max(0,Math.min(targetY,maxY));
			dirty = true;
		}
		// The visible range includes one tile before and two after the screen. With 16-pixel
		// tiles, a 176-pixel screen and posX 40: firstCol = 1 and lastCol = min(mapWidth, 15).
		firstCol = Math.max(0, (posX / GameScreen.tileImage.frameWidth) - 1);
		firstRow = Math.max(0, (posY / GameScreen.tileImage.frameHeight) - 1);
		lastCol = Math.min(GameScreen.mapWidth, firstCol + (BaseScreen.screenWidth / GameScreen.tileImage.frameWidth) + 3);
		lastRow = Math.min(GameScreen.mapHeight, firstRow + (BaseScreen.screenHeight / GameScreen.tileImage.frameHeight) + 3);
		
		stepTowardTarget();
	}
	public final void applyView(Graphics g){
		BaseScreen.resetGraphics(g);
		g.translate(-posX,-posY);
	}
}
