/*
 * Runs a screen's frame loop on its own thread: each pass repaints, waits for the paint to finish,
 * then ticks Master, updates the subclass, advances any transition and calls nextScreen once one
 * is wanted. Frame times are summed to recompute timeScale every 30 frames, and the loop waits out
 * the rest of an 83 ms frame. Static fields hold the screen size, the font and the translation
 * stacks that all screens share. paint draws nothing until the first update, and while
 * transitioning it draws only the overlay. startLoop begins the loop and stopLoop ends it.
 */
package zalbetec;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseScreen extends FullCanvas implements Runnable {

	/**
	 * run compares its own thread to this field on every pass, so clearing it in stopLoop, or
	 * starting a new thread, ends the old loop after its current frame.
	 */
	private volatile Thread currentThread = null;
	/**
	 * Set after each completed updateFrame; paint skips drawing until then, and stopLoop clears
	 * it.
	 */
	private boolean updated = false;

	public static Stack offsetXStack = new Stack();
	public static Stack offsetYStack = new Stack();

	public static short screenWidth = -1;
	public static short screenHeight = -1;
	public static short centerX = -1;
	public static short centerY = -1;

	public static int timeScale = 10;
	private static long startTime = 0;
	private static long lastFrame = 0;
	private static long elapsed = 0;
	public static int elapsedSum = 0;
	public static int frames = 0;

	private static Image transitionImage = null;
	private static int transitionFrames = 0;
	private static int transitionGrid = 0;
	private static int transitionLimit = 0;
	private static int tileSize = 30;

	public boolean transitioning = false;
	public boolean wantNextScreen = false;
	public boolean tiledBackdrop = false;

	public byte transitionStyle = 0;

	int keyCode = 0;
	int gameAction = 0;

	public static SpriteSheet font = null;
	public static int letterSpacing = 1;

	public final void initScreenSize() {
		// Sizes are static and start at -1, so only the first screen measures the canvas and loads
		// the font.
		if (BaseScreen.screenWidth == -1) {
			BaseScreen.screenWidth = (short) getWidth();
			BaseScreen.screenHeight = (short) getHeight();
			BaseScreen.centerX = (short) (BaseScreen.screenWidth / 2);
			BaseScreen.centerY = (short) (BaseScreen.screenHeight / 2);
			Master.clazz = this.getClass();
			BaseScreen.font = new SpriteSheet("/fnt_m.png", 51);
		}
	}

	final synchronized void startLoop() {
		transitioning = false;
		wantNextScreen = false;
		lastFrame = 0;
		elapsed = 0;
		frames = 0;
		elapsedSum = 0;
		transitionFrames = 0;
		currentThread = new Thread(this);
		currentThread.start();
	}

	final synchronized void stopLoop() {
		currentThread = null;
		updated = false;
	}

	public final void startTransition() {
		transitioning = true;
		if (transitionStyle == 0) {
			transitionImage = DirectUtils.createImage(tileSize, tileSize, 0x0);
			final Graphics tileGraphics = transitionImage.getGraphics();
			DirectUtils.getDirectGraphics(tileGraphics).setARGBColor(0x20000000);
			tileGraphics.fillRect(0, 0, tileSize, tileSize);
			// The grid is square and sized from the width alone; a 240-pixel width gives 9 tiles
			// per side and a limit of 81 frames.
			transitionGrid = (screenWidth / tileSize) + 1;
			transitionLimit = transitionGrid * transitionGrid;
		} else {
			// Keeps a tile left by a style-0 transition, which tiledBackdrop draws.
			if (transitionImage == null) {
				transitionImage = DirectUtils.createImage(tileSize, tileSize, 0x0);
			}
			transitionLimit = 5;
		}
	}

	public final void run() {
		final Thread thisThread = Thread.currentThread();
		try {
			while (thisThread == currentThread) {
				final long frameStart = System.currentTimeMillis();
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				updateFrame();
				final long frameTime = System.currentTimeMillis() - frameStart;
				elapsedSum = (int) (elapsedSum + frameTime);
				frames = frames + 1;
				// Every 30 frames, timeScale becomes 30000 divided by their total milliseconds,
				// floored at 3000 ms so it never exceeds 10; 30 frames taking 6000 ms give 5.
				if (frames == 30) {
					frames = 0;
					elapsedSum = Math.max(3000, elapsedSum);
					timeScale = 30000 / elapsedSum;
					elapsedSum = 0;
				}
				// wait on this also releases the monitor that the synchronized methods need.
				if (frameTime < 83) {
					synchronized (this) {
						wait(83 - frameTime);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	public final void keyPressed(final int i) {
		try {
			handleKey(i);
		} catch (Exception e) {
		}
	}

	private synchronized void updateFrame() {
		try {
			Master.tick();
			updateScreen();
			if (transitioning) {
				transitionFrames = transitionFrames + 1;
				// Once the count passes the limit, nextScreen runs in this same pass.
				if (transitionFrames > transitionLimit) {
					wantNextScreen = true;
				}
			}
			if (wantNextScreen) {
				nextScreen();
			}
			updated = true;
		} catch (Exception e) {
		}
	}

	public static final void resetGraphics(final Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void pushOffset(final Graphics g) {
		offsetXStack.push(new Integer(g.getTranslateX()));
		offsetYStack.push(new Integer(g.getTranslateY()));
	}

	/**
	 * Restores the absolute translation saved by the matching pushOffset; both stacks are shared
	 * statics, so every push needs a pop.
	 */
	public static final void popOffset(final Graphics g) {
		g.translate(-g.getTranslateX() + ((Integer) offsetXStack.pop()).intValue(),
				-g.getTranslateY() + ((Integer) offsetYStack.pop()).intValue());
	}

	public final void paint(final Graphics g) {
		if (wantNextScreen) {
			return;
		}
		if (!updated) {
			return;
		}
		try {
			if (transitioning) {
				if (transitionImage == null) {
					return;
				}
				if (transitionStyle == 0) {
					for (int i = 0; i < transitionGrid; i++) {
						for (int j = 0; j < transitionGrid; j++) {
							// Tiles appear in diagonals from the top-left corner: with
							// transitionFrames 3, tiles whose i+j is 0, 1 or 2 are drawn, placed
							// in absolute coordinates by undoing the translation.
							if (i + j < transitionFrames) {
								g.drawImage(transitionImage, -g.getTranslateX() + i * tileSize, -g.getTranslateY() + j * tileSize, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					resetGraphics(g);
					g.setColor(0xffffffff);
					// Lines are spaced transitionLimit (5) pixels apart and shift down one pixel
					// per frame.
					for (int k = 0; k < screenHeight; k += transitionLimit) {
						g.drawLine(0, k + transitionFrames, screenWidth, k + transitionFrames);
					}
				}
				return;
			}
			paintScreen(g);
			// The backdrop reuses the tile image and grid left by the last style-0 transition.
			if (tiledBackdrop) {
				resetGraphics(g);
				for (int l = 0; l < transitionGrid; l++) {
					for (int m = 0; m < transitionGrid; m++) {
						g.drawImage(transitionImage, l * tileSize, m * tileSize, Graphics.TOP | Graphics.LEFT);
					}
				}
				Master.gameScreen.paintHintBar(g);
			}
		} catch (Exception e) {
		}
	}

	abstract void updateScreen();

	abstract void paintScreen(Graphics g);

	abstract void nextScreen();

	abstract void handleKey(int i);

	/**
	 * Both key tests read keyCode and gameAction, which a subclass's handleKey must set first.
	 */
	final boolean isSelectKey() {
		return keyCode == -6 || gameAction == FIRE;
	}

	final boolean isSoftKeyRight() {
		return keyCode == -7;
	}

	/**
	 * Returns the pixel width of the given text using the font.
	 */
	public static final int measureText(final String text) {
		// Counts every character, including skipped ones, at glyph width plus spacing; "ab" with a
		// 6-pixel font and spacing 1 measures 14.
		return text.length() * (letterSpacing + BaseScreen.font.frameWidth);
	}

	/**
	 * Draws text using the bitmap font with custom letter spacing.
	 */
	public static final void drawText(final Graphics g, final String s) {
		BaseScreen.pushOffset(g);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			int fi = 0;
			if (c == '\n') {
				// Returns to the starting x saved by pushOffset and moves down one row.
				g.translate(-g.getTranslateX() + ((Integer) BaseScreen.offsetXStack.peek()).intValue(), BaseScreen.font.frameHeight + BaseScreen.letterSpacing);
			} else if (c == ' ') {
				g.translate(BaseScreen.font.frameWidth + BaseScreen.letterSpacing, 0);
			} else {
				// Both letter cases share frames 18 to 43, and '(' through '9' map to 0 to 17, so
				// 'C' gives 20 and '0' gives 8.
				if (c > '@' && c < '[') {
					fi = c - 'A' + 18;
				} else if (c > '`' && c < '{') {
					fi = c - 'a' + 18;
				} else if (c > '\'' && c < 58) {
					fi = c - '(';
				} else if (c == ':') {
					fi = 44;
				} else if (c == '!') {
					fi = 45;
				} else if (c == '?') {
					fi = 46;
				} else if (c == '=') {
					fi = 47;
				} else if (c == '\"') {
					fi = 48;
				} else if (c == '\'') {
					fi = 49;
				} else if (c == '$') {
					fi = 50;
				} else {
					// Any other character is skipped and takes no space.
					continue;
				}
				BaseScreen.font.drawFrame(g, fi);
				g.translate(BaseScreen.font.frameWidth + BaseScreen.letterSpacing, 0);
			}
		}
		BaseScreen.popOffset(g);
	}
}
