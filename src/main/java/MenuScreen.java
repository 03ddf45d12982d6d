/**
 * Runs a family of menu-style screens, choosing behaviour from controller.getScreenIndex(): a
 * timed logo, a blinking title, the main and pause menus, settings, a high score page, scrollable
 * text pages and two auto-scrolling story pages. enter() fills menuItems and the soft-key labels
 * for the current index, keyReleased() moves cursor or subCursor or hands off to goBack() and
 * selectItem(), update() fires timed or scroll-driven transitions, and paint() draws the screen.
 * Moving to another screen is done only by calling controller.update() with a screen number. Text
 * pages share one scroll state (textLines, scrollOffset, maxScroll, scrollRendered). maxScroll is
 * computed inside drawTextList(), so bottom clamping and the story-end test depend on at least one
 * paint having run since setText().
 */
public class MenuScreen implements Scene {
	private GameHost controller;
	private GameData gameData;
	/**
	 * Counts paint() calls since enter(); screen 0 leaves once it exceeds 20, so the logo stays up
	 * for about 21 frames rather than a fixed time.
	 */
	private int tick = 0;
	private String[] menuItems;
	/**
	 * Index into menuItems for screens 2 and 8. It is seeded from gameData.counter and written
	 * back in selectItem(), so a menu reopens on the item last chosen.
	 */
	private byte cursor;
	/**
	 * Row on the settings screen (0 sound, 1 vibration), moved by up/down and capped at
	 * menuItems.length - 1. Other screens also change it, but only settings reads it.
	 */
	private byte subCursor;
	private String leftLabel;
	private String rightLabel;
	/**
	 * 0 for normal navigation, 1 while the erase-saved-game question is shown. In state 1 the
	 * arrow keys are ignored, select confirms the new game and back cancels it.
	 */
	private int dialogState;

	// scrollable text list (etc : instruction, about, ingamehelp)
	private final short pressRepeatLimit = 115;
	private final short menuHeight = 80;
	/**
	 * Key code held at the moment, or 0 after a release; update() reads it to keep scrolling
	 * screens 5 and 9.
	 */
	private int lastKey = 0;
	/**
	 * True after a list with a scrollbar has been drawn and not scrolled since. paint() then skips
	 * redrawing screens 5, 6 and 9, leaving the last frame on the canvas. Lists without a
	 * scrollbar never set it, so they redraw every frame.
	 */
	private boolean scrollRendered = false;
	/**
	 * Shows the scrollbar and also turns on clamping at maxScroll in scrollBy().
	 */
	private boolean scrollbarVisible = false;
	private String[] textLines = null;
	/**
	 * Vertical pixel shift of the text, 0 at the top and negative as the text moves up. Line i is
	 * drawn at y + lineheight * i + scrollOffset.
	 */
	private int scrollOffset = 0;
	/**
	 * Lowest scrollOffset at which the last line is still in view: negative when the text is
	 * taller than its area, otherwise 0. It stays 0 until drawTextList() first runs.
	 */
	private int maxScroll = 0;

	public MenuScreen(GameHost controller, GameData gameData) {
		this.controller = controller;
		this.gameData = gameData;
	}

