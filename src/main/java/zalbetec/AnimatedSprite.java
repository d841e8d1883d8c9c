package zalbetec;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite with tile-based movement and bobbing animation.
 */
public class AnimatedSprite extends TileMover {

	/** Animation frame index. */
	int frame = 0;
	/** Bobbing X offset. */
	int bobX = 0;
	/** Bobbing Y offset. */
	int bobY = 0;
	/** Whether X is currently moving forward in bobbing cycle. */
	boolean bobForward = false;
	/** Whether Y is currently moving backward in bobbing cycle. */
	boolean bobReverse = false;
	/** Whether this sprite is currently animating (bobbing). */
	boolean animating = false;

	public AnimatedSprite() {
		super();
		speed = 15;
	}

	/**
	 * Animates the sprite with bobbing and smooth movement interpolation.
	 */
	public final void animate() {
		if (animating) {
			if (bobForward) {
				bobX++;
				// Turns after passing 5, so bobX swings between -6 and 6. bobY turns after passing
				// 3, so it swings between -4 and 4.
				if (bobX > 5) bobForward = false;
			} else {
				bobX--;
				if (bobX < -5) bobForward = true;
			}
			if (bobReverse) {
				bobY--;
				if (bobY < -3) bobReverse = false;
			} else {
				bobY++;
				if (bobY > 3) bobReverse = true;
			}
		}

		// Bobbing continues while the sprite stands still. Only the movement step needs the dirty
		// flag.
		if (!dirty) return;
		stepTowardTarget();
	}

	/**
	 * Draws the sprite at its current position with bobbing offset applied.
	 */
	public final void draw(final Graphics g) {
		GameScreen.camera.applyView(g);
		if (animating) {
			// While bobbing, frame 14 is drawn and both frame and Master.frame are ignored.
			Master.effects.drawFrameAt(g, 14, posX + bobX, posY + bobY);
		} else {
			Master.effects.drawFrameAt(g, frame + Master.frame, posX, posY);
		}
	}

	/**
	 * Draws the sprite's static frame without any animation offset.
	 */
	public final void drawStatic(final Graphics g) {
		// No camera view is applied, so the frame is drawn in whatever translation g already has.
		Master.effects.drawFrameAt(g, frame + Master.frame, posX, posY);
	}

	/**
	 * Sets the target pixel position for smooth interpolation.
	 */
	public final void setTarget(final int x, final int y) {
		// Tile coordinates stay unchanged; only the pixel target moves.
		targetX = x;
		targetY = y;
		dirty = true;
	}

	/**
	 * Sets the pixel position and target instantly (no interpolation).
	 */
	public final void setPosition(final int x, final int y) {
		// dirty is left as it was; if it is set, the next step clears it because the position
		// already equals the target.
		this.posX = x;
		this.posY = y;
		targetX = x;
		targetY = y;
	}
}
