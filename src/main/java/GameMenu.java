/**
 * Runs the between-battle menu as one scene, with six tabs: world map, player status, monster
 * list, team plan, item equip and shop. It also plays out the result of a battle that has just
 * ended. update() advances tick counters, shows each tab's one-time tutorial text, drives the
 * reward sequence tick by tick and starts the download thread. keyReleased() is the single input
 * handler: it changes tab, subState, stage and the cursors, then recomputes which list entries are
 * visible and where their sprites sit. paint() and its helpers draw only from that shared state.
 * run() executes on its own thread and reports success or failure through stage.
 */
public class GameMenu implements Scene, Runnable {
  private GameHost host;
  private GameData data;
  /**
   * X positions of the four team sprites, passed to applyLayout. paintResult also uses them to
   * place up to four dropped items.
   */
  private int[] slotX = { 9, 39, 69, 99 };
  /**
   * Current tab, 0 to 5. Stepping past either end wraps around.
   */
  public int tab = 0;
  /**
   * Height of the header image; tab content is drawn below this offset.
   */
  private int offsetY = 0;
  /**
   * slots holds the list indices shown in the three visible rows, or -1 for an empty row; in tab
   * 4, slots[0] is the monster and slots[1] the item. flags is indexed by list position: 1 shows a
   * stat view and 0 shows the hp/cost view. It is allocated with 30 entries each time the tab
   * changes.
   */
  private byte slots[] = new byte[3], flags[];
  /**
   * blink is an animation phase from 0 to 3 that is also used as a pixel offset for bouncing text
   * and gradient bars. cursor is the selected list index and subCursor the second selection
   * (replacement monster or item).
   */
  private int blink = 0, cursor = 0, subCursor = 0;
  /**
   * Row, 0 to 2, of the cursor within the visible window, so cursor - cursorRow is the index of
   * the top row; in tab 4 it picks the monster row (0) or the item row (1).
   */
  private int cursorRow = 0;
  /**
   * 0 while focus is on the tab bar and 1 inside a tab. In tab 0, 2 is the battle confirmation. In
   * tab 3, 2 means a replacement is being chosen. In tab 5, 2 to 5 are the buy monster, sell
   * monster, buy item and sell item screens.
   */
  public int subState = 0;
  /**
   * Index of the monster that holds the item under the cursor in tab 4, or -1 if no monster holds
   * it.
   */
  private int equipIndex = -1;
  /**
   * equipResult indexes the labels equip, unequip, occupied and change in paint, and is -1 when
   * nothing applies. stage is the popup state: 1 confirm, 2 too many monsters, 3 too many items, 4
   * not enough money, 5 extension offer, 6 download requested, 7 downloading, 8 completed, 9
   * failed.
   */
  private byte equipResult = -1, stage = 0;
  /**
   * exitTick is nonzero only while a battle result is playing, and the sequence timings are all
   * measured as ticks - exitTick.
   */
  public int ticks = 0, exitTick = 0;
  private int lastKey = 0;
  /**
   * showHint shows the key hint box after an idle spell; showText shows the tutorial overlay,
   * which the next key release dismisses.
   */
  private boolean showHint = false, showText = false;
  private String lines[] = null;
  /**
   * Tick of the last handled key release, used to time the idle hint.
   */
  private int lastTick = 0;

  public GameMenu(GameHost host, GameData data) {
    this.host = host;
    this.data = data;
    // Content is positioned below the header, so the header height must be known before any layout
    // runs.
    offsetY = host.getRenderer().getImageHeight(GameConstants.headerImage);
    // Kinds at or above localImageCount come from the loader's network data rather than built-in
    // images. The same test recurs wherever a sprite is about to be drawn.
    for (int i = 0; i < data.player.slots.length; i++) {
      if (data.player.slots[i] != null
          && data.player.slots[i].kind >= GameConstants.localImageCount)
        data.loader.loadNetworkData(data.player.slots[i].kind);
    }
  }

  /**
   * Entering the menu discards the enemy army and its images, puts the team back in its row just
   * below the header, and resets each team sprite to state 16 with no attack offset.
   */
  public void enter() {
    host.getCanvas().setCentered(true, 0);
    SoundManager.stopAll();
    blink = 0;
    ticks = 0;
    exitTick = 0;
    for (int i = 0; i < data.reserve.slots.length; i++) {
      if (data.reserve.slots[i] != null) {
        host.getRenderer().releaseImage(data.reserve.slots[i].kind);
        data.reserve.slots[i] = null;
      }
    }
    // Team sprites are laid out at y 25 below the header, the same row the result screen draws
    // them in.
    data.player.applyLayout(slotX, 25 + offsetY);
    for (int i = 0; i < data.player.units.length; i++) {
      data.player.units[i].game = null;
    }

    for (int i = 0; i < data.player.slots.length; i++) {
      if (data.player.slots[i] == null) {
        continue;
      }
      data.player.slots[i].visible = false;
      data.player.slots[i].attackX = 0;
      data.player.slots[i].attackY = 0;
      data.player.slots[i].actionFlag = -1;
      data.player.slots[i].changeState((byte) 16, (byte) 0);
    }

    // Only on the very first entry, with no battle result and phase 0, is the status tab opened.
    // Key 42 matches no case, so the call only runs the per-tab layout at the end of keyReleased.
    if (data.level == 0 && data.phase == 0) {
      tab = 1;
      keyReleased(42);
    }
    // phase is set to 1 here; the soft-key cases later set it to 3 or 4 before handing control
    // back to the host.
    data.phase = 1;
    System.gc();
  }

  public void exit() {
  }

  /**
   * Called once per tick. It either plays the battle result or keeps the idle animation running,
   * and it starts the download thread once the extension offer has been accepted.
   */
  public void update() {
    ticks++;
    // The hint appears once 10 ticks have passed since the last key release, but only while focus
    // is on the tab bar.
    if (subState == 0 && ticks - 10 >= lastTick) {
      showHint = true;
    }
    // data.tutorial is a bit mask with bit tab set once that tab's text has been shown, and 127 is
    // treated as all done. Example: the first visit to tab 3 adds 8, so the text never shows
    // again.
    if (data.tutorial != 127 && (data.tutorial & 1 << tab) == 0) {
      showText = true;
      data.tutorial += 1 << tab;
      String text = null;
      switch (tab) {
        case 0:
          text = "worldmap\n\nselect your battle here. monster\'s life regains after each battle.";
          break;
        case 1:
          text = "player\'s state\n\nwelcome, master! read your status here.";
          break;
        case 2:
          text = "monsters\n\npress right key to view your monster status here.";
          break;
        case 3:
          text = "team plan\n\nselect monsters for the next battle here.";
          break;
        case 4:
          text = "items\n\nselect items to equip monsters here.";
          break;
        case 5:
          text = "shop\n\nbuy and sell monsters and items to get the team ready. monsters can be sold at half price.";
          break;
      }
      lines = data.font.wrap(text.toCharArray(), 90);
    }
    // During ticks 1 to 3 with exitTick 0, no event in this branch can match, because the earliest
    // reward fires at an offset of 5. The else branch that starts a result therefore waits until
    // tick 4.
    if (exitTick != 0 || ticks <= 3) {
      for (int i = 0; i < data.player.slots.length
          && data.player.slots[i] != null; i++) {
        // Slot i gets its reward 5 * (i + 1) ticks into the sequence: slot 0 at 5, slot 1 at 10,
        // and so on. The loop stops at the first empty slot.
        if (ticks - exitTick == (i + 1) * 5) {
          // Reward for slot i. The base is 5, or 15 when the battle fought is the newest one
          // (stageIndex == level), or 10 for that case when data.level is 5. Each kill adds 30, and
          // 90 * (coins - level2 * kills) / 10 is added on top. Example: base 15, kills 2, coins
          // 30, level2 5 gives 15 + 60 + 90 * 20 / 10 = 255.
          data.player.slots[i].attackCooldown = (data.player.stageIndex == data.player.level ? (data.level == 5 ? 10
              : 15) : 5)
              + 30 * data.player.slots[i].kills
              + 90
              * (data.player.slots[i].coins - data.player.slots[i].level2
                  * data.player.slots[i].kills) / 10;
          // The reward is floored at base + 30 * kills / 10. Example: base 5, kills 2, coins 0,
          // level2 5 gives 65 - 90 = -25, which is raised to 5 + 6 = 11.
          if (data.player.slots[i].attackCooldown <= (data.player.stageIndex == data.player.level ? (data.level == 5 ? 10
              : 15) : 5)
              + 30 * data.player.slots[i].kills / 10) {
            data.player.slots[i].attackCooldown = (data.player.stageIndex == data.player.level ? (data.level == 5 ? 10
                : 15) : 5)
                + 30 * data.player.slots[i].kills / 10;
          }
          // speedBonus is the experience shown as "exp" in the monster list.
          data.player.slots[i].speedBonus += data.player.slots[i].attackCooldown;
          blink = 2;
          // At most one level is gained per reward, and the excess carries over. Example: 80 + 255
          // = 335 gives one level and leaves 235.
          if (data.player.slots[i].speedBonus >= 100) {
            SoundManager.vibrate();
            data.player.slots[i]
                .setLevel(data.player.slots[i].level2 + 1);
            data.player.slots[i].speedBonus -= 100;
          }
        }
      }
      for (int i = 0; i < data.dropCount; i++) {
        // Dropped items appear 10 ticks apart, after a 20-tick lead following the slot rewards.
        // Example: with data.dropCount 2, they appear at exitTick + 30 and exitTick + 40.
        if (ticks - exitTick - 20 == (i + 1) * 10) {
          // A drop of -1 adds to data.speed, the income multiplier, instead of an item;
          // paintResult shows it with item icon 14.
          if (data.drops[i] == -1) {
            data.speed++;
            blink = 2;
          } else {
            // The item list is grown by copying into an array one longer, so items is never
            // left with spare null cells.
            Entity temp[] = new Entity[data.player.items.length + 1];
            System.arraycopy(data.player.items, 0, temp, 0,
                data.player.items.length);
            temp[temp.length - 1] = data.loader.loadItem(data.drops[i]);
            data.player.items = temp;
          }
        }
      }
      // blink is set to 2 whenever something is awarded and cleared when the elapsed count mod 5
      // is 3, so the bounce lasts only a few ticks.
      if (blink > 0 && (ticks - exitTick) % 5 == 3) {
        blink = 0;
      }
      // The result ends 40 ticks after the last drop slot. Example: with 2 drops, finishBattle
      // runs once more than 80 ticks have passed.
      if (ticks - exitTick > 20 + 10 * data.dropCount + 40) {
        finishBattle();
      }
    } else {
      // data.level 3, 4 or 5 means a battle has just ended, and paintResult reads 3 as a win.
      // finishBattle resets it to 0, so this branch starts each result once.
      if (data.level == 4 || data.level == 3 || data.level == 5) {
        blink = 0;
        data.player.applyLayout(slotX, 25 + offsetY);
        host.getRenderer().releaseImage(GameConstants.mapImage);
        host.getRenderer().releaseImage(GameConstants.headerImage);
        System.gc();
        for (int i = 0; i < data.player.slots.length
            && data.player.slots[i] != null; i++) {
          if (data.player.slots[i].kind >= GameConstants.localImageCount) {
            data.loader.loadNetworkData(data.player.slots[i].kind);
          }
        }
        // exitTick is set one ahead, so on the next tick ticks equals exitTick and the sequence
        // starts counting from 0.
        exitTick = ticks + 1;
        SoundManager.stopAll();
        SoundManager.playSound(3, true);
      }
      // advance the blinking animation
      if (ticks % 2 == 0) {
        blink++;
        if (blink > 3) {
          blink = 0;
        }
      }

      // stage 6 comes from accepting the extension offer. Moving it to 7 before starting the
      // thread means it is started once per request.
      if (tab == 0 && subState < 2 && stage == 6) {
        stage = 7;
        new Thread(this).start();
      }
    }
  }