	public void enter() {
		tick = 0;
		// Restores the remembered menu position; if the saved counter is past the end of the new
		// list, menuItems[cursor] in paint() would be out of range.
		cursor = gameData.counter;
		subCursor = 0;
		dialogState = 0;
		// Centred canvas mode is the default; screens 3, 4, 5, 6 and 9 switch it off below.
		controller.getCanvas().setCentered(true, 0);

		leftLabel = "";
		rightLabel = "";

		switch (controller.getScreenIndex()) {
			case 0: {

			}
			break;
			// No break here: screen 2 sets its soft-key labels and then falls through into case 1
			// to build the same item list.
			case 2: {
				leftLabel = "select";
				rightLabel = "exit";
			}
			case 1: {
				// have phase check # resume the game
				if (((GameSceneManager) controller).getScreenIndex() == 1 ||
						((GameSceneManager) controller).previousScene == 11 ||
						((GameSceneManager) controller).previousScene == 12) {
					SoundManager.stopAll();
					SoundManager.playSound(0, true);
				}

				// Phases 6 and 4 are the values "back to title" leaves behind, so a game left from
				// inside play gets "resume game" at the top of the list.
				if (gameData.phase == 6 || gameData.phase == 4)
					menuItems = new String[]{"resume game", "continue game", "new game", "settings", "high scores", "instructions", "help", "about", "exit game"};
				else menuItems = new String[]{"continue game", "new game", "settings", "high scores", "instructions", "help", "about", "exit game"};
			}
			break;
			case 3: {
				controller.getCanvas().setCentered(false, 0);
				// Each item holds the on/off text for one settings row, indexed by subCursor, and
				// selectItem() rewrites it in place when the setting is toggled.
				menuItems = new String[]{(SoundManager.isSoundEnabled()) ? "on" : "off", (SoundManager.isVibrationEnabled()) ? "on" : "off"};
				leftLabel = "select";
				rightLabel = "confirm";
			}
			break;
			case 4: {
				controller.getCanvas().setCentered(false, 0);
				// A single empty item keeps menuItems non-null, so the length checks in
				// keyReleased() stay valid on this screen.
				menuItems = new String[]{""};
				rightLabel = "back";
			}
			break;
			case 5: {
				controller.getCanvas().setCentered(false, 0);
				// Wraps the text to 105 pixels and keeps the wrapped lines in menuItems as well as
				// textLines, so the up/down bound on subCursor follows the line count.
				menuItems = gameData.font.wrap(("using small amount of gold, the monster patron is able to buy lower-leveled monsters and items at initial stage. "
						+ "in the aftermath with evil monsters, more gold and experience can be obtained so that he can trade-in and buy higher-leveled monsters and items."
						+ "\n\n2,up:    up"
						+ "\n8,down:  down"
						+ "\n4,left:  left"
						+ "\n6,right: right"
						+ "\n5,fire:  confirm"
						+ "\n0:       cancel"
						+ "\n#:       retreat"
						+ "\n\nmonster status:"
						+ "\nstr: strength"
						+ "\ndef: defense"
						+ "\nspd: speed"
						+ "\nint: intelligence").toCharArray(), 105); setText(menuItems, true);
				rightLabel = "back";
			}
			break;
			case 6: {
				controller.getCanvas().setCentered(false, 0);
				menuItems = gameData.font.wrap(("examplesoft"
						+ "\nmonsters' paradise"
						+ "\nv.1.0.1"
						+ "\n\nprogram by examplesoft"
						+ "\ncopyright"
						+ "\nexamplesoft 2004."
						+ "\nall rights"
						+ "\nreserved.").toCharArray(), 105); setText(menuItems, false);
				rightLabel = "back";
			}
			break;

			case 7: {
				// Clearing the flag here makes a later "continue game" go to screen 12 instead of
				// replaying this intro.
				gameData.newGame = false;
				// The eleven leading newlines put blank lines above the story, so with a line
				// height of 9 it starts about 99 pixels down and scrolls up into view.
				menuItems = gameData.font.wrap(("\n\n\n\n\n\n\n\n\n\n\n" + "there are amazing tales in monsters' paradise. monsters patrons from different places have all joined together and are anxious to meet the leaders with special power and magical competence. "

						+ "however, evil influence has started circling this peaceful paradise. evil monsters have been well-known for conquering and transforming places into their new home world. "

						+ "to save the paradise from the slaughters by the evil monsters, now it is up to chris, the monster patron and the battle hardened monsters to lead the way to liberate the island from the evil monsters!").toCharArray(), 105); setText(menuItems, false);
				leftLabel = "start";
			}
			break;
			case 8: {
				// Stops the in-game music before showing the pause list.
				SoundManager.stopAll();
				menuItems = new String[]{"resume game", "settings", "back to title"};
				leftLabel = "select";
			}
			break;
			case 9: {
				controller.getCanvas().setCentered(false, 0);
				menuItems = gameData.font.wrap(("-operation menu-"
						+ "\n" + "   world map"
						+ "\n"
						+ "\n" + "select your battle."
						+ "\n"
						+ "\n" + "   player's state"
						+ "\n"
						+ "\n" + "read your status."
						+ "\n"
						+ "\n" + "   monsters"
						+ "\n"
						+ "\n" + "view your monster status"
						+ "\n"
						+ "\n" + "   team plan"
						+ "\n"
						+ "\n" + "plan for the next battle"
						+ "\n"
						+ "\n" + "   items"
						+ "\n"
						+ "\n" + "select items"
						+ "\n"
						+ "\n" + "   shop"
						+ "\n"
						+ "\n" + "buy and sell monsters and items to get the team ready."
						+ "\n"
						+ "\n" + "-net worth------"
						+ "\n" + "net worth can be gained from earning gold, obtaining items, and getting monsters leveled-up."
						+ "\n" + "the higher net worth, the more powerful monsters and valuable items are arrayed in the shop."
						+ "\n"
						+ "\n" + "-command--------"
						+ "\n" + "'attack'"
						+ "\n" + "attack an enemy."
						+ "\n" + "'guard'"
						+ "\n" + "injury and attack is reduced by halved in guard mode."
						+ "\n" + "'pickbox'"
						+ "\n" + "pick up items."
						+ "\n" + "'rest'"
						+ "\n" + "life restores."
						+ "\n" + "'run'"
						+ "\n" + "run away."
						+ "\n"
						+ "\n" + "-time line------"
						+ "\n"
						+ "\n"
						+ "\n" + "command can be assigned to the monster whose time line is full and turned white. press 0 to interchange with a monster with full time line."
						+ "\n"
						+ "\n" + "-monster tongue-"
						+ "\n" + "   command"
						+ "\n" + "   understood."
						+ "\n"
						+ "\n" + "   command"
						+ "\n" + "   forgotten."
						+ "\n"
						+ "\n" + "   command not"
						+ "\n" + "   understood."
						+ "\n"
						+ "\n" + "   take a rest."
						+ "\n" + "   life restores.").toCharArray(), 105); setText(menuItems, true);
				rightLabel = "back";
			}
			break;
			case 10: {
				// Same layout as the intro: leading blank lines push the text below the box so the
				// auto-scroll in paint() brings it in from the bottom.
				menuItems = gameData.font.wrap(("\n\n\n\n\n\n\n\n\n\n\n"
						+ "the exhaustive battle with red dragon finally ended. chris and all other monsters are actively planning for the big celebration party at monsters' paradise."
						+ "\n"
						+ "\n"
						+ "\n..."
						+ "\n..."
						+ "\n"
						+ "\nyet, a sudden blast of heat is starting to rush out from the ground. look! the trees have turned red! wow! there are great heads there! are there more red dragons?").toCharArray(), 105); setText(menuItems, false);
				leftLabel = "finish";
			}
			break;
			default:
				break;
		}
	}

