import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

/**
 * Handles sound effects, vibration and light related device features.
 */
public class SoundManager {
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  private static boolean lightsEnabled = true;

  private static Sound[] sounds;
  private static int currentSoundId;

  protected SoundManager(short size) {
    sounds = new Sound[size];

    loadSettings();
  }

  public static void loadSound(int index) {
    try {
      DataInputStream dataInputStream = RecordStoreHelper.openResourceStream("/sound.dat");
      int[] offsets = new int[dataInputStream.readInt() + 1];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = dataInputStream.readInt();
      }
      byte[] data = new byte[offsets[index + 1] - offsets[index]];
      dataInputStream.skipBytes(offsets[index]);
      dataInputStream.readFully(data);

      sounds[index] = new Sound(data, 1);
      sounds[index].init(data, 1);
      dataInputStream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Plays a specific sound or song by its id. Loops it if specified.
   */
  public static void playSound(int i, boolean loop) {
    if (soundEnabled) {
      try {
        if (sounds[i] == null) {
          loadSound(i);
        }
        if (loop) {
          sounds[i].play(0);
        } else {
          sounds[i].play(1);
        }
        currentSoundId = i;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Plays the death sound once.
   */
  public static void playDeath() {
    playSound(5, false);
  }

  /**
   * Stops a specific sound or song by its id if it is the current one.
   */
  public static void stopSound(int i) {
    if (currentSoundId == i && sounds[i] != null) {
      sounds[i].stop();
    }
  }

  /** Stops all playing sounds and songs in the sound system. */
  public static void stopAll() {
    for (int i = 0; i < sounds.length; i++) {
      if (sounds[i] != null) {
        sounds[i].stop();
      }
    }
  }

  /**
   * Vibrates the device.
   */
  public static void vibrate() {
    if (vibrationEnabled) {
      try {
        DeviceControl.startVibra(100, 200);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Turns the display backlight on at full level.
   */
  public static void flashLights() {
    if (lightsEnabled) {
      DeviceControl.setLights(0, 100);
    }
  }

  /**
   * Loads the sound and vibration settings, creating default records if none are stored.
   */
  private static void loadSettings() {
    if (RecordStoreHelper.storeExists("GameEffect")) {
      byte[] soundData = RecordStoreHelper.readRecord("GameEffect", 1);
      byte[] vibrationData = RecordStoreHelper.readRecord("GameEffect", 2);
      setSoundEnabled(soundData[0] != 0);
      setVibrationEnabled(vibrationData[0] != 0);

    } else {
      RecordStoreHelper.createStore("GameEffect");
      RecordStoreHelper.addRecord("GameEffect", new byte[]{1});
      RecordStoreHelper.addRecord("GameEffect", new byte[]{1});
    }
  }

  public static boolean isSoundEnabled() {
    return soundEnabled;
  }

  /**
   * Set the state of the sound effect. Stops the current sound if turned off.
   */
  public static void setSoundEnabled(boolean soundEnabled) {

    RecordStoreHelper.setRecord("GameEffect", 1, new byte[]{(byte) (soundEnabled ? 1 : 0)});
    SoundManager.soundEnabled = soundEnabled;
    if (!soundEnabled) {
      stopSound(currentSoundId);
    }
  }

  public static boolean isVibrationEnabled() {
    return vibrationEnabled;
  }

  public static void setVibrationEnabled(boolean vibrationEnabled) {

    RecordStoreHelper.setRecord("GameEffect", 2, new byte[]{(byte) (vibrationEnabled ? 1 : 0)});
    SoundManager.vibrationEnabled = vibrationEnabled;
  }
}
