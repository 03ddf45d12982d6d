/**
 * Holds one stage's data; bonus stays null until loadStageRecord fills it.
 */
public class StageRecord {
    public byte progress;
    public byte reward;
    public byte difficulty;
    public byte[] bonus; 
    
    public StageRecord(byte progress, byte reward, byte difficulty, byte[] bonus) {
        this.progress = progress;
        this.reward = reward;
        this.difficulty = difficulty;
        this.bonus = bonus;
    }
}
