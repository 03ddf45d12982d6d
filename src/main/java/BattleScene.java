/**
 * Runs one battle between the player's units in data.player and the enemy units in data.reserve,
 * driven by the host's update, paint and key calls. The constructor lays out both sides, shifts
 * each unit's speedLevel so the slowest unit gets 1, and resets per-battle unit state; enter then
 * restarts the loading sequence. While the host's redraw flag is set, update performs one loading
 * step per call and paint shows a loading message. After loading, each update advances tick, runs
 * unit and enemy logic, checks for a win, a loss and the clock, and rebuilds a pairedUnit-linked
 * draw list that paint walks. Key releases pick and commit commands for the ready unit, request a
 * retreat, or hand control to other host states.
 */
public class BattleScene implements Scene {

	/**
	 * Canvas size is read once in the constructor and used for layout, sprite placement, clipping
	 * and the timer; other paint steps query the canvas again.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;

	/**
	 * Row of data.tileData chosen in loading step 0. Element 0 is the tile repeated over the
	 * screen, and elements from 1 on are decorations.
	 */
	private int backgroundIndex = 0;

	public GameHost host = null;
	public GameData data;

	/**
	 * Decorations placed in loading step 1; spriteFrame[k] is an offset from element 1 of the
	 * background row, not a direct index.
	 */
	private short[] spriteX, spriteY;
	private byte[] spriteFrame;
	private int spriteCount;
	/**
	 * Head of the draw list, linked through pairedUnit and sorted by bottom edge. lastUnit, cursor
	 * and insertPos are scratch state for the insertion walk, and paint reuses cursor to walk the
	 * list.
	 */
	public Unit firstUnit = null;
	public Unit lastUnit = null;
	public Unit cursor = null;
	public int insertPos = 0;

	/**
	 * Counts ticks after loading, except while the help text is shown. The intro texts run until
	 * 24, which is where the clock and the looping sound start.
	 */
	public int tick = 0;
	/**
	 * Player slot that is ready and waiting for a command, or -1 if none. selectedAction is the
	 * command shown for it, kept between 2 and 6 by the key handlers.
	 */
	public int selectedIndex = -1;
	private byte selectedAction = 2;
	/**
	 * Loading step used by update while the host's redraw flag is set; enter resets it to 0.
	 */
	public int phase = 0;

	public byte cursorBias = 0;
	/**
	 * Tick at which a win, loss or retreat began. Paint waits 5 ticks after it before showing the
	 * result, and update leaves the battle 25 ticks after it.
	 */
	private int lastEventTick = 0;
	private int lastKey = 0;
	/**
	 * Set to 1 while the retreat dialog is open.
	 */
	private byte retreatPending = 0;

	/**
	 * showControls is set by releasing some digit keys and cleared by any key press; while
	 * showHelp is set, update is frozen and the next key release is swallowed.
	 */
	private boolean showControls = false;
	private boolean showHelp = false;
	private String[] helpLines = null;

