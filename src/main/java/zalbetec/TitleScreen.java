package zalbetec;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash/title screen. Shows the intro logo (renderoc.png), the title menu
 * (splash.png with menus), or a text resource: two fading lines followed by
 * scrolling text with an optional image, over the backdrop (bg.png).
 */
public class TitleScreen extends BaseScreen {

	/** Prerendered scrolling text image. */
	private Image textImage = null;
	/** Splash/title image spritesheet. */
	private SpriteSheet splash = null;
	/** Background image loaded from file. */
	private SpriteSheet backdrop = null;
	/** Path to image resource, read from the text resource. */
	private String imagePath = null;
	/** First line of text (displayed before scrolling). */
	private String firstLine = null;
	/** Second line of text (displayed before scrolling). */
	private String secondLine = null;
	/** Display mode: 0=first line, 1=second line, 2=scrolling. */
	private int textMode = 0;
	/** Top-level menu (title screen). */
	private Menu mainMenu = null;
	/** Submenu opened by the new game entry. */
	private Menu subMenu = null;
	/** Currently active menu being navigated. */
	private Menu currentMenu = null;
	/** Horizontal slide offset for the title image in title menu mode. */
	private int splashOffset = 0;
	/** True once the title image has finished sliding in. */
	private boolean slideDone = true;
	/** True once the menu is ready for input. */
	private boolean menuReady = false;
	/** Auto-advance delay counter in frames; zero or less means none. */
	private int delayFrames = -1;
	/** Scroll distance after which scrolling pauses. */
	private int scrollLimit = BaseScreen.screenHeight;
	/** Current scroll pixel accumulator. */
	private int scrollPos = 0;
	/** Total number of scroll pauses. */
	private int pauseCount = 0;
	/** Current scroll pause index. */
	private int pauseIndex = 0;
	/** Last scroll pause index that triggered a pause. */
	private int lastPause = -1;
	/** True while scrolling is paused for user input. */
	private boolean paused = false;
	/**
	 * True while the current text line fades up, false while it fades out.
	 */
	boolean fadeIn = true;
	/**
	 * In menu mode this is the top of the title image. In text mode it is the top of the scrolling
	 * text, which starts at the bottom of the screen.
	 */
	int menuY = BaseScreen.screenHeight;
	/**
	 * Negative text height. Scrolling ends once menuY drops below it.
	 */
	int scrollEnd = 0x0;
	/**
	 * Grey level 0..255 of the fading line.
	 */
	int fade = 0;
	int fadeStep = 15;
	int scrollStep = 1;

