/**
 * Holds one stage's data; enemies stays null until loadStageRecord fills it.
 */
public class StageRecord {
    public byte mapX;
    public byte mapY;
    public byte background;
    public byte[] enemies;
    
    public StageRecord(byte mapX, byte mapY, byte background, byte[] enemies) {
        this.mapX = mapX;
        this.mapY = mapY;
        this.background = background;
        this.enemies = enemies;
    }
}
