/**
 * Holds the game's shared state: the player army and a reserve army, the stage, tile, stat-block
 * and name tables that ResourceLoader fills, the text renderer and progress counters. The
 * constructor builds the font, the loader and both armies before calling loadGame, because
 * restoring units reads the stat blocks and items through the loader. saveGame and loadGame share
 * one record in the MonstersParadise_GAME store: 14 header bytes, one catalogue index byte per
 * item, then four bytes per unit, with ints packed as four bytes by RecordStoreHelper.
 */
public class GameData {
	
	/**
	 * Widths pair by position with glyphChars; TextRenderer derives each glyph's x position in the
	 * font image by summing the widths before it.
	 */
	public final static byte defaultGlyphWidths[] = {
		7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7
	};
	
	public final static char glyphChars[] = {
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
		'0','1','2','3','4','5','6','7','8','9',',','.','!',':','\'','#','-','?','+','/','*',' '
	};
	
	public byte phase = 0;
	
	public ResourceLoader loader = null;
    public GameHost engine = null;
    public TextRenderer font;
	
    public int highWorth = 0;
    public byte mode = 0;
    public boolean newGame = false;
    public byte tutorial = 0;
    public byte counter = 0;
    
    public Army player = null;
    public Army reserve = null;
    
    public StageRecord stages[] = null;
    public byte[][] tileData = null;
    public byte[][] statBlocks = null;
    public String[] names = null;
    
    public byte dropCount = 0;
    public byte drops[] = new byte[4];
    
    public short timer = 0;
    public byte speed = 1;
    public byte level = 0;
    
    public GameData(GameHost engine) {
        this.engine = engine;
        mode = 0;
        // Glyphs are 7 pixels high; with spacing 1 each drawn character advances 6 pixels, since
        // drawChars subtracts the spacing from each width.
        font = new TextRenderer(GameConstants.fontImage, defaultGlyphWidths, (byte)7, glyphChars);
        font.setSpacing(1);
        // The loader constructor fills tileData, statBlocks, stages and names, so it must run
        // before loadGame, whose loadUnit calls index statBlocks.
        loader = new ResourceLoader(this);
        player = new Army(this);
        reserve = new Army(this);
        loadGame();
    }
    
    public void saveGame() {
        // Record layout is 14 header bytes, then one byte per item, then 4 bytes per unit (index,
        // level2, speedBonus, itemIndex).
        byte[] buffer = new byte[14 + player.items.length + player.units.length * 4];
        buffer[0] = mode;
        // Here highWorth is replaced only by a larger current total, so the saved figure at bytes
        // 1-4 never drops on save.
        if (highWorth < player.totalValue()) {
            highWorth = player.totalValue();
        }
        System.arraycopy(RecordStoreHelper.intToBytes(highWorth), 0, buffer, 1, 4);
        buffer[5] = player.level;
        buffer[6] = player.state;
        System.arraycopy(RecordStoreHelper.intToBytes(player.gold), 0, buffer, 7, 4);
        buffer[11] = tutorial;
        buffer[12] = (byte)player.items.length;	//Item count
        buffer[13] = (byte)player.units.length;   	//Unit count
        for (int i = 0; i < player.items.length; i++) {
            buffer[14+i] = player.items[i].index;
        }
        for (int i = 0; i < player.units.length; i++) {
            buffer[14 + player.items.length + i * 4] = player.units[i].index;
            buffer[14 + player.items.length + i * 4 + 1] = player.units[i].level2;
            buffer[14 + player.items.length + i * 4 + 2] = (byte)player.units[i].speedBonus;
            buffer[14 + player.items.length + i * 4 + 3] = player.units[i].itemIndex;
        }
        // Record id 1 is overwritten in place; loadGame creates it with addRecord the first time
        // the store is missing.
        RecordStoreHelper.setRecord("MonstersParadise_GAME", 1, buffer);
        buffer = null;
    }
    
