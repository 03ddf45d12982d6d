/**
 * Holds a kind, level, catalogue index and short stats, and scores them: positive stats before the
 * last are summed, a tenth of stat 4 is added, then scaled by 300/digits.
 */
public class Entity {
    public short[] stats;
    public byte kind;
    public byte level;
    public byte index;
    
    public Entity(byte kind, byte level, short[] stats, byte index) {
        this.kind = kind;
        this.level = level;
        this.stats = stats;
        this.index = index;
    }
    
    public int getValue(int digits) {
        int n = 0;
        for (int i = 0; i < stats.length-1; i++) {
            if (stats[i] > 0) {
                n+=stats[i];
            }
        }
        n+=stats[4]/10;
        return (n*300)/(digits);
    }
}
