/**
 * Manages scene transitions for the game.
 */
public class GameSceneManager extends GameHost {
  public boolean redraw;
  public byte previousScene;
  private GameData gameState;

  public GameSceneManager(GameMidlet midlet, byte initialScene, short width, short height) {
    super(midlet, width, height);

    redraw = true;
    previousScene = 0;

    gameState = new GameData(this);

    // One slot per scene index 0 to 12 that update handles; any larger index would overflow this
    // array.
    screens = new Scene[13];
    update(initialScene);
    setFrameDelay(150);
  }

  public synchronized void update(byte sceneIndex) {
    // Recorded before screenIndex changes, so it holds the scene being left.
    previousScene = screenIndex;

    if (screens[screenIndex] != null) {
      screens[screenIndex].exit();
    }

    // Release images to free memory.
    for (int i = 0; i < GameConstants.imageCount; i++) {
      // The renderer reloads a released image lazily on its next draw, so the new scene pays only
      // for images it uses.
      getRenderer().releaseImage(i);
    }

    // In phases 5 and 6 the outgoing scene object stays in its slot instead of being dropped
    // before collection.
    if (gameState.phase != 5 && gameState.phase != 6) {
      screens[screenIndex] = null;
    }
    System.gc();

    // In phase 2 no scene is built, so the target slot must already hold an instance, or the enter
    // call below meets null.
    if (gameState.phase != 2) {
      switch (sceneIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
          screens[sceneIndex] = new MenuScreen(this, gameState);
          break;
        case 11:
          screens[sceneIndex] = new BattleScene(this, gameState);
          break;
        case 12:
          screens[sceneIndex] = new GameMenu(this, gameState);
          break;
      }
    }

    screenIndex = sceneIndex;
    redraw = true;
    screens[sceneIndex].enter();

  }
}
