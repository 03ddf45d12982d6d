/**
 * Image index constants: imageCount bounds the release loop over renderer slots, and the named
 * shorts select single images, numbered 0 to 11 consecutively with actionImage set apart at 17.
 */
public class GameConstants {
  public static short localImageCount = 30;

  public static short imageCount = 52;

  public static short logoImage = 0;
  public static short titleImage = 1;
  public static short arrowImage = 2;
  public static short fontImage = 3;
  public static short boxImage = 4;
  public static short markerImage = 5;
  public static short shadowImage = 6;
  public static short itemImage = 7;
  public static short mapImage = 8;
  public static short headerImage = 9;
  public static short healthBarImage = 10;
  public static short panelImage = 11;
  public static short actionImage = 17;
}