  public void pause() {
    // Hiding the canvas behaves like a release of key -7 unless a popup at stage 5 or above is up.
    // -7 is itself ignored while a result is showing.
    if (stage < 5) {
      keyReleased(-7);
    }
  }

  public void resume() {

  }

  /**
   * Any key press hides the hint at once; the actual handling happens on release.
   */
  public void keyPressed(int keyCode) {
    showHint = false;
  }

  /**
   * Every action runs on key release. Each case that does not return falls through to the per-tab
   * layout after the switch, which recomputes the visible slots and sprite positions.
   */
  public void keyReleased(int keyCode) {
    System.gc();
    // While the tutorial text is up, the first release only closes it and does nothing else.
    if (showText) {
      showText = false;
      return;
    }
    if (showHint) {
      showHint = false;
    }
    lastTick = ticks;
    keySwitch: switch (keyCode) {
      // Leaves the menu through host.update(8) after setting phase 3; this is ignored while a
      // result is showing.
      case -7:
        if (exitTick > 0) {
          break;
        }
        data.phase = 3;
        host.update((byte) 8);
        return;
      // Leaves the menu through host.update(2) after setting phase 4; this is ignored while a
      // result is showing.
      case -6:
        if (exitTick > 0) {
          break;
        }
        data.phase = 4;
        host.update((byte) 2);
        return;
      // The select key: 53 is the character code of the digit 5, matching the "5:select" hint.
      case -5:
      case 53:
        if (subState > 0) {
          switch (tab) {
            case 0:
              // On the map, select first settles any popup: 5 becomes 6 to start the download, 6
              // and 7 are ignored while downloading, and 8 or 9 closes. Otherwise it builds the
              // enemy army for the stage under the cursor.
              if (subState == 1) {
                switch (stage) {
                  case 5:
                    stage = 6;
                    break;
                  case 6:
                  case 7:
                    break;
                  case 8:
                  case 9:
                    stage = 0;
                    break;
                  default:
                    SoundManager.stopAll();
                    SoundManager.playSound(2, true);
                    host.getRenderer().releaseImage(GameConstants.mapImage);
                    host.getRenderer().releaseImage(GameConstants.headerImage);
                    host.getRenderer().releaseImage(GameConstants.markerImage);
                    host.getRenderer().releaseImage(GameConstants.arrowImage);
                    System.gc();
                    data.loader.loadStageRecord(cursor);
                    // Distinct enemy kinds are tallied in kinds and counts, which have three
                    // entries each. -2 marks an unused entry so it never matches the -1 of an
                    // empty enemy slot. Example: enemies {4, 4, 7} give kinds {4, 7, -2} and
                    // counts {2, 1, 0}.
                    int kindCount = 0;
                    int strongest = 0;
                    int[] counts = new int[3];
                    int[] kinds = new int[3];
                    for (int i = 0; i < kinds.length; i++) {
                      kinds[i] = -2;
                    }
                    // count the distinct enemy kinds of the stage
                    for (int i = 0; i < data.stages[cursor].enemies.length; i++) {
                      if (data.stages[cursor].enemies[i] != -1) {
                        boolean found = false;
                        for (int k = 0; k < counts.length; k++) {
                          if (kinds[k] == data.stages[cursor].enemies[i]) {
                            counts[k]++;
                            found = true;
                            break;
                          }
                        }
                        if (!found) {
                          kinds[kindCount] = data.stages[cursor].enemies[i];
                          counts[kindCount]++;
                          kindCount++;
                        }
                      }
                    }
                    // With three enemy kinds, every team monster whose index is not already an
                    // enemy kind adds one more kind. The same pass finds the team monster with the
                    // highest level2.
                    if (kindCount > 2) {
                      for (int i = 0; i < data.player.slots.length; i++) {
                        if (data.player.slots[i] != null) {
                          if (data.player.slots[i].level2 > data.player.slots[strongest].level2) {
                            strongest = i;
                          }
                          boolean found = false;
                          for (int k = 0; k < counts.length; k++) {
                            if (kinds[k] == data.player.slots[i].index) {
                              counts[k]++;
                              found = true;
                              break;
                            }
                          }
                          if (!found) {
                            kindCount++;
                          }
                        }
                      }
                    }
                    // too many kinds: replace a single enemy by the strongest team monster's kind
                    if (kindCount > 6) {
                      for (int k = 0; k < counts.length; k++) {
                        if (counts[k] == 1) {
                          for (int i = 0; i < data.stages[cursor].enemies.length; i++) {
                            if (data.stages[cursor].enemies[i] == kinds[k]) {
                              data.stages[cursor].enemies[i] = data.player.slots[strongest].index;
                              kindCount--;
                              break;
                            }
                          }
                          break;
                        }
                      }
                    }
                    // Each reserve slot is filled from the matching enemy entry, loaded at level
                    // cursor + 1 (the shop passes level2 in the same argument). A negative entry
                    // leaves that slot empty.
                    boolean hasEmpty = false;
                    for (int i = 0; i < data.reserve.slots.length; i++) {
                      if (data.stages[cursor].enemies[i] < 0) {
                        hasEmpty = true;
                        data.reserve.slots[i] = null;
                      } else {
                        data.reserve.slots[i] = data.loader.loadUnit(
                            data.stages[cursor].enemies[i], cursor + 1);
                        if (data.reserve.slots[i].kind >= GameConstants.localImageCount) {
                          data.loader.loadNetworkData(data.reserve.slots[i].kind);
                        }
                        if (data.reserve.slots[i].rangeKind >= GameConstants.localImageCount) {
                          data.loader.loadNetworkData(data.reserve.slots[i].rangeKind);
                        }
                      }
                    }
                    // With an empty slot, slot 1's sprite is centred at x 64: a width of 20 puts
                    // it at 54. Otherwise the team's four x positions are reused at y 53.
                    if (hasEmpty) {
                      int[] layout = { 9, 64 - data.reserve.slots[1].width / 2, 99, 0 };
                      data.reserve.applyLayout(layout, 53);
                    } else {
                      data.reserve.applyLayout(slotX, 53);
                    }
                    // subState 2 makes paint show the battle confirmation panel with the enemy
                    // row.
                    subState++;
                    break;
                }
                break;
              }
              // A second select on the confirmation starts the battle: the menu images are
              // released and the host is switched with update(11).
              if (subState == 2) {
                host.getRenderer().releaseImage(GameConstants.mapImage);
                host.getRenderer().releaseImage(GameConstants.headerImage);
                host.getRenderer().releaseImage(GameConstants.markerImage);
                host.getRenderer().releaseImage(GameConstants.arrowImage);
                System.gc();
                // The chosen stage is saved in stageIndex, which the reward formula and
                // finishBattle compare with level to tell a new battle from a replay.
                data.player.stageIndex = (byte) cursor;
                subState = 1;
                host.update((byte) 11);
              }
              break;
            // Starts choosing a replacement: the first unit from subCursor onward that is not the
            // current team slot is highlighted. Example: cursor 0 and subCursor 0 highlight unit
            // 1. With no such unit, the key ends here, but subState has already become 2.
            case 3:
              if (subState == 1) {
                subState = 2;
                int j = subCursor - 1;
                do {
                  j++;
                  if (j >= data.player.units.length) {
                    break keySwitch;
                  }
                } while (j == cursor);
                data.player.units[j].visible = true;
                subCursor = j;
                break;
              }
              // Example: cursor 1, subCursor 5 swaps units 1 and 5, so the chosen monster joins
              // team slot 1 and the old one drops to the reserve grid.
              if (subState == 2) {
                subState = 1;
                if (cursor != subCursor) {
                  data.player.slots[cursor].visible = false;
                }
                // The team slot's monster is found in units and swapped with the chosen one.
                // The first four entries of units always form the team.
                for (int i = 0; i < data.player.units.length; i++) {
                  if (data.player.slots[cursor] == data.player.units[i]) {
                    Unit temp = data.player.units[i];
                    data.player.units[i] = data.player.units[subCursor];
                    data.player.units[subCursor] = temp;
                    subCursor = 0;
                    break;
                  }
                }
                // The team array is rebuilt from units: entries 0 to 3 get teamColor 0 to 3,
                // the rest -1. This loop reads units[i] for i < 4 without a null check, so it
                // needs at least four monsters.
                for (int i = 0; i < data.player.units.length; i++) {
                  if (i < 4) {
                    data.player.slots[i] = data.player.units[i];
                    data.player.slots[i].teamColor = (byte) i;
                  } else {
                    data.player.units[i].teamColor = -1;
                  }
                }
              }
              break;
            // Equip actions follow the label shown. 0 (equip) adds the item's stats. 1 (unequip)
            // clears the link and re-derives stats through setLevel(level2). 3 (change) re-derives
            // and then adds the new item. 2 (occupied) and -1 do nothing.
            case 4:
              switch (equipResult) {
                case 0:
                  break;
                case 1:
                  data.player.units[slots[0]].itemIndex = -1;
                case 3:
                  for (int i = 0; i < 5; i++) {
                    data.player.units[slots[0]]
                        .setLevel(data.player.units[slots[0]].level2);
                  }
                  if (equipResult == 1) {
                    break keySwitch;
                  }
                  break;
                default:
                  break keySwitch;
              }
              // Stats are clamped after adding: stat 4, shown as hp, to 999, the other four to 99,
              // and all of them to at least 1. Example: str 95 with a +8 item gives 99, and def 3
              // with a -5 item gives 1.
              for (int i = 0; i < 5; i++) {
                data.player.units[slots[0]].stats[i] += data.player.items[slots[1]].stats[i];
                if (i == 4) {
                  if (data.player.units[slots[0]].stats[i] > 999) {
                    data.player.units[slots[0]].stats[i] = 999;
                  }
                } else if (data.player.units[slots[0]].stats[i] > 99) {
                  data.player.units[slots[0]].stats[i] = 99;
                }
                if (data.player.units[slots[0]].stats[i] < 1) {
                  data.player.units[slots[0]].stats[i] = 1;
                }
              }
              // itemIndex stores the equipped item's index in items. -1 means none.
              data.player.units[slots[0]].itemIndex = slots[1];
              break;
            case 5:
              switch (subState) {
                // The shop menu's cursor 0 to 3 maps to screens 2 to 5. Both buy screens, being
                // even, call populateStage.
                case 1:
                  subState = cursor + 2;
                  cursor = 0;
                  cursorRow = 0;
                  slots[0] = slots[1] = slots[2] = 0;
                  if (subState % 2 == 0) {
                    data.loader.populateStage();
                  }
                  break;
                case 2:
                  // The first select decides which popup to show: 7 owned monsters gives stage 2,
                  // too little gold for getValue(1) gives 4, otherwise 1 asks to confirm. The
                  // sprite is moved to 12, 48 to appear inside the popup.
                  if (stage == 0) {
                    if (data.player.units.length == 7) {
                      stage = 2;
                    } else if (data.player.gold < data.reserve.units[cursor].getValue(1)) {
                      stage = 4;
                    } else {
                      stage = 1;
                    }
                    data.reserve.units[cursor].posX = 12;
                    data.reserve.units[cursor].posY = 48;
                    break;
                  }
                  // Confirming charges getValue(1) and appends a fresh unit with the same index
                  // and level2. The new unit starts outside the team with teamColor -1.
                  if (stage == 1) {
                    stage = 0;
                    data.player.gold -= data.reserve.units[cursor].getValue(1);
                    Unit temp[] = new Unit[data.player.units.length + 1];
                    System.arraycopy(data.player.units, 0, temp, 0,
                        data.player.units.length);
                    temp[temp.length - 1] = data.loader.loadUnit(
                        data.reserve.units[cursor].index,
                        data.reserve.units[cursor].level2);
                    data.player.units = temp;
                    data.player.units[data.player.units.length - 1].teamColor = -1;
                  }
                  break;
                case 3:
                  if (stage == 0) {
                    if (data.player.units.length == 0) {
                      subState = 1;
                      break;
                    }
                    stage = 1;
                    data.player.units[cursor].posX = 12;
                    data.player.units[cursor].posY = 48;
                    break;
                  }
                  // Selling credits getValue(2) and removes entry cursor with two copies. Example:
                  // 5 units with cursor 2 copies units 0 to 1, then units 3 to 4 into positions 2
                  // to 3.
                  if (stage == 1) {
                    stage = 0;
                    data.player.gold += data.player.units[cursor].getValue(2);
                    Unit temp[] = new Unit[data.player.units.length - 1];
                    System.arraycopy(data.player.units, 0, temp, 0, cursor);
                    System.arraycopy(data.player.units, cursor + 1, temp, cursor,
                        temp.length - cursor);
                    data.player.units = temp;
                    cursor = 0;
                    cursorRow = 0;
                    slots[0] = slots[1] = slots[2] = 0;
                  }
                  break;
                case 4:
                  // Buying an item is refused with stage 3 at 30 owned items and with stage 4 when
                  // gold is short of getValue(1).
                  if (stage == 0) {
                    if (data.reserve.items.length == 0) {
                      subState = 1;
                      break;
                    }
                    if (data.player.items.length == 30) {
                      stage = 3;
                      break;
                    }
                    if (data.player.gold < data.reserve.items[cursor].getValue(1)) {
                      stage = 4;
                      break;
                    }
                    stage = 1;
                    break;
                  }
                  if (stage == 1) {
                    stage = 0;
                    data.player.gold -= data.reserve.items[cursor].getValue(1);
                    Entity temp[] = new Entity[data.player.items.length + 1];
                    System.arraycopy(data.player.items, 0, temp, 0,
                        data.player.items.length);
                    temp[temp.length - 1] = data.loader.loadItem(data.reserve.items[cursor].index);
                    data.player.items = temp;
                  }
                  break;
                case 5:
                  if (stage == 0) {
                    if (data.player.items.length == 0) {
                      subState = 1;
                      break;
                    }
                    stage = 1;
                    break;
                  }
                  if (stage == 1) {
                    stage = 0;
                    data.player.gold += data.player.items[cursor].getValue(2);
                    // After an item is removed, every equip link is fixed up. Links to the sold
                    // item become -1, and that monster's stats are derived again without it; links
                    // above it move down by one, so they keep pointing at the same item.
                    Entity temp[] = new Entity[data.player.items.length - 1];
                    System.arraycopy(data.player.items, 0, temp, 0, cursor);
                    System.arraycopy(data.player.items, cursor + 1, temp, cursor,
                        temp.length - cursor);
                    data.player.items = temp;
                    for (int i = 0; i < data.player.units.length; i++) {
                      if (data.player.units[i].itemIndex == cursor) {
                        data.player.units[i].itemIndex = -1;
                        data.player.units[i].setLevel(data.player.units[i].level2);
                      }
                      if (data.player.units[i].itemIndex > cursor) {
                        data.player.units[i].itemIndex--;
                      }
                    }
                    cursor = 0;
                    cursorRow = 0;
                  }
                  break;
                default:
                  break;
              }
              // After any shop action, the team is rebuilt from the leading units. With fewer
              // units than slots, the rest are null. Example: 2 units give slots {u0, u1, null,
              // ...}.
              for (int i = 0; i < data.player.slots.length; i++) {
                data.player.slots[i] = null;
                if (data.player.units.length > i) {
                  data.player.slots[i] = data.player.units[i];
                  data.player.slots[i].teamColor = (byte) i;
                }
              }
              break;
            default:
              break;
          }
          break;
        }
        // On the tab bar during a result, select ends the result early once 20 ticks have passed,
        // and is ignored otherwise.
        if (exitTick > 0) {
          if (ticks - exitTick > 20) {
            finishBattle();
          }
          break;
        }
        // Entering a tab. Tab 1 cannot be entered. Tabs 0, 2 and 4 need at least one monster, and
        // without one the key is ignored entirely. Tab 3 also needs one and sets up its own
        // cursors. Tab 5 skips the check and starts the shop music.
        openMenu: {
          switch (tab) {
            case 0:
              switch (stage) {
                case 5:
                  stage = 6;
                  break;
                case 6:
                case 7:
                  break;
                case 8:
                case 9:
                  stage = 0;
                  break;
                default:
                  // The map cursor starts at the last stage fought. Before any stage is chosen, it
                  // starts at the newest reachable one, capped at 69.
                  if (data.player.stageIndex == -1) {
                    if (data.player.level > 69) {
                      cursor = 69;
                    } else {
                      cursor = data.player.level;
                    }
                  } else {
                    cursor = data.player.stageIndex;
                  }
                  break;
              }
              break;
            case 2:
            case 4:
              break;
            case 3:
              if (data.player.units.length == 0) {
                return;
              }
              data.player.slots[0].visible = true;
              subState = 1;
              cursor = 0;
              subCursor = 0;
              break keySwitch;
            case 5:
              break openMenu;
            default:
              break keySwitch;
          }
          if (data.player.units.length == 0) {
            return;
          }
        }
        if (tab == 5) {
          SoundManager.stopAll();
          SoundManager.playSound(4, true);
        }
        subState = 1;
        break;
      // Key 54 is the digit 6. Inside a tab it moves right or, in the lists of tabs 2 and 5,
      // switches the entry under the cursor to its stat view. On the tab bar it selects the next
      // tab.
      case -4:
      case 54:
        if (subState > 0) {
          switch (tab) {
            case 0:
              // The stage cursor can advance only up to player.level, the first stage not yet
              // cleared. Clearing enemies makes select reload the lineup for the new stage.
              if (subState == 1) {
                data.stages[cursor].enemies = null;
                if (cursor < data.player.level) {
                  cursor++;
                }
                if (cursor == data.stages.length) {
                  cursor = data.stages.length - 1;
                }
              }
              break keySwitch;
            case 2:
              break;
            case 3:
              // The team highlight moves right but stays within both the team size and the number
              // of owned units.
              if (subState == 1) {
                int j = cursor;
                if (j < data.player.slots.length - 1
                    && j < data.player.units.length - 1) {
                  j++;
                }
                data.player.slots[cursor].visible = false;
                data.player.slots[j].visible = true;
                cursor = j;
                break keySwitch;
              }
              // Advances the replacement highlight to the next unit, skipping the team slot being
              // replaced. Nothing moves at the last unit.
              if (subState == 2) {
                int j = subCursor;
                for (;;) {
                  j++;
                  if (j >= data.player.units.length) {
                    break;
                  }
                  if (j != cursor) {
                    data.player.units[subCursor].visible = false;
                    data.player.units[j].visible = true;
                    subCursor = j;
                    break;
                  }
                }
              }
              break keySwitch;
            case 4:
              // In tab 4, left and right move through monsters on row 0 and through items on row
              // 1.
              if (cursorRow == 0 && data.player.units.length - 1 > cursor) {
                cursor++;
              }
              if (cursorRow == 1 && data.player.items.length - 1 > subCursor) {
                subCursor++;
              }
              break keySwitch;
            case 5:
              if (stage > 0) {
                break keySwitch;
              }
              break;
            default:
              break keySwitch;
          }
          flags[cursor] = 1;
          break;
        }
        // Changing tab resets the cursors and the flags, resets every unit to state 16, releases
        // images the new tab does not use and loads network sprites it will need. The enemy army
        // is dropped afterwards.
        if (exitTick <= 0) {
          tab++;
          if (tab > 5) {
            tab = 0;
          }
          cursorRow = 0;
          cursor = 0;
          subCursor = 0;
          flags = new byte[30];
          for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
          }
          for (int i = 0; i < data.player.units.length; i++) {
            data.player.units[i].changeState((byte) 16, (byte) 0);
          }
          switch (tab) {
            case 0:
              for (int i = 0; i < data.reserve.units.length; i++) {
                if (data.reserve.units[i] != null) {
                  host.getRenderer().releaseImage(
                      data.reserve.units[i].kind);
                }
              }
              for (int i = 0; i < data.player.units.length; i++) {
                host.getRenderer().releaseImage(data.player.units[i].kind);
              }
              System.gc();
              break;
            case 1:
            case 2:
            case 4:
            case 5:
              host.getRenderer().releaseImage(GameConstants.mapImage);
              host.getRenderer().releaseImage(GameConstants.itemImage);
              for (int i = 4; i < data.player.units.length; i++) {
                host.getRenderer().releaseImage(data.player.units[i].kind);
              }
              if (tab == 5) {
                break;
              }
              for (int i = 0; i < data.player.slots.length; i++) {
                if (data.player.slots[i] == null) {
                  continue;
                }
                // The preload loop stops early. Tab 4 shows a single monster, so it loads slot 0
                // only. Tab 2 loads slots 0 to 2 for its three rows. Tab 1 loads the whole team.
                if (tab == 4 && i == 1 || tab != 1 && i == 3) {
                  break;
                }
                if (data.player.slots[i].kind >= GameConstants.localImageCount) {
                  data.loader.loadNetworkData(data.player.slots[i].kind);
                }
              }
              slots[0] = slots[1] = slots[2] = 0;
              System.gc();
              break;
            case 3:
              for (int i = 0; i < data.player.units.length; i++) {
                if (data.player.units[i].kind >= GameConstants.localImageCount) {
                  data.loader.loadNetworkData(data.player.units[i].kind);
                }
              }
              break;
          }

          for (int i = 0; i < data.reserve.units.length; i++) {
            data.reserve.units[i] = null;
          }
          System.gc();
        }
        break;
      // Key 52 is the digit 4: the mirror of key 54. It moves left, switches back to the hp/cost
      // view, or selects the previous tab.
      case -3:
      case 52:
        if (subState > 0) {
          switch (tab) {
            case 0:
              // The stage cursor cannot go below 0, and the enemy lineup is cleared here too so it
              // is rebuilt on the next select.
              if (subState == 1) {
                data.stages[cursor].enemies = null;
                if (cursor > 0) {
                  cursor--;
                }
              }
              break keySwitch;
            case 2:
              break;
            case 3:
              if (subState == 1) {
                int j = cursor;
                if (j > 0) {
                  j--;
                }
                data.player.slots[cursor].visible = false;
                data.player.slots[j].visible = true;
                cursor = j;
                break keySwitch;
              }
              // Moves the replacement highlight back to the previous unit, skipping the team slot.
              // Nothing moves at unit 0.
              if (subState == 2) {
                int j = subCursor;
                for (;;) {
                  j--;
                  if (j <= -1) {
                    break;
                  }
                  if (j != cursor) {
                    data.player.units[subCursor].visible = false;
                    data.player.units[j].visible = true;
                    subCursor = j;
                    break;
                  }
                }
              }
              break keySwitch;
            case 4:
              if (cursorRow == 0 && 0 < cursor) {
                cursor--;
              }
              if (cursorRow == 1 && 0 < subCursor) {
                subCursor--;
              }
              break keySwitch;
            case 5:
              if (stage > 0) {
                break keySwitch;
              }
              break;
            default:
              break keySwitch;
          }
          flags[cursor] = 0;
          break;
        }
        // Backward tab change. It releases and preloads much like the forward path, but releases
        // the reserve sprites and uses its own ranges, such as tab 3 loading units from index 1.
        if (exitTick <= 0) {
          tab--;
          if (tab < 0) {
            tab = 5;
          }
          cursorRow = 0;
          cursor = 0;
          subCursor = 0;
          flags = new byte[30];
          for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
          }
          switch (tab) {
            case 0:
              for (int i = 4; i < data.player.units.length; i++) {
                host.getRenderer().releaseImage(data.player.units[i].kind);
              }
              System.gc();
              break;
            case 1:
            case 2:
            case 4:
            case 5:
              host.getRenderer().releaseImage(GameConstants.mapImage);
              for (int i = 4; i < data.player.units.length; i++) {
                host.getRenderer().releaseImage(data.player.units[i].kind);
              }
              for (int i = 0; i < data.reserve.units.length; i++) {
                if (data.reserve.units[i] == null) {
                  continue;
                }
                host.getRenderer().releaseImage(data.reserve.units[i].kind);
              }
              System.gc();
              if (tab == 5) {
                break;
              }
              for (int i = 0; i < data.player.slots.length; i++) {
                if (data.player.slots[i] == null) {
                  continue;
                }
                if (tab == 4 && i == 1 || tab != 1 && i == 3) {
                  break;
                }
                if (data.player.slots[i].kind >= GameConstants.localImageCount) {
                  data.loader.loadNetworkData(data.player.slots[i].kind);
                }
              }
              break;
            case 3:
              host.getRenderer().releaseImage(GameConstants.itemImage);
              System.gc();
              for (int i = 1; i < data.player.units.length; i++) {
                if (data.player.units[i] == null) {
                  continue;
                }
                if (data.player.units[i].kind >= GameConstants.localImageCount) {
                  data.loader.loadNetworkData(data.player.units[i].kind);
                }
              }
              break;
          }

          for (int i = 0; i < data.reserve.units.length; i++) {
            data.reserve.units[i] = null;
          }
          slots[0] = slots[1] = slots[2] = 0;
          System.gc();
        }
        break;
      // Key 56 is the digit 8 (down). In lists, cursor and cursorRow move together until the row
      // reaches min(length - 1, 2); after that only the cursor moves, which scrolls the window.
      // Example with 5 units: rows 0, 1, 2, then cursor 3 with top index 1.
      case -2:
      case 56:
        if (subState > 0) {
          switch (tab) {
            case 2:
              if (cursor < data.player.units.length - 1) {
                cursor++;
              }
              if (cursorRow < (data.player.units.length < 3 ? data.player.units.length - 1
                  : 2)) {
                cursorRow++;
              }
              break;
            case 3:
              // Jumps 4 units ahead in the reserve grid, clamped to the last unit and skipping the
              // team slot. Example: 6 units with subCursor 3 sets j to 6, which becomes 5.
              if (subState == 2) {
                int j = subCursor;
                j += 5;
                if (j > data.player.units.length) {
                  j = data.player.units.length;
                }
                for (;;) {
                  j--;
                  if (j <= -1) {
                    break;
                  }
                  if (j != cursor) {
                    data.player.units[subCursor].visible = false;
                    data.player.units[j].visible = true;
                    subCursor = j;
                    break;
                  }
                }
              }
              break;
            case 4:
              // Moves to the item row only when at least one item exists.
              if (data.player.items.length == 0) {
                break;
              }
              if (cursorRow < 1) {
                cursorRow++;
              }
              break;
            case 5:
              if (stage > 0) {
                break;
              }
              switch (subState) {
                case 1:
                  if (cursor < 3) {
                    cursor++;
                  }
                  break;
                case 2:
                  if (cursorRow < (data.reserve.units.length < 3 ? data.reserve.units.length - 1
                      : 2)) {
                    cursorRow++;
                  }
                  if (cursor < data.reserve.units.length - 1) {
                    cursor++;
                  }
                  break;
                case 3:
                  if (cursorRow < (data.player.units.length < 3 ? data.player.units.length - 1
                      : 2)) {
                    cursorRow++;
                  }
                  if (cursor < data.player.units.length - 1) {
                    cursor++;
                  }
                  break;
                case 4:
                  if (cursorRow < (data.reserve.items.length < 3 ? data.reserve.items.length - 1
                      : 2)) {
                    cursorRow++;
                  }
                  if (cursor < data.reserve.items.length - 1) {
                    cursor++;
                  }
                  break;
                case 5:
                  if (cursorRow < (data.player.items.length < 3 ? data.player.items.length - 1
                      : 2)) {
                    cursorRow++;
                  }
                  if (cursor < data.player.items.length - 1) {
                    cursor++;
                  }
                  break;
              }
              break;
            default:
              break;
          }
        }
        break;
      // Key 50 is the digit 2 (up). It mirrors key 56: the row moves up until 0, then the window
      // scrolls back.
      case -1:
      case 50:
        if (subState > 0) {
          switch (tab) {
            case 2:
              if (cursor > 0) {
                cursor--;
              }
              if (cursorRow > 0) {
                cursorRow--;
              }
              break;
            case 3:
              // Jumps 4 units back. j is clamped at -1 before the increment loop, so the result is
              // never below 0. Example: subCursor 6 with cursor 0 gives 2.
              if (subState == 2) {
                int j = subCursor;
                j -= 5;
                if (j < -1) {
                  j = -1;
                }
                for (;;) {
                  j++;
                  if (j >= data.player.units.length) {
                    break;
                  }
                  if (j != cursor) {
                    data.player.units[subCursor].visible = false;
                    data.player.units[j].visible = true;
                    subCursor = j;
                    break;
                  }
                }
              }
              break;
            case 4:
              if (cursorRow > 0) {
                cursorRow--;
              }
              break;
            case 5:
              if (stage > 0) {
                break;
              }
              switch (subState) {
                case 1:
                  break;
                case 2:
                case 3:
                case 4:
                case 5:
                  if (cursorRow > 0) {
                    cursorRow--;
                  }
                  break;
                default:
                  break keySwitch;
              }
              if (cursor > 0) {
                cursor--;
              }
              break;
          }
        }
        break;
      // Key 35 is ignored completely, so lastKey and lastTick stay as they were.
      case 35:
        return;
      // Key 48 is the digit 0 (cancel). Sound 6 is played except while downloading, so the
      // download screen stays silent.
      case 48:
        SoundManager.stopAll();
        if (stage != 7) {
          SoundManager.playSound(6, false);
        }
        if (subState > 0) {
          cancel: switch (tab) {
            case 0:
              // Popups close to stage 0, and closing "download completed" saves first. While
              // downloading, cancel is ignored. Otherwise subState steps back one level and every
              // image but the header and map is released.
              switch (stage) {
                case 5:
                case 9:
                  break;
                case 6:
                case 7:
                  break cancel;
                // Closing the "download completed" popup saves; the download worker has already
                // advanced the player's level.
                case 8:
                  data.saveGame();
                  break;
                default:
                  subState--;
                  for (int i = 0; i < GameConstants.imageCount; i++) {
                    if (i != GameConstants.headerImage
                        && i != GameConstants.mapImage) {
                      host.getRenderer().releaseImage(i);
                    }
                  }
                  System.gc();
                  break cancel;
              }
              stage = 0;
              break;
            case 2:
              subState = 0;
              break;
            // In the team tab, cancel steps back one level: from choosing a replacement to
            // choosing a slot, then to the tab bar.
            case 3:
              if (subState == 1) {
                data.player.slots[cursor].visible = false;
                data.player.units[subCursor].visible = false;
                subState = 0;
              } else if (subState == 2) {
                data.player.units[subCursor].visible = false;
                subState = 1;
              }
              break;
            case 4:
              subState = 0;
              break;
            case 5:
              // On a shop list, cancel returns to the shop menu; inside a popup it only closes the
              // popup. The list sprites are released either way.
              if (subState > 1) {
                SoundManager.stopAll();
                SoundManager.playSound(4, false);
                if (stage == 0) {
                  subState = 1;
                } else {
                  stage = 0;
                }
                cursor = 0;
                cursorRow = 0;
                for (int i = 0; i < data.reserve.units.length; i++) {
                  if (data.reserve.units[i] != null) {
                    host.getRenderer().releaseImage(
                        data.reserve.units[i].kind);
                  }
                }

                for (int i = 0; i < data.player.units.length; i++) {
                  host.getRenderer().releaseImage(data.player.units[i].kind);
                }
              } else {
                subState = 0;
              }
              break;
          }
          // Returning focus to the tab bar is the point at which progress is saved.
          if (subState == 0) {
            data.saveGame();
          }
          break;
        }
        if (exitTick > 0) {
          if (ticks - exitTick > 20) {
            finishBattle();
          }
          break;
        }
        // On the tab bar, only the extension offer, the failure popup and the completed popup
        // respond to cancel, and the completed popup saves before closing.
        switch (stage) {
          case 5:
          case 9:
            break;
          case 8:
            data.saveGame();
            break;
          default:
            break keySwitch;
        }
        stage = 0;
        break;
      // The remaining digit keys, 1, 3, 7 and 9, only bring the hint back.
      case 49:
      case 51:
      case 55:
      case 57:
        showHint = true;
        break;
      default:
        break;
    }
    // Per-tab layout, run after every handled key. It keeps the visible slots and sprite positions
    // in step with the cursors that the cases above changed.
    switch (tab) {
      case 1:
      case 3:
        // The team row moves to y 30. Units outside the team fill a four-column grid from x 9 and
        // y 70, with 30 pixels between columns and 31 between rows. Example: the sixth such unit
        // (j 5) sits at x 39, y 101.
        data.player.applyLayout(slotX, 30);
        int j = 0;
        for (int i = 0; i < data.player.units.length; i++) {
          if (data.player.units[i].teamColor < 0) {
            data.player.units[i].posX = 9 + 30 * (j % 4);
            data.player.units[i].posY = 70 + 31 * (j / 4);
            j++;
          }
        }
        break;
      case 5:
        if (stage > 0 || subState == 1) {
          break;
        }
        // Sprites for the three visible reserve rows are loaded. Comparing the old top index
        // slots[0] with the new one cursor - cursorRow tells the scroll direction. Scrolling up
        // releases the row that fell off the bottom; scrolling down releases the old top and loads
        // the new bottom row.
        if (subState == 2) {
          for (j = 0; j < 3; j++) {
            if (cursor - cursorRow + j <= data.reserve.units.length - 1) {
              if (data.reserve.units[cursor - cursorRow + j] == null) {
                continue;
              }
              if (data.reserve.units[cursor - cursorRow + j].kind >= GameConstants.localImageCount) {
                data.loader
                    .loadNetworkData(data.reserve.units[cursor
                        - cursorRow + j].kind);
              }
            }
          }
          if (slots[0] > cursor - cursorRow) {
            if (data.reserve.units.length > 2) {
              host.getRenderer().releaseImage(
                  data.reserve.units[slots[2]].kind);
            }
            System.gc();
            if (data.reserve.units[cursor - cursorRow].kind >= GameConstants.localImageCount) {
              data.loader
                  .loadNetworkData(data.reserve.units[cursor - cursorRow].kind);
            }
          } else if (slots[0] < cursor - cursorRow) {
            if (slots[0] > -1) {
              host.getRenderer().releaseImage(
                  data.reserve.units[slots[0]].kind);
            }
            System.gc();
            if (data.reserve.units.length > 2
                && data.reserve.units[2 + cursor - cursorRow].kind >= GameConstants.localImageCount) {
              data.loader
                  .loadNetworkData(data.reserve.units[2 + cursor
                      - cursorRow].kind);
            }
          }
          // Each existing row j shows list entry top + j, with its sprite at x 12 and y 30 + 34 *
          // j.
          for (j = 0; j < 3; j++) {
            if (data.reserve.units.length > j) {
              slots[j] = (byte) (j + cursor - cursorRow);
            } else {
              slots[j] = -1;
            }
            if (slots[j] > -1) {
              data.reserve.units[slots[j]].posX = 12;
              data.reserve.units[slots[j]].posY = 30 + 34 * j;
            }
          }
          break;
        }
        if (subState == 4) {
          for (j = 0; j < 3; j++) {
            if (data.reserve.items.length > j) {
              slots[j] = (byte) (j + cursor - cursorRow);
            } else {
              slots[j] = -1;
            }
          }
          break;
        }
        if (subState == 5) {
          for (j = 0; j < 3; j++) {
            if (data.player.items.length > j) {
              slots[j] = (byte) (j + cursor - cursorRow);
            } else {
              slots[j] = -1;
            }
          }
          break;
        }
        // The sell-monster screen falls through into the monster list below, which works on the
        // player's own units.
        if (subState != 3) {
          break;
        }
      case 2:
        for (j = 0; j < 3; j++) {
          if (cursor - cursorRow + j <= data.player.units.length - 1) {
            if (data.player.units[cursor - cursorRow + j] == null) {
              continue;
            }
            if (data.player.units[cursor - cursorRow + j].kind >= GameConstants.localImageCount) {
              data.loader
                  .loadNetworkData(data.player.units[cursor - cursorRow
                      + j].kind);
            }
          }
        }
        // Same windowing as the shop list, except a sprite leaving the window is released only
        // when no other visible row uses the same kind.
        if (slots[0] > cursor - cursorRow) {
          if (data.player.units[slots[2]].kind != data.player.units[slots[1]].kind
              && data.player.units[slots[2]].kind != data.player.units[slots[0]].kind
              && data.player.units.length > 2) {
            host.getRenderer().releaseImage(
                data.player.units[slots[2]].kind);
          }
          if (data.player.units[cursor - cursorRow].kind >= GameConstants.localImageCount) {
            data.loader
                .loadNetworkData(data.player.units[cursor - cursorRow].kind);
          }
        } else if (slots[0] < cursor - cursorRow && slots[0] > -1) {
          if (data.player.units[slots[0]].kind != data.player.units[slots[1]].kind
              && data.player.units[slots[0]].kind != data.player.units[slots[2]].kind
              && slots[0] > -1) {
            host.getRenderer().releaseImage(
                data.player.units[slots[0]].kind);
          }
          if (data.player.units.length > 2
              && data.player.units[2 + cursor - cursorRow].kind >= GameConstants.localImageCount) {
            data.loader
                .loadNetworkData(data.player.units[2 + cursor - cursorRow].kind);
          }
        }
        for (j = 0; j < 3; j++) {
          if (data.player.units.length > j) {
            slots[j] = (byte) (j + cursor - cursorRow);
          } else {
            slots[j] = -1;
          }
          if (slots[j] > -1) {
            data.player.units[slots[j]].posX = 12;
            data.player.units[slots[j]].posY = 30 + 34 * j;
          }
        }
        break;
      // Tab 4 shows the monster at cursor and the item at subCursor. The monster's sprite is made
      // available through network data or loadImage and placed at 12, 43.
      case 4:
        if (data.player.units.length > 0) {
          slots[0] = (byte) cursor;
        } else {
          slots[0] = -1;
        }
        if (slots[0] > -1) {
          if (data.player.units[slots[0]].kind >= GameConstants.localImageCount) {
            data.loader
                .loadNetworkData(data.player.units[slots[0]].kind);
          } else {
            host.getRenderer().loadImage(data.player.units[slots[0]].kind);
          }
          data.player.units[slots[0]].posX = 12;
          data.player.units[slots[0]].posY = 43;
        }
        if (data.player.items.length > 0) {
          slots[1] = (byte) subCursor;
        } else {
          slots[1] = -1;
        }
        if (data.player.units.length == 0) {
          equipResult = -1;
          break;
        }
        if (data.player.items.length == 0) {
          equipResult = -1;
          break;
        }
        // The label is chosen by who holds the selected item. Nobody: "change" if this monster
        // already has an item, otherwise "equip". This monster: "unequip". Another monster:
        // "occupied". Example: monster 0 holds item 2 and item 4 is free, so the label is
        // "change".
        equipIndex = -1;
        for (j = 0; j < data.player.units.length; j++) {
          if (slots[1] == data.player.units[j].itemIndex) {
            equipIndex = j;
            break;
          }
        }
        if (equipIndex == -1) {
          if (data.player.units[slots[0]].itemIndex > -1) {
            equipResult = 3;
          } else {
            equipResult = 0;
          }
        } else if (equipIndex == slots[0]) {
          equipResult = 1;
        } else {
          equipResult = 2;
        }
        break;
      default:
        break;
    }
    lastKey = keyCode;
  }

  /**
   * Draws the current tab from the shared state. Overlays drawn last, the tutorial box or the key
   * hint, sit on top of the tab content.
   */
  public void paint(GraphicsRenderer gfx) {
    // When the host's redraw flag is set, this frame only re-centres the canvas and clears the
    // flag.
    if (((GameSceneManager) host).redraw) {
      host.getCanvas().setCentered(true, 0);
      ((GameSceneManager) host).redraw = false;
      return;
    }
    int imageWidth = gfx.getImageWidth(GameConstants.arrowImage) / 2;
    int imageHeight = gfx.getImageHeight(GameConstants.arrowImage);
    // The tab highlight box sits at x 18 * tab + 8: tab 3 puts it at 62. It blinks every 300 ms on
    // the tab bar and stays lit inside a tab.
    if ((subState != 2 || tab != 0) && exitTick == 0) {
      gfx.drawImage(GameConstants.headerImage, 0, 0);

      if (System.currentTimeMillis() % 600 > 300 || subState > 0) {
        gfx.setArgbColor(0xff000000);
        gfx.drawRect(18 * tab + 8, 2, 18, 18);
        gfx.setArgbColor(0xffff0000);
        gfx.drawRect(18 * tab + 9, 3, 16, 16);
      }
    }

    switch (tab) {
      case 0:
        if (subState == 2) {
          paintBattleSelect(gfx, offsetY + 10);
          return;
        }
        if (exitTick > 0) {
          paintResult(gfx);
          return;
        }
        switch (stage) {
          case 6:
          case 7:
          case 8:
          case 9:
          case 5:
            gfx.setArgbColor(0xff823903);
            gfx.fillRect(0, offsetY, 128, 128 - offsetY);
            paintPopup(gfx);
            return;
          default:
            gfx.drawImage(GameConstants.mapImage, 0, offsetY);
            int i = 0;
            // Cleared stages (index below player.level) get a marker image. The first uncleared
            // stage is drawn as a small cross, and the loop stops there, so later stages stay
            // hidden.
            for (i = 0; i < data.stages.length; i++) {
              if (data.player.level > i) {
                gfx.drawImage(GameConstants.markerImage, data.stages[i].mapX - 1,
                    data.stages[i].mapY - 7);
              } else {
                gfx.setArgbColor(0xfff8e3a0);
                gfx.fillRect(data.stages[i].mapX - 1, data.stages[i].mapY, 4, 2);
                gfx.fillRect(data.stages[i].mapX, data.stages[i].mapY - 1, 2, 4);
                gfx.setArgbColor(0xff3476e4);
                gfx.fillRect(data.stages[i].mapX, data.stages[i].mapY, 2, 2);
                break;
              }
            }
            if (subState > 0) {
              // arrowImage is a two-frame sheet: imageWidth is half its width, and the x offset
              // picks the frame. The pointer sits 4 pixels lower over an uncleared stage and bobs
              // 1 pixel every 300 ms.
              gfx.drawImageClipped(GameConstants.arrowImage,
                  data.stages[cursor].mapX - 4, data.stages[cursor].mapY - 16
                      + (data.player.level > cursor ? 0 : 4)
                      + (System.currentTimeMillis() % 600 > 300 ? 1 : 0),
                  imageWidth, imageHeight, 0, 0);
            }
            break;
        }
        break;
      case 1:
      case 3:
        paintMonsterRow(gfx, offsetY, data.player);
        if (tab == 1) {
          paintStats(gfx, offsetY + 35);
        }
        if (tab == 3) {
          paintTeamPanel(gfx, offsetY + 35);
        }
        break;
      case 2:
      case 5:
        gfx.setArgbColor(0xff823903);
        gfx.fillRect(0, offsetY, 128, 128 - offsetY);
        if (tab == 5) {
          if (stage > 0) {
            paintPopup(gfx);
            break;
          }
          if (subState < 2) {
            data.font.drawText(gfx, 28, 40, "buy monster");
            data.font.drawText(gfx, 28, 55, "sell monster");
            data.font.drawText(gfx, 28, 70, "buy item");
            data.font.drawText(gfx, 28, 85, "sell item");
            if (subState == 0) {
              break;
            }
            // The shop menu arrow sits 15 pixels per entry below y 40, and moves 2 pixels right
            // every other 300 ms.
            int j = System.currentTimeMillis() % 600 > 300 ? 2 : 0;
            gfx.drawImageClipped(GameConstants.arrowImage, 13 + j, 40 + 15
                * cursor, imageWidth, imageHeight, -imageWidth, 0);
            break;
          }
        }
        int total = 0;
        if (subState == 3 || tab != 5) {
          total = data.player.units.length;
          if (total == 0) {
            data.font.drawTextAligned(gfx, 64, (128 + offsetY) / 2 - 4,
                "no monster", (byte) 1);
          }
          for (byte i = 0; i < 3; i++) {
            if (slots[i] > -1) {
              paintMonsterSlot(gfx, i, 24 + i * 34, data.player);
            }
          }
        } else
          switch (subState) {
            case 2:
              for (byte i = 0; i < 3; i++) {
                if (slots[i] > -1) {
                  paintMonsterSlot(gfx, i, 24 + i * 34, data.reserve);
                }
              }
              total = data.reserve.units.length;
              break;
            case 4:
              for (byte i = 0; i < 3; i++) {
                if (slots[i] > -1) {
                  paintItemSlot(gfx, i, 24 + i * 34, data.reserve.items);
                }
              }
              total = data.reserve.items.length;
              if (total == 0) {
                data.font.drawTextAligned(gfx, 64, (128 + offsetY) / 2 - 4,
                    "no item", (byte) 1);
              }
              break;
            case 5:
              for (byte i = 0; i < 3; i++) {
                if (slots[i] > -1) {
                  paintItemSlot(gfx, i, 24 + i * 34, data.player.items);
                }
              }
              total = data.player.items.length;
              if (total == 0) {
                data.font.drawTextAligned(gfx, 64, (128 + offsetY) / 2 - 4,
                    "no item", (byte) 1);
              }
              break;
          }
        gfx.setClip(0, 0, host.getCanvas().getWidth(), host.getCanvas()
            .getHeight());
        // A total of 1 is raised to 2 so the divisor stays nonzero. The thumb sits at 25 + 93 *
        // cursor / (total - 1): with 5 entries and cursor 2, at 71.
        if (total > 0) {
          if (total == 1) {
            total++;
          }
          gfx.setArgbColor(0xffffcc99);
          gfx.drawLine(120, 24, 120 + 4, 24);
          gfx.drawLine(120, 124, 120 + 4, 124);
          gfx.drawLine(122, 24, 122, 124);
          gfx.fillRect(120 - 1, 25 + 93 * cursor / (total - 1), 5 + 2, 5);
          gfx.setArgbColor(0xffff1e00);
          gfx.fillRect(120, 26 + 93 * cursor / (total - 1), 5, 3);
          if (subState > 0) {
            // The two blinking arrows beside the cursor row point right while that entry shows
            // hp/cost, hinting that key 6 shows stats, and point the other way once the stat view
            // is on.
            if (flags[slots[cursorRow]] == 0) {
              if (System.currentTimeMillis() % 900 > 100) {
                gfx.drawImageClipped(GameConstants.arrowImage, 120 - 6,
                    37 + 34 * cursorRow, imageWidth, imageHeight, -imageWidth, 0);
              }
              if (System.currentTimeMillis() % 900 > 500) {
                gfx.drawImageClipped(GameConstants.arrowImage, 120 - 1,
                    37 + 34 * cursorRow, imageWidth, imageHeight, -imageWidth, 0);
              }
            } else {
              if (System.currentTimeMillis() % 900 > 100) {
                gfx.drawImageAnchored(GameConstants.arrowImage, 5,
                    37 + 34 * cursorRow, imageWidth, imageHeight, -imageWidth, 0,
                    8192);
              }
              if (System.currentTimeMillis() % 900 > 500) {
                gfx.drawImageAnchored(GameConstants.arrowImage, 0,
                    37 + 34 * cursorRow, imageWidth, imageHeight, -imageWidth, 0,
                    8192);
              }
            }
          }
        }
        break;
      // Item equip tab: the monster panel is drawn at y 35, the item panel at y 83, and the equip
      // label between them at y 72.
      case 4: {
        gfx.setArgbColor(0xff823903);
        gfx.fillRect(0, offsetY, 128, 128 - offsetY);
        if (slots[0] > -1) {
          paintMonsterSlot(gfx, (byte) 0, 35, data.player);
        } else {
          data.font.drawTextAligned(gfx, 64, 45, "no monster", (byte) 1);
        }
        if (slots[1] > -1) {
          paintItemSlot(gfx, (byte) 1, 83, data.player.items);
        } else {
          data.font.drawTextAligned(gfx, host.getCanvas().getWidth() / 2, 93,
              "no item", (byte) 1);
        }
        int offset = System.currentTimeMillis() % 600 > 300 ? 2 : 0;
        String labels[] = { "equip", "unequip", "occupied", "change" };
        if (equipResult > -1) {
          data.font.drawTextAligned(gfx, 59, 72, labels[equipResult], (byte) 1);
          switch (equipResult) {
            case 0:
            case 3:
              gfx.drawImageAnchored(GameConstants.arrowImage, 25, 70 + offset,
                  imageWidth, imageHeight, 0, 0, 16384);
              gfx.drawImageAnchored(GameConstants.arrowImage, 93, 70 + offset,
                  imageWidth, imageHeight, 0, 0, 16384);
              break;
            case 1:
              gfx.drawImageClipped(GameConstants.arrowImage, 25, 70 + offset,
                  imageWidth, imageHeight, 0, 0);
              gfx.drawImageClipped(GameConstants.arrowImage, 93, 70 + offset,
                  imageWidth, imageHeight, 0, 0);
              break;
            default:
              break;
          }
        }
        // On the active row, a right arrow appears when entries follow and a left arrow when
        // entries precede. With a single entry, one arrow is drawn at the right edge.
        if (subState > 0) {
          int index = cursor;
          int length = data.player.units.length;
          if (cursorRow == 1) {
            index = subCursor;
            length = data.player.items.length;
          }
          if (length - 1 > index) {
            gfx.drawImageClipped(GameConstants.arrowImage, 115 + offset,
                48 + 48 * cursorRow, imageWidth, imageHeight, -imageWidth, 0);
          }
          if (0 < index) {
            gfx.drawImageAnchored(GameConstants.arrowImage, 3 - offset,
                48 + 48 * cursorRow, imageWidth, imageHeight, -imageWidth, 0, 8192);
          }
          if (length == 1) {
            gfx.drawImageAnchored(GameConstants.arrowImage, 115 + offset,
                48 + 48 * cursorRow, imageWidth, imageHeight, -imageWidth, 0, 8192);
          }
        }
        break;
      }
    }
    // The tutorial box height depends on the tab and the box is centred vertically. Example: tab 5
    // uses 90, so its top is at (128 - 90) / 2 = 19.
    if (showText) {
      if (lines != null) {
        int k = 0;
        switch (tab) {
          case 0:
            k = 65;
            break;
          case 1:
            k = 58;
            break;
          case 2:
            k = 58;
            break;
          case 3:
            k = 58;
            break;
          case 4:
            k = 50;
            break;
          case 5:
            k = 90;
            break;
        }
        gfx.setClip(14, (128 - k) / 2, 100, k);
        gfx.setArgbColor(0x99000000);
        gfx.fillRect(14, (128 - k) / 2, 100, k);
        for (int j = 0; j < lines.length; j++) {
          data.font.drawText(gfx, 20, (128 - k) / 2 + 4 + 8 * j, lines[j]);
        }
      }
    } else if (showHint && tab != 1) {
      gfx.setClip(77, 110, 51, 18);
      gfx.setArgbColor(0x33000000);
      gfx.fillRect(77, 110, 51, 18);
      data.font.drawText(gfx, 79, 110 + 1, "5:select");
      data.font.drawText(gfx, 79, 110 + 10, "0:cancel");
    }
  }

  /**
   * Draws the popup for the current stage, centred vertically: 74 pixels high for confirmations
   * and the extension offer, 40 for the rest. Example: height 74 puts the top at 27.
   */
  public void paintPopup(GraphicsRenderer gfx) {
    int height = 0;
    switch (stage) {
      case 1:
      case 5:
        height = 74;
        break;
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
        height = 40;
        break;
    }
    int top = (128 - height) / 2;
    gfx.setClip(0, top, 128, height);
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, top, 122, height);
    gfx.drawRect(0, top + 3, 128, height - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, top + 1, 126, height - 2);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, top + 1, 126 - 2, height - 2);
    gfx.drawRect(1, top + 2, 126, height - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, top + 2, 124, height - 4);

    switch (stage) {
      // The confirmation reuses the list panels at the cursor's row, so the item or monster being
      // traded is drawn inside the popup.
      case 1:
        switch (subState) {
          case 2:
            data.font.drawText(gfx, 10, top + 5, "buy monster?");
            paintMonsterSlot(gfx, (byte) cursorRow, top + 15, data.reserve);
            break;
          case 3:
            data.font.drawText(gfx, 10, top + 5, "sell monster?");
            paintMonsterSlot(gfx, (byte) cursorRow, top + 15, data.player);
            break;
          case 4:
            data.font.drawText(gfx, 10, top + 5, "buy item?");
            paintItemSlot(gfx, (byte) cursorRow, top + 15,
                data.reserve.items);
            break;
          case 5:
            data.font.drawText(gfx, 10, top + 5, "sell item?");
            paintItemSlot(gfx, (byte) cursorRow, top + 15,
                data.player.items);
            break;
        }
        data.font.drawText(gfx, 10, top + 52, "press \'5\' for yes");
        data.font.drawText(gfx, 10, top + 62, "press \'0\' for no");
        break;
      case 2:
        data.font.drawTextAligned(gfx, 64, top + height / 2 - 4,
            "too many monster!", (byte) 1);
        break;
      case 3:
        data.font.drawTextAligned(gfx, 64, top + height / 2 - 4,
            "too many item!", (byte) 1);
        break;
      case 4:
        data.font.drawTextAligned(gfx, 64, top + height / 2 - 4,
            "not enough money.", (byte) 1);
        break;
      case 5:
        data.font.drawText(gfx, 6, top + 10, "congratulation!!");
        data.font.drawText(gfx, 6, top + 20, "you gain access to");
        data.font.drawText(gfx, 6, top + 30, "the extension.");
        data.font.drawText(gfx, 6, top + 40, "download now?");
        data.font.drawText(gfx, 10, top + 52, "press \'5\' for yes");
        data.font.drawText(gfx, 10, top + 62, "press \'0\' for no");
        break;
      case 7:
        gfx.drawImage(GameConstants.boxImage, 17, top + 17);
        gfx.drawImage(GameConstants.boxImage, 22, top + 23);
        gfx.drawImage(GameConstants.boxImage, 12, top + 23);
        gfx
            .drawImageClipped(GameConstants.headerImage, 128 / 2 + 31, top + 17,
                17, 17, -65 + 20, -3);
        int imageWidth = gfx.getImageWidth(GameConstants.arrowImage) / 2;
        int imageHeight = gfx.getImageHeight(GameConstants.arrowImage);
        // Five arrows rise 2 pixels one at a time. The running time / 200 % 10 matches 2 * i for
        // arrow i, so each arrow is lifted for 200 ms of a two-second cycle.
        for (int i = 0; i < 5; i++) {
          gfx.drawImageClipped(GameConstants.arrowImage, 45 + imageWidth * i, top
              + 23
              - (System.currentTimeMillis() / 200 % 10 == i * 2 ? 2 : 0),
              imageWidth, imageHeight, -imageWidth, 0);
        }
        data.font.drawTextAligned(gfx, 128 / 2, top + 6, "downloading...",
            (byte) 1);
        break;
      case 8:
        data.font.drawText(gfx, 11, top + 11, "download completed");
        data.font.drawText(gfx, 11, top + 21, "successfully");
        break;
      case 9:
        data.font.drawText(gfx, 11, top + 15, "download fail");
        break;
    }
  }


  /**
   * Draws one item panel at y: a framed box with a gradient that shifts with blink, the item icon,
   * its name and either cost or stat bonuses, with the position n/total at the bottom right.
   */
  public void paintItemSlot(GraphicsRenderer gfx, byte slot, int y, Entity items[]) {
    gfx.setClip(4, y, 113, 33);
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(7, y, 107, 33);
    gfx.drawRect(4, y + 3, 113, 33 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(5, y + 1, 111, 33 - 2);
    gfx.setClip(8, y + 4, 27, 25);
    for (int i = 0; i < 4; i++) {
      gfx.setArgbColor(0xff400000 + i * 0x3f0000 - blink * 0x150000);
      gfx.fillRect(8, y + 17 - blink + i * 4, 27, 4);
    }
    gfx.setArgbColor(0xffca2400);
    gfx.fillRect(8, y + 4, 27, 13);
    gfx.setClip(4, y, 113, 33);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(6, y + 1, 109, 33 - 2);
    gfx.drawRect(5, y + 2, 111, 33 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(6, y + 2, 109, 33 - 4);
    gfx.drawRect(8, y + 4, 27, 25);
    gfx.drawLine(9, y + 5, 9, y + 5);
    gfx.drawLine(34, y + 5, 34, y + 5);
    gfx.setArgbColor(0xff420000);
    gfx.drawLine(11, y + 4, 8, y + 7);
    gfx.drawLine(32, y + 4, 35, y + 7);
    // slot indexes slots, so the item shown is slots[slot] within items.
    byte i = slots[slot];
    // The item sheet is 8 icons wide and 2 high. Icon kind is at column kind % 8, row kind / 8, so
    // kind 13 is column 5, row 1.
    int imageWidth = gfx.getImageWidth(GameConstants.itemImage) / 8;
    gfx.drawImageClipped(GameConstants.itemImage, 12, y + 6, imageWidth,
        gfx.getImageHeight(GameConstants.itemImage) / 2, -imageWidth
            * (items[i].kind % 8), gfx.getImageHeight(GameConstants.itemImage)
            / -2 * (items[i].kind / 8));
    String str[] = { "crawl", "silver ring", "diamond ring", "gold ring", "amber band", "copper band", "gold band",
                     "bone helmet", "steel helmet", "chain ball", "blue gem", "red gem", "green gem", "chain", "gold" };
    data.font.drawText(gfx, 38, y + 6, str[items[i].kind]);
    // In the shop, subState 4 gives getValue(1) and subState 5 gives getValue(2), the same price
    // codes the buy and sell handlers charge. The equip tab always shows stats.
    if (flags[slots[slot]] == 0 && tab != 4) {
      data.font.drawText(gfx, 38, y + 14, new StringBuffer().append("cost ")
          .append(items[i].getValue(subState - 3)).toString());
    } else {
      // Non-zero stats are laid out two per row, 39 pixels apart, with rows 8 pixels apart.
      // Single-digit values get a leading space, and positive values a plus sign.
      int j = 0;
      String s[] = { "str", "def", "spd", "int", "hp" };
      for (int k = 0; k < items[i].stats.length; k++) {
        if (items[i].stats[k] != 0) {
          data.font.drawText(gfx, 38 + (j % 2 > 0 ? 39 : 0), y + 14
              + (j > 1 ? 8 : 0), new StringBuffer().append(s[k]).append(
                  items[i].stats[k] < 10 ? " " : "").append(
                      items[i].stats[k] > 0 ? "+" : "").append(items[i].stats[k]).toString());
          j++;
        }
      }
    }
    data.font.drawTextAligned(gfx, 115, y + 26, new StringBuffer().append("")
        .append(i + 1).append("/").append(items.length).toString(), (byte) 2);

  }

  /**
   * Draws one monster panel at y for army.units[slots[slot]]: the sprite at the position set by
   * the layout, its level and name, and either the hp/cost-or-exp view or the stat view, depending
   * on flags.
   */
  public void paintMonsterSlot(GraphicsRenderer gfx, byte slot, int y, Army army) {
    gfx.setClip(4, y, 113, 33);
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(7, y, 107, 33);
    gfx.drawRect(4, y + 3, 113, 33 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(5, y + 1, 111, 33 - 2);
    gfx.setClip(8, y + 4, 27, 25);
    for (int i = 0; i < 4; i++) {
      gfx.setArgbColor(0xff004040 + i * 0x003f3f - blink * 0x001515);
      gfx.fillRect(8, y + 17 - blink + i * 4, 27, 4);
    }
    gfx.setArgbColor(0xff067587);
    gfx.fillRect(8, y + 4, 27, 13);
    gfx.setClip(4, y, 113, 33);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(6, y + 1, 109, 33 - 2);
    gfx.drawRect(5, y + 2, 111, 33 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(6, y + 2, 109, 33 - 4);
    gfx.drawRect(8, y + 4, 27, 25);
    gfx.drawLine(9, y + 5, 9, y + 5);
    gfx.drawLine(34, y + 5, 34, y + 5);
    gfx.setArgbColor(0xff420000);
    gfx.drawLine(11, y + 4, 8, y + 7);
    gfx.drawLine(32, y + 4, 35, y + 7);
    army.units[slots[slot]].draw(gfx);
    army.units[slots[slot]].drawOverlay(gfx);
    data.font.drawText(gfx, army.units[slots[slot]].posX - 3,
        army.units[slots[slot]].posY
            + army.units[slots[slot]].height,
        new StringBuffer().append("lv").append(
            army.units[slots[slot]].level2 < 10 ? "0" : "").append(
            army.units[slots[slot]].level2).toString());
    data.font.drawText(gfx, 38, y + 6,
        data.names[army.units[slots[slot]].rangeStat]);
    if (flags[slots[slot]] == 0) {
      data.font.drawText(gfx, 38, y + 14, new StringBuffer().append("hp  ")
          .append(army.units[slots[slot]].stats[4]).toString());
      // In the shop, subState 2 gives getValue(1) and subState 3 gives getValue(2), the buy and
      // sell prices. Elsewhere the experience points are shown.
      if (tab == 5) {
        data.font.drawText(gfx, 38, y + 22, new StringBuffer().append("cost ")
            .append(army.units[slots[slot]].getValue(subState - 1)).toString());
      } else {
        data.font.drawText(gfx, 38, y + 22, new StringBuffer().append("exp ")
            .append(army.units[slots[slot]].speedBonus).toString());
      }
      // An equipped item gets a small icon box at the right, using the same icon sheet lookup as
      // the item panel.
      if (army.units[slots[slot]].itemIndex > -1) {
        gfx.setArgbColor(0xffe7a552);
        gfx.drawRect(120 - 26, y + 10, 19, 19);
        gfx.setClip(120 - 25, y + 11, 18, 18);
        for (int i = 0; i < 4; i++) {
          gfx.setArgbColor(0xff404040 + i * 0x3f3f3f - blink * 0x151515);
          gfx.fillRect(120 - 25, y + 16 - blink + i * 4, 18, 4);
        }
        gfx.setArgbColor(0xffe8e8e8);
        gfx.fillRect(120 - 25, y + 11, 18, 9);
        int imageWidth = gfx.getImageWidth(GameConstants.itemImage) / 8;
        gfx
            .drawImageClipped(
                GameConstants.itemImage,
                120 - 26,
                y + 10,
                imageWidth,
                gfx.getImageHeight(GameConstants.itemImage) / 2,
                -imageWidth
                    * (army.items[army.units[slots[slot]].itemIndex].kind % 8),
                gfx.getImageHeight(GameConstants.itemImage)
                    / -2
                    * (army.items[army.units[slots[slot]].itemIndex].kind / 8));
      }
    } else {
      data.font.drawText(gfx, 38, y + 14, "str");
      data.font.drawText(gfx, 38 + 39, y + 14, "def");
      data.font.drawText(gfx, 38, y + 22, "spd");
      data.font.drawText(gfx, 38 + 39, y + 22, "int");
      gfx.setClip(6, y, 113, 33);
      gfx.setArgbColor(0xffc80000);
      // Each stat is drawn as marks: the ones digit as tall marks, the tens as short marks below
      // them. Example: str 37 gives 7 tall red marks and 3 short ones, 2 pixels apart.
      for (int i = 0; i < army.units[slots[slot]].stats[0] % 10; i++) {
        gfx.fillRect(58 + i * 2, y + 14, 1, 4);
      }
      gfx.setArgbColor(0xff420000);
      for (int i = 0; i < army.units[slots[slot]].stats[1] % 10; i++) {
        gfx.fillRect(97 + i * 2, y + 14, 1, 4);
      }
      gfx.setArgbColor(0xff0036b1);
      for (int i = 0; i < army.units[slots[slot]].stats[2] % 10; i++) {
        gfx.fillRect(58 + i * 2, y + 22, 1, 4);
      }
      gfx.setArgbColor(0xff49ad00);
      for (int i = 0; i < army.units[slots[slot]].stats[3] % 10; i++) {
        gfx.fillRect(97 + i * 2, y + 22, 1, 4);
      }
      gfx.setArgbColor(0xffffeaaf);
      for (int i = 0; i < army.units[slots[slot]].stats[0] / 10; i++) {
        gfx.fillRect(58 + i * 2, y + 19, 1, 2);
      }
      for (int i = 0; i < army.units[slots[slot]].stats[1] / 10; i++) {
        gfx.fillRect(97 + i * 2, y + 19, 1, 2);
      }
      for (int i = 0; i < army.units[slots[slot]].stats[2] / 10; i++) {
        gfx.fillRect(58 + i * 2, y + 27, 1, 2);
      }
      for (int i = 0; i < army.units[slots[slot]].stats[3] / 10; i++) {
        gfx.fillRect(97 + i * 2, y + 27, 1, 2);
      }
    }
  }

  /**
   * Draws a framed row with the army's battle slots, stopping at the first empty slot, and puts
   * each monster's level under its sprite.
   */
  public void paintMonsterRow(GraphicsRenderer gfx, int y, Army army) {
    // rectangle
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, y, 128 - 6, 35);
    gfx.drawRect(0, y + 3, 128, 35 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, y + 1, 128 - 2, 35 - 2);

    // battle slots
    gfx.setClip(5, y + 5, 118, 25);
    for (int i = 0; i < 4; i++) {
      gfx.setArgbColor(0xff400000 + i * 0x3f0000 - blink * 0x150000);
      gfx.fillRect(6, y + 18 - blink + i * 4, 116, 4);
    }
    gfx.setArgbColor(0xffca2400);
    gfx.fillRect(6, y + 6, 116, 12);

    gfx.setClip(0, y, 128, 35);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, y + 1, 128 - 4, 35 - 2);
    gfx.drawRect(1, y + 2, 128 - 2, 35 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, y + 2, 128 - 4, 35 - 4);

    // corners
    gfx.drawRect(5, y + 5, 128 - 10, 25);
    gfx.drawLine(6, y + 6, 6, y + 6);
    gfx.drawLine(123 - 1, y + 6, 123 - 1, y + 6);
    gfx.setArgbColor(0xff420000);
    gfx.drawLine(8, y + 5, 5, y + 8);
    gfx.drawLine(123 - 3, y + 5, 123, y + 8);

    if (data.player.units.length == 0) {
      data.font.drawTextAligned(gfx, host.getCanvas().getWidth() / 2,
          y + 17 - 2, "no monster", (byte) 1);
      return;
    }
    for (int i = 0; i < army.slots.length; i++) {
      if (army.slots[i] == null) {
        break;
      }
      army.slots[i].draw(gfx);
      army.slots[i].drawOverlay(gfx);
      // The level label sits 2 pixels left of narrow sprites, while sprites wider than 19 shift it
      // right by half the extra width. Example: width 29 gives posX + 3.
      data.font.drawText(gfx,
          army.slots[i].posX
              - (army.slots[i].width > 19 ? (army.slots[i].width - 19) / -2
                  + 2 : 2),
          army.slots[i].posY + army.slots[i].height,
          new StringBuffer().append("lv").append(
              army.slots[i].level2 < 10 ? "0" : "").append(army.slots[i].level2).toString());
    }
  }

  /**
   * Draws the status panel: monster and item counts beside two icons cut from the header image,
   * then the battle number (player.level), gold and totalValue.
   */
  public void paintStats(GraphicsRenderer gfx, int y) {
    // rectangle
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, y, 128 - 6, 70);
    gfx.drawRect(0, y + 3, 128, 70 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, y + 1, 128 - 2, 70 - 2);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, y + 1, 124, 70 - 2);
    gfx.drawRect(1, y + 2, 128 - 2, 70 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, y + 2, 124, 70 - 4);

    // info panel
    gfx.drawImageClipped(GameConstants.headerImage, 9, y + 9, 17, 17, 27 - 72,
        -3);
    gfx.drawImageClipped(GameConstants.headerImage, 48, y + 9, 17, 17,
        -81, -3);
    data.font.drawText(gfx, 29, y + 16, new StringBuffer().append("")
        .append(data.player.units.length).toString());
    data.font.drawText(gfx, 68, y + 16, new StringBuffer().append("")
        .append(data.player.items.length).toString());
    data.font.drawText(gfx, 7, y + 31, new StringBuffer().append("battle ")
        .append(data.player.level).toString());
    data.font.drawText(gfx, 7, y + 42, new StringBuffer().append("gold     :  ")
        .append(data.player.gold).toString());
    data.font.drawText(gfx, 7, y + 53, new StringBuffer().append("net worth:  ")
        .append(data.player.totalValue()).toString());
  }

  /**
   * Shows the enemy row for the selected stage, numbered cursor + 1, with the start and cancel
   * prompts.
   */
  public void paintBattleSelect(GraphicsRenderer gfx, int y) {
    // rectangle
    gfx.setClip(0, y, 128, 71);
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, y, 128 - 6, 70);
    gfx.drawRect(0, y + 3, 128, 70 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, y + 1, 128 - 2, 70 - 2);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, y + 1, 128 - 4, 70 - 2);
    gfx.drawRect(1, y + 2, 128 - 2, 70 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, y + 2, 128 - 4, 70 - 4);

    paintMonsterRow(gfx, y + 13, data.reserve);
    data.font.drawTextAligned(gfx, 64, y + 4, new StringBuffer()
        .append("battle ").append(cursor + 1).append(" ").append("enemies").toString(), (byte) 1);
    data.font.drawText(gfx, 6, y + 50, "press \'5\' to start");
    data.font.drawText(gfx, 6, y + 60, "press \'0\' to cancel");

  }

  /**
   * Draws the result panel: win or loss text, each team monster with its "+reward" label, the
   * income line and the dropped items as they are revealed.
   */
  public void paintResult(GraphicsRenderer gfx) {
    gfx.setClip(0, 5 + offsetY, 128, 91);
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, 5 + offsetY, 128 - 6, 90);
    gfx.drawRect(0, 8 + offsetY, 128, 90 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, 6 + offsetY, 128 - 2, 90 - 2);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, 6 + offsetY, 128 - 4, 90 - 2);
    gfx.drawRect(1, 7 + offsetY, 128 - 2, 90 - 4);
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, 7 + offsetY, 128 - 4, 90 - 4);
    data.font.drawTextAligned(gfx, 64, 10 + offsetY, data.level == 3 ? "mission succeed" : "mission fail", (byte) 1);
    data.font.drawText(gfx, 6, 73 + offsetY, "income:");
    // The income line pads the timer to four characters before "x" and ends with speed * timer.
    // The multiplier is drawn separately at x 52 so it can bounce after tick 30.
    data.font.drawText(gfx, 6, 83 + offsetY,
        new StringBuffer().append(" ").append(
            data.timer < 10 ? "   " : data.timer < 100 ? "  " : data.timer < 1000 ? " " : "").append(
            data.timer).append(" x        ").append(data.speed * data.timer).toString());
    data.font.drawText(gfx, 52, 83 + offsetY - (ticks - exitTick > 30 ? blink : 0),
        new StringBuffer().append("").append(data.speed).toString());
    data.font.drawText(gfx, 65, 81 + offsetY, "-");
    data.font.drawText(gfx, 65, 84 + offsetY, "-");
    for (int i = 0; i < data.player.slots.length; i++) {
      if (data.player.slots[i] == null) {
        break;
      }
      data.player.slots[i].draw(gfx);
      // The "+reward" label bounces with blink until 4 ticks after that slot's reward tick, 5 * (i
      // + 1).
      if (data.player.slots[i].attackCooldown > -1) {
        data.font.drawText(gfx, data.player.slots[i].posX - 2,
            data.player.slots[i].posY - 3
                - (ticks - exitTick < (i + 1) * 5 + 4 ? blink : 0), new StringBuffer().append("+").append(
                    data.player.slots[i].attackCooldown < 10 ? "  " : data.player.slots[i].attackCooldown < 100 ? " " : "").append(
                    data.player.slots[i].attackCooldown).toString());
      }
      data.font.drawText(gfx, data.player.slots[i].posX - 2,
          data.player.slots[i].posY + data.player.slots[i].height,
          new StringBuffer().append("lv").append(
              data.player.slots[i].level2 < 10 ? "0" : "").append(
              data.player.slots[i].level2).toString());
    }
    int imageWidth = gfx.getImageWidth(GameConstants.itemImage) / 8;
    for (int i = 0; i < data.dropCount; i++) {
      // A drop appears as its icon once its tick has passed, and as a closed box until then; a -1
      // drop is shown as icon 14.
      if (ticks - exitTick - 20 > (i + 1) * 10) {
        gfx.drawImageClipped(GameConstants.itemImage, slotX[i], 53
            + offsetY, imageWidth, gfx
            .getImageHeight(GameConstants.itemImage) / 2, -imageWidth
            * ((data.drops[i] == -1 ? 14 : data.loader.loadItem(
                data.drops[i]).kind) % 8), gfx
            .getImageHeight(GameConstants.itemImage)
            / -2
            * ((data.drops[i] == -1 ? 14 : data.loader.loadItem(
                data.drops[i]).kind) / 8));
      } else {
        gfx.setClip(0, 20 + offsetY, 128, 128);
        gfx.drawImage(GameConstants.boxImage, slotX[i], 56 + offsetY);
      }
    }
  }

  /**
   * Draws the team plan panel: panel tiles cover the 124 by 66 area, and then every unit outside
   * the team (teamColor below 0) is drawn at its grid position.
   */
  public void paintTeamPanel(GraphicsRenderer gfx, int y) {
    // rectangle
    gfx.setArgbColor(0xff420000);
    gfx.drawRect(3, y, 128 - 6, 70);
    gfx.drawRect(0, y + 3, 128, 70 - 6);
    gfx.setArgbColor(0xffba6e36);
    gfx.fillRect(1, y + 1, 128 - 2, 70 - 2);
    gfx.setArgbColor(0xffffcc99);
    gfx.drawRect(2, y + 1, 128 - 4, 70 - 2);
    gfx.drawRect(1, y + 2, 128 - 2, 70 - 4);

    // panel
    gfx.setClip(2, y + 2, 128 - 4, 70 - 4);
    for (int i = 0; i < (128 - 4) / gfx.getImageWidth(GameConstants.panelImage) + 1; i++) {
      for (int j = 0; j < (70 - 4)
          / gfx.getImageHeight(GameConstants.panelImage) + 1; j++) {
        gfx
            .drawImage(GameConstants.panelImage, i
                * gfx.getImageWidth(GameConstants.panelImage), y
                + j * gfx.getImageHeight(GameConstants.panelImage));
      }
    }

    // rectangle
    gfx.setArgbColor(0xffe7a552);
    gfx.drawRect(2, y + 2, 128 - 4, 70 - 4);

    // units
    gfx.setClip(2, y + 2, 128 - 4, 70 - 4);
    for (int i = 0; i < data.player.units.length; i++) {
      if (data.player.units[i].teamColor >= 0) {
        continue;
      }
      data.player.units[i].draw(gfx);
      data.player.units[i].drawOverlay(gfx);
    }
  }

  /**
   * Ends a result: income speed * timer is added to gold, so speed 3 with timer 45 adds 135. The
   * result images are released and the game is saved.
   */
  public void finishBattle() {
    data.player.gold += data.speed * data.timer;
    exitTick = 0;
    host.getRenderer().releaseImage(GameConstants.itemImage);
    host.getRenderer().releaseImage(GameConstants.boxImage);
    for (int i = 0; i < data.player.slots.length; i++) {
      if (data.player.slots[i] != null) {
        host.getRenderer().releaseImage(data.player.slots[i].kind);
      }
    }
    SoundManager.stopAll();
    System.gc();

    // Progress advances only after winning (data.level 3) the newest battle (stageIndex equal to
    // level). At stage 19, level stays until the extension raises mode, and the offer popup is
    // shown instead.
    if (data.player.level == data.player.stageIndex && data.level == 3) {
      if (data.player.level != 19 || data.mode > 0) {
        data.player.level++;
      }
      switch (data.player.stageIndex) {
        case 19:
          if (data.mode > 0) {
            break;
          }
          stage = 5;
          break;
        case 69:
          // Clearing stage 69 while state is 0 sets state to 1, saves, and hands control to the
          // host with update(10).
          if (data.player.state == 0) {
            data.player.state = 1;
            data.saveGame();
            host.update((byte) 10);
          }
          break;
      }
    }

    // data.level 0 marks the battle result as consumed, so update() does not start the result
    // again.
    data.level = 0;
    data.saveGame();
  }

  /**
   * Runs on the thread started by update. All images are released before downloadData(mode + 1).
   * Success raises mode and level and sets stage 8; failure sets 9. The key handler and paint read
   * stage from the main thread.
   */
  public void run() {
    int temp = 0;
    host.getRenderer().releaseAll();
    if (data.loader.downloadData(data.mode + 1)) {
      temp = 8;
      data.mode++;
      data.player.level++;
    } else {
      temp = 9;
    }
    stage = (byte) temp;
    data.saveGame();
    System.gc();
  }
}
