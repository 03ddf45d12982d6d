/*
 * Reads game data from bundled resource streams and record stores into the shared GameData. The
 * constructor loads the tile and stat-block tables from /g, the fixed part of each stage from /w
 * and creature names from /m. Later calls reread single records on demand: loadStageRecord fills
 * one stage's enemies, loadUnit and loadItem build one creature or item, and populateStage fills
 * the reserve army with creatures and items whose level suits the player's progress. The loaders
 * swallow exceptions and call System.gc, so a failed read leaves fields partly set or returns
 * null. Network image data is stored in MonstersParadise_NETWORK and sliced into renderer images
 * by an offset table.
 */
import java.io.DataInputStream;

public class ResourceLoader {
    
    GameData game = null;
    
    public ResourceLoader(GameData game) {
        try {
            this.game = game;
            DataInputStream matches = RecordStoreHelper.openResourceStream("/w");
            DataInputStream m = RecordStoreHelper.openResourceStream("/m");
            DataInputStream g = RecordStoreHelper.openResourceStream("/g");
            //Load tile data
            byte tempCount = g.readByte();
            // Each tile entry is length-prefixed: a count byte, then that many data bytes.
            game.tileData = new byte[tempCount][];
            for (int i = 0; i < tempCount; i++) {
                game.tileData[i] = new byte[g.readByte()];
                for (int dataCount = 0; dataCount < game.tileData[i].length; dataCount++) {
                    game.tileData[i][dataCount] = g.readByte();
                }
            }
            //Load stat blocks
            tempCount = g.readByte();
            game.statBlocks = new byte[tempCount][];
            for (int i = 0; i < tempCount; i++) {
                // Each stat block is exactly 6 bytes.
                game.statBlocks[i] = new byte[6];
                for (int dataCount = 0; dataCount < game.statBlocks[i].length; dataCount++) {
                    game.statBlocks[i][dataCount] = g.readByte();
                }
            }
            g.close();
            
            //Load stage records
            tempCount = matches.readByte();
            game.stages = new StageRecord[tempCount];
            for (int i = 0; i < tempCount; i++) {
                // Only the first 3 bytes of each 7-byte stage entry are kept here; the 4 enemy
                // bytes are skipped and read later by loadStageRecord.
                game.stages[i] = new StageRecord(matches.readByte(), matches.readByte(), matches.readByte(), null);
                matches.skipBytes(4);
            }
            matches.close();
            
            //Load creature names
            tempCount = m.readByte();
            // In /m the names follow the 6-byte creature table, so the whole table is skipped
            // before the UTF strings are read in creature order.
            m.skipBytes(tempCount*6);
            game.names = new String[tempCount];
            for (int i = 0; i < tempCount; i++) {
                game.names[i] = m.readUTF();
            }
            m.close();
        } catch (Exception ex) {
        }
        System.gc();
    }
    
    /**
     * Rank takes the higher of two bands, the number of gold thresholds the army's total value
     * reaches and the number of level thresholds the player's level reaches, then maps it through
     * a 12-entry table. Example: worth 20000 passes 0, 2500 and 17500 for band 3, level 16 passes
     * 0, 5 and 15 for band 3, so the result is table[2] = 9.
     */
    public byte getRank() {
        int rank = 0;
        int levelRank = 0;
        int worth = game.player.totalValue();
        int[] levelTable = new int[]{
           0, 5, 15, 20, 25, 35, 45,
           55, 56, 60, 65, 69
       };
       int[] goldTable = new int[]{
           0, 2500, 17500, 30000, 45000, 95000, 170000,
            275000, 290000, 338000, 400000, 475000
       };
        for (int i = 0; i < goldTable.length; i++) {
            if (worth >= goldTable[i]) {
                rank = i+1;
            }
        }
        for (int i = 0; i < levelTable.length; i++) {
            if (game.player.level >= levelTable[i]) {
                levelRank = i+1;
            }
        }
        if (rank < levelRank) rank = levelRank;
        return (new byte[]{
           0, 5, 9, 14, 19, 23, 28,
           32, 37, 41, 46, 51
        })[rank-1];
    }
    
    /**
     * Skips the count byte and the preceding 7-byte entries, then overwrites the three header
     * fields and fills the four enemy bytes. Example: stage 2 starts reading at byte 15.
     */
    public void loadStageRecord(int stage) {
        try {
            DataInputStream matches = RecordStoreHelper.openResourceStream("/w");
            matches.readByte();
            matches.skipBytes(stage*7);
            game.stages[stage].mapX = matches.readByte();
            game.stages[stage].mapY = matches.readByte();
            game.stages[stage].background = matches.readByte();
            game.stages[stage].enemies = new byte[4];
            for (int i = 0; i < 4; i++) {
                game.stages[stage].enemies[i] = matches.readByte();
            }
            matches.close();
            matches = null;
        } catch (Exception ex) {
        }
        System.gc();
    }
    