	/**
	 * Creates the screen; textFile is the text resource read in normal mode.
	 */
	public TitleScreen(final String textFile) {
		super();
		initScreenSize();
		transitionStyle = 0;
		if (Master.level == -2) {
			transitionStyle = 1;
			splash = new SpriteSheet("/renderoc.png", 1);
			// 2000 ms becomes 20 frames.
			setDelayMs(2000);
		} else {
			backdrop = new SpriteSheet("/bg.png", 1);
			// Doubles the backdrop height with black lines between its rows.
			backdrop.stretchHeight();
			if (Master.level == -1) {
				slideDone = false;
				splash = new SpriteSheet("/splash.png", 1);
				// The title image halves start half a screen apart and close in by 5 pixels per
				// paint.
				splashOffset = BaseScreen.screenWidth / 2;
				menuY = 20;
				subMenu = new Menu(2);
				subMenu.highlightColor = 0x0;
				subMenu.borderColor = 0x0;
				subMenu.add("         rev red        ", null, (byte) 7);
				subMenu.add("        death blue      ", null, (byte) 7);
				subMenu.buildImage();
				mainMenu = new Menu(3);
				mainMenu.highlightColor = 0x0;
				mainMenu.borderColor = 0x0;
				mainMenu.add("         new game       ", subMenu, (byte) 7);
				mainMenu.add("        load  game       ", null, (byte) 9);
				mainMenu.add("           exit       ", null, (byte) 10);
				mainMenu.buildImage();
				// The load entry is selectable only when a save was loaded.
				mainMenu.enabled[1] = Master.saveLoaded;
				currentMenu = mainMenu;
			} else {
				String[] lines = null;
				int lineCount = 0;
				String text = "";
				try {
					final InputStream in = this.getClass().getResourceAsStream(textFile);
					final DataInputStream dis = new DataInputStream(in);
					final StringBuffer sb = new StringBuffer();
					// The resource is read as 16-bit big-endian characters: four lines, each
					// preceded by one skipped unit and ended by '\r'.
					dis.readUnsignedShort();
					char ch = (char) dis.readUnsignedShort();
					while (ch != '\r') {
						sb.append(ch);
						ch = (char) dis.readUnsignedShort();
					}
					firstLine = sb.toString();
					sb.setLength(0);
					dis.readUnsignedShort();
					ch = (char) dis.readUnsignedShort();
					while (ch != '\r') {
						sb.append(ch);
						ch = (char) dis.readUnsignedShort();
					}
					secondLine = sb.toString();
					sb.setLength(0);
					dis.readUnsignedShort();
					ch = (char) dis.readUnsignedShort();
					while (ch != '\r') {
						sb.append(ch);
						ch = (char) dis.readUnsignedShort();
					}
					// A line reading "null" means no image; the check below compares against
					// "/null".
					imagePath = "/".concat(sb.toString());
					sb.setLength(0);
					int last = 0;
					dis.readUnsignedShort();
					ch = (char) dis.readUnsignedShort();
					while (ch != '\r') {
						sb.append(ch);
						ch = (char) dis.readUnsignedShort();
					}
					text = sb.toString();
					sb.setLength(0);
					int rowWidth = 0;
					int i = last;
					while (i < text.length()) {
						// A word ends at a space or at the last character, which it then keeps. Its
						// width counts one extra character for the trailing space, so "tank" with
						// 6-pixel glyphs takes 30 pixels.
						if (text.charAt(i) == ' ' || i == text.length() - 1) {
							final int end = (text.charAt(i) == ' ') ? i : i + 1;
							final char[] word = new char[end - last];
							text.getChars(last, end, word, 0);
							final int wordWidth = (end - last + 1) * BaseScreen.font.frameWidth;
							// A row wraps once it would exceed the screen width minus 30.
							if (rowWidth + wordWidth > BaseScreen.screenWidth - 30) {
								// The rows array grows by one, copying the old entries, for each
								// wrapped row.
								final String[] oldLines = lines;
								lines = new String[lineCount + 1];
								for (int k = 0; k < lineCount; k++) {
									lines[k] = oldLines[k];
								}
								lines[lineCount++] = sb.toString();
								sb.setLength(0);
								rowWidth = 0;
							}
							sb.append(word);
							sb.append(' ');
							rowWidth = rowWidth + wordWidth;
							last = i + 1;
						} else {
							if (i == text.length() - 1) {
								sb.append(text.charAt(text.length() - 1));
								rowWidth++;
							}
						}
						i++;
					}
					// The remaining buffer always becomes the last row, so lineCount is at least 1
					// once reading gets here.
					final String[] oldLines = lines;
					lines = new String[lineCount + 1];
					int m = 0;
					while (m < lineCount) {
						lines[m] = oldLines[m];
						m++;
					}
					lines[lineCount++] = sb.toString();
					sb.setLength(0);
					dis.close();
					in.close();
				} catch (IOException e) {
				}
				if (lineCount > 0) {
					final int sep = 5;
					// One extra row of space is kept: 10 rows with 8-pixel glyphs and a gap of 5
					// give -(11*13) = -143.
					scrollEnd = -((lineCount + 1) * (BaseScreen.font.frameHeight + sep));
					textImage = DirectUtils.createImage(BaseScreen.screenWidth - 10, -scrollEnd, 0x0);
					final Graphics textGraphics = textImage.getGraphics();
					for (int j = 0; j < lineCount; j++) {
						BaseScreen.drawText(textGraphics, lines[j]);
						textGraphics.translate(0, BaseScreen.font.frameHeight + sep);
					}
				}

				if (imagePath != null && !imagePath.equals("/null")) {
					splash = new SpriteSheet(imagePath, 1);
					// With an image, the end moves up by its height plus 20, so scrolling stops
					// sooner.
					scrollEnd += 20 + splash.frameHeight;
				}
				// Height of the text area below the image. On a 208-high screen with a 60-high
				// image this is 120.
				scrollLimit = BaseScreen.screenHeight - 28 - (splash != null ? splash.frameHeight : 0);
				if (textImage != null) {
					// Integer division: 143 pixels of text with a limit of 120 gives one pause.
					pauseCount = textImage.getHeight() / scrollLimit;
				}
				fade = 0;
				menuY = BaseScreen.screenHeight;
				// Lines reading "null" are skipped, so display starts at the first real line.
				if (!firstLine.equals("null")) {
					textMode = 0;
				} else {
					if (!secondLine.equals("null")) {
						textMode = 1;
					} else {
						textMode = 2;
					}
				}
			}
		}
	}

