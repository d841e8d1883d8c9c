package zalbetec;

/**
 * Base class for objects that move between tile positions with animation.
 * Handles tile-based movement, position tracking, and smooth interpolation.
 */
abstract class TileMover {

	/**
	 * Pixels added per step on each axis; a step never overshoots the target.
	 */
	int speed = 15;
	/** Current X pixel position. */
	int posX = 0;
	/** Current Y pixel position. */
	int posY = 0;
	/** Current X tile coordinate. */
	int tileX = 0;
	/** Current Y tile coordinate. */
	int tileY = 0;
	/** Target pixel X of the target tile. */
	int targetX = 0;
	/** Target pixel Y of the target tile. */
	int targetY = 0;

	/**
	 * True while the pixel position may still differ from the target. stepTowardTarget does
	 * nothing while it is false.
	 */
	boolean dirty = false;

	public TileMover() {
		super();
	}

	// ---- Movement commands (tile-based) ----

	/**
	 * Move relative to the current tile position.
	 */
	public final void moveBy(final int dx, final int dy) {
		tileX += dx;
		tileY += dy;
		// Clamped after adding, so the tile stays within 0..mapWidth-1. For example, tile 0 moved
		// by -1 stays 0.
		tileX = Math.max(0, Math.min(tileX, GameScreen.mapWidth - 1));
		tileY = Math.max(0, Math.min(tileY, GameScreen.mapHeight - 1));
		targetX = tileX * GameScreen.tileImage.frameWidth;
		targetY = tileY * GameScreen.tileImage.frameHeight;
		dirty = true;
	}

	/**
	 * Move to an absolute tile position.
	 */
	public final void moveTo(final int tx, final int ty) {
		tileX = Math.max(0, Math.min(tx, GameScreen.mapWidth - 1));
		tileY = Math.max(0, Math.min(ty, GameScreen.mapHeight - 1));
		targetX = tileX * GameScreen.tileImage.frameWidth;
		targetY = tileY * GameScreen.tileImage.frameHeight;
		dirty = true;
	}

	/**
	 * Move to an absolute tile position and immediately snap pixel position.
	 */
	public final void jumpTo(final int tx, final int ty) {
		// moveTo sets dirty, but the position already equals the target, so the next step only
		// clears the flag.
		moveTo(tx, ty);
		posX = targetX;
		posY = targetY;
	}

	// ---- Smooth interpolation ----

	/**
	 * Advances posX/posY one step toward targetX/targetY.
	 */
	protected final void stepTowardTarget() {
		if (!dirty) return;
		// The flag is cleared on the call after arrival, not on the step that arrives.
		if (posX == targetX && posY == targetY) {
			dirty = false;
			return;
		}
		// Each axis moves on its own. At speed 15, a 30 by 15 pixel move takes two steps: the X
		// axis needs two and the Y axis finishes on the first.
		if (posX != targetX) {
			if (posX < targetX) {
				posX += speed;
				if (posX > targetX) posX = targetX;
			} else {
				posX -= speed;
				if (posX < targetX) posX = targetX;
			}
		}
		if (posY != targetY) {
			if (posY < targetY) {
				posY += speed;
				if (posY > targetY) posY = targetY;
			} else {
				posY -= speed;
				if (posY < targetY) posY = targetY;
			}
		}
	}
}