	public BattleScene(GameHost host, GameData data) {
		this.host = host;
		this.data = data;

		screenWidth = this.host.getCanvas().getWidth();
		screenHeight = this.host.getCanvas().getHeight();

		// Starts a fresh battle with no drops, clock speed 1 and level 1, the running state;
		// update checks level against 3 (win), 4 (loss) and 5 (retreat).
		this.data.dropCount = 0;

		this.data.timer = 0;
		this.data.speed = 1;
		this.data.level = 1;

		// Four x positions around the screen centre; a 240-pixel screen gives 72, 96, 125 and 149.
		int[] topRow = { screenWidth / 2 - 48, screenWidth / 2 - 24,
				screenWidth / 2 + 5, screenWidth / 2 + 29 };
		// Used when enemy slot 3 is empty. It centres enemy slot 1 by its own width, and the
		// trailing 0 is for the empty fourth slot.
		int[] bottomRow = {
				screenWidth / 2 - 48,
				(screenWidth - this.data.reserve.slots[1].width) / 2,
				screenWidth / 2 + 29,
				0 };

		// The player row sits 35 pixels above the bottom edge, and enemies are placed at y 10.
		this.data.player.applyLayout(topRow, screenHeight - 35);

		if (this.data.reserve.slots[3] == null)
			this.data.reserve.applyLayout(bottomRow, 10);
		else
			this.data.reserve.applyLayout(topRow, 10);

		// Indices 0 to 3 name player slots and 4 to 7 name enemy slots, so one index can hold the
		// fastest or slowest unit on either side, judged by stats[2]. Both indices start at player
		// slot 0, so that slot is expected to hold a unit.
		int maxSpeedIdx = 0;
		int minSpeedIdx = 0;
		int useTop = 1;
		int unusedIdx = 0;
		for (int i = 0; i < this.data.player.slots.length; i++) {
			if (this.data.player.slots[i] != null) {
				if (this.data.player.slots[i].stats[2] > this.data.player.slots[maxSpeedIdx].stats[2])
					maxSpeedIdx = i;
				if (this.data.player.slots[i].stats[2] < this.data.player.slots[minSpeedIdx].stats[2])
					minSpeedIdx = i;
			}
		}
		for (int slot = 0; slot < 4; slot++) {
			if (this.data.reserve.slots[slot] == null) continue;

			if (maxSpeedIdx < 4) {
				if (this.data.reserve.slots[slot].stats[2] > this.data.player.slots[maxSpeedIdx].stats[2])
					maxSpeedIdx = slot + 4;
			} else if (this.data.reserve.slots[slot].stats[2] > this.data.reserve.slots[maxSpeedIdx
			                                                                            - 4].stats[2]) {
				maxSpeedIdx = slot + 4;
			}

			if (minSpeedIdx < 4) {
				if (this.data.reserve.slots[slot].stats[2] < this.data.player.slots[minSpeedIdx].stats[2])
					minSpeedIdx = slot + 4;
			} else if (this.data.reserve.slots[slot].stats[2] < this.data.reserve.slots[minSpeedIdx
			                                                                            - 4].stats[2]) {
				minSpeedIdx = slot + 4;
			}
		}

		short maxSpeed = maxSpeedIdx < 4 ? this.data.player.slots[maxSpeedIdx].stats[2]
		                                 : this.data.reserve.slots[maxSpeedIdx - 4].stats[2];

		short minSpeed = useTop == 1 ? minSpeedIdx < 4 ? this.data.player.slots[minSpeedIdx].stats[2]
		                                                   : this.data.reserve.slots[minSpeedIdx - 4].stats[2]
		                                                   		: this.data.reserve.slots[minSpeedIdx - 4].stats[2];

		// The speed range is split into four steps of at least 1, and speedBase shifts
		// stats[2]/speedStep so the slowest unit lands on 1. Example: speeds 20 to 40 give step 5,
		// 20/5 = 4 and base -3, so speed 20 maps to 1 and speed 40 maps to 5.
		int speedStep = (maxSpeed - minSpeed) / 4;
		if(speedStep < 1) speedStep = 1;
		int speedBase;

		if(minSpeed/speedStep > 0) speedBase = 1 - minSpeed/speedStep;
		else speedBase = 1;

		int useBottom = 0;
		int slowIdx = 0;

		// Each unit's level is added on top of its speed band. slowIdx then tracks the lowest
		// result across both sides, using the same 0 to 7 indexing.
		for (int slot = 0; slot < 4; slot++) {
			if (this.data.player.slots[slot] == null) continue;

			this.data.player.slots[slot].speedLevel = this.data.player.slots[slot].stats[2]/speedStep + speedBase + this.data.player.slots[slot].level;

			if(this.data.player.slots[slot].speedLevel < this.data.player.slots[slowIdx].speedLevel) 
				slowIdx = slot;
		}
		for (int slot = 0; slot < 4; slot++) {
			if (this.data.reserve.slots[slot] == null) continue;
			this.data.reserve.slots[slot].speedLevel = this.data.reserve.slots[slot].stats[2]/speedStep + speedBase + this.data.reserve.slots[slot].level;

			if(slowIdx < 4){
				if(this.data.reserve.slots[slot].speedLevel < this.data.player.slots[slowIdx].speedLevel) 
					slowIdx = slot + 4;
			}
			else if(this.data.reserve.slots[slot].speedLevel < this.data.reserve.slots[slowIdx-4].speedLevel) 
				slowIdx = slot + 4;

		}
		// segmentHeight is the shift that moves the lowest speedLevel to 1; it is added to every
		// unit below, with a cap of 5. Example: a lowest speedLevel of 3 gives -2, so that unit
		// ends at 1, while a unit at 8 drops to 6 and is then capped at 5.
		int segmentHeight = (slowIdx < 4 ? 1 - this.data.player.slots[slowIdx].speedLevel : 1 - this.data.reserve.slots[slowIdx-4].speedLevel);
		// Resets each player unit for this battle: no cooldown, coins or kills, full health from
		// stats[4], and hidden until selected. defaultMode 2 is the attack entry in the command
		// list.
		for (int slot = 0; slot < this.data.player.slots.length; slot++) {
			if (this.data.player.slots[slot] == null) continue;
			this.data.player.slots[slot].game = this;
			this.data.player.slots[slot].attackCooldown = -1;
			this.data.player.slots[slot].actionFlag = -1;
			this.data.player.slots[slot].coins = 0;
			this.data.player.slots[slot].kills = 0;
			this.data.player.slots[slot].health = this.data.player.slots[slot].stats[4];
			this.data.player.slots[slot].mode = 1;
			this.data.player.slots[slot].defaultMode = 2;
			this.data.player.slots[slot].changeState((byte) 20, (byte) 0);
			this.data.player.slots[slot].visible = false;
			this.data.player.slots[slot].targetIndex = 0;
			this.data.player.slots[slot].moveProgress = 0;

			this.data.player.slots[slot].speedLevel = this.data.player.slots[slot].speedLevel + segmentHeight;
			if(this.data.player.slots[slot].speedLevel > 5) this.data.player.slots[slot].speedLevel = 5;
		}
		for (int s = 0; s < 4; s++) {
			if (this.data.reserve.slots[s] == null) continue;
			this.data.reserve.slots[s].game = this;

			// Only the first three enemy slots start with itemIndex 15.
			if (s < 3)
				this.data.reserve.slots[s].itemIndex = 15;
			// Kinds 27 and 38 have stats 0 to 4 multiplied by 17/10 with integer division, so 50
			// becomes 85. This runs after speedLevel was computed, so speedLevel is unaffected,
			// while health comes from the scaled stats[4].
			if (this.data.reserve.slots[s].kind == 27
					|| this.data.reserve.slots[s].kind == 38) {
				for (int k = 0; k <= 4; k++)
					this.data.reserve.slots[s].stats[k] = (short) (((this.data.reserve.slots[s].stats[k] * 17) / 10));
			}

			this.data.reserve.slots[s].health = this.data.reserve.slots[s].stats[4];
			this.data.reserve.slots[s].changeState((byte) 16, (byte) 0);
			this.data.reserve.slots[s].mode = 1;
			this.data.reserve.slots[s].side = 1;
			this.data.reserve.slots[s].visible = false;
			this.data.reserve.slots[s].targetIndex = 0;
			this.data.reserve.slots[s].moveProgress = 0;

			this.data.reserve.slots[s].speedLevel = this.data.reserve.slots[s].speedLevel + segmentHeight;
			if(this.data.reserve.slots[s].speedLevel > 5) this.data.reserve.slots[s].speedLevel = 5;
		}
		// Earlier sounds are silenced; update starts the battle sound at tick 24.
		SoundManager.stopAll();
	}

