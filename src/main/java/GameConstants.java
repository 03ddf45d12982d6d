public class GameConstants {
  public static short maxItems = 30;

  public static short imageCount = 52;

  public static short typeNone = 0;
  public static short typeOne = 1;
  public static short typeTwo = 2;
  public static short typeThree = 3;
  public static short typeFour = 4;
  public static short typeFive = 5;
  public static short typeSix = 6;
  public static short typeSeven = 7;
  public static short typeEight = 8;
  public static short typeNine = 9;
  public static short typeTen = 10;
  public static short typeEleven = 11;
  public static short typeSeventeen = 17;
}
