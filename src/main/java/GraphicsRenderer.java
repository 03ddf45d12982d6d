import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Caches indexed images and wraps drawing on the current Graphics.
 */
public class GraphicsRenderer {
  private Image[] images;

  private Graphics g = null;
  private DirectGraphics dg = null;
  private int color;

  /**
   * Returns a new instance that uses the given number of image indexes.
   */
  protected GraphicsRenderer(short size) {
    images = new Image[size];
  }

  /**
   * Loads an image as an image in the library.
   */
  public void loadImage(int index) {
    try {
      // Try the individual PNG file first.
      if (images[index] == null) {
        images[index] = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
      }
    } catch (Exception e) {
      // Fall back to the packed image.dat archive.
      try {
        DataInputStream dataInputStream = RecordStoreHelper.openResourceStream("/image.dat");
        int[] offsets = new int[dataInputStream.readInt() + 1];
        if (index < offsets.length - 1) {
          for (int i = 0; i < offsets.length; i++) {
            offsets[i] = dataInputStream.readInt();
          }
          byte[] data = new byte[offsets[index + 1] - offsets[index]];
          dataInputStream.skipBytes(offsets[index]);
          dataInputStream.readFully(data);
          images[index] = Image.createImage(data, 0, data.length);
          dataInputStream.close();
        }
      } catch (Exception e2) {
      }
    }
  }

  /**
   * If the image from the library hasn't been loaded, it is loaded, then
   * returned.
   */
  private Image getImage(int index) {
    if (images[index] == null) {
      loadImage(index);
    }
    return images[index];
  }

  /**
   * Creates a new image from a byte array in the library.
   */
  public void createImage(int index, byte[] data, int offset, int length) {
    try {
      images[index] = Image.createImage(data, offset, length);
    } catch (Exception e) {
    }
  }

  public int getImageWidth(int index) {
    return getImage(index).getWidth();
  }

  public int getImageHeight(int index) {
    return getImage(index).getHeight();
  }

  /**
   * Release the image data from memory associated with an index.
   */
  public void releaseImage(int index) {
    images[index] = null;
  }

  /**
   * Release all images from memory.
   */
  public void releaseAll() {
    for (int i = 0; i < images.length; i++) {
      images[i] = null;
    }
  }

  protected void setGraphics(Graphics g) {
    this.g = g;
    dg = DirectUtils.getDirectGraphics(g);
  }

  public void drawImage(int index, int x, int y) {
    g.drawImage(getImage(index), x, y, 0);
  }

  public void drawImageClipped(int index, int x, int y, int w, int h, int dx, int dy) {
    setClip(x, y, w, h);
    drawImage(index, x + dx, y + dy);
  }

  public void drawRect(int x, int y, int width, int height) {
    g.drawRect(x, y, width, height);
  }

  public void fillRect(int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  public void setClip(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public void setColor(int c) {
    g.setColor(c);
    color = c;
  }

  public void setArgbColor(int argb) {
    dg.setARGBColor(argb);
    color = argb;
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  public void translate(int x, int y) {
    g.translate(x, y);
  }

  public void drawImageAnchored(int index, int x, int y, int w, int h, int dx, int dy, int anchor) {
    setClip(x, y, w, h);
    if (anchor == DirectGraphics.FLIP_HORIZONTAL) {
      dg.drawImage(getImage(index), x - dx - getImage(index).getWidth() + w, y + dy, 0, anchor);
    } else {
      dg.drawImage(getImage(index), x + dx, y - dy - getImage(index).getHeight() + h, 0, anchor);
    }
  }
}
