/*
 * Runs the startup sequence and the title menu as one state machine held in state: tick advances
 * the current state each frame, paint draws it, and onKey moves the selection or switches states.
 * Startup goes from the operator logo to the splash image, then to a two-sprite bounce animation,
 * and ends at the title menu. From there, entries start or resume the game, open an options list,
 * show a gallery of unlocked pictures, or show best-times, help and about pages through
 * OptionMenu. The options edit shared settings on App.game and rebuild their labels with
 * buildMenuLines. The bitmap font and MIDI player are created in loadResources and dropped in
 * releaseResources and onHide.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

	public static int tileSize = 64;
	/**
	 * Scroll offsets shared by every caller of drawTiledBackground; each call shifts them by one,
	 * so the tiles keep drifting between screens.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static Image backgroundTile;
	// -1 operator logo, 0 splash, -2 intro animation, 1 title menu, 2 options, 3 text pages, 4 gallery
	private byte state = 1;
	/**
	 * Frames left on the current logo screen; it restarts at 20 for each logo.
	 */
	private short timer = 20;
	public Image logo;
	public Image photo;
	/**
	 * photoOffset, scrollLimit and scrollSpeed pan a gallery picture taller than the screen; paint
	 * updates them.
	 */
	public int photoOffset;
	public int scrollLimit;
	public int scrollSpeed;
	/**
	 * On the title menu this is both the entry index and the index into menuText for its label; in
	 * the gallery it is the picture number, 0 to 3.
	 */
	public byte selected = 0;
	public byte maxSelected;
	public String[] menuText;
	public Font font;
	/**
	 * Horizontal offset of the title arrows; tick swings it between -2 and 2 in steps of
	 * bounceStep.
	 */
	public byte bounce = 2;
	public byte bounceStep = 1;
	public byte subState;
	public BitmapFont menuFont;
	public byte[] flags;
	public boolean paused;
	public String[] lines;
	public OptionMenu menu;
	public Object midi;
	public Image splashBackground;
	public Image splashSprite;
	/**
	 * Vertical positions and speeds of the two splash sprites, relative to the splash background,
	 * plus the frames left once both have settled.
	 */
	public int spriteY1;
	public int spriteVelY1;
	public int spriteY2;
	public int spriteVelY2;
	public int splashCountdown;

	public MenuScreen() {
		// Starts at -1 so the operator logo is the first thing shown.
		state = -1;
		// menuText is indexed by fixed positions: 0-7 title labels, 8-11 option labels, 12-13
		// sound values, 14-17 difficulty names, 18-20 input modes, and 21-29 texts for records and
		// gallery.
		menuText = App.loadLines("/menu.txt", null, 0);
		font = Font.getFont(Font.FACE_SYSTEM, LayoutConstants.fontStyle, Font.SIZE_SMALL);
		selected = 0;
	}

	/**
	 * Sets up the title menu with entries 0 to 7 and preselects entry 1 (resume) when a game is in
	 * progress. Always returns true.
	 */
	public final boolean reset() {
		CanvasHost.canvas.keyState = 0;
		subState = 0;
		maxSelected = 7;
		if(App.game.inProgress) {
			selected = 1;
		}

		flags = new byte[10];
		for(int i = 0; i < flags.length; ++i) {
			flags[i] = 0;
		}

		return true;
	}

	public final void loadResources() {
		super.loadResources();
		menuFont = new BitmapFont("/fontgris.fnt");
		midi = CanvasHost.canvas.createPlayer("/main.mid", "audio/midi");
		// With no player, sound is switched off for the game, and later music calls are skipped.
		if(midi == null) {
			App.game.soundEnabled = false;
		}
	}

	public final void releaseResources() {
		super.releaseResources();

		try {
			CanvasHost.closePlayer(midi);
		} catch(Exception exception) {
		}

		midi = null;
		if(menuFont != null) {
			menuFont.image = null;
			menuFont.charOffsets = null;
			menuFont.charWidths = null;
		}

		logo = null;
		// The static tile is reloaded lazily the next time drawTiledBackground runs.
		backgroundTile = null;
	}

	public final void onHide() {
		// With logo null, tick in state 1 reloads the title image and restarts the music when the
		// screen comes back.
		logo = null;

		try {
			CanvasHost.closePlayer(midi);
		} catch(Exception exception) {
		}

		midi = null;
	}

	public final void onKey(int keyCode) {
		try {
			if(paused) {
				return;
			}

			if(state == 1) {
				// Key code 10 steps back, wrapping from 0 to maxSelected.
				if(keyCode == CanvasHost.canvas.keyCodes[10]) {
					--selected;
					if(selected < 0) {
						selected = maxSelected;
					}

					// Entry 1 (resume) is skipped in both directions while no game is in progress.
					// For example, stepping back from 2 gives 1, which then becomes 0.
					if(subState == 0 && selected == 1 && !App.game.inProgress) {
						--selected;
					}
				}

				if(keyCode == CanvasHost.canvas.keyCodes[11]) {
					++selected;
					if(selected > maxSelected) {
						selected = 0;
					}

					if(subState == 0 && selected == 1 && !App.game.inProgress) {
						++selected;
					}
				}

				// Any of these four keys confirms the highlighted entry.
				if(keyCode == CanvasHost.canvas.keyCodes[12] || keyCode == CanvasHost.canvas.keyCodes[13] || keyCode == CanvasHost.canvas.keyCodes[14] || keyCode == CanvasHost.canvas.keyCodes[4]) {
					switch(subState) {
					case 0:
						switch(selected) {
						case 0:
							App.game.setState(0);
							return;
						case 1:
							selected = 0;
							App.game.setState(SudokuScreen.STATE_PLAY);
							return;
						case 2:
							// The difficulty on entry is kept so that leaving options saves only
							// if it changed.
							App.game.entryDifficulty = App.game.difficulty;
							buildMenuLines();
							menu = new OptionMenu(lines, 120, 0, OptionMenu.TYPE_NORMAL, null);
							// Without a player the sound item cannot be toggled, so it is flagged
							// disabled before the menu opens.
							if(midi == null) {
								menu.itemDisabled[0] = 1;
								menu.selectPrevious();
							}

							state = 2;
							return;
						case 3:
							System.out.println("GALERIA");
							state = 4;
							selected = 0;
							return;
						case 4:
							// The records page has 14 lines: a title, a blank line, and then three
							// lines for each of the four difficulties (2 + 4 × 3).
							lines = new String[14];
							lines[0] = new StringBuffer().append(menuText[29]).append(":").toString();
							lines[1] = "";
							int i = 0;

							while(true) {
								if(i >= 4) {
									menu = new OptionMenu(lines, LayoutConstants.textWidth, LayoutConstants.recordsHeight, OptionMenu.TYPE_FLOATING, menuFont);
									state = 3;
									return;
								}

								lines[2 + i * 3] = new StringBuffer().append(menuText[28]).append(" ").append(menuText[22 + i]).toString();
								// The best time is divided by 1000 with truncation, so 95400 is
								// shown as 95.
								lines[3 + i * 3] = new StringBuffer().append(App.game.bestTimes[i] / 1000).append(" ").append(menuText[21]).toString();
								lines[4 + i * 3] = "";
								++i;
							}
						case 5:
							// Help and about share state 3, where only a confirm key returns to
							// the title menu.
							lines = App.loadLines("/help.txt", menuFont, 120);
							menu = new OptionMenu(lines, LayoutConstants.textWidth, LayoutConstants.textHeight, OptionMenu.TYPE_SCROLLING, menuFont);
							state = 3;
							return;
						case 6:
							lines = App.loadLines("/about.txt", menuFont, 120);
							menu = new OptionMenu(lines, LayoutConstants.textWidth, LayoutConstants.textHeight, OptionMenu.TYPE_SCROLLING, menuFont);
							state = 3;
							return;
						case 7:
							// Progress is saved before the exit request.
							App.game.saveGame();
							CanvasHost.canvas.requestExit(true);
							return;
						default:
							return;
						}
					default:
						return;
					}
				}

				return;
			}

			if(state == 2) {
				// Key codes 8 and 0 move the option selection up.
				if(keyCode == CanvasHost.canvas.keyCodes[8] || keyCode == CanvasHost.canvas.keyCodes[0]) {
					menu.selectPrevious();
					return;
				}

				// Keys that are neither up nor down are checked for confirm; down falls through to
				// selectNext.
				if(keyCode != CanvasHost.canvas.keyCodes[9] && keyCode != CanvasHost.canvas.keyCodes[1]) {
					if(keyCode == CanvasHost.canvas.keyCodes[12] || keyCode == CanvasHost.canvas.keyCodes[13] || keyCode == CanvasHost.canvas.keyCodes[4]) {
						// Option rows: 0 toggles sound, 1 cycles difficulty 0 to 3, 2 cycles input
						// mode 0 to 2, and 3 returns to the title.
						switch(menu.selectedIndex) {
						case 0:
							App.game.soundEnabled = !App.game.soundEnabled;
							if(App.game.soundEnabled) {
								CanvasHost.canvas.startPlayer(midi, -1, 0);
							} else {
								CanvasHost.canvas.stopPlayer(midi);
							}

							// The labels are rebuilt so the row shows its new value.
							buildMenuLines();
							break;
						case 1:
							// Difficulty wraps, so 3 goes to 4 and then resets to 0.
							++App.game.difficulty;
							if(App.game.difficulty == 4) {
								App.game.difficulty = 0;
							}

							buildMenuLines();
							break;
						case 2:
							++App.game.inputMode;
							if(App.game.inputMode == 3) {
								App.game.inputMode = 0;
							}

							buildMenuLines();
							break;
						case 3:
							if(App.game.entryDifficulty != App.game.difficulty) {
								App.game.saveGame();
							}

							state = 1;
							menu.clear();
							menu = null;
							// Clearing lines makes buildMenuLines allocate a fresh four-entry
							// array the next time options opens.
							clearLines();
						default:
							return;
						}
					}

					return;
				}

				// Key codes 9 and 1 move the option selection down.
				menu.selectNext();
				return;
			}

			if(state != 3) {
				if(state == 4) {
					if(keyCode == CanvasHost.canvas.keyCodes[12] || keyCode == CanvasHost.canvas.keyCodes[13] || keyCode == CanvasHost.canvas.keyCodes[4]) {
						// Confirm returns to the title with entry 3 (gallery) highlighted and
						// frees the loaded picture.
						selected = 3;
						photo = null;
						System.gc();
						state = 1;
					} else if(keyCode == CanvasHost.canvas.keyCodes[10] || keyCode == CanvasHost.canvas.keyCodes[2]) {
						--selected;
						if(selected < 0) {
							selected = 3;
						}

						// With photo cleared, paint loads the newly chosen picture on the next
						// frame.
						photo = null;
					}

					if(keyCode == CanvasHost.canvas.keyCodes[11] || keyCode == CanvasHost.canvas.keyCodes[3]) {
						++selected;
						if(selected > 3) {
							selected = 0;
						}

						photo = null;
					}
				}

				return;
			}

			// On text pages, only a confirm key does anything.
			if(keyCode != CanvasHost.canvas.keyCodes[12] && keyCode != CanvasHost.canvas.keyCodes[13] && keyCode != CanvasHost.canvas.keyCodes[4]) {
				return;
			}

			state = 1;
			menu.clear();
			menu = null;
			clearLines();
		} catch(Exception exception) {
		}

	}

	private void clearLines() {
		if(lines != null) {
			for(int i = 0; i < lines.length; ++i) {
				lines[i] = null;
			}

			lines = null;
		}
	}

	/**
	 * Fills lines with option labels: item starts at 8 and rises with index, so lines[0..3] take
	 * menuText[8..11]. For example, with difficulty 2, lines[1] becomes menuText[9] followed by
	 * menuText[16].
	 */
	private void buildMenuLines() {
		byte index = 0;
		if(lines == null) {
			lines = new String[4];
		}

		byte item = 8;

		for(; index < lines.length; ++index) {
			switch(item) {
			case 8:
				if(App.game.soundEnabled) {
					lines[index] = new StringBuffer().append(menuText[item]).append(" ").append(menuText[12]).toString();
				} else {
					lines[index] = new StringBuffer().append(menuText[item]).append(" ").append(menuText[13]).toString();
				}
				break;
			case 9:
				lines[index] = new StringBuffer().append(menuText[item]).append(" ").append(menuText[14 + App.game.difficulty]).toString();
				break;
			case 10:
				lines[index] = new StringBuffer().append(menuText[item]).append(" ").append(menuText[18 + App.game.inputMode]).toString();
				break;
			// Item 11, the leave row, has no value attached.
			default:
				lines[index] = menuText[item];
			}

			++item;
		}

	}

	public final void tick() {
		switch(state) {
		case -2: {
			// When the animation finishes or a key is pressed, the splash images are freed and the
			// title menu starts.
			if(stepSplash()) {
				logo = null;
				unloadSplash();
				state = 1;
			}

			return;
		}
		case -1: {
			if(logo == null) {
				try {
					logo = CanvasHost.loadImage("/operador");
				} catch(Exception exception) {
				}

				// If the image is missing, the timer is zeroed so the state ends after one frame.
				if(logo == null) {
					timer = 0;
				}
			}

			// The post-decrement compares 20 down to 0, so a loaded logo stays for 21 frames.
			if(timer-- <= 0) {
				logo = null;
				state = 0;
				timer = 20;
			}

			return;
		}
		case 0: {
			if(logo == null) {
				logo = CanvasHost.loadImage("/splash");
				if(logo == null) {
					timer = 0;
				}
			}

			if(timer-- == 0) {
				logo = null;
				// The splash images are loaded just before the animation state starts.
				loadSplash();
				state = -2;
			}

			return;
		}
		case 1: {
			if(logo == null) {
				logo = CanvasHost.loadImage("/portada");
				// This block runs only on the first frame of state 1, so the music starts once per
				// entry to the title.
				if(App.game.soundEnabled && midi != null) {
					CanvasHost.canvas.startPlayer(midi, -1, 0);
				}
			}

			// The step flips at each end. Starting at bounce 2 and step 1, the sequence is 2, 1,
			// 0, -1, -2, -1, 0, 1, 2, a cycle of 8 frames.
			if(bounce == 2 || bounce == -2) {
				bounceStep = (byte)(-bounceStep);
			}

			bounce = (byte)(bounce + bounceStep);
			return;
		}
		case 3: {
			// Only text pages need a per-frame update; gallery panning is advanced in paint.
			menu.update();
			return;
		}
		}
	}

	public final void paint(Graphics g) {
		try {
			switch(state) {
			case -2: {
				drawSplash(g);
				return;
			}
			case -1:
			case 0: {
				g.setColor(16777215);
				g.fillRect(0, 0, CanvasHost.canvas.getWidth(), CanvasHost.canvas.getHeight());
				if(logo != null) {
					drawCentered(logo, g);
				}

				return;
			}
			case 1: {
				drawTiledBackground(g);
				g.setFont(font);
				if(logo == null) {
					return;
				}

				g.drawImage(logo, CanvasHost.canvas.getWidth() >> 1, LayoutConstants.logoOffsetY, Graphics.TOP | Graphics.HCENTER);
				String label = menuText[selected];
				int labelWidth = font.stringWidth(label);
				// Shift binds looser than minus, so this is (width - labelWidth) / 2; for example,
				// 176 and 60 give 58.
				int textX = CanvasHost.canvas.getWidth() - labelWidth >> 1;
				// Each arrow sits 5 pixels plus bounce outside the label, so a positive bounce
				// pushes the arrows outward.
				int leftArrowX = textX - font.charWidth('<') - 5 - bounce;
				int rightArrowX = textX + labelWidth + 5 + bounce;
				int textY = CanvasHost.canvas.getHeight() - font.getHeight();
				g.setColor(596501);
				// Four diagonal copies in the dark color form an outline under the yellow label.
				g.drawString(label, textX - 1, textY - 1, 0);
				g.drawString(label, textX - 1, textY + 1, 0);
				g.drawString(label, textX + 1, textY - 1, 0);
				g.drawString(label, textX + 1, textY + 1, 0);
				g.setColor(16776960);
				g.drawString("<", leftArrowX, textY, 0);
				g.drawString(">", rightArrowX, textY, 0);
				g.drawString(label, textX, textY, 0);
				return;
			}
			case 4: {
				// 9 marks an unlocked gallery picture
				if(photo == null && App.game.winCounts[selected] == 9) {
					photo = CanvasHost.loadImage(new StringBuffer().append("/d").append(selected).toString());
					// A photo taller than the screen pans up and down between -scrollLimit and 0;
					// a shorter one is centered and stays still.
					if(CanvasHost.canvas.getHeight() < photo.getHeight()) {
						photoOffset = 0;
						scrollSpeed = -1;
						// For example, a 300-pixel photo on a 208-pixel screen gives a limit of
						// 92, so the offset pans from 0 to -92 and back.
						scrollLimit = photo.getHeight() - CanvasHost.canvas.getHeight();
					} else {
						photoOffset = CanvasHost.canvas.getHeight() - photo.getHeight() >> 1;
						scrollSpeed = 0;
					}
				}

				g.setColor(8999590);
				g.fillRect(0, 0, CanvasHost.canvas.getWidth(), CanvasHost.canvas.getHeight());
				g.setFont(font);
				int x = CanvasHost.canvas.getWidth() >> 1;
				int y = LayoutConstants.titleY - (font.getHeight() >> 1);
				if(photo != null) {
					g.drawImage(photo, CanvasHost.canvas.getWidth() >> 1, photoOffset, Graphics.TOP | Graphics.HCENTER);
					if(scrollSpeed != 0) {
						// Panning moves one pixel per paint call, and the direction flips at
						// either end.
						photoOffset += scrollSpeed;
						if(photoOffset < -scrollLimit) {
							photoOffset = -scrollLimit;
							scrollSpeed = -scrollSpeed;
						}

						if(photoOffset > 0) {
							photoOffset = 0;
							scrollSpeed = -scrollSpeed;
						}
					}
				} else {
					g.setColor(5308539);
					// The message is centered vertically, with a shadow one pixel left and down.
					g.drawString(menuText[27], x - 1, (CanvasHost.canvas.getHeight() - font.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(16776960);
					g.drawString(menuText[27], x, CanvasHost.canvas.getHeight() - font.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
				}

				g.setColor(5308539);
				// The title shows a 1-based picture number between arrows, with the same one-pixel
				// shadow.
				g.drawString(new StringBuffer().append("< ").append(menuText[26]).append(" ").append(selected + 1).append(" >").toString(), x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16776960);
				g.drawString(new StringBuffer().append("< ").append(menuText[26]).append(" ").append(selected + 1).append(" >").toString(), x, y, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			case 2:
			case 3:
				menu.paint(g);
			default:
				return;
			}
		} catch(Exception exception) {
		}

	}

	private static void drawCentered(Image image, Graphics g) {
		// Each coordinate is (canvas size - image size) / 2, which centers the image.
		g.drawImage(image, CanvasHost.canvas.getWidth() - image.getWidth() >> 1, CanvasHost.canvas.getHeight() - image.getHeight() >> 1, 0);
	}

	public final void setPaused(boolean paused) {
		CanvasHost.canvas.keyState = 0;
		CanvasHost.canvas.running = !paused;
	}

	private void loadSplash() {
		try {
			splashBackground = Image.createImage("/m.png");
			splashSprite = Image.createImage("/p.png");
		} catch(Exception exception) {
		}

		// Both sprites start above the background, the second 50 pixels higher, so they land at
		// different times.
		spriteY1 = -100;
		spriteVelY1 = 0;
		spriteY2 = -150;
		spriteVelY2 = 0;
		// two seconds worth of frames
		splashCountdown = (int)(2L * (1000L / CanvasHost.canvas.frameTimeMs));
	}

	private void unloadSplash() {
		splashSprite = null;
		splashBackground = null;
	}

	// Bounces both sprites into place; true once the countdown ends or a key was pressed.
	private boolean stepSplash() {
		// Gravity adds 1 per frame, capped at 9.
		if(++spriteVelY1 > 9) {
			spriteVelY1 = 9;
		}

		if((spriteY1 += spriteVelY1) > 8) {
			spriteY1 = 8;
			// The floor is y = 8, where speed reverses and keeps three quarters with truncation,
			// for example 9 becomes -6. Once speed is 1, the result is 0, so the sprite settles at
			// 8.
			spriteVelY1 = -spriteVelY1 * 3 / 4;
		}

		if(++spriteVelY2 > 9) {
			spriteVelY2 = 9;
		}

		if((spriteY2 += spriteVelY2) > 8) {
			spriteY2 = 8;
			spriteVelY2 = -spriteVelY2 * 3 / 4;
		}

		// The countdown runs only on frames where both sprites rest at 8 with zero speed.
		if(spriteY1 == 8 && spriteVelY1 == 0 && spriteY2 == 8 && spriteVelY2 == 0) {
			--splashCountdown;
		}

		return splashCountdown == 0 || CanvasHost.canvas.keyState != 0;
	}

	private void drawSplash(Graphics g) {
		int canvasW = CanvasHost.canvas.getWidth();
		int canvasH = CanvasHost.canvas.getHeight();
		int x = canvasW - splashBackground.getWidth() >> 1;
		int y = canvasH - splashBackground.getHeight() >> 1;
		g.setColor(16737792);
		g.fillRect(0, 0, canvasW, canvasH);
		g.drawImage(splashBackground, x, y, 0);
		// The sprites are drawn at fixed offsets of 73 and 97 pixels into the centered background.
		g.drawImage(splashSprite, x + 73, y + spriteY1, 0);
		g.drawImage(splashSprite, x + 97, y + spriteY2, 0);
	}

	public static void drawTiledBackground(Graphics g) {
		// Java division truncates toward zero, so negative scroll values step down one more tile.
		// For example, scrollY -10 with tile size 64 gives tile -1 and startY -54, so the first
		// row covers the top edge.
		int tileX = scrollX / tileSize;
		if(scrollX < 0) {
			--tileX;
		}

		int tileY = scrollY / tileSize;
		if(scrollY < 0) {
			--tileY;
		}

		int startX = -scrollX + tileX * tileSize;
		int startY = -scrollY + tileY * tileSize;
		// The tile is loaded on first use; if it fails, only the tiles are skipped and scrolling
		// continues.
		if(backgroundTile == null) {
			try {
				backgroundTile = Image.createImage("/fondo.png");
			} catch(Exception exception) {
				System.out.println(new StringBuffer().append("BG:").append(exception.toString()).toString());
			}
		}

		int canvasW = CanvasHost.canvas.getWidth();
		int canvasH = CanvasHost.canvas.getHeight();
		if(backgroundTile != null) {
			for(int y = startY; y < canvasH; y += tileSize) {
				for(int x = startX; x < canvasW; x += tileSize) {
					g.drawImage(backgroundTile, x, y, 0);
				}
			}
		}

		// Each call moves the tiles one pixel left and one pixel down.
		++scrollX;
		--scrollY;
	}
}
