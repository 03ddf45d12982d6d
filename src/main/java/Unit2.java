public class Unit2 {
  public Unit[] slots;
  public Unit[] baseItems;
  public Entity[] modifiers;

  public byte level = 0;
  public byte slotIndex = -1;
  public int baseValue = 300;
  public byte state = 0;

  public GameData owner = null;

  public Unit2(GameData owner) {
    this.owner = owner;

    slots = new Unit[4];
    baseItems = new Unit[2];

    baseItems[0] = owner.loader.loadUnit(9, 1);
    baseItems[1] = owner.loader.loadUnit(9, 1);

    for (int i = 0; i < slots.length && baseItems.length != i; i++) {
      slots[i] = baseItems[i];
      slots[i].teamColor = (byte)i;
    }
    modifiers = new Entity[0];
  }

  public int totalValue(){
    int total = baseValue;
    for (int i = 0; i < baseItems.length; i++) {
      total += baseItems[i].getValue(1);
    }
    for (int i = 0; i < modifiers.length; i++) {
      total += modifiers[i].getValue(1);
    }
    return total;
  }

  public void applyLayout(int[] slotX, int slotY){
    for (int i = 0; i < slots.length && slots[i] != null; i++) {
      slots[i].posX = slotX[i];
      if (slots[i].height > 19) {
        slots[i].posY = (slotY - slots[i].height) + 19 + 2;
      } else {
        slots[i].posY = slotY;
      }
      slots[i].targetX = slotX[i];
      slots[i].targetY = slotY;
    }
  }
}