	public void exit() {

	}

	public void update() {
		switch (controller.getScreenIndex()) {
			case 0: {
				// tick is advanced in paint(), not here, so this delay is counted in frames drawn.
				if (this.tick > 20) {
					controller.update((byte) 1);
				}
			}
			break;
			case 9:
			case 5: {
				// keep scrolling while a key is held
				switch (lastKey) {
					case -2:
					case 56:
						scrollBy(-9);
						break;
					case -1:
					case 50:
						scrollBy(9);
						break;
				}
			}
			break;
			case 7: {
				// Ends the story once the text has moved 100 pixels past its end. Example: 40
				// lines at 9 pixels in a 100-pixel area gives maxScroll = 100 - 360 = -260, so the
				// switch happens at offset -360, after 180 paints at -2. At the start maxScroll is
				// 0 and the offset 0, so the test cannot fire early.
				if (getScrollOffset() <= getMaxScroll() - 100) {
					controller.update((byte) 12);
				}
			}
			break;
			case 10: {
				// Same end-of-text test as the intro, but this page returns to screen 2.
				if (getScrollOffset() <= getMaxScroll() - 100) {
					controller.update((byte) 2);
				}
			}
			break;
			default:
				break;
		}
	}

	public void pause() {

	}

	public void resume() {

	}