    /**
     * Example: index 3 skips 18 bytes, so the entry is read from byte 19; the returned unit is
     * null if any read fails.
     */
    public Unit loadUnit(int index, int level) {
        Unit unit = null;
        try {
            DataInputStream m = RecordStoreHelper.openResourceStream("/m");
            byte tempCount = m.readByte();
            // Creature entries are 6 bytes each after the count byte, read as kind, three fields,
            // stat block index and one more byte.
            m.skipBytes(index*6);
            unit = new Unit(
                    m.readByte(), m.readByte(), m.readByte(), m.readByte(),
                    game.statBlocks[m.readByte()], m.readByte(),
                    (byte)16, (byte)0, null, (byte)index);
            unit.setLevel(level);
            m.skipBytes((tempCount-index-1)*6);
            m.close();
            // Kinds 27 and 38 take their size from image 27: here a fifth of its width and half
            // its height, whereas populateStage uses a ninth of the width and the full height.
            if (unit.kind == 27 || unit.kind == 38) {
            	unit.width = game.engine.getRenderer().getImageWidth(27)/5;
            	unit.height = game.engine.getRenderer().getImageHeight(27)/2;
            }
            m = null;
        } catch (Exception ex) {
		}
        System.gc();
        return unit;
    }
    
    //Pick creatures and items for this specific stage normally
    public void populateStage() {
        // The stage band is computed with the same two threshold tables as getRank, keeping the
        // higher band.
        int stage = 0;
        int level = 0;
        int worth = game.player.totalValue();
        int[] levelTable = new int[]{
           0, 5, 15, 20, 25, 35, 45,
           55, 56, 60, 65, 69
       };
       int[] goldTable = new int[]{
           0, 2500, 17500, 30000, 45000, 95000, 170000,
            275000, 290000, 338000, 400000, 475000
       };
        for (int i = 0; i < goldTable.length; i++) {
            if (worth >= goldTable[i]) {
                stage = i+1;
            }
        }
        for (int i = 0; i < levelTable.length; i++) {
            if (game.player.level >= levelTable[i]) {
                level = i+1;
            }
        }
        if (stage < level) stage = level;
        System.out.println("CurrentStage:" + stage);
        
        int newCount = 0;
        // Only mode 0 caps the stage, at 4; other modes keep the computed band.
        switch (game.mode) {
            case 0:
                //Cap the stage in mode 0
                if (stage > 4) {
            		stage = 4;
            	}
            	break;
        }
        
        try {
            DataInputStream m = RecordStoreHelper.openResourceStream("/m");
            DataInputStream i = RecordStoreHelper.openResourceStream("/i");
            byte t;
            byte tempCount = m.readByte();
            //Pick monsters
            t = 0;
            byte offset = 0;
            byte max = 0;
            byte temp;
            // The first pass only counts, so the reserve array is sized exactly. A creature
            // qualifies when its level byte, the fourth of six, lies in stage-3..stage; kinds 27
            // and 38 are never chosen. Example: stage 5 accepts levels 2 through 5.
            for (int c = 0; c < tempCount; c++) {
            	t = m.readByte();
            	if (t == 27 || t == 38) {
            		m.skipBytes(5);
            	} else {
            		m.skipBytes(2);
            		temp = m.readByte();
		            if (temp <= stage && temp >= stage-3) {
		                newCount++;
		            }
		            m.skipBytes(2);
            	}
            }
            m.close();
            game.reserve.units = new Unit[newCount];
	        //Rewind to start creature search
	        m = RecordStoreHelper.openResourceStream("/m");
            tempCount = m.readByte();
	        t = 0;
	        newCount = 0;
	        for (int c = 0; c < tempCount; c++) {
	            t = m.readByte();
	        	if (t == 27 || t == 38) {
	        		m.skipBytes(5);
	        	} else {
	        	    offset = m.readByte();
		            max = m.readByte();
		            temp = m.readByte();
		            if (temp <= stage && temp >= stage-3) {
		                //Generate new record
		                game.reserve.units[newCount] = new Unit(
		                		t, offset, max, temp, game.statBlocks[m.readByte()],
		                		m.readByte(), (byte)16, (byte)0, null, (byte)c);
		                // Reserve creatures get the player's level minus one once the player is
		                // above level 3, else level 1; example: player level 10 gives 9.
		                game.reserve.units[newCount].setLevel(game.player.level>3?game.player.level+1-2:1);
		            	if (game.reserve.units[newCount].kind == 27 || game.reserve.units[newCount].kind == 38) {
			            	game.reserve.units[newCount].width = game.engine.getRenderer().getImageWidth(27)/9;
			            	game.reserve.units[newCount].height = game.engine.getRenderer().getImageHeight(27);
		            	}
		            	newCount++;
		            } else {
		                // A rejected creature has had four bytes read, so the last two are skipped
		                // to reach the next entry.
		                m.skipBytes(2);
		            }
	            }
	        }
	        m.close();
			
			m = null;

			System.gc();
			newCount = 0;
	 		// Items qualify at level stage-1 or stage; each 7-byte entry holds kind, level, then
	 		// five stat bytes, counted first and read on a second pass.
	 		byte itemCount = i.readByte();
            for (int z = 0; z < itemCount; z++) {
            	i.skipBytes(1);
            	temp = i.readByte();
	            if (temp <= stage && temp >= stage-1) {
	                newCount++;
	            }
        		i.skipBytes(5);
            }
            i.close();
	        
	        //Rewind to start item search
	        game.reserve.items = new Entity[newCount];
	        i = RecordStoreHelper.openResourceStream("/i");
            itemCount = i.readByte();
	        newCount = 0;
	        for (int z = 0; z < itemCount; z++) {
	        	t = i.readByte();
	            temp = i.readByte();
	            if (temp <= stage && temp >= stage-1) {
	            	//Generate new record
	            	game.reserve.items[newCount] = new Entity(t, temp, null, (byte)z);
	            	game.reserve.items[newCount].stats = new short[5];
	            	for (int s = 0; s < 5; s++) {
	            		game.reserve.items[newCount].stats[s] = (short)i.readByte();
	            	}
	            	newCount++;
	            } else {
	            	i.skipBytes(5);
	            }
	        }
	        i.close();
        } catch (Exception ex) {
		}
        System.gc();
    }
    