	public void enter() {
		host.getCanvas().setCentered(false, 0);
		// Re-entering after the intro restarts the looping battle sound, which update otherwise
		// starts at tick 24.
		if (tick >= 24) {
			SoundManager.stopAll();
			SoundManager.playSound(1, true);
		}
		// With phase back at 0, update reruns the whole loading sequence, as long as the host's
		// redraw flag is set.
		retreatPending = 0;
		phase = 0;
		data.phase = 1;
		// The help text appears once: bit 64 of data.tutorial records that it was seen, and a
		// value of 127 skips it. The text is wrapped to 115 pixels.
		if (data.tutorial != 127 && (data.tutorial & 64) == 0) {
			showHelp = true;
			data.tutorial += 64;
			helpLines = data
					.font.wrap(
							("battle\n\n'attack'\nattack an enemy.\n'guard'\n"
									+ "injured and damaged halved in guard mode."
									+ "\n'pickbox'\npick up items.\n'rest'\nlife restores.\n'run'\nrun away.").toCharArray(),
									115);
		}
	}

	@Override
	public void exit() {

	}

	@Override
	public void update() {
		// Loading: each call performs one step and returns, so paint shows "loading..." between
		// steps. Step 4 clears the redraw flag, and the battle logic in the else branch runs from
		// then on.
		if (((GameSceneManager) host).redraw) {
			{
				switch (phase) {
				case 0:
					// Step 0 takes the background row from the current stage.
					backgroundIndex = data.stages[(data.player).stageIndex].background;
					break;
				case 1:
					// Step 1 chooses how many decorations to draw and a random frame for each. The
					// frame is an offset from element 1, because element 0 is the repeated ground
					// tile.
					spriteCount = GameHost
					.randomInt(3) + 3;
					spriteX = new short[spriteCount];
					spriteY = new short[spriteCount];
					spriteFrame = new byte[spriteCount];

					for (int k = 0; k < spriteCount; k++)
						spriteFrame[k] = (byte) GameHost
						.randomInt(data.tileData[backgroundIndex].length - 1);

					for (int j = 0; j < data.tileData[backgroundIndex].length; j++) {
						// Ids at or above GameConstants.localImageCount go through the loader; smaller
						// ids are local images for the renderer.
						if (data.tileData[backgroundIndex][j] >= GameConstants.localImageCount)
							data.loader
							.loadNetworkData(data.tileData[backgroundIndex][j]);
						else

							host.getRenderer().loadImage(
									data.tileData[backgroundIndex][j]);
					}
					// Decorations stack downward: each y is the previous decoration's y plus that
					// image's height plus a random gap. The heights are only known once the images
					// are loaded, which is why this loop follows the loading loop.
					for (int i = 0; i < spriteCount; i++) {
						spriteX[i] = (short) GameHost
						.randomInt(screenWidth - 20);
						spriteY[i] = (short) (GameHost.randomInt(10) + (i > 0 ? (spriteY[i - 1] + host
								.getRenderer().getImageHeight(
										data.tileData[backgroundIndex][1 + spriteFrame[i - 1]]))
										: 0));
					}
					break;
				case 2:
					// Steps 2 and 3 load the enemy images and then the player images. Each unit's
					// kind id and its rangeKind id (when it is not -1) are routed the same way as
					// the tiles.
					for (int l = 0; l < data.reserve.slots.length; l++) {
						if (data.reserve.slots[l] == null)
							continue;
						if ((data.reserve.slots[l]).kind >= GameConstants.localImageCount)
							data.loader
							.loadNetworkData((data.reserve.slots[l]).kind);
						else

							host.getRenderer()
							.loadImage((data.reserve.slots[l]).kind);
						if ((data.reserve.slots[l]).rangeKind >= GameConstants.localImageCount)
							data.loader
							.loadNetworkData((data.reserve.slots[l]).rangeKind);
						else if ((data.reserve.slots[l]).rangeKind > -1)
							host.getRenderer().loadImage(
									(data.reserve.slots[l]).rangeKind);
					}
					break;
				case 3:
					for (int i1 = 0; i1 < data.player.slots.length; i1++) {
						if (data.player.slots[i1] == null)
							continue;
						if ((data.player.slots[i1]).kind >= GameConstants.localImageCount)
							data.loader
							.loadNetworkData((data.player.slots[i1]).kind);
						else

							host.getRenderer()
							.loadImage((data.player.slots[i1]).kind);
						if ((data.player.slots[i1]).rangeKind >= GameConstants.localImageCount)
							data.loader
							.loadNetworkData((data.player.slots[i1]).rangeKind);
						else if ((data.player.slots[i1]).rangeKind > -1)
							host.getRenderer().loadImage(
									(data.player.slots[i1]).rangeKind);
					}

					break;
				// Step 4 loads the shared HUD images and ends loading.
				case 4:
					host.getRenderer().loadImage(
							GameConstants.actionImage);
					host.getRenderer().loadImage(
							GameConstants.arrowImage);
					host.getRenderer().loadImage(
							GameConstants.boxImage);
					host.getRenderer().loadImage(
							GameConstants.shadowImage);
					((GameSceneManager) host).redraw = false;
					break;
				default:
					break;
				}
				// phase advances after every step, including the last one.
				phase++;
				return;
			}

		} else {
			// While help is shown, the battle is frozen: tick does not advance and no unit
			// updates.
			if (showHelp) {
				return;
			}
			tick++;
			// Levels 3, 4 and 5 end the battle. Units stop dodging, and 25 ticks after the ending
			// began the clock speed is reset, drops are rolled and the host is sent state 12.
			if (data.level == 4 || data.level == 3
					|| data.level == 5) {
				for (int l = 0; l < data.player.slots.length; l++) {
					if (data.player.slots[l] != null)
						((data.player
								.slots[l])).dodging = false;
				}

				for (int i1 = 0; i1 < data.reserve.slots.length; i1++) {
					if (data.reserve.slots[i1] != null)
						((data.reserve
								.slots[i1])).dodging = false;
				}

				if (tick - lastEventTick > 25) {
					(data).speed = 1;
					for (int j1 = 0; j1 < data.dropCount; j1++) {
						// Each of the dropCount drops gets a random item below the loader's rank
						// when the rank is positive and randomInt(10) exceeds 8; otherwise it is
						// set to -1, which leaves it empty.
						if (data.loader.getRank() > 0
								&& GameHost
								.randomInt(10) > 8)
						{
							(data).drops[j1] = (byte) GameHost
							.randomInt(data.loader.getRank());
						}
						else {
							(data).drops[j1] = -1;
						}
					}

					(data).phase = 0;
					host.update((byte) 12);
				}
			} else {
				// count stays 1 only if no enemy slot holds a unit with health above 0. A win is
				// checked before a loss, so if both sides fall on the same tick the result is a
				// win.
				int count = 1;
				for (int k1 = 0; k1 < data.reserve.slots.length; k1++) {
					if (data.reserve.slots[k1] != null
							&& (data.reserve.slots[k1]).health > 0)
						count = 0;
				}

				if (count != 0) {
					data.level = 3;
					lastEventTick = tick;
				} else {
					int l1 = 1;
					for (int j = 0; j < data.player.slots.length; j++) {
						if (data.player.slots[j] != null
								&& (data.player.slots[j]).health > 0)
							l1 = 0;
					}

					if (l1 != 0) {
						data.level = 4;
						lastEventTick = tick;
					}
				}
				// Seconds left on the clock: each tick after 24 removes 0.15 s from 180. Elapsed
				// ticks 1200 to 1206 give exactly 0, which ends the battle as a loss. Before tick
				// 24 the raw tick is used, which cannot bring the value to 0.
				int j2 = 180 - (tick > 24 ? tick - 24 : tick) * 150 / 1000;
				if (j2 == 0) {
					data.level = 4;
					lastEventTick = tick;
				}
				if (tick == 24) {
					SoundManager.stopAll();
					SoundManager.playSound(1, true);
				}

				// Each player unit updates. If nothing is selected, the first living unit at
				// moveProgress 62, the ready mark, becomes selected, and its defaultMode becomes
				// the command shown.
				for (int l2 = 0; l2 < data.player.slots.length; l2++) {
					if (data.player.slots[l2] != null) {
						data.player.slots[(l2)].update();

						if (((data.player.slots[(l2)]).health >= 1)
								&& (selectedIndex < 0)
								&& ((data.player.slots[(l2)]).moveProgress == 62)) {
							data.player.slots[(l2)].visible = true;
							selectedIndex = l2;

							selectedAction = (data.player.slots[(l2)]).defaultMode;
						}
					}
				}

				// Counts player units whose rangeKind is set. With two or more such units, enemies
				// choose guard (3) where they would otherwise attack (2).
				int rangedCount = 0;

				for (int i3 = 0; i3 < data.player.slots.length; i3++) {
					if (data.player.slots[i3] != null
							&& (data.player.slots[i3]).rangeKind > -1)
						rangedCount++;
				}

				for (int j3 = 0; j3 < data.reserve.slots.length; j3++) {
					if (data.reserve.slots[j3] != null) {
						data.reserve.slots[j3].update();
						// A ready, living enemy acts only when randomInt(10) returns below 1.
						if (((data.reserve.slots[j3]).health >= 1)
								&& ((data.reserve.slots[j3]).moveProgress == 62)
								&& GameHost
								.randomInt(10) < 1)
						{
							// In the second half of each ten-tick window (unless mode is 4), and
							// at any time for kinds 27 and 38, the enemy attacks or guards
							// depending on rangedCount.
							if ((tick % 10 >= 5 && ((data.reserve.slots[j3]).mode != 4))
									|| (data.reserve.slots[j3]).kind == 27
									|| (data.reserve.slots[j3]).kind == 38) {
								data.reserve.slots[j3]
								                   .chooseAction(rangedCount < 2 ? (byte) 2
										: (byte) 3);
							} else {
								// Otherwise, in the first half of the window, any enemy in state
								// -3 makes this one choose command 4, the pickbox entry. The mode
								// check below runs after that call and may choose a second time.
								if (tick % 10 < 5) {
									for (int k3 = 0; k3 < data.reserve.slots.length; k3++) {
										if (data.reserve.slots[k3] != null
												&& data.reserve.slots[k3].state == -3)
										{
											data.reserve.slots[j3]
											                   .chooseAction((byte) 4);
											break;
										}
									}
								}

								// Health above half of stats[4] leads to attack or guard depending
								// on rangedCount. Health below 30% with posY above 10 leads to run
								// (6), and anything else leads to guard. Example: stats[4] 100 and
								// health 25 at posY 40 chooses 6.
								if ((data.reserve.slots[j3]).mode != 4)
									if ((data.reserve.slots[j3]).health > data.reserve.slots[(j3)].stats[4] / 2)
										(data.reserve.slots[j3])
										.chooseAction(rangedCount < 2 ? (byte) 2
												: (byte) 3);
									else if ((data.reserve.slots[j3]).health < data.reserve.slots[j3].stats[4] * 3 / 10
											&& (data.reserve.slots[j3]).posY > 10)
										(data.reserve.slots[j3])
										.chooseAction((byte) 6);
									else
										(data.reserve.slots[j3])
										.chooseAction((byte) 3);
							}
						}
					}
				}

				// rebuild the draw list, ordered by each unit's bottom edge
				firstUnit = data.reserve.slots[0];
				// Enemy slot 0 is taken as the list head, so it must hold a unit. Each later unit
				// walks the list until reaching the first unit whose bottom edge is at or below
				// its own, so on equal edges the new unit goes in front. Example: bottoms 40 then
				// 60 with a new unit at 50 stop at 60 with insertPos 1, giving 40, 50, 60.
				for (int k2 = 0; k2 < data.reserve.slots.length; k2++) {
					if (data.reserve.slots[k2] != null) {
						(data.reserve.slots[k2]).pairedUnit = null;
						if (k2 != 0) {
							lastUnit = cursor = firstUnit;

							for (insertPos = 0; (cursor.posY + cursor.height) < (data.reserve.slots[k2]).posY
							+ (data.reserve.slots[k2]).height;) {

								if (cursor.pairedUnit == null) {
									insertPos = -1;
									break;
								}

								insertPos++;
								lastUnit = cursor;
								cursor = cursor.pairedUnit;
							}
							// insertPos -1 means the walk reached the end, so the unit is
							// appended. 0 means it goes before the head, and any other count links
							// it between lastUnit and cursor.
							switch (insertPos) {
							default:
								lastUnit.pairedUnit = data.reserve.slots[k2];
								(data.reserve.slots[k2]).pairedUnit = cursor;
								break;
							case -1:
								cursor.pairedUnit = data.reserve.slots[k2];
								break;
							case 0:

								(data.reserve.slots[k2]).pairedUnit = firstUnit;
								firstUnit = data.reserve.slots[k2];
								break;
							}
						}
					}
				}
				// Player units are merged into the same list after the enemies, so the list holds
				// every filled slot on both sides. Paint therefore draws lower units later, over
				// higher ones.
				for (int l3 = 0; l3 < data.player.slots.length; l3++) {
					if (data.player.slots[l3] != null) {
						(data.player.slots[l3]).pairedUnit = null;

						lastUnit = cursor = firstUnit;

						for (insertPos = 0; (cursor.posY + cursor.height) < (data.player.slots[l3]).posY
						+ (data.player.slots[l3]).height;) {

							if (cursor.pairedUnit == null) {
								insertPos = -1;
								break;
							}

							insertPos++;
							lastUnit = cursor;
							cursor = cursor.pairedUnit;
						}
						switch (insertPos) {
						default:

							lastUnit.pairedUnit = data.player.slots[l3];
							(data.player.slots[l3]).pairedUnit = cursor;
							break;
						case -1:
							cursor.pairedUnit = data.player.slots[l3];
							break;
						case 0:

							(data.player.slots[l3]).pairedUnit = cursor;
							firstUnit = data.player.slots[l3];
							break;
						}
					}
				}
			}
		}
	}

