/**
 * Models one battle unit, or an item box left by a fallen one, and advances it one tick at a time.
 * It holds a position, a state byte that packs action and facing, and stats that setLevel derives
 * from baseStats. update moves any projectile and resolves its hits, runs the logic of the current
 * mode, ends timed actions and steps the unit one pixel. chooseAction picks a new mode and target,
 * while draw and drawOverlay render the sprite, shadow, health bar and icons. Side 0 fights the
 * units in game.data.reserve.slots and side 1 those in game.data.player.slots, with takeDamage and
 * attackEnemy linking attacker and victim. Timers count from game.tick through lastActionTick,
 * spawnTick and castTick, and stats hold zeros until setLevel runs.
 */
public class Unit
        extends Entity {
    /**
     * Top-left corner of the sprite in screen pixels; drawing, overlap strips and projectile
     * launch points are all measured from here.
     */
    public int posX;
    public int posY;
    /**
     * Frame size in the sprite sheet; offsets such as (width - 19) / 2 center the 19-pixel shadow
     * and health bar on a unit of another width.
     */
    public int width = 19;
    public int height = 19;
    // low three bits hold the facing (0 down, 1 left, 2 right, 4 up), bits 0x70 the action
    public byte state;
    /**
     * Holds the state to return to after an attack or hurt action, because changeState never
     * overwrites it while one of those actions is current.
     */
    public byte previousState;
    /**
     * Selects the health-bar colour for side 0 in drawOverlay; values outside 0 to 3, such as the
     * default -1, leave whatever colour was set last.
     */
    public byte teamColor;
    public int health;
    public short speedBonus;
    /**
     * Level applied by setLevel; it scales getValue and is the coin reward credited to whoever
     * kills this unit.
     */
    public byte level2 = 1;
    /**
     * A side-1 unit with index 15 becomes an item box (state -3) when its death animation reaches
     * frame 10.
     */
    public byte itemIndex = -1;
    /**
     * Indexes 0 to 3 feed the scaled combat stats, 4 the maximum health and 5 the value used by
     * getValue.
     */
    public byte[] baseStats = null;
    public byte rangeStat = 0;
    /**
     * Also decides which action icons and bar colours drawOverlay shows, and whether a death
     * extends the battle timer.
     */
    public byte side;
    /**
     * Null when the unit is shown outside a battle; draw and drawOverlay then skip the shadow, the
     * health bar and the timed effects.
     */
    public BattleScene game;
    /**
     * 3 gives a slow projectile with three frames that expires after them; 4 gives a fast
     * two-frame one that flies until it hits something or leaves the screen.
     */
    public byte weaponType;
    /**
     * Image id of the projectile, which also marks the unit as ranged; -1 means melee.
     */
    public byte rangeKind;
    /**
     * Behaviour run by update: 1 stand, 2 and 3 attack (3 halves damage both dealt and taken), 4
     * fetch an item box, 5 rest and heal, 6 flee to a distant spot.
     */
    public byte mode = 1;
    /**
     * The last mode ordered through chooseAction; a unit with stats[3] from 20 to 39 falls back to
     * it when it decides for itself.
     */
    public byte defaultMode = 1;
    /**
     * Whether drawOverlay shows the bobbing arrow marker; chooseAction and death clear it.
     */
    public boolean visible = false;
    /**
     * Reset by chooseAction, then raised by speedLevel each tick in update, up to 62.
     */
    public short moveProgress = 0;
    /**
     * Slot in the opponent array, or in game.data.reserve.slots while fetching an item in mode 4.
     */
    public int targetIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Slot of the opponent already struck by the current melee swing, or -1, so one swing never
     * hits twice.
     */
    public int blockedIndex = -1;
    /**
     * Tick of the latest changeState; the animation and action timers in update and draw count
     * from it.
     */
    public int lastActionTick = 0;
    /**
     * Tick of the latest decision; the periodic reset, firing rhythm and healing in update count
     * from it, and its parity sets the axis order in moveToward.
     */
    public int spawnTick = 0;
    /**
     * Launch tick of the current projectile; weaponType 3 frames advance every 9 ticks from it.
     */
    public int castTick = 0;
    /**
     * Column of the action icon drawn above the unit, or -1 for none: 0 obeying an order, 1 reset
     * to standing, 2 own decision, 3 resting.
     */
    public byte actionFlag = -1;
    public byte coins = 5;
    public byte kills = 3;
    public int attackCooldown = 0;
    public Unit pairedUnit;
    public int speedLevel = 0;
    /**
     * Health change from the latest hit, stored as a negative number; drawOverlay prints it while
     * the hurt action lasts.
     */
    public int lastDamage = 0;
    /**
     * Set by the roll in attackEnemy; while set, that melee hit deals double damage and draw shows
     * an expanding ring for the first ticks of the attack.
     */
    public boolean dodging = false;
    /**
     * Facing at launch (the low three state bits), kept so draw picks and orients the projectile
     * frame even if the owner turns afterwards.
     */
    public int attackVariant;
    /**
     * Projectile top-left; when both coordinates are zero or below, no projectile is in flight.
     */
    public int attackY;
    public int attackX;
    /**
     * Offset from the target at launch, with distance as its larger absolute component; update
     * moves the shot a fixed step along this ratio.
     */
    public int deltaX;
    public int deltaY;
    public int distance;

    
    
    public Unit(byte kind, byte type, byte rangeKind, byte level, byte[] baseStats, byte rangeStat, byte state, byte side, BattleScene game, byte attributes) {
        // Entity receives the kind, level and attributes; kind is assigned again just below.
        super(kind, level, null, attributes);
        
        this.kind = kind;
        this.weaponType = type;
        this.rangeKind = rangeKind;
        this.baseStats = baseStats;
        this.rangeStat = rangeStat;
        this.state = state;
        this.side = side;
        this.game = game;
        this.previousState = state;
        // posX and posY are still zero here, so the first target is the origin until chooseAction
        // sets a real one.
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.speedBonus = 0;
        this.itemIndex = -1;
        this.pairedUnit = null;
        this.teamColor = -1;
        // All five stats stay zero until setLevel fills them, and drawOverlay divides by stats[4].
        this.stats = new short[5];
        
    }
    
    public int getValue(int power) {
        // Evaluated left to right in integers, so each division truncates in turn: baseStats[5] 4,
        // level2 1, power 1 and level 1 give 4 * 10 * 1 / 1 = 40, then 40 * 10 / 10 = 40.
        // takeDamage calls this with power 1 and adds a twentieth of the result to the battle
        // timer.
        return this.baseStats[5] * 10 * this.level2 / power * (9 + this.level) / 10;
    }
    
    public void setLevel(int lvl) {
        // Only the upper end is clamped; an lvl below 1 gives a scale below 25.
        if (lvl > 99) lvl = 99;
        // Percentage scale that rises linearly from 25 at level 1 to 250 at level 25. At level 13
        // it is 25 + 12 * 225 / 24 = 137, so a base stat of 40 becomes 40 * 137 / 100 = 54.
        int scale = 25 + (lvl - 1) * 225 / 24;
        int statCount = 4;
        for (int stat = 0; stat < statCount; stat++) {
            this.stats[stat] = (short)(this.baseStats[stat] * scale / 100);
            if (this.stats[stat] > 99) this.stats[stat] = 99;
        }
        // The health multiplier starts at 500, five times the base, and grows with both lvl and
        // the inherited level. With level 1, lvl 25 gives 500 + 24 * 20 * 50 / 24 = 1500.
        int multiplier = 500 + (lvl - 1) * 20 * (50 + (this.level - 1) * 5) / 24;
        this.stats[4] = (short)(this.baseStats[4] * multiplier / 100);
        if (this.stats[4] > 999) this.stats[4] = 999;
        this.level2 = (byte)lvl;
    }
    
    public void draw(GraphicsRenderer graphics) {
        
        int frameToDraw1 = 0;
        int frameToDraw2 = 0;
        int flipNow = 0;
        
        // The projectile is drawn before the state checks, so a shot stays visible after its owner
        // dies or is removed.
        if (this.rangeKind > -1 && (this.attackX > 0 || this.attackY > 0)) {
            switch (this.weaponType) {
                case 3:
                    // The image holds three frames side by side, and (tick - castTick) / 9 selects
                    // one, so each frame shows for 9 ticks; update removes the shot after the
                    // third.
                    graphics.drawImageClipped(this.rangeKind, this.attackX, this.attackY, graphics.getImageWidth(this.rangeKind) / 3, graphics.getImageHeight(this.rangeKind), -(graphics.getImageWidth(this.rangeKind) / 3) * ((this.game.tick - this.castTick) / 9), 0);
                    break;
                case 4:
                    int area = 0;
                    // The image holds two frames. Down uses the first frame directly and left the
                    // second. Right uses the second frame through the anchored call with 8192, and
                    // up the first frame with 16384.
                    switch (this.attackVariant) {
                        case 1:
                            area = 1;
                            break;
                        case 2:
                            area = 1;
                            flipNow = 1;
                            break;
                        case 4:
                            flipNow = 1;
                    }
                    if (flipNow != 0) {
                        graphics.drawImageAnchored(this.rangeKind, this.attackX, this.attackY, graphics.getImageWidth(this.rangeKind) / 2, graphics.getImageHeight(this.rangeKind), -(graphics.getImageWidth(this.rangeKind) / 2) * area, 0, this.attackVariant == 4 ? 16384 : 8192);
                        break;
                    }
                    graphics.drawImageClipped(this.rangeKind, this.attackX, this.attackY, graphics.getImageWidth(this.rangeKind) / 2, graphics.getImageHeight(this.rangeKind), -(graphics.getImageWidth(this.rangeKind) / 2) * area, 0);
            }
            
        }
        
        // State -1 draws nothing beyond a projectile still in flight.
        if (this.state == -1) return;
        
        if (this.state == -2) {
            // Death animation frames: ticks since death minus one, shrinking circle for frames 0
            // to 2, then rising line segments. On frame 10, a side-1 unit whose itemIndex is 15
            // turns into an item.
            int corpseCount = this.game.tick - this.lastActionTick - 1;
            graphics.setArgbColor(-2);
            // The clip reaches two unit heights above the top, which keeps the rising lines of
            // frames 4 to 6 inside it.
            graphics.setClip(this.posX, this.posY - this.height * 2, this.width, this.height * 3);
            switch (corpseCount) {
                case 0:
                case 1:
                case 2:
                    // Each frame narrows the circle by 4 pixels per side: with width 19, frame 2
                    // is 11 pixels wide and starts 8 pixels in.
                    graphics.fillArc(this.posX + corpseCount * 4, this.posY, this.width - corpseCount * 4 * 2, this.height, 0, 360);
                    break;
                case 3:
                    graphics.drawLine(this.posX + this.width / 2, this.posY, this.posX + this.width / 2, this.posY + this.height);
                    break;
                case 4:
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height + 3, this.posX + this.width / 2, this.posY + this.height / 2);
                    break;
                case 5:
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height - 3, this.posX + this.width / 2, this.posY - 3);
                    graphics.drawLine(this.posX + this.width / 2, this.posY - 1, this.posX + this.width / 2, this.posY + 2);
                    graphics.drawLine(this.posX + this.width / 2, this.posY + 8, this.posX + this.width / 2, this.posY + this.height / 2);
                    break;
                case 6:
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height * 3 / 2, this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 6);
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 10, this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 11);
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 14, this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 14);
                    graphics.drawLine(this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 22, this.posX + this.width / 2, this.posY - this.height * 3 / 2 + 22);
                    break;
                // Frames 7 to 9 draw nothing. A unit that is still -2 after frame 10 keeps drawing
                // nothing, because the counter only grows.
                case 10:
                    if (this.side == 1 && this.itemIndex == 15) {
                        changeState((byte)-3, (byte)0);
                    }
            }
            return;
        }


        
        if (this.game != null) {
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            // The shadow is drawn under every unit that reaches this point in battle, item boxes
            // included.
            graphics.drawImage(GameConstants.shadowImage, this.posX + 1 + (this.width - 19) / 2, this.posY + this.height - 5);
            // The ring's diameter is 14 plus 10 per tick since the attack began, so 14, 24 and 34
            // pixels on the three ticks before update clears dodging.
            if (this.dodging && 48 == (this.state & 0x70)) {
                graphics.setArgbColor(-2);
                graphics.fillArc(this.posX + (this.width - (this.game.tick - this.lastActionTick) * 10 - 14) / 2, this.posY + (this.height - (this.game.tick - this.lastActionTick) * 10 - 14) / 2, (this.game.tick - this.lastActionTick) * 10 + 14, (this.game.tick - this.lastActionTick) * 10 + 14, 0, 360);
            }
        }
        
        // Each action value plus 0, 1, 2 or 4 gives the same action facing down, left, right or
        // up: 16 standing, 32 walking, 64 hurt, 48 attacking, 80 picking up.
        switch (this.state) {
            case -3:
                // Item boxes draw one fixed image and skip the sprite sheet.
                graphics.drawImage(GameConstants.boxImage, this.posX + 3 + (this.width - 19) / 2, this.posY + this.height - 1 - graphics.getImageHeight(GameConstants.boxImage));
                return;
            case 16:
            case 32:
            case 64:
                frameToDraw1 = 0;
                frameToDraw2 = 1;
                break;
            case 17:
            case 33:
            case 65:
                frameToDraw1 = 2;
                frameToDraw2 = 3;
                break;
            case 18:
            case 34:
            case 66:
                frameToDraw1 = 2;
                frameToDraw2 = 3;
                flipNow = 1;
                break;
            case 20:
            case 36:
            case 68:
                frameToDraw1 = 4;
                frameToDraw2 = 5;
                break;
            case 48:
            case 80:
                
                // Attacks and pickups show a single pose frame, except during the first 3 ticks of
                // a dodging attack, which shows the walk frames instead.
                if (!this.dodging || this.game.tick - this.lastActionTick >= 3) { frameToDraw1 = 6; break; }
                frameToDraw1 = 0;
                frameToDraw2 = 1;
                break;
            case 49:
            case 81:
                if (!this.dodging || this.game.tick - this.lastActionTick >= 3) { frameToDraw1 = 7; break; }
                frameToDraw1 = 2;
                frameToDraw2 = 3;
                break;
            case 50:
            case 82:
                if (!this.dodging || this.game.tick - this.lastActionTick >= 3) { frameToDraw1 = 7; flipNow = 1; break; }
                frameToDraw1 = 2;
                frameToDraw2 = 3;
                flipNow = 1;
                break;
            case 52:
            case 84:
                if (!this.dodging || this.game.tick - this.lastActionTick >= 3) { frameToDraw1 = 8; break; }
                frameToDraw1 = 4;
                frameToDraw2 = 5;
        }
        // Period in milliseconds of the two-frame cycle: 1050 at speedLevel 0, and 50 less for
        // each level.
        int speed = 1050 - this.speedLevel * 50;
        // Frames per sheet row. Kinds 27 and 38 wrap after 5, so frame 7 sits at column 2 of row
        // 1, while other kinds keep every frame on row 0.
        int amount = this.kind != 27 && this.kind != 38 ? 100 : 5;
        // alternate between the two frames every half period
        if (flipNow != 0) {
            // The negative source offsets shift the sheet so that the chosen frame falls inside
            // the width-by-height box drawn at the unit's position.
            graphics.drawImageAnchored(this.kind, this.posX, this.posY, this.width, this.height, -this.width * ((frameToDraw2 > 0 && System.currentTimeMillis() % speed > speed / 2 ? frameToDraw2 : frameToDraw1) % amount), -this.height * ((frameToDraw2 > 0 && System.currentTimeMillis() % speed > speed / 2 ? frameToDraw2 : frameToDraw1) / amount), 8192);
        } else {
            graphics.drawImageClipped(this.kind, this.posX, this.posY, this.width, this.height, -this.width * ((frameToDraw2 > 0 && System.currentTimeMillis() % speed > speed / 2 ? frameToDraw2 : frameToDraw1) % amount), -this.height * ((frameToDraw2 > 0 && System.currentTimeMillis() % speed > speed / 2 ? frameToDraw2 : frameToDraw1) / amount));
        }
    }
    
    public void drawOverlay(GraphicsRenderer graphics) {
        
        // Outside a battle the arrow is drawn even when health is zero or below.
        if (this.game != null && this.health < 1) return;
        
        // Only the left half of the arrow image is drawn.
        int healthbarWidth = graphics.getImageWidth(GameConstants.arrowImage) / 2;
        int healthBarHeight = graphics.getImageHeight(GameConstants.arrowImage);
        int offset = 0;
        
        // The arrow bobs 2 pixels upward during the second half of each 600-millisecond cycle.
        if (System.currentTimeMillis() % 600L > 300L) {
            offset = 2;
        }
        // The arrow is centred above the unit, raised 5 more pixels in battle and by the icon
        // height whenever an action icon is showing.
        if (this.visible) graphics.drawImageClipped(GameConstants.arrowImage, (this.posX * 2 + this.width - healthbarWidth) / 2, this.posY + (this.game == null ? 0 : 0 - 5) - 2 - healthBarHeight - offset - (this.actionFlag == -1 ? 0 : graphics.getImageHeight(GameConstants.actionImage)), healthbarWidth, healthBarHeight, 0, 0);
        if (this.game == null) return;
        
        
        graphics.setClip(0, 0, this.posX + this.width + 10, this.posY + this.height);
        graphics.drawImage(GameConstants.healthBarImage, this.posX + (this.width - 19) / 2, this.posY - 5);
        
        // below 30% health the bar blinks
        if (this.health > this.stats[4] * 3 / 10 || System.currentTimeMillis() % 500L > 100L) {
            if (this.side == 0) {
                // Side 0 bars take one of four colours according to teamColor; side 1 bars always
                // use one fixed colour.
                switch (this.teamColor) {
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
            } else {
                graphics.setArgbColor(-4253166);
            }
            // The fill is 17 pixels wide at full health and scales down from there: health 50 of
            // 100 gives 8 pixels. When blinking, it is hidden for the first 100 of every 500
            // milliseconds.
            graphics.fillRect(this.posX + 2 + (this.width - 19) / 2, this.posY - 5 + 2, 17 * this.health / this.stats[4], 2);
        }
        
        // Side 0 shows every icon, while side 1 shows only the resting icon, flag 3.
        if ((this.side == 0 || this.actionFlag == 3) && this.actionFlag != -1) {
            // The action image holds four icons side by side, and actionFlag selects the column.
            int dimension = graphics.getImageWidth(GameConstants.actionImage) / 4;
            int center = graphics.getImageHeight(GameConstants.actionImage);
            graphics.drawImageClipped(GameConstants.actionImage, this.posX + 2 + (this.width - 19) / 2, this.posY - 5 - center, dimension, center, -dimension * this.actionFlag, 0);
        }
        
        // The number shows for as long as the hurt action lasts; lastDamage is negative, so it
        // prints with a minus sign unless it is zero.
        if ((this.state & 0x70) == 64) {
            this.game.data.font.drawTextAligned(graphics, this.posX + this.width / 2, this.posY - 5 - 7, "" + this.lastDamage, (byte)1);
        }
    }
    
    public void changeState(byte newState, byte mask) {
        
        // Every call restarts the action timers, even when the state value itself does not change.
        if (this.game != null) this.lastActionTick = this.game.tick;
        // Attack (48) and hurt (64) states never overwrite previousState, so the state held before
        // them survives for update to restore. In other states it is saved only when the bits
        // chosen by 1 ^ mask differ: mask 7 compares bits 0x06, mask 0 compares only bit 0x01.
        if (((this.state & 0x70) != 64) && ((this.state & 0x70) != 48) && ((this.state & (1 ^ mask)) != (newState & (1 ^ mask)))) this.previousState = this.state;
        // Mask 7 keeps the facing and swaps the action, while mask 0 replaces the whole state. For
        // example, walking left (33) with changeState(16, 7) gives 33 & 7 = 1, plus 16 = 17,
        // standing left.
        this.state = (byte)(this.state & mask);
        this.state = (byte)(this.state + newState);
    }
    
    public void chooseAction(byte AIMode) {
        
        Unit units[] = null;
        
        int attempts = 0;
        if (this.side == 0) {
            units = this.game.data.reserve.slots;
        } else {
            units = this.game.data.player.slots;
        }
        
        // spawnTick restarts here, so the periodic reset, firing rhythm and melee tracking in
        // update all count from this decision.
        this.spawnTick = this.game.tick;
        this.visible = false;
        this.moveProgress = 0;
        // A roll above 60 + stats[3] / 2 lets the unit ignore the order and decide for itself;
        // with stats[3] at 40, the roll must exceed 80. Orders for mode 6 are always obeyed.
        if (GameHost.randomInt(100) > 60 + this.stats[3] / 2 && AIMode != 6) {
            this.actionFlag = 2;
            // Below 20, the choice cycles with the tick: remainders 0 and 1 give mode 3, 2 gives
            // mode 5, and 3 gives mode 2.
            if (this.stats[3] < 20) {
                switch (this.game.tick % 4) {
                    case 0:
                    case 1:
                        this.mode = 3;
                        break;
                    case 2:
                        this.mode = 5;
                        break;
                    case 3:
                        this.mode = 2;
                        break;
                }
            } else if (this.stats[3] < 40) {
                // From 20 to 39 the previous order is repeated; at 80 and above the current mode
                // is kept unchanged.
                this.mode = this.defaultMode;
            } else if (this.stats[3] < 80) {
                // Counts the ranged opponents up to the first empty slot.
                int nCannons = 0;
                for (int i = 0; (i < units.length) && (units[i] != null); i++) {
                    if (units[i].rangeKind > -1) nCannons++;
                }
                
                // Any item box in the reserve slots takes priority over fighting; if there are
                // several, the last one found is targeted.
                for (int j = 0; j < this.game.data.reserve.slots.length && this.game.data.reserve.slots[j] != null; j++) {
                    if (this.game.data.reserve.slots[j].state == -3) {
                        this.targetIndex = j;
                        this.mode = 4;
                    }
                }
                
                // Above half health the unit attacks in mode 2, or in mode 3 when two or more
                // opponents are ranged. Below 30% it flees, and in between it uses mode 3.
                if (this.mode != 4) {
                    if (this.health > this.stats[4] / 2) {
                        if (nCannons < 2) this.mode = 2; else this.mode = 3;
                    } else if (this.health < this.stats[4] * 3 / 10) {
                        this.mode = 6;
                    } else this.mode = 3;
                } 
            }
        } else {
            // Obeying the order shows icon 0.
            this.actionFlag = 0;
            this.mode = AIMode;
        }
        
        // Stored only after the decision, so the 20-to-39 branch above used the previous order.
        this.defaultMode = AIMode;
        
        switch (this.mode) {
            case 1:
            case 5:
                // Modes 1 and 5 hold the current position.
                this.targetX = this.posX;
                this.targetY = this.posY;
                break;
            case 2:
            case 3:
                // A new target is chosen only when no projectile is in flight.
                if (this.attackX <= 0 && this.attackY <= 0) {
                    int threshold;
                    int score;
                    int minimum;
                    if (this.stats[3] > 60) {
                        // threshold is how many ticks out of every 100 go to hunting the weakest
                        // opponent: stats[3] 75 gives (75 - 50) / 10 * 25 = 50. On the other
                        // ticks, targetIndex keeps its old value.
                        threshold = (this.stats[3] - 50) / 10 * 25;
                        if (this.game.tick % 100 < threshold) {
                           this.targetIndex = 0;
                           for (int i = 0; i < units.length; i++) {
                              // Empty and fallen slots are passed over only before the first living one.
                              if (units[i] == null || units[i].health < 1) { if (this.targetIndex == i) this.targetIndex++; }
                              else {
                                 // Comparison begins at the first living slot, so the lowest
                                 // living health wins, and the earlier slot wins on ties.
                                 if (units[i].health < units[this.targetIndex].health) this.targetIndex = i;
                                 
                              }

                          }
                          
                           // If every slot is empty or fallen, targetIndex ends at units.length
                           // and falls back to 0.
                           if (this.targetIndex >= units.length) this.targetIndex = 0;
                        }
                    } else if (this.game.tick < 64) {
                        // Before tick 64 the target slot is picked at random.
                        this.targetIndex = GameHost.randomInt(4);
                    } else {
                        // Picks the nearest living opponent by Manhattan distance; units 999 or
                        // more pixels away never win.
                        minimum = 999;
                        for (int i = 0; i < units.length; i++) {
                           if (units[i] != null && units[i].health >= 1) {
                              score = Math.abs(this.posX - units[i].posX) + Math.abs(this.posY - units[i].posY);
                              if (score < minimum) {
                                 minimum = score;
                                 this.targetIndex = i;
                              }
                           }

                        }
                     }
       
                    // skip to a living target, trying at most five slots
                    do {
                        if (units[this.targetIndex] != null && units[this.targetIndex].health >= 1) break;
                        this.targetIndex++;
                        if (this.targetIndex == units.length) {
                            this.targetIndex = 0;
                        }
                    } while (++attempts <= 4);
                }
                break;
            case 4:
                // If no item box remains, the unit stays where it is.
                this.targetX = this.posX;
                this.targetY = this.posY;
                for (int i = 0; i < this.game.data.reserve.slots.length; i++) {
                    if (this.game.data.reserve.slots[i] != null && this.game.data.reserve.slots[i].state == -3) {
                        this.targetIndex = i;
                        this.targetX = this.game.data.reserve.slots[this.targetIndex].posX;
                        this.targetY = this.game.data.reserve.slots[this.targetIndex].posY;
                        break;
                    }
                }   break;
            case 6:
                // flee to the corner or edge spot farthest from all opponents
                int[] tentativeX = { 3, (this.game.screenWidth - this.width) / 2, this.game.screenWidth - this.width - 8, 3, (this.game.screenWidth - this.width) / 2, this.game.screenWidth - this.width - 8 };
                int[] tentativeY = { 3, 3, 3, this.game.screenHeight - this.height - 12 - 5, this.game.screenHeight - this.height - 12 - 5, this.game.screenHeight - this.height - 12 - 5 };
                // minDistance holds the index of the best spot and minimum the largest summed
                // distance found. Every non-null opponent counts, fallen ones included, and ties
                // keep the earlier spot.
                int minDistance = 0;
                int minimum = 0;
                for (int i = 0; i < tentativeX.length; i++) {
                    int current = 0;
                    for (int j = 0; j < units.length; j++) {
                        if (units[j] != null) current += Math.abs(tentativeX[i] - units[j].posX) + Math.abs(tentativeY[i] - units[j].posY);
                    }
                    
                    if (current > minimum) {
                        minimum = current;
                        minDistance = i;
                    }
                }
                
                this.targetX = tentativeX[minDistance];
                this.targetY = tentativeY[minDistance];
        }
        
        // Every decision ends in standing with the current facing; on the next update, moveToward
        // starts walking toward the target.
        changeState((byte)16, (byte)7);
    }
    
    public void startAttack(byte attackType) {
        Unit units[] = null;
        if (this.side == 0) {
            units = this.game.data.reserve.slots;
        } else {
            units = this.game.data.player.slots;
        }
        
        
        // attackType carries both action and facing (49 is attack left, for instance), so the
        // whole state is replaced.
        changeState(attackType, (byte)0);
        // Only ranged units launch a projectile; melee hits are resolved later in update.
        if (this.rangeKind > -1) {
            this.castTick = this.game.tick;
            // Places a 14-pixel shot just outside the unit on its facing side: a unit at (40, 60)
            // facing down launches from ((40 * 2 + 19 - 14) / 2, 79) = (42, 79).
            switch (this.state & 0x7) {
                case 0:
                    this.attackX = (this.posX * 2 + this.width - 14) / 2;
                    this.attackY = this.posY + this.height;
                    break;
                case 1:
                    this.attackX = this.posX - 14;
                    this.attackY = (this.posY + this.height + this.posY - 14) / 2;
                    break;
                case 2:
                    this.attackX = this.posX + this.width;
                    this.attackY = (this.posY + this.height + this.posY - 14) / 2;
                    break;
                case 4:
                    this.attackX = (this.posX * 2 + this.width - 14) / 2;
                    this.attackY = this.posY - 14;
                    break;
            }
            
            // Aims at the target's top-left corner at launch time; later movement of the target is
            // not followed.
            this.deltaX = this.attackX - units[this.targetIndex].posX;
            this.deltaY = this.attackY - units[this.targetIndex].posY;
            // Uses the larger absolute component. Delta (60, -40) gives 60, so a weaponType 4 shot
            // moves 4 * 60 / 60 = 4 pixels left and 4 * 40 / 60 = 2 pixels down each tick.
            this.distance = Math.abs(this.deltaX) > Math.abs(this.deltaY) ? Math.abs(this.deltaX) : Math.abs(this.deltaY);
            // A zero distance would make the step division in update divide by zero.
            if (this.distance == 0) this.distance++;
            this.attackVariant = this.state & 0x7;
        }
    }
    
    public boolean takeDamage(int attackPower, byte attackerLevel, int modifier) {
        // Evasion roll against a third of stats[1]; on a miss, health and state are untouched and
        // no kill is reported.
        if (GameHost.randomInt(100) < this.stats[1] / 3) {
            return false;
        }
        // Each point of attack above stats[1] adds three more and each point below subtracts
        // three: attack 30 against 20 gives 30 + 10 * 3 = 60.
        this.lastDamage = attackPower + (attackPower - this.stats[1]) * 3;
        if (this.lastDamage < 0) this.lastDamage = 0;
        // Continuing the example, a roll of 2 and attackerLevel 1 make 67; modifier 10 gives -67,
        // and a defender in mode 3 takes -67 / 2 = -33, since the division truncates toward zero.
        this.lastDamage = -(this.lastDamage + GameHost.randomInt(5) + attackerLevel * 5) * modifier / 10 / (this.mode == 3 ? 2 : 1);
        this.health += this.lastDamage;
        // The hurt action keeps the facing, and attackEnemy refuses further melee hits until the
        // action ends.
        changeState((byte)64, (byte)7);
        if (this.health < 1) {
            SoundManager.playDeath();
            // Death replaces the whole state, and the death frames in draw count from this tick.
            changeState((byte)-2, (byte)0);
            if (this.side == 1) {
                // Only deaths on side 1 extend the battle timer.
                this.game.data.timer += getValue(1) / 20;
            }
            if (this.game.selectedIndex > -1 && this.game.data.player.slots[this.game.selectedIndex] == this) {
                this.game.selectedIndex = -1;
            }
            this.visible = false;
            // Returns true only for the hit that kills; callers then credit the kill and the
            // coins.
            return true;
        }
        return false;
    }
    
    
    public void moveToward(int x, int y) {
        // Even spawnTick moves along x first, odd along y first, each with a 3-pixel tolerance.
        // Because spawnTick changes only at decisions, the unit walks an L-shaped path with a
        // fixed order of corners.
        if (this.spawnTick % 2 == 0) {
            if (this.posX > x + 3) {
                changeState((byte)33, (byte)0);
            } else if (this.posX < x - 3) {
                changeState((byte)34, (byte)0);
            } else if (this.posY > y + 3) {
                changeState((byte)36, (byte)0);
            } else if (this.posY < y - 3) {
                changeState((byte)32, (byte)0);
            } else if (this.side == 0) {
                changeState((byte)20, (byte)0);
            } else {
                changeState((byte)16, (byte)0);
            }
        } else if (this.posY > y + 3) {
            changeState((byte)36, (byte)0);
        } else if (this.posY < y - 3) {
            changeState((byte)32, (byte)0);
        } else if (this.posX > x + 3) {
            changeState((byte)33, (byte)0);
        } else if (this.posX < x - 3) {
            changeState((byte)34, (byte)0);
        } else if (this.side == 0) {
            changeState((byte)20, (byte)0);
        } else {
            changeState((byte)16, (byte)0);
        }
    }
    
    /**
     * Mode 4 reaching the item: the item is removed (state -1, health -1), and a side-0 pickup
     * adds to the drop count.
     */
    public void resetAfterKill(byte causeOfDeath, byte reaction, int dir) {
        // reaction is a full state: the pickup action 80 plus the facing toward the item, as
        // passed in by update for mode 4.
        changeState(reaction, (byte)0);
        this.mode = 1;
        if (causeOfDeath == 4) {
            // Here dir holds the item's slot in the reserve slots.
            this.game.data.reserve.slots[dir].changeState((byte)-1, (byte)0);
            this.game.data.reserve.slots[dir].health = -1;
            if (this.side == 0) {
                this.game.data.dropCount++;
            }
        }
    }
    
    
    
    public void update() {
        int target = 0;
        Unit units[] = null;
        if (this.side == 0) {
            units = this.game.data.reserve.slots;
        } else {
            units = this.game.data.player.slots;
        }
        
        
        // Every icon except resting (3) clears 10 ticks after the last decision.
        if ( this.actionFlag != -1 && this.actionFlag != 3 && this.game.tick - this.spawnTick > 10) {
            this.actionFlag = -1;
        }
        
        if (this.rangeKind > -1 && (this.attackX > 0 || this.attackY > 0)) {
            
            // weaponType 3 shots end once their third 9-tick frame has passed, 27 ticks after
            // launch.
            if (this.weaponType != 3 || (this.game.tick - this.castTick) / 9 <= 2) {
                if (this.weaponType == 4) {
                    // Steps toward the aim point in proportion to the launch offset; each axis is
                    // truncated separately.
                    this.attackX -= (4 * this.deltaX / this.distance);
                    this.attackY -= (4 * this.deltaY / this.distance);
                }
                if (this.weaponType == 3) {
                    this.attackX -= (2 * this.deltaX / this.distance);
                    this.attackY -= (2 * this.deltaY / this.distance);
                }
                // Scans opponents up to the first empty slot. The first living one overlapping the
                // 14-pixel shot takes the hit, and the shot ends there.
                for (int i = 0; i < units.length && units[i] != null; i++) {
                    if (this.game.overlaps(units[i], this.attackX, this.attackY, this.attackX + 14, this.attackY + 14) && units[i].state != -2 && units[i].state != -3 && units[i].state != -1) {
                        
                        // Modifier passed to takeDamage: 10 / 1 / 2 = 5 for most kinds, so
                        // projectiles deal half damage, while kinds 27 and 38 pass 10. A shooter
                        // in mode 3 halves it again, giving 5 / 2 = 2 for most kinds.
                        int power = 2;
                        if (this.kind == 27 || this.kind == 38) {
                            power = 1;
                        }
                        if (units[i].takeDamage(this.stats[0], this.level, 10 / (this.mode == 3 ? 2 : 1) / power)) {
                            this.kills++;
                            this.coins += units[i].level2;
                        }
                        this.attackX = 0;
                        this.attackY = 0;
                        break;
                    }
                }
                // Reaching or crossing any screen edge ends the shot.
                if (this.attackX >= this.game.screenWidth || this.attackX <= 0 || this.attackY >= this.game.screenHeight || this.attackY <= 0) {
                    this.attackX = 0;
                    this.attackY = 0;
                }
            } else {
                // Removes an expired weaponType 3 shot.
                this.attackX = 0;
                this.attackY = 0;
            } 
        } 
        // Projectiles are handled before this check, so a shot keeps flying after its owner falls.
        if (this.health < 1) return;
        switch (this.mode) {
            case 5:
                // Heals stats[4] / 20 + 1 every 10 ticks counted from spawnTick, so a maximum of
                // 200 heals 11 at a time. Any overshoot is trimmed on a later tick.
                if (this.health < this.stats[4]) {
                    if ((this.game.tick - this.spawnTick) % 10 == 0) {
                        this.health += this.stats[4] / 20 + 1;
                    }
                } else {
                    this.health = this.stats[4];
                }
                // Keeps the resting icon shown, since only icons other than 3 expire.
                this.actionFlag = 3;   
                break;
            case 6:
                // Within 3 pixels of the flee spot on both axes, the unit switches to resting.
                if (this.posX > this.targetX - 4 && this.posX < this.targetX + 4 && this.posY > this.targetY - 4 && this.posY < this.targetY + 4) this.mode = 5;
                break;
            case 2:
            case 3:
                if (units[this.targetIndex] != null) {
                    if (this.rangeKind > -1) {
                        if (this.attackX <= 0 && this.attackY <= 0) {
                           int score;
                           int minimum;
                           int m;
           
                           // Type-3 shooters line up at mid-screen height; other ranged units go
                           // to their own edge lane, the bottom for side 0 and the top for side 1.
                           if (this.weaponType == 3) {
                               if (this.side == 0) this.targetY = this.game.screenHeight / 2;
                               else this.targetY = this.game.screenHeight / 2 - this.height;
                           } else {
                              int tentativeX[] = { 3, this.game.screenWidth - this.width - 8 };
                              int i = 0;
                              minimum = 0;
                              m = 0;
                              if (this.side == 0) this.targetY = this.game.screenHeight - this.height - 12 - 5;
                              else this.targetY = 3;

                              // Picks whichever end of the lane, left or right, has the larger
                              // summed distance from all opponents.
                              for ( i = 0; i < tentativeX.length; i++) {
                                 score = 0;
                                 for (int j = 0; j < units.length; j++) {
                                    if (units[j] != null) score += Math.abs(tentativeX[i] - units[j].posX) + Math.abs(this.targetY - units[j].posY);
                                 }
                                 if (score > minimum) {
                                    minimum = score;
                                    m = i;
                                 } 
                              }
                              // When the target is in the half away from this unit's lane, the
                              // unit tracks the target's x; otherwise it keeps to the farther end.
                              if (this.side == 1) {
                                 if (units[this.targetIndex].posY > this.game.screenHeight / 2) this.targetX = units[this.targetIndex].posX;
                                 else this.targetX = tentativeX[m];
                              } else if (units[this.targetIndex].posY + units[this.targetIndex].height <= this.game.screenHeight / 2) {
                                    this.targetX = units[this.targetIndex].posX;
                              } else this.targetX = tentativeX[m];
                           }

                           // Firing interval is 80 - stats[3] ticks, at least 20; with stats[3] at
                           // 30 the unit fires when (tick - spawnTick) % 50 == 1.
                           int buffer = 80 - this.stats[3];
                           if (buffer < 20) buffer = 20; 
                           if (units[this.targetIndex].health >= 1 && (this.game.tick - this.spawnTick) % buffer == 1) {
                              // Faces along the axis with the larger gap between centres; the
                              // attack states are 49 left, 50 right, 52 up and 48 down.
                              if (Math.abs(units[this.targetIndex].posX + units[this.targetIndex].width / 2 - (this.posX + this.width / 2)) > 
                                 Math.abs(units[this.targetIndex].posY + units[this.targetIndex].height / 2 - (this.posY + this.height / 2))) {
                                 if (units[this.targetIndex].posX < this.posX) startAttack((byte)49); 
                                 else startAttack((byte)50);
                              } else {
                                 if (units[this.targetIndex].posY < this.posY) startAttack((byte)52); 
                                 else startAttack((byte)48);

                              }
                           }

                        }
                    } else {
                    
                       // Melee units re-read the target's position on 2 ticks of every 1500 /
                       // stats[3] ticks, at most 75. With stats[3] at 50 that is every 30 ticks,
                       // so they chase a stale position in between.
                       int buffer = 1500 / this.stats[3];
                       if (buffer > 75) buffer = 75; 
                       if ((this.game.tick - this.spawnTick) % buffer < 2) {
                              this.targetX = units[this.targetIndex].posX;
                              this.targetY = units[this.targetIndex].posY;
                       }

                       // Only standing or walking units look for contact.
                       switch (this.state & 0x70) {
                           case 16:
                           case 32:
                                if (this.blockedIndex > -1) break;
                                for (target = 0; target < units.length && units[target] != null; target++) {
                                    if (units[target].health < 1) continue;
                                    // Four 8-pixel strips hug the bottom, top, right and left
                                    // edges; the first living opponent touching one starts an
                                    // attack in that direction.
                                    if (this.game.overlaps(units[target], this.posX + 4, this.posY + this.height - 4, this.posX + this.width - 4, this.posY + this.height + 4)) {
                                        // Tie-break on stats[2]. When tick % 10 is 0 to 5, an
                                        // opponent with higher stats[2] is passed over; from 6 to
                                        // 9, only such opponents are attacked. continue skips the
                                        // remaining strips for that opponent.
                                        if ((units[target].stats[2] > this.stats[2]) ^ ((this.game.tick % 10 > 5))) continue;
                                        startAttack((byte)48);
                                        break;
                                    }
                                    if (this.game.overlaps(units[target], this.posX + 4, this.posY - 4, this.posX + this.width - 4, this.posY + 4)) {
                                        if ((units[target].stats[2] > this.stats[2]) ^ ((this.game.tick % 10 > 5))) continue;
                                        startAttack((byte)52);
                                        break;
                                    }
                                    if (this.game.overlaps(units[target], this.posX + this.width - 4, this.posY + 4, this.posX + this.width + 4, this.posY + this.height - 4)) {
                                        if ((units[target].stats[2] > this.stats[2]) ^ ((this.game.tick % 10 > 5))) continue;
                                        startAttack((byte)50);
                                        break;
                                    }
                                    if (this.game.overlaps(units[target], this.posX - 4, this.posY + 4, this.posX + 4, this.posY + this.height - 4)) {
                                        if ((units[target].stats[2] > this.stats[2]) ^ ((this.game.tick % 10 > 5))) continue;
                                        startAttack((byte)49);
                                        break;
                                    }
                                }
                        }
                    }
                }
                break;
            case 4:
                if (this.game.data.reserve.slots[this.targetIndex] != null) {
                    // The item is collected on touch only while standing or walking, and the
                    // pickup state faces the side of contact: 80 down, 84 up, 82 right, 81 left.
                    switch (this.state & 0x70) {
                        case 16:
                        case 32:
                            if (this.game.data.reserve.slots[this.targetIndex].state == -3) {
                                if (this.game.overlaps(this.game.data.reserve.slots[this.targetIndex], this.posX + 4, this.posY + this.height - 4, this.posX + this.width - 4, this.posY + this.height + 4)) {
                                    resetAfterKill(this.mode, (byte)80, this.targetIndex);
                                    break;
                                }
                                if (this.game.overlaps(this.game.data.reserve.slots[this.targetIndex], this.posX + 4, this.posY - 4, this.posX + this.width - 4, this.posY + 4)) {
                                    resetAfterKill(this.mode, (byte)84, this.targetIndex);
                                    break;
                                }
                                if (this.game.overlaps(this.game.data.reserve.slots[this.targetIndex], this.posX + this.width - 4, this.posY + 4, this.posX + this.width + 4, this.posY + this.height - 4)) {
                                    resetAfterKill(this.mode, (byte)82, this.targetIndex);
                                    break;
                                }
                                if (this.game.overlaps(this.game.data.reserve.slots[this.targetIndex], this.posX - 4, this.posY + 4, this.posX + 4, this.posY + this.height - 4)) {
                                    resetAfterKill(this.mode, (byte)81, this.targetIndex);
                                    break;
                                }
                            
                            }
                    
                    
                    }
                
                }
        
        }
        // Any unit not in mode 1 drops back to standing every 40 + stats[3] * 3 / 2 ticks, counted
        // with a one-tick head start. With stats[3] at 20 the period is 70, so the first reset
        // comes 69 ticks after spawnTick.
        if ((this.game.tick - this.spawnTick + 1) % (40 + this.stats[3] * 3 / 2) == 0 && this.mode != 1) {
            this.mode = 1;
            changeState((byte)16, (byte)7);
            this.spawnTick = this.game.tick;
            this.actionFlag = 1;
            this.targetX = this.posX;
            this.targetY = this.posY;
        } 
        int go = 0;
        switch (this.state & 0x70) {
            case 16:
            case 32:
                moveToward(this.targetX, this.targetY);
                this.blockedIndex = -1;
                break;
            case 48:
            case 80:
                // Attacks and pickups last 10 ticks; then the saved action resumes with the
                // current facing.
                if (this.game.tick - this.lastActionTick > 10) {
                    changeState((byte)(this.previousState & 0x70), (byte)7);
                    this.blockedIndex = -1;
                } 
                break;
            case 64:
                // The hurt action lasts 6 ticks, or 1 tick for kinds 27 and 38.
                if (this.game.tick - this.lastActionTick > ((this.kind != 27 && this.kind != 38) ? 6 : 1)) {
                    changeState((byte)(this.previousState & 0x70), (byte)7);
                    this.blockedIndex = -1;
                }
        }
        // Movement throttle. At speedLevel 0 the period is 24 ticks and the unit moves only on
        // remainders 0 to 7, a third of the ticks; at speedLevel 4 the period is 8 and it moves
        // every tick.
        if (this.game.tick % ((6 - this.speedLevel) * 4) > 7) go = 2; 
        // Fleeing units ignore the throttle.
        if (this.mode == 6) go = -1;  
        // Walk states step 1 pixel in their direction. Hurt states fall through to the same step
        // only while fleeing, so a fleeing unit keeps running when hit.
        switch (this.state) {
            case 64:
                if (this.mode != 6) break;
            case 32:
                // The lower limit stops the unit's bottom edge 13 pixels above the screen bottom.
                if (this.posY + this.height > this.game.screenHeight - 12 - 1) go = 1;
                if (go > 0) break;
                this.posY++;
                break;
            case 65:
                if (this.mode != 6) break;
            case 33:
                if (this.posX < 1) go = 1;
                if (go > 0) break;
                this.posX--;
                break;
            case 66:
                if (this.mode != 6) break;
            case 34:
                if (this.posX + this.width > this.game.screenWidth - 1) go = 1;
                if (go > 0) break;
                this.posX++;
                break;
            case 68:
                if (this.mode != 6) break;
            case 36:
                if (this.posY < 1) go = 1;
                if (go > 0) break;
                this.posY--;
                break;
            case 48:
                // Ranged units skip this. For melee units, the empty loop tests each opponent
                // until one touching the strip below accepts the hit through attackEnemy, which
                // sets blockedIndex and ends the scan.
                if (this.rangeKind != -1) break; 
                for (int comp = 0; 
                        comp < units.length && units[comp] != null && 
                        this.blockedIndex <= -1 && 
                        (!this.game.overlaps(units[comp], this.posX, this.posY + this.height - 4, this.posX + this.width, this.posY + this.height + 4) || !attackEnemy(comp)); 
                        comp++);
                break;
            case 49:
                // Same scan as the down case, with a strip on the left edge.
                if (this.rangeKind != -1) break; 
                for (int comp = 0; 
                        comp < units.length && units[comp] != null && 
                        this.blockedIndex <= -1 && 
                        (!this.game.overlaps(units[comp], this.posX - 4, this.posY, this.posX + 4, this.posY + this.height) || !attackEnemy(comp)); 
                        comp++);
                break;
            case 50:
                if (this.rangeKind != -1) break; 
                for (int comp = 0; 
                        comp < units.length && units[comp] != null && 
                        this.blockedIndex <= -1 && 
                        (!this.game.overlaps(units[comp], this.posX + this.width - 4, this.posY, this.posX + this.width + 4, this.posY + this.height) || !attackEnemy(comp)); 
                        comp++);
                break;
            case 52:
                if (this.rangeKind != -1) break; 
                for (int comp = 0; 
                        comp < units.length && units[comp] != null && 
                        this.blockedIndex <= -1 && 
                        (!this.game.overlaps(units[comp], this.posX, this.posY - 4, this.posX + this.width, this.posY + 4) || !attackEnemy(comp)); 
                        comp++);
                break;
        } 
        
        // dodging lasts until more than 2 ticks have passed since the attack began.
        if (this.dodging && this.game.tick - this.lastActionTick > 2) {
            this.dodging = false;
        }
        // moveProgress grows only after tick 24.
        if (this.game.tick > 24 && this.moveProgress < 62) {
            this.moveProgress += this.speedLevel;
            if (this.moveProgress > 62) this.moveProgress = 62;
        }
    }
    
    public boolean attackEnemy(int comp) {
       Unit units[] = null;
       if (this.side == 0) {
          units = this.game.data.reserve.slots;
       } else {
          units = this.game.data.player.slots;
       }
       // A unit in the hurt action cannot be hit again until that action ends, and removed, dying
       // or item-box units are never hit.
       if ((units[comp].state & 0x70) == 64) {
          return false;
       }
       if (units[comp].state == -2) {
          return false;
       }
       if (units[comp].state == -3) {
          return false;
       }
       if (units[comp].state == -1) {
          return false;
       }
       // A roll below stats[0] / 4 + 1 sets dodging, which doubles the modifier to 20; an attacker
       // in mode 3 halves it, so 10 becomes 5.
       this.dodging = GameHost.randomInt(100) < this.stats[0] / 4 + 1;
       if (units[comp].takeDamage(this.stats[0], this.level, (this.dodging ? 20 : 10) / (this.mode == 3 ? 2
  : 1))) {
          this.kills++;
          this.coins += units[comp].level2;
        } 
       // Recorded so this swing cannot strike again; returning true ends the caller's scan.
       this.blockedIndex = comp;
       return true;
    }
   
}