    /**
     * Example: index 4 skips 28 bytes after the count byte, then reads kind, level and five stats.
     */
    public Entity loadItem(int index) {
        Entity item = null;
        try {
            DataInputStream i = RecordStoreHelper.openResourceStream("/i");
            i.readByte();
            i.skipBytes(index*7);
            item = new Entity(i.readByte(), i.readByte(), null, (byte)index);
    		item.stats = new short[5];
    		for (int s = 0; s < 5; s++) {
    			// Stats are signed bytes, so an item can carry a negative bonus, which loadGame
    			// clamps to at least 1.
    			item.stats[s] = (short)i.readByte();
    		}
            i.close();
        } catch (Exception ex) {
        }
        System.gc();
        return item;
    }
    
    /**
     * Downloads game data from a webserver
     */
    
    public boolean downloadData(int version) {
        byte[] records = RecordStoreHelper.downloadBytes("http://content.example/MonstersParadise/40.dat");
        // A null download returns false before the store is touched.
        if (records == null) {
            return false;
        }

        if (!RecordStoreHelper.storeExists("MonstersParadise_NETWORK")) {
            RecordStoreHelper.createStore("MonstersParadise_NETWORK");
        }
        boolean stored;
        // The record id equals version: an existing record at that id is overwritten, otherwise
        // the bytes are appended, which lands at that id only when the store's next id is version.
        if (RecordStoreHelper.getRecordCount("MonstersParadise_NETWORK") >= version) {
            stored = RecordStoreHelper.setRecord("MonstersParadise_NETWORK", version, records);
        } else {
            stored = RecordStoreHelper.addRecord("MonstersParadise_NETWORK", records) != -1;
        }
        records = null;
        return stored;
    }
        
    public void loadNetworkData(int index) {
        if (!RecordStoreHelper.storeExists("MonstersParadise_NETWORK")) {
            RecordStoreHelper.createStore("MonstersParadise_NETWORK");
        }
        if (index >= GameConstants.imageCount) {
        	return;
        }
        int start = 0;
        int length = 0;
        if (RecordStoreHelper.getRecordCount("MonstersParadise_NETWORK") > 0) {
            byte[] buffer = RecordStoreHelper.readRecord("MonstersParadise_NETWORK", 1);
            if (buffer == null || buffer.length < 4) {
                return;
            }
            // Record 1 starts with an int read as version, then offset ints; data begins at
            // (version+2)*4 and network image n spans offset n to offset n+1. Example: version 3
            // gives base 20; offsets 100 and 250 give an image at byte 120, 150 bytes long.
            int version = RecordStoreHelper.bytesToInt(buffer[0], buffer[1], buffer[2], buffer[3]);
            // Images below localImageCount are not in the network record, so a negative net
            // returns.
            int net = index-GameConstants.localImageCount;
            // Requires bytes 4+net*4 through 11+net*4 so both offset ints can be read; the long
            // math keeps the sum from overflowing.
            if (net < 0 || 12 + (long)net*4 > buffer.length) {
                return;
            }
            start = RecordStoreHelper.bytesToInt(buffer[4+net*4], buffer[5+net*4], buffer[6+net*4], buffer[7+net*4]);
            length = RecordStoreHelper.bytesToInt(buffer[8+net*4], buffer[9+net*4], buffer[10+net*4], buffer[11+net*4]);
            long base = ((long)version+2)*4;
            long imageOffset = base+start;
            long imageLength = base+length-imageOffset;
            // The slice must lie inside the record before createImage is called; otherwise nothing
            // is created.
            if (imageOffset < 0 || imageLength < 0 || imageOffset+imageLength > buffer.length) {
                return;
            }
            game.engine.getRenderer().createImage(index, buffer, (int)imageOffset, (int)imageLength);
        }
    }
}