	public void keyPressed(int keyCode) {
		// Remembers the held key for the repeat-scroll in update(); releasing it stops the scroll.
		lastKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		// Clearing the held key first stops the repeat scroll in update() as soon as any key is
		// released.
		lastKey = 0;
		switch (controller.getScreenIndex()) {
			case 1: {
				// any key leaves the title screen
				controller.update((byte) 2);
			}
			break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10: {
				// Each action accepts two codes, a negative soft or arrow key and a keypad digit:
				// 48 is '0' for back, and 53 is '5' for select. The labels drawn on the
				// instructions page list the same mapping.
				switch (keyCode) {
					case -7:
					case 48: {
						goBack();
						return;
					}
					case -6:
					case -5:
					case 53: {
						selectItem();
						return;
					}
					case -4:
					case 54: // right: cursor
					{
						// Arrows are ignored while the confirm box is shown, so the highlighted
						// item cannot change under the yes/no question.
						if (dialogState == 1) return;
						// On settings, left and right toggle the current row instead of moving the
						// cursor.
						if (3 == controller.getScreenIndex()) {
							selectItem();
							return;
						} else if (cursor < menuItems.length - 1) cursor++;
						return;
					}
					case -3:
					case 52: // left: cursor
					{
						if (dialogState == 1) return;
						if (3 == controller.getScreenIndex()) {
							selectItem();
							return;
						} else if (cursor > 0) cursor--;
						return;
					}
					case -2:
					case 56: //down: scroll or cursor
					{
						if (dialogState == 1) return;
						// subCursor is bounded by the list length, so on the text pages it tracks
						// the wrapped line count while on settings it stays within the two rows.
						if (subCursor < menuItems.length - 1) {
							subCursor++;
						}
						// On the text pages a release scrolls one more line, on top of any repeat
						// scrolling done while the key was held.
						if (5 == controller.getScreenIndex() || 9 == controller.getScreenIndex())
							scrollBy(-9);
						return;
					}
					case -1:
					case 50: //up: scroll or cursor
					{
						if (dialogState == 1) return;
						if (subCursor > 0) {
							subCursor--;
						}
						if (5 == controller.getScreenIndex() || 9 == controller.getScreenIndex())
							scrollBy(9);
						return;
					}
				}
			}
			break;
		}
	}