	/**
	 * Handles key presses, navigating menus or dismissing text.
	 */
	@Override
	public final void handleKey(final int key) {
		// Any key skips the logo delay and starts the transition.
		if (Master.level == -2) {
			clearDelay();
			startTransition();
		}
		if (Master.level == -1) {
			// Keys are ignored until the title image and menu have finished sliding in.
			if (!menuReady) {
				return;
			}
			gameAction = getGameAction(key);
			keyCode = key;
			// Back goes up one menu; the top menu has none above it and stays.
			if (isSoftKeyRight() && currentMenu.parent != null) {
				currentMenu = currentMenu.parent;
			} else {
				if (gameAction == UP) {
					currentMenu.selectPrevious();
				} else {
					if (gameAction == DOWN) {
						currentMenu.selectNext();
					} else {
						if (isSelectKey()) {
							currentMenu = currentMenu.current();
						}
					}
				}
			}
		} else {
			// During the fading lines, a key starts the fade-out at once.
			if (textMode < 2) {
				clearDelay();
				fadeIn = false;
			} else {
				if (textMode == 2) {
					// A key ends a pause and moves on to the next pause index. While scrolling,
					// keys do nothing until every pause has been used; after that, a key starts
					// the transition.
					if (paused) {
						paused = false;
						pauseIndex++;
					} else {
						if (pauseIndex < pauseCount) {
						} else {
							startTransition();
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the auto-advance delay in milliseconds.
	 */
	private void setDelayMs(final int delay) {
		// Ten frames per second: 2000 ms gives 20 frames.
		delayFrames = (delay * 10) / 1000;
	}

	/**
	 * Cancels any pending auto-advance.
	 */
	public final void clearDelay() {
		// Zero means nothing is pending, because only positive counts are decremented.
		delayFrames = 0;
	}

	/**
	 * Advances the auto-advance delay, the text fades and the scrolling.
	 */
	@Override
	final void updateScreen() {
		if (delayFrames > 0) {
			delayFrames--;
			if (delayFrames == 0) {
				if (Master.level == -2) {
					startTransition();
				} else {
					fadeIn = false;
				}
			}
		}
		if (Master.level == -2) {
			return;
		}
		if (Master.level == -1) {
			return;
		}
		// A slower frame rate gives a smaller timeScale and a bigger step: timeScale 2 gives 3
		// pixels, while any value of 7 or more gives the minimum of 1.
		scrollStep = Math.max(1, 6 / BaseScreen.timeScale);
		fadeStep = 20;
		if (textMode < 2) {
			if (fadeIn) {
				fade = fade + fadeStep;
				// Capped at full brightness, where the delay starts once and then runs out.
				if (fade > 0xff) {
					fade = 0xff;
					if (delayFrames <= 0) {
						setDelayMs(2000);
					}
				}
			} else {
				fade = fade - fadeStep;
				// Fade-out is complete: move to the next mode, where mode 2 is scrolling.
				if (fade < 0) {
					clearDelay();
					fade = 0;
					textMode++;
					fadeIn = true;
				}
			}
		} else {
			if (textMode == 2) {
				if (paused) {
					return;
				}
				// With no text there is nothing to scroll, so the next screen follows at once.
				if (textImage == null) {
					wantNextScreen = true;
					return;
				}
				menuY -= scrollStep;
				scrollPos += scrollStep;
				// Pauses once per pause index. lastPause stops the same index from pausing
				// twice.
				if (scrollPos > scrollLimit && lastPause != pauseIndex && pauseIndex < pauseCount) {
					scrollPos = 0;
					paused = true;
					lastPause = pauseIndex;
				}
				// The text has left the screen. With an image the transition runs; without one the
				// screen changes at once.
				if (menuY < scrollEnd) {
					if (splash == null) {
						wantNextScreen = true;
					} else {
						startTransition();
					}
				}
			}
		}
	}

	/**
	 * Releases all spritesheets and menus.
	 */
	public final void releaseResources() {
		// currentMenu may be the same object as mainMenu or subMenu, so clear() can run twice on
		// it.
		if (mainMenu != null) {
			mainMenu.clear();
			mainMenu = null;
		}
		if (currentMenu != null) {
			currentMenu.clear();
			currentMenu = null;
		}
		if (subMenu != null) {
			subMenu.clear();
			subMenu = null;
		}
		textImage = null;
		imagePath = null;
		splash = null;
		backdrop = null;
		firstLine = null;
		secondLine = null;
	}

	/**
	 * Navigates to the next screen.
	 */
	@Override
	final void nextScreen() {
		// Clearing the loop thread ends the run loop after the current frame.
		stopLoop();
		releaseResources();
		// The order is logo, then title menu. The title menu goes to the game, or to level 0 or 1
		// by rank. Levels 2 to 4 go back to the logo, and the rest go to the campaign menu.
		if (Master.level == -2) {
			Master.level++;
			Master.instance.showSplash();
		} else {
			if (Master.level == -1) {
				if (Master.needsReload) {
					Master.instance.startGame();
				} else {
					if (CampaignScreen.rank == 0) {
						Master.level = 0;
						Master.instance.showSplash();
					} else {
						Master.level = 1;
						Master.instance.showSplash();
					}
				}
			} else {
				if (Master.level == 4 || Master.level == 3 || Master.level == 2) {
					Master.level = -2;
					Master.instance.showSplash();
				} else {
					CampaignScreen.initMapData();
					Master.instance.showMenu();
				}
			}
		}
	}

	/**
	 * Renders the title screen: slide-in image with menu, or scrolling text.
	 */
	@Override
	final void paintScreen(final Graphics g) {
		BaseScreen.resetGraphics(g);
		if (Master.level == -2) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			splash.drawFrameAt(g, 0, (BaseScreen.screenWidth - splash.frameWidth) / 2, (BaseScreen.screenHeight - splash.frameHeight) / 2);
			return;
		}
		// Opaque black.
		g.setColor(0xff000000);
		g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		// The backdrop appears only after the slide has finished.
		if (backdrop != null && slideDone) {
			backdrop.drawFrame(g, 0);
		}
		if (Master.level == -1) {
			if (!slideDone) {
				// The slide speed follows the paint rate: on a 176-wide screen the offset of 88
				// takes 18 paints to reach zero.
				splashOffset -= 5;
				if (splashOffset < 0) {
					splashOffset = 0;
					slideDone = true;
					Master.vibrate();
					g.setColor(0xffffff);
					// A one-frame white flash when the halves meet.
					g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				}
			}
			if (slideDone && !menuReady) {
				menuY--;
				// menuY falls from 20, so the menu is ready after 11 paints.
				if (menuY < 10) {
					menuReady = true;
				}
			}
			// The image is drawn twice through clips. The left half shifts left by splashOffset
			// and the right half shifts right, so they meet at the centre when the offset is 0.
			g.setClip((BaseScreen.screenWidth - splash.frameWidth) / 2 - splashOffset, menuY, splash.frameWidth / 2, splash.frameHeight);
			splash.drawFrameAt(g, 0, (BaseScreen.screenWidth - splash.frameWidth) / 2 - splashOffset, menuY);
			g.setClip(BaseScreen.centerX - splash.frameWidth / 2 + splashOffset + splash.frameWidth / 2, menuY, splash.frameWidth / 2, splash.frameHeight);
			splash.drawFrameAt(g, 0, BaseScreen.centerX - splash.frameWidth / 2 + splashOffset, menuY);
			if (menuReady) {
				g.translate((BaseScreen.screenWidth - currentMenu.width) / 2, menuY + splash.frameHeight + 10);
				currentMenu.paint(g);
			}
			return;
		}
		if (textMode == 0) {
			// fade drives all three channels: 128 gives 0x808080.
			g.setColor((fade * 0x10000) + (fade * 0x100) + fade | 0xff000000);
			g.setFont(Master.font);
			g.drawString(firstLine, BaseScreen.centerX, BaseScreen.centerY - 10, Graphics.TOP | Graphics.HCENTER);
		} else {
			if (textMode == 1) {
				g.setColor((fade * 0x10000) + (fade * 0x100) + fade | 0xff000000);
				g.setFont(Master.font);
				g.drawString(secondLine, BaseScreen.centerX, BaseScreen.centerY - 10, Graphics.TOP | Graphics.HCENTER);
			} else {
				if (splash != null) {
					splash.drawFrameAt(g, 0, (BaseScreen.screenWidth - splash.frameWidth) / 2, 10);
					// Text is clipped to the area below the image, leaving 8 pixels at the bottom.
					g.setClip(0, 10 + splash.frameHeight + 10, BaseScreen.screenWidth, BaseScreen.screenHeight - 10 - splash.frameHeight - 10 - 8);
					g.drawImage(textImage, BaseScreen.centerX, menuY, Graphics.TOP | Graphics.HCENTER);
				} else {
					if (textImage == null) {
						return;
					}
					g.drawImage(textImage, BaseScreen.centerX, menuY, Graphics.TOP | Graphics.HCENTER);
				}
				if (paused) {
					BaseScreen.resetGraphics(g);
					// A pulsing grey marker shows that scrolling is paused and waiting for a key.
					final int grey = 170 + Master.pulse / 3;
					g.setColor(0xff000000 | (grey * 0x10000) + (grey * 0x100) + grey);
					g.fillRoundRect(3, BaseScreen.screenHeight - 6, 15, 3, 2, 2);
					g.setColor(0xff666666);
					g.drawRoundRect(3, BaseScreen.screenHeight - 6, 15, 3, 2, 2);
				}
			}
		}
	}
}
