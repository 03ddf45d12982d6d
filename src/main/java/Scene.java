/**
 * Lifecycle, frame update, key input and painting callbacks every scene implements.
 */
public interface Scene {
  void enter();

  void exit();

  void update();

  void resume();

  void pause();

  void keyPressed(int keyCode);

  void keyReleased(int keyCode);

  void paint(GraphicsRenderer renderer);
}