	public void paint(GraphicsRenderer g) {
		this.tick++;
		// Horizontal shift that centres a 128-pixel layout on a wider canvas. Example: width 176
		// gives (176 - 128) / 2 = 24; widths of 128 or less give 0.
		int offsetWindow = (controller.getCanvas().getWidth() > 128) ? (controller.getCanvas().getWidth() - 128) / 2 : 0;

		switch (controller.getScreenIndex()) {
			case 0: {
				g.setArgbColor(0xfffffffe);
				g.fillRect(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());
				// Centres the logo within the 128 by 128 area, not the full canvas.
				g.drawImage(GameConstants.logoImage, (128 - g.getImageWidth(GameConstants.logoImage)) / 2, (128 - g.getImageHeight(GameConstants.logoImage)) / 2);
			}
			break;
			case 1:
			case 2:
			case 8: {
				g.drawImage(GameConstants.titleImage, 0, 0);
				drawSoftKeys(g);

				if (controller.getScreenIndex() == 1) {
					// The prompt shows during the second half of each 600 ms period, so it blinks
					// 300 ms on and 300 ms off.
					if (System.currentTimeMillis() % 600 > 300) gameData.font.drawTextAligned(g, 64, 92, "press any key", (byte) 1);
				} else {
					// Overlapping rectangles in four colours build a framed box with cut corners
					// behind the selected item.
					g.setArgbColor(0xff420000);
					g.fillRect(  20, 91,  88,  9 );
					g.fillRect(  23, 88,  82,  15 );
					g.setArgbColor(0xffffce9c);
					g.fillRect(  21, 90,  86,  11 );
					g.fillRect(  22, 89,  84,  13 );
					g.setArgbColor(0xffe7a552);
					g.fillRect(  22, 90,  84,  11 );
					g.setArgbColor(0xffba6e36);
					g.fillRect(  23, 91,  82,  9 );
					gameData.font.drawTextAligned(g, 64, 92, menuItems[cursor], (byte) 1);
					// Left and right arrows beside the selected item, each drawn from half the
					// width of the arrow image.
					g.drawImageAnchored(GameConstants.arrowImage, 9, 91 , g.getImageWidth(GameConstants.arrowImage) / 2, g.getImageHeight(GameConstants.arrowImage),
							g.getImageWidth(GameConstants.arrowImage) / -2, 0, 8192);
					g.drawImageClipped(GameConstants.arrowImage, 110, 91 , g.getImageWidth(GameConstants.arrowImage) / 2, g.getImageHeight(GameConstants.arrowImage),
							g.getImageWidth(GameConstants.arrowImage) / -2, 0);
				}

				if (dialogState == 1) {
					// Limits drawing to the 40-pixel band of the confirm box before its frame and
					// text are painted over the menu.
					g.setClip(0, 44, 128, 40);
					g.setArgbColor(0xff420000);
					g.drawRect(  3, 44,  122,  40 );
					g.drawRect(  0, 47,  128, 34 );

					g.setArgbColor(0xffba6e36);
					g.fillRect(  1, 45,  126,  38 );
					g.setArgbColor(0xffffcc99);
					g.drawRect(  2, 45,  124,  38 );
					g.drawRect(  1, 46,  126,  36 );
					g.setArgbColor(0xffe7a552);
					g.drawRect(  2, 46,  124,  36 );

					gameData.font.drawText(g, 10, 52, "this will erase");
					gameData.font.drawText(g, 10, 61, "saved game,");
					gameData.font.drawText(g, 10, 70, "are you sure?");

				}
			}
			break;
			case 3: {
				g.setArgbColor(0xff000000);
				g.fillRect(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());

				g.setArgbColor(0xff08235a);
				g.fillRect(8 + offsetWindow, 18, 112, controller.getCanvas().getHeight() - 36);
				gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, 2, "settings", (byte) 1);

				gameData.font.drawTextAligned(g, 40 + offsetWindow, controller.getCanvas().getHeight() / 2 - 13, "sound", (byte) 1);
				gameData.font.drawTextAligned(g, 95 + offsetWindow, controller.getCanvas().getHeight() / 2 - 13, menuItems[0], (byte) 1);
				gameData.font.drawTextAligned(g, 40 + offsetWindow, controller.getCanvas().getHeight() / 2 + 6, "vibration", (byte) 1);
				gameData.font.drawTextAligned(g, 95 + offsetWindow, controller.getCanvas().getHeight() / 2 + 6, menuItems[1], (byte) 1);

				//cursor
				int n = 0;
				// The arrow rows sit one pixel above the "sound" and "vibration" text rows at
				// height / 2 - 13 and height / 2 + 6.
				if (subCursor == 0) n = controller.getCanvas().getHeight() / 2 - 14;
				else if (subCursor == 1) n = controller.getCanvas().getHeight() / 2 + 5;
				g.drawImageAnchored(GameConstants.arrowImage, 76 + offsetWindow, n, g.getImageWidth(GameConstants.arrowImage) / 2, g.getImageHeight(GameConstants.arrowImage),
						g.getImageWidth(GameConstants.arrowImage) / -2, 0, 8192);
				g.drawImageClipped(GameConstants.arrowImage, 108 + offsetWindow, n, g.getImageWidth(GameConstants.arrowImage) / 2, g.getImageHeight(GameConstants.arrowImage),
						g.getImageWidth(GameConstants.arrowImage) / -2, 0);


				drawSoftKeys(g);
			}
			break;
			case 4: {
				g.setArgbColor(0xff000000);
				g.fillRect(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());

				g.setArgbColor(0xff08235a);
				g.fillRect(8 + offsetWindow, 18, 112, controller.getCanvas().getHeight() - 36);
				gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, 2, "high scores", (byte) 1);

				gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, controller.getCanvas().getHeight() / 2 - 13, "highest net worth", (byte) 1);
				gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, controller.getCanvas().getHeight() / 2 + 2, "" + gameData.highWorth, (byte) 1);

				drawSoftKeys(g);
			}
			break;
			case 5:
			case 6:
			case 9: {
				// dialog box and scollable list
				if (!isScrollRendered()) {
					g.setArgbColor(0xff000000);
					g.fillRect(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());

					g.setArgbColor(0xff08235a);
					g.fillRect(8 + offsetWindow, 12, 112, controller.getCanvas().getHeight() - 24);
					// The text starts at y 16 and is clipped at height - 18; the scrollbar is
					// drawn at x 120 + offsetWindow.
					drawTextList(g, 14 + offsetWindow, 16, 120 + offsetWindow, controller.getCanvas().getHeight() - 18, 9);
					gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, 2, (controller.getScreenIndex() == 5) ? "instructions" : (controller.getScreenIndex() == 6) ? "about" : "", (byte) 1);
					drawSoftKeys(g);

					// help menu
					if (controller.getScreenIndex() == 9) {
						g.setClip(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());

						// actionImage is treated as a strip of four equal frames; s is one frame
						// width, and each negative x offset picks the next frame.
						int s = g.getImageWidth(GameConstants.actionImage) / 4;
						g.drawImageClipped(GameConstants.actionImage, 14 + offsetWindow, getScrollOffset() + 717,
								s, g.getImageHeight(GameConstants.actionImage), 0, 0);
						g.drawImageClipped(GameConstants.actionImage, 14 + offsetWindow, getScrollOffset() + 744,
								s, g.getImageHeight(GameConstants.actionImage), -s, 0);
						g.drawImageClipped(GameConstants.actionImage, 14 + offsetWindow, getScrollOffset() + 771,
								s, g.getImageHeight(GameConstants.actionImage), -s * 2, 0);
						g.drawImageClipped(GameConstants.actionImage, 14 + offsetWindow, getScrollOffset() + 798,
								s, g.getImageHeight(GameConstants.actionImage), -s * 3, 0);

						// Each header icon is a 17-pixel square cut from headerImage, selected by
						// stepping the x offset in 18-pixel steps.
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 24,
								17, 17, -9, -3);
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 69,
								17, 17, -27, -3);
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 105,
								17, 17, -45, -3);
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 150,
								17, 17, -63, -3);
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 195,
								17, 17, -81, -3);
						g.drawImageClipped(GameConstants.headerImage, 14 + offsetWindow, getScrollOffset() + 231,
								17, 17, -99, -3);

						g.setClip(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());

						g.setArgbColor(0xffba6e36);
						// Draws the sample time-line bars with four coloured markers, positioned
						// at a fixed offset in the scrolling help text.
						g.drawRect(  14 + offsetWindow, getScrollOffset() + 591 + 3,  68, 9);
						g.drawRect(  14 + offsetWindow, getScrollOffset() + 591 + 6,  68, 3);

						g.setArgbColor(0xff002ef2);
						g.fillRect( 14 + offsetWindow, getScrollOffset() + 591 + 0, 6, 3);
						g.setArgbColor(0xff04bc00);
						g.fillRect( 14 + offsetWindow + 20, getScrollOffset() + 591 + 3, 6, 3);
						g.setArgbColor(0xfffce7a8);
						g.fillRect( 14 + offsetWindow + 62, getScrollOffset() + 591 + 6, 6, 3);
						g.setArgbColor(0xffac00c8);
						g.fillRect( 14 + offsetWindow + 46, getScrollOffset() + 591 + 9, 6, 3);

						g.setArgbColor(0xffffcc99);
						g.drawRect( 14 + offsetWindow, getScrollOffset() + 591 + 0, 6, 3);
						g.drawRect( 14 + offsetWindow + 20, getScrollOffset() + 591 + 3, 6, 3);
						g.drawRect( 14 + offsetWindow + 62, getScrollOffset() + 591 + 6, 6, 3);
						g.drawRect( 14 + offsetWindow + 46, getScrollOffset() + 591 + 9, 6, 3);

						g.setClip(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());
						// Refills the top and bottom margins to hide icons that scrolled outside
						// the text panel, then draws the soft keys and title again on top.
						g.setArgbColor(0xff000000);
						g.fillRect(0, 0, 118, 16);
						g.fillRect(0, controller.getCanvas().getHeight() - 14, 118, 14);
						g.setArgbColor(0xff08235a);
						g.fillRect(8 + offsetWindow, 12, 112, 4);
						g.fillRect(8 + offsetWindow, controller.getCanvas().getHeight() - 14, 112, 2);
						drawSoftKeys(g);

						gameData.font.drawTextAligned(g, controller.getCanvas().getWidth() / 2, 2, "help", (byte) 1);
					}
				}
			}
			break;

			case 7:
			case 10: {
				// Story screens: title art under a translucent black panel (alpha 0xcc), with the
				// wrapped text scrolling across it.
				g.setClip(0, 0, 128, 128);
				g.drawImage(GameConstants.titleImage, 0, 0);
				g.setArgbColor(0xcc000000);
				g.fillRect(10, 10, 108, 108);

				drawTextList(g, 15, 10, 120, 110, 9);

				// Redraws the top 20 pixels of the title art and the panel band over them, so
				// lines scrolling upward disappear under the top edge.
				g.drawImageClipped(GameConstants.titleImage, 0, 0, g.getImageWidth(GameConstants.titleImage), 20, 0, 0);
				g.setClip(0, 0, 128, 128);
				g.fillRect(10, 10, 108, 10);

				drawSoftKeys(g);
				// Moves the story up 2 pixels per frame. There is no scrollbar, so the offset is
				// not clamped and update() can detect the end.
				scrollBy(-2);   // auto-scroll
			}
			break;
		}
	}

	private void drawSoftKeys(GraphicsRenderer g) {
		// Screens drawn on the fixed 128-pixel layout place their labels at 128 by 128; the others
		// use the canvas size and the centring shift.
		int h = 128, w = 128;
		int offsetWindow = 0;
		switch (controller.getScreenIndex()) {
			case 1:
			case 2:
			case 7:
			case 8:
			case 10: {
				h = 128;
				w = 128;
			}
			break;
			default:
				h = controller.getCanvas().getHeight();
				w = controller.getCanvas().getWidth();
				offsetWindow = (controller.getCanvas().getWidth() > 128) ? (controller.getCanvas().getWidth() - 128) / 2 : 0;
				break;
		}
		int leftW = gameData.font.measureText(leftLabel);
		int rightW = gameData.font.measureText(rightLabel);

		// A label whose measured width is 0 is skipped. The right label is right-aligned at w -
		// offsetWindow - 1 - rightW.
		if (leftW != 0) gameData.font.drawText(g, 1 + offsetWindow, h - 7, leftLabel);
		if (rightW != 0) gameData.font.drawText(g, w - offsetWindow - 1 - rightW, h - 7, rightLabel);
	}

	public void goBack() {
		switch (controller.getScreenIndex()) {
			case 2: {
				// Back first closes the confirm box and restores the menu labels; only a second
				// back from the plain menu stops the controller.
				if (dialogState > 0) {
					dialogState = 0;
					leftLabel = "select";
					rightLabel = "exit";
				} else {
					controller.stop();
				}
			}
			break;
			case 7:
				controller.update((byte) 12);
				break;
			case 10: {
				controller.update((byte) 2);
			}
			break;
			case 3: {
				// back to game menu || ingame menu
				if (gameData.phase == 5 || gameData.phase == 3)
					controller.update((byte) 8);// ingame menu
				else controller.update((byte) 2);// back to menu
			}
			break;
			case 4:
			case 5:
			case 6:
			case 9:
				controller.update((byte) 2);
				break;
			default:
				break;
		}
	}

	public void selectItem() {
		switch (controller.getScreenIndex()) {
			case 2:
			case 8: {
				// Items are matched by their text, so these strings must match exactly the lists
				// built in enter().
				String s = menuItems[cursor];
				gameData.counter = cursor;
				if (s.equals("resume game")) {
					// Phases 5 and 6 go back to play with phase 2 through scene 11; any other
					// phase goes to scene 12.
					if (gameData.phase == 5 || gameData.phase == 6) {
						gameData.phase = 2;
						controller.update((byte) 11);
					} else {
						controller.update((byte) 12);
					}
				} else if (s.equals("new game")) {
					// The first select only opens the confirm box and sets yes/no labels; the
					// reset happens on the next select while dialogState is 1.
					if (dialogState == 0) {
						dialogState = 1;
						leftLabel = "yes";
						rightLabel = "no";
					} else {
						// clear data
						gameData.player = new Army(gameData);
						gameData.tutorial = 0;
						gameData.level = 0;
						gameData.phase = 0;
						gameData.counter = 0;
						controller.update((byte) 7);
					}
				} else if (s.equals("continue game")) {
					// clear level and phase only
					gameData.level = 0;
					gameData.phase = 0;
					gameData.counter = 0;
					if (gameData.newGame)
						controller.update((byte) 7);
					else
						controller.update((byte) 12);
				} else if (s.equals("high scores")) {
					controller.update((byte) 4);
				} else if (s.equals("settings")) {
					controller.update((byte) 3);
				} else if (s.equals("instructions")) {
					controller.update((byte) 5);
				} else if (s.equals("help")) {
					controller.update((byte) 9);
				} else if (s.equals("about")) {
					controller.update((byte) 6);
				} else if (s.equals("exit game")) {
					controller.stop();
				} else if (s.equals("back to title")) {
					// have resume return to ingame menu, title to title
					if (gameData.phase == 5) {
						gameData.phase = 6;
					}
					if (gameData.phase == 3) {
						gameData.phase = 4;
					}
					controller.update((byte) 2);
				}
			}
			break;
			case 3: {
				switch (subCursor) {
					case 0: {
						// Sound is stopped before toggling. Turning it on restarts sound 0 at
						// once, and turning vibration on vibrates as feedback.
						SoundManager.stopAll();
						if (SoundManager.isSoundEnabled()) {
							menuItems[0] = "off";
							SoundManager.setSoundEnabled(false);
						} else {
							menuItems[0] = "on";
							SoundManager.setSoundEnabled(true);
							SoundManager.playSound(0, true);
						}
					}
					break;
					case 1: {
						if (SoundManager.isVibrationEnabled()) {
							menuItems[1] = "off";
							SoundManager.setVibrationEnabled(false);
						} else {
							menuItems[1] = "on";
							SoundManager.setVibrationEnabled(true);
							SoundManager.vibrate();
						}
					}
					break;
					default:
						break;
				}
			}
			break;
			case 10: {
				controller.update((byte) 2);
			}
			break;
			case 4:
			case 5:
			case 6:
			case 9: {
				// back to menu
				controller.update((byte) 2);
			}
			break;
			case 7: {
				controller.update((byte) 12);
			}
			break;
			default:
				break;
		}
	}

	public void setText(String[] text, boolean scrollbar) {
		// Resets the list to the top and marks it for redraw. maxScroll keeps its old value until
		// the next drawTextList() works it out again.
		this.clearText();
		scrollRendered = false;
		this.textLines = text;
		scrollOffset = 0;
		this.scrollbarVisible = scrollbar;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public int getMaxScroll() {
		return maxScroll;
	}

	public boolean isScrollRendered() {
		return scrollRendered;
	}

	public void scrollBy(int dy) {
		// No-op before any text has been set, so paint() and update() can call this on any screen.
		if (textLines == null) return;

		scrollOffset += dy;
		// Stops at the top: the offset never goes above 0.
		if (scrollOffset > 0) scrollOffset = 0;
		// Clamps to the bottom limit only for lists with a scrollbar; the auto-scrolling story
		// screens have none, so their offset keeps falling past maxScroll, and update() relies on
		// that to see when the text has run 100 pixels beyond its end.
		if (scrollbarVisible && scrollOffset < maxScroll) scrollOffset = maxScroll;

		// Any scroll, even one clamped back to the same value, forces a redraw on the next
		// paint().
		scrollRendered = false;
	}

	public void drawTextList(GraphicsRenderer g, int x, int y, int scrollX, int height, int lineheight) {

		if (textLines == null) return;
		// A list with a scrollbar is not redrawn until scrollBy() or setText() clears the flag.
		if (this.scrollRendered == true) return;

		// draw scollablelist
		for (short i = 0; i < textLines.length; i++) {
			if (y + lineheight * i + scrollOffset >= y && y + lineheight * i + scrollOffset < height)
				gameData.font.drawText(g, x, y + lineheight * i + scrollOffset, textLines[i]);
		}

		// draw scrollbar
		short maxHeight = (short) (height - y);
		// maxHeight is the visible height and startY the total text height, lineheight times the
		// line count.
		short startY = (short) (lineheight * textLines.length);
		// Example: area 16..110 gives maxHeight 94; 20 lines give 180, so maxScroll = 94 - 180 =
		// -86.
		maxScroll = (short) ((maxHeight < startY) ? (maxHeight - startY) : 0);
		if (scrollbarVisible) {
			g.setClip(0, 0, controller.getCanvas().getWidth(), controller.getCanvas().getHeight());
			g.setArgbColor(0xff808080);
			g.drawLine(scrollX - 1, y,
					scrollX - 1, height);
			g.setArgbColor(0xfffffffe);
			// The thumb's position and length scale with the visible fraction. With offset -43:
			// top = 16 + 43 * 94 / 180 + 1 = 39 and length = 94 * 94 / 180 = 49.
			g.fillRect(scrollX - 2,
					y + ((-scrollOffset * maxHeight / startY) + 1),
					2,
					(maxHeight < startY) ? maxHeight * maxHeight / startY : maxHeight);

			// Only lists with a scrollbar are marked as rendered, so static frames are skipped
			// just for them.
			scrollRendered = true;
		}
	}

	public void clearText() {
		// Drops the line array and asks the JVM to collect garbage; System.gc() is only a request.
		textLines = null;
		System.gc();
	}
}
