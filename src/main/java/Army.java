/**
 * Holds one side's roster: units, carried items, gold and progress bytes, plus a four-entry slot
 * array that points at the units used for on-screen placement. The constructor loads two units
 * through the owner's loader and fills slots 0 and 1, leaving slots 2 and 3 null; totalValue and
 * applyLayout then read these arrays.
 */
public class Army {
  public Unit[] slots;
  public Unit[] units;
  public Entity[] items;

  public byte level = 0;
  public byte stageIndex = -1;
  public int gold = 300;
  public byte state = 0;

  public GameData owner = null;

  public Army(GameData owner) {
    this.owner = owner;

    slots = new Unit[4];
    units = new Unit[2];

    units[0] = owner.loader.loadUnit(9, 1);
    units[1] = owner.loader.loadUnit(9, 1);

    for (int i = 0; i < slots.length && units.length != i; i++) {
      slots[i] = units[i];
      slots[i].teamColor = (byte)i;
    }
    items = new Entity[0];
  }

  public int totalValue(){
    int total = gold;
    for (int i = 0; i < units.length; i++) {
      total += units[i].getValue(1);
    }
    for (int i = 0; i < items.length; i++) {
      total += items[i].getValue(1);
    }
    return total;
  }

  public void applyLayout(int[] slotX, int slotY){
    // Stops at the first null slot, so slotX needs one entry for each filled slot before it.
    for (int i = 0; i < slots.length && slots[i] != null; i++) {
      slots[i].posX = slotX[i];
      if (slots[i].height > 19) {
        // A unit taller than 19 is raised so its bottom lands at slotY + 21, e.g. height 30 and
        // slotY 100 give posY 91, while targetY stays slotY.
        slots[i].posY = (slotY - slots[i].height) + 19 + 2;
      } else {
        slots[i].posY = slotY;
      }
      slots[i].targetX = slotX[i];
      slots[i].targetY = slotY;
    }
  }
}