	public void pause() {
		// Hiding the canvas acts as a release of key -7, so this scene hands off to the in-game
		// menu with phase 5.
		keyReleased(-7);
	}

	public void resume() {

	}

	public void keyPressed(int key) {
		showControls = false;
	}

	/**
	 * The first release after the help text only closes it. Keys -1 and '2' (ASCII 50) step the
	 * command back from 2 through 6 with wrap-around, and -2 and '8' step it forward; one step
	 * back from 2 gives 6, run.
	 */
	public void keyReleased(int key) {
		{
			if (showHelp) {
				showHelp = false;
				return;
			}

			switch (key) {
			case -1:
			case 50:
				selectedAction--;
				if (selectedAction < 2)
					selectedAction = 6;
				break;
			case -2:
			case 56:
				selectedAction++;
				if (selectedAction > 6)
					selectedAction = 2;
				break;
			// '5' or -5 confirms a pending retreat by setting level 5. Otherwise it sends the
			// shown command to the selected unit and clears the selection, letting update select
			// the next ready unit.
			case -5:
			case 53:
				if (retreatPending == 1) {
					data.level = 5;
					lastEventTick = tick;
					retreatPending = 0;
					break;
				}
				if (selectedIndex >= 0) {
					data.player.slots[selectedIndex]
					                 .chooseAction(selectedAction);
					selectedIndex = -1;
				}
				break;
			// -7 sets data.phase 5 and host state 8, and -6 sets data.phase 6 and host state 2;
			// both return before lastKey is recorded.
			case -7:
				data.phase = 5;
				host.update((byte) 8);
				return;
			case -6:
				data.phase = 6;
				host.update((byte) 2);
				return;
			// '0' closes the retreat dialog and moves the selection to the next ready unit.
			case 48:
				retreatPending = 0;
				if (selectedIndex > -1) {
					int tmp = selectedIndex;
					// Step to the next filled, living slot that is ready (progress 62), wrapping around.
					// If the current unit is the only ready one, the loop comes back to it.
					do {
						tmp++;
						if (tmp == data.player.slots.length)
							tmp = 0;
					} while (data.player.slots[tmp] == null
							|| ((data.player.slots[tmp]).health < 1 || (data.player.slots[tmp]).moveProgress != 62));
					data.player.slots[selectedIndex].visible = false;
					data.player.slots[tmp].visible = true;
					selectedIndex = tmp;

					selectedAction = (data.player.slots[selectedIndex]).defaultMode;
				}
				break;
			// '#' asks for a retreat only after the intro (tick 24) and while the battle is still
			// running at level 1.
			case 35:
				if (tick >= 24 && data.level == 1)
					retreatPending = 1;
				break;
			// Digits 1, 3, 7 and 9 show the control hint; keyPressed hides it again on the next
			// press.
			case 49:
			case 51:
			case 55:
			case 57:
				showControls = true;
				break;
			}
			// Records the last key handled, except for -7 and -6, which return before this line.
			lastKey = key;
		}
	}