    public void loadGame() {
        if (!RecordStoreHelper.storeExists("MonstersParadise_GAME")) {
            RecordStoreHelper.createStore("MonstersParadise_GAME");
            // A new store starts with 200 gold and two units of index 9 at level 1 with itemIndex
            // -1, meaning nothing equipped.
            RecordStoreHelper.addRecord("MonstersParadise_GAME", new byte[]{(byte)0, //Mode
                    (byte)0,(byte)0,(byte)0,(byte)0, //High net worth
                    (byte)0, 		//PlayerLevel
                    (byte)0,		//State
                    (byte)0,(byte)0,(byte)0,(byte)200, 		//Gold
                    (byte)0,                      	//Tutorial
                    (byte)0, 		//Item count
                    (byte)2,        //Unit count
                    (byte)9, (byte)1, (byte)0, (byte)-1, (byte)9, (byte)1, (byte)0, (byte)-1, //Starting units
            });
            // Marks the first run; when a save exists the flag keeps its false default.
            newGame = true;
        } else {
            byte[] buffer = RecordStoreHelper.readRecord("MonstersParadise_GAME", 1);
            for (int i = 0; i < buffer.length; i++) {
            	System.out.print(":" + buffer[i] + ":");
            }
            System.out.println("<-");
            System.out.println(":0 Package:1-4 HiNetworth:5 Battle:6 Complete:7-10 Gold:11 Tutorial:12 Item:13 Army:14.. Items:14+[12].. Armies:");
            mode = buffer[0];
            highWorth = RecordStoreHelper.bytesToInt(buffer[1], buffer[2], buffer[3], buffer[4]);
            player.level = buffer[5];
            player.state = buffer[6];
            player.gold = RecordStoreHelper.bytesToInt(buffer[7], buffer[8], buffer[9], buffer[10]);
            tutorial = buffer[11];
            player.items = new Entity[buffer[12]];
            player.units = new Unit[buffer[13]];
            for (int i = 0; i < buffer[12]; i++) {
                player.items[i] = loader.loadItem(buffer[14+i]);
            }
            for (int i = 0; i < buffer[13]; i++) {
                // Unit i starts at byte 14 + item count + i*4; example: with 2 items, unit 1 reads
                // bytes 20 to 23.
                player.units[i] = loader.loadUnit(buffer[14+buffer[12]+i*4],buffer[14+buffer[12]+i*4+1]);
                player.units[i].speedBonus = buffer[14+buffer[12]+i*4+2];
                player.units[i].itemIndex = buffer[14+buffer[12]+i*4+3];
                // An itemIndex of -1 or below means no item is equipped; otherwise it indexes
                // player.items and adds that item's stats.
                if (player.units[i].itemIndex > -1) {
                    for (int s = 0; s < 5; s++) {
                        // The bonus re-reads the item from the resource by the stored catalogue
                        // index, then clamps each stat: stat 4 to 1..999, the rest to 1..99.
                        // Example: stat 0 of 95 plus an item's 10 becomes 99; 3 plus a -5 bonus
                        // becomes 1.
                        player.units[i].stats[s] += loader.loadItem(player.items[player.units[i].itemIndex].index).stats[s];
                         if (s == 4) {
                             if (player.units[i].stats[s] > 999) {
                                 player.units[i].stats[s] = 999;
                             }
                         } else if (player.units[i].stats[s] > 99) {
                             player.units[i].stats[s] = 99;
                         }
                         if (player.units[i].stats[s] < 1) {
                             player.units[i].stats[s] = 1;
                         }
                    }
                }
            }
        }        
		// Slots are filled from the first units in order; slots past the unit count are set to
		// null, and each placed unit's teamColor becomes its slot number.
		for (int i = 0; i < player.slots.length; i++) {
			player.slots[i] = null;
			if (player.units.length > i) {
				player.slots[i] = player.units[i];
				player.slots[i].teamColor = (byte)i;
			}
		}
    }
}
