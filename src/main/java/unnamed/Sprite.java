/*
 * Builds a drawable from rectangles of the owner Surface's image; the constructor decodes frame
 * records that place each source region, plain or rotated or flipped, at an offset inside the
 * sprite's box. paint draws those regions straight from the image while opacity is 255 and
 * transform 0, because setAlphaTransform returns early on the starting values. Any other pair
 * makes setAlphaTransform render the frames once into a static offscreen buffer, read them back as
 * ARGB into pixels, and from then on rewrite that array for each alpha or transform change. The
 * buffer and the two scratch Rects are static and shared by every Sprite.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
  extends Node
{
  private int width;
  private int height;
  private Surface owner;
  /**
   * Cached ARGB copy with the current alpha and transform applied. It stays null until
   * setAlphaTransform first sees a non-default pair, and its row length is always the current
   * width.
   */
  private int[] pixels = null;
  private int alpha = 255;
  private int transform = 0;
  protected boolean visible = true;
  protected int layer = 0;
  /**
   * Offscreen target of a fixed 176 by 208 size, so the sprite must fit inside it to be captured
   * whole.
   */
  private static Image buffer = null;
  private static Rect clipRect;
  private static Rect tempRect;
  /**
   * One row of seven shorts per frame: source x and y in the image (remapped for transforms),
   * width and height, destination x and y inside the sprite, and the DirectGraphics transform
   * code.
   */
  short[][] frames = null;
  public short x;
  public short y;
  public short frameIndex;
  /**
   * The transform code paint draws with, as getelc type 4 gives them.
   */
  public short flags;
  public Object[] images;
  public short[] sequence;
  
  public Sprite(Surface surface, byte[] data)
  {
    super((byte)18);
    if (data != null)
    {
      // Each frame record is 64 bits after a 32-bit header: six 10-bit fields and a 4-bit
      // transform.
      int i = BitStream.readFrameCount(data);
      frames = new short[i][];
      for (int j = 0; j < i; j++)
      {
        frames[j] = new short[7];
        
        // bit offset of this frame's record, after the header
        int k = 32 + j * 64;
        
        frames[j][0] = ((short)BitStream.readBits(10, data, k, false));
        k += 10;
        frames[j][1] = ((short)BitStream.readBits(10, data, k, false));
        k += 10;
        // The stored value is the inclusive end coordinate, so a region from 4 to 13 gives width
        // 13 - 4 + 1 = 10.
        frames[j][2] = ((short)(BitStream.readBits(10, data, k, false) - frames[j][0] + 1));
        k += 10;
        frames[j][3] = ((short)(BitStream.readBits(10, data, k, false) - frames[j][1] + 1));
        k += 10;
        frames[j][4] = ((short)BitStream.readBits(10, data, k, true));
        k += 10;
        frames[j][5] = ((short)BitStream.readBits(10, data, k, true));
        k += 10;
        frames[j][6] = ((short)BitStream.toRotation(BitStream.readBits(4, data, k, false)));
        // DirectGraphics draws the whole transformed image, so the region's corner is moved to
        // where it lands after the transform; for a flip across the width, m becomes surface width
        // minus the region's right edge.
        if (frames[j][6] != 0)
        {
          // map the source region into the transformed image's coordinates
          int m = frames[j][0];
          int n = frames[j][1];
          switch (frames[j][6])
          {
          case 90: 
            m = n;
            n = surface.getWidth() - frames[j][0] - frames[j][2];
            break;
          case 8192: 
            m = surface.getWidth() - frames[j][0] - frames[j][2];
            break;
          case 16384: 
            n = surface.getHeight() - frames[j][1] - frames[j][3];
            break;
          case 270: 
            m = surface.getHeight() - frames[j][1] - frames[j][3];
            n = frames[j][0];
            break;
          case 24576: 
            m = surface.getWidth() - frames[j][0] - frames[j][2];
            n = surface.getHeight() - frames[j][1] - frames[j][3];
            break;
          case 8282: 
            m = surface.getHeight() - frames[j][1] - frames[j][3];
            n = surface.getWidth() - frames[j][0] - frames[j][2];
            break;
          case 8462: 
            m = n;
            n = frames[j][0];
          }
          frames[j][0] = ((short)m);
          frames[j][1] = ((short)n);
          // The low nine bits hold the rotation in degrees; 8282 & 0x1FF = 90, so that code also
          // rotates a quarter turn and the region's width and height trade places.
          if (((frames[j][6] & 0x1FF) == 90) || ((frames[j][6] & 0x1FF) == 270))
          {
            short s = frames[j][2];
            frames[j][2] = frames[j][3];
            frames[j][3] = s;
          }
        }
      }
      width = BitStream.readWidth(data);
      height = BitStream.readHeight(data);
    }
    else
    {
      width = surface.getWidth();
      height = surface.getHeight();
    }
    owner = surface;
  }
  
  /**
   * A new sprite drawing the same thing, with the same fields.
   */
  public static Sprite copy(Sprite sprite)
  {
    // Passing null data makes the constructor take the surface size, which is then overwritten.
    // frames, images and sequence end up shared with the source sprite, while pixels is a separate
    // copy, so a later alpha or transform change on one leaves the other's cache alone.
    Sprite copy = new Sprite(sprite.owner, null);
    copy.width = sprite.width;
    copy.height = sprite.height;
    copy.frames = sprite.frames;
    if (sprite.pixels != null)
    {
      copy.pixels = new int[sprite.pixels.length];
      System.arraycopy(sprite.pixels, 0, copy.pixels, 0, copy.pixels.length);
    }
    copy.alpha = sprite.alpha;
    copy.transform = sprite.transform;
    copy.visible = sprite.visible;
    copy.layer = sprite.layer;
    copy.x = sprite.x;
    copy.y = sprite.y;
    copy.frameIndex = sprite.frameIndex;
    copy.flags = sprite.flags;
    copy.images = sprite.images;
    copy.sequence = sprite.sequence;
    return copy;
  }
  
  public final int getWidth()
  {
    return width;
  }
  
  public final int getHeight()
  {
    return height;
  }
  
  public final void setAlphaTransform(int opacity, int t)
  {
    // Opacity is clamped to 0..255, and 0 only hides the sprite, leaving the cache and the stored
    // alpha untouched.
    if (opacity < 0) {
      opacity = 0;
    }
    if (opacity > 255) {
      opacity = 255;
    }
    if (opacity == 0)
    {
      visible = false;
      return;
    }
    visible = true;
    if ((alpha == opacity) && (transform == t)) {
      return;
    }
    alpha = opacity;
    opacity = (opacity & 0xFF) << 24;
    
    int i = 0;
    if (transform != t)
    {
      int changed = t ^ transform;
      // i encodes the step from the old layout to the new one: the low two bits are quarter turns
      // and 0x10 marks a mirror. For example, going from 1 to 3 gives changed 2, j = 2 and i = 2
      // (a half turn), while going from 0 to 0x10 gives i = 16 (a plain mirror).
      int j = (changed & 0x10) != 0 ? t + transform : t - transform;
      i = j & 0x3 | changed & 0x10;
      transform = t;
    }
    int[] source;
    int row;
    int m;
    int n;
    if (pixels == null)
    {
      if (buffer == null) {
        buffer = Image.createImage(176, 208);
      }
      Graphics g = buffer.getGraphics();
      // Only the sprite's own area is cleared and captured; the rest of the shared buffer is left
      // as it was.
      g.setClip(0, 0, width, height);
      // magenta marks transparent pixels
      g.setColor(16711935);
      g.fillRect(0, 0, width, height);
      if (frames == null)
      {
        g.drawImage(owner.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int k = 0; k < frames.length; k++) {
          if (frames[k][6] != 0)
          {
            // The clip limits the full-image transformed draw to this frame's target rectangle.
            g.setClip(frames[k][4], frames[k][5], frames[k][2], frames[k][3]);
            
            dg.drawImage(owner.getImage(), frames[k][4] - frames[k][0], frames[k][5] - frames[k][1], Graphics.TOP | Graphics.LEFT, frames[k][6]);
            
            g.setClip(0, 0, width, height);
          }
          else
          {
            g.drawRegion(owner.getImage(), frames[k][0], frames[k][1], frames[k][2], frames[k][3], frames[k][6], frames[k][4], frames[k][5], Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      pixels = new int[width * height];
      buffer.getRGB(pixels, 0, width, 0, 0, width, height);
      for (int k = 0; k < pixels.length; k++) {
        // Magenta becomes 0, fully transparent, which the alpha passes below then skip.
        if ((pixels[k] & 0xFFFFFF) == 16711935) {
          pixels[k] = 0;
        }
      }
    }
    if (i == 0)
    {
      for (int j = 0; j < pixels.length; j++) {
        // Only pixels with a nonzero alpha get the new alpha, so transparent ones stay at 0.
        if ((pixels[j] & 0xFF000000) != 0) {
          pixels[j] = ((pixels[j] & 0xFFFFFF | opacity));
        }
      }
      return;
    }
    // copy the pixels into the rotated or mirrored layout, applying the alpha
    source = pixels;
    pixels = new int[width * height];
    int j;
    switch (i)
    {
    case 3: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = (width - 1) * height + j;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m -= height;
        }
      }
      break;
    case 1: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = height - j - 1;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m += height;
        }
      }
      break;
    case 17: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = width * height - j - 1;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m -= height;
        }
      }
      break;
    case 19: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = j;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m += height;
        }
      }
      break;
    case 2: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = (height - j) * width - 1;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m--;
        }
      }
      break;
    case 16: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = (j + 1) * width - 1;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m--;
        }
      }
      break;
    case 18: 
      for (j = 0; j < height; j++)
      {
        row = j * width;
        m = (height - j - 1) * width;
        n = 0;
        for (int k = 0; k < width; k++)
        {
          pixels[m] = source[(row + n)];
          if ((pixels[m] & 0xFF000000) != 0) {
            pixels[m] = (pixels[m] & 0xFFFFFF | opacity);
          }
          n++;
          m++;
        }
      }
      break;
    }
    // The four layouts built with row length height leave the array transposed, so width and
    // height are swapped to match it.
    if ((i == 1) || (i == 17) || (i == 3) || (i == 19))
    {
      int l = height;
      height = width;
      width = l;
    }
  }
  
  protected final void paint(Graphics g, int x, int y, int opacity, int t)
  {
    // This may build or rebuild pixels, which decides which of the two drawing paths below runs.
    setAlphaTransform(opacity, t);
    if (!visible) {
      return;
    }
    if (pixels == null)
    {
      if (frames != null)
      {
        int x1 = g.getTranslateX();
        int y1 = g.getTranslateY();
        
        // The translation is removed so the saved clip and the frame clips are all in absolute
        // coordinates; x1 and y1 are added back into every position and the translation is
        // restored at the end.
        g.translate(-x1, -y1);
        if (clipRect == null)
        {
          clipRect = new Rect(0, 0, 0, 0);
          tempRect = new Rect(0, 0, 0, 0);
        }
        clipRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < frames.length; i++) {
          if (frames[i][6] != 0)
          {
            int curClipX = x1 + x + frames[i][4];
            int curClipY = y1 + y + frames[i][5];
            tempRect.set(curClipX, curClipY, frames[i][2], frames[i][3]);
            
            // Intersecting with the saved clip keeps a frame from drawing outside the caller's
            // clip area.
            Rect.intersect(tempRect, tempRect, clipRect);
            g.setClip(tempRect.x, tempRect.y, tempRect.width, tempRect.height);
            
            dg.drawImage(owner.getImage(), curClipX - frames[i][0], curClipY - frames[i][1], Graphics.TOP | Graphics.LEFT, frames[i][6]);
            
            g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
          }
          else
          {
            g.drawRegion(owner.getImage(), frames[i][0], frames[i][1], frames[i][2], frames[i][3], 0, x1 + x + frames[i][4], y1 + y + frames[i][5], Graphics.TOP | Graphics.LEFT);
          }
        }
        g.translate(x1, y1);
      }
      else
      {
        g.drawImage(owner.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      int startW = 0;
      int drawnW = width;
      int drawnH = height;
      // drawRGB starts at offset startW in the array. Negative positions are cut off by moving
      // that offset; for x = -3 and width 10, drawing starts at column 3 with 7 columns, and for y
      // = -2, two full rows (2*width) are skipped.
      if (x < 0)
      {
        drawnW = width + x;
        if (drawnW <= 0) {
          return;
        }
        startW = -x;
        x = 0;
      }
      if (y < 0)
      {
        drawnH = height + y;
        if (drawnH <= 0) {
          return;
        }
        startW += -y * width;
        y = 0;
      }
      g.drawRGB(pixels, startW, width, x, y, drawnW, drawnH, true);
    }
  }
}