	public void paint(GraphicsRenderer graphics) {
		// During loading only the background fill and the loading text are drawn.
		if (((GameSceneManager) host).redraw) {
			graphics.setArgbColor(-16777216);
			graphics.fillRect(0, 0, host.getCanvas().getWidth(), host
					.getCanvas().getHeight());

			(data.font).drawTextAligned(graphics, host.getCanvas()
					.getWidth() / 2,
					host.getCanvas().getHeight() / 2 - 4,
					"loading...", (byte) 1);
			return;
		}

		// Ground tile 0 is repeated over the screen; width / tileWidth + 1 columns (and likewise
		// rows) cover the remainder. For example, a 240-pixel screen with 50-pixel tiles needs 5
		// columns.
		for (int i = 0; i < screenWidth / graphics
		.getImageWidth(data.tileData[backgroundIndex][0]) + 1; i++)
			for (int j = 0; j < screenHeight / graphics
			.getImageHeight(data.tileData[backgroundIndex][0]) + 1; j++)
				graphics.drawImage(data.tileData[backgroundIndex][0], i
						* graphics
						.getImageWidth(data.tileData[backgroundIndex][0]), j
						* graphics
						.getImageHeight(data.tileData[backgroundIndex][0]));

		for (int i1 = 0; i1 < spriteCount; i1++)
			graphics.drawImage(
					data.tileData[backgroundIndex][1 + spriteFrame[i1]], spriteX[i1],
					spriteY[i1]);

		// Draws units in list order, each with its overlay, so units further down the screen cover
		// those above them.
		cursor = firstUnit;
		while (cursor != null) {
			cursor.draw(graphics);
			(cursor).drawOverlay(graphics);
			cursor = (cursor).pairedUnit;
		}
		// HUD frames: the timer box at the top right and the 68-pixel gauge at the bottom left,
		// along which the moveProgress markers travel up to 62.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setArgbColor(-12451840);
		graphics.fillRect(
				host.getCanvas().getWidth() - 40, 1, 39, 13);
		graphics.drawRect(3, screenHeight - 12, 68, 9);

		graphics.drawRect(3, screenHeight - 9, 68, 3);
		graphics.setArgbColor(-13159);
		graphics.fillRect(host.getCanvas().getWidth()
				- 39, 2, 37, 11);
		graphics.setArgbColor(-4559306);
		graphics.fillRect(host.getCanvas()
				.getWidth() - 38, 3, 35, 9);
		graphics.drawRect(2, screenHeight - 13, 68, 9);

		graphics.drawRect(2, screenHeight - 10, 68, 3);
		// Same clock as in update, except that before tick 24 no time counts as used; the value is
		// clamped at 0 and printed as 0m:ss. Example: tick 424 gives 180 - 400*150/1000 = 120,
		// printed as 02:00.
		int gameTimer = 180 - (tick > 24 ? tick - 24 : 0) * 150 / 1000;
		if (gameTimer < 0)
			gameTimer = 0;
		(data.font).drawTextAligned(graphics, host.getCanvas()
				.getWidth() - 35, 4, (new StringBuffer()).append("0")
				.append(gameTimer / 60).append(":")
				.append(gameTimer % 60 > 9 ? "" : "0")
				.append(gameTimer % 60).toString(), (byte) 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The loop stops at the first empty player slot. A living unit at moveProgress 62 or more
		// draws the command box with the shared selectedAction and takes one colour per teamColor,
		// while a unit still moving uses the other colour set.
		for (int k1 = 0; k1 < data.player.slots.length
		&& (data.player.slots[k1] != null); k1++) {
			if ((data.player.slots[k1]).health >= 1) {
				if ((data.player.slots[k1]).moveProgress >= 62) {
					graphics.setArgbColor(-12451840);
					graphics.fillRect(
							host.getCanvas().getWidth() - 55,
							screenHeight - 14, 54, 13);
					graphics.setArgbColor(-13159);
					graphics.fillRect(host.getCanvas()
							.getWidth() - 54, screenHeight - 13, 52, 11);
					graphics.setArgbColor(-4559306);
					graphics.fillRect(host.getCanvas()
							.getWidth() - 53, screenHeight - 12, 50, 9);
					String s = null;
					switch (selectedAction) {
					case 2:
						s = "attack";
						break;
					case 3:
						s = "guard";
						break;
					case 6:
						s = "run";
						break;
					case 4:
						s = "pickbox";
						break;
					case 5:
						s = "rest";
						break;
					}
					(data.font).drawTextAligned(graphics,
							host.getCanvas().getWidth() - 28, screenHeight - 11, s,
							(byte) 1);
					graphics.setClip(0, 0, screenWidth,
							screenHeight);
					switch ((data.player.slots[(k1)]).teamColor) {
					case 0:
						graphics.setArgbColor(-5719813);
						break;
					case 1:
						graphics.setArgbColor(-5642072);
						break;
					case 2:
						graphics.setArgbColor(-202840);
						break;
					case 3:
						graphics.setArgbColor(-1857300);
						break;
					}
				} else {
					switch ((data.player.slots[(k1)]).teamColor) {
					case 0:
						graphics.setArgbColor(-16765198);
						break;
					case 1:
						graphics.setArgbColor(-16466944);
						break;
					case 2:
						graphics.setArgbColor(-542208);
						break;
					case 3:
						graphics.setArgbColor(-5504824);
						break;
					}
				}
				// Each marker sits at x = moveProgress + 2, with rows 3 pixels apart per slot. The
				// selected unit's marker blinks off whenever tick is a multiple of 6.
				if (k1 != selectedIndex || tick % 6 > 0) {
					graphics.fillRect((data.player.slots[k1])
							.moveProgress + 2, screenHeight - 12
							+ 3 * k1 - 4, 6, 3);
					graphics.setArgbColor(-13159);
					graphics.drawRect((data.player.slots[k1])
							.moveProgress + 2, screenHeight - 12
							+ 3 * k1 - 4, 6, 3);
				}
			}
		}

		// The intro texts change at ticks 11, 19 and 24, matching the point where the clock
		// starts.
		if (tick < 11) {
			(data.font).drawTextAligned(graphics, host.getCanvas()
					.getWidth() / 2,
					host.getCanvas().getHeight() / 2 - 4,
							"battle begins", (byte) 1);
		} else if (tick < 19) {
			(data.font).drawTextAligned(graphics, host.getCanvas()
					.getWidth() / 2,
					host.getCanvas().getHeight() / 2 - 4, "ready?",
					(byte) 1);
		} else if (tick < 24) {
			(data.font).drawTextAligned(graphics, host.getCanvas()
					.getWidth() / 2,
					host.getCanvas().getHeight() / 2 - 4, "start!!",
					(byte) 1);
		}
		// The result text appears 5 ticks after the ending began; update leaves the scene at 25
		// ticks.
		if (data.level == 4
				|| data.level == 5) {
			if (tick - lastEventTick > 5)
				(data.font).drawTextAligned(graphics, host
						.getCanvas().getWidth() / 2, host.getCanvas()
						.getHeight() / 2 - 4, "you lose", (byte) 1);
		} else if (data.level == 3) {
			if (tick - lastEventTick > 5)
				(data.font).drawTextAligned(graphics, host
						.getCanvas().getWidth() / 2, host.getCanvas()
						.getHeight() / 2 - 4, "you win", (byte) 1);
		}
		// Retreat dialog: a 40-pixel band centred vertically, drawn over everything except the
		// help and hint panels.
		if (retreatPending == 1) {
			int by = (host.getCanvas().getHeight() - 40) / 2;
			graphics.setClip(0, by, host.getCanvas()
					.getWidth(), 40);
			graphics.setArgbColor(-12451840);
			graphics.drawRect(3, by, host.getCanvas().getWidth()
					- 6, 40);
			graphics.drawRect(0, by + 3, host.getCanvas()
					.getWidth(), 34);
			graphics.setArgbColor(-4559306);
			graphics.fillRect(1, by + 1, host.getCanvas()
					.getWidth() - 2, 38);
			graphics.setArgbColor(-13159);
			graphics.drawRect(2, by + 1, host.getCanvas()
					.getWidth() - 4, 38);
			graphics.drawRect(1, by + 2, host.getCanvas()
					.getWidth() - 2, 36);
			graphics.setArgbColor(-1596078);
			graphics.drawRect(2, by + 2, host.getCanvas()
					.getWidth() - 4, 36);
			(data.font).drawTextAligned(graphics, host.getCanvas()
					.getWidth() / 2, by + 5, "retreat?", (byte) 1);
			(data.font).drawText(graphics, 10, by + 18,
			"press '5' for yes");
			(data.font).drawText(graphics, 10, by + 28,
			"press '0' for no");
		}
		if (showHelp) {
			if (helpLines != null) {
				int bx = (host.getCanvas().getWidth() - 128) / 2;
				graphics.setClip(bx + 4,
						(host.getCanvas().getHeight() - 120) / 2, 120, 120);
				graphics.setArgbColor(-1728053248);
				graphics.fillRect(bx + 4,
						(host.getCanvas().getHeight() - 120) / 2, 120, 120);
				for (int i2 = 0; i2 < helpLines.length; i2++)
					(data.font).drawText(graphics, bx + 10,
							(host.getCanvas().getHeight() - 120) / 2 + 6 + 8
							* i2, helpLines[i2]);
			}
		} else if (showControls) {
			graphics.setClip(host.getCanvas().getWidth() - 51, host
					.getCanvas().getHeight() - 18, 51, 18);
			graphics.setArgbColor(855638016);
			graphics.fillRect(host.getCanvas().getWidth() - 51,
					host.getCanvas().getHeight() - 18, 51, 18);
			(data.font).drawText(graphics, host.getCanvas()
					.getWidth() - 49, host.getCanvas().getHeight() - 17,
					"5:select");
			(data.font).drawText(graphics, host.getCanvas()
					.getWidth() - 49, host.getCanvas().getHeight() - 8,
			"0:cancel");
		}
	}

	/**
	 * Tests whether the unit's box overlaps the rectangle from (x1, y1) up to but not including
	 * (x2, y2), so edges that only touch do not count. Example: posX 10 with width 20 spans 10 to
	 * 29, so x1 = 30 returns false.
	 */
	public boolean overlaps(Unit s, int x1, int y1, int x2, int y2) {
		if (((s).posX + (s).width)
				<= x1)
			return false;
		if ((s).posX >= x2)
			return false;
		if (((s).posY + (s).height)
				<= y1)
			return false;
		return (s).posY < y2;
	}
}
