public interface Scene {
  void enter();

  void exit();

  void update();

  void render();

  void pause();

  void keyPressed(int keyCode);

  void keyReleased(int keyCode);

  void paint(GraphicsRenderer generator);
}
