/*
 * Animates sprites described by a ".sprite" byte stream from Screen.openStream, with one or more
 * image variants (image types) for every frame. Each descriptor lists how frames are cut from
 * sheet images and transformed, optional frame sequences (a set can hold eight direction
 * variants), per-frame attachment points and per-frame collision boxes. An instance keeps a
 * position, a current sequence of frame numbers and an index into that sequence; the paint methods
 * map that index to a frame and draw frames[imageType][frame]. Text sprites skip images and draw a
 * string through MainCanvas instead, and the copy constructor shares all arrays with its source.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  /**
   * Indexed [imageType][frame]; paint falls back to type 0 when it is asked for a type that does
   * not exist.
   */
  public ImageSprite[][] frames;
  /**
   * Frame numbers in play order; frameIndex indexes this array, not frames.
   */
  public byte[] sequence;
  public int frameIndex = 0;
  public int x = 0;
  public int y = 0;
  private boolean visible = true;
  public int width;
  public int height;
  /**
   * Per frame: left and top offsets from x and y, then width and height; read by collidesWith.
   */
  public byte[][] boxes;
  /**
   * Indexed [set][variant][position]; a set with eight variants holds one sequence per direction.
   */
  public byte[][][] frameSets;
  /**
   * The set that setDirection picks its variants from.
   */
  public int sequenceIndex = 0;
  /**
   * Indexed [flagSet][frame]: an x offset, a y offset and alignment bits, read by
   * getAlignedOffset.
   */
  public byte[][][] frameFlags;
  /**
   * When non-null, paint draws this string and ignores the frame images.
   */
  public String text;
  public int charSet;

  public Sprite(String name)
    throws Exception
  {
    load(name, 0);
  }

  private void load(String name, int mode)
    throws Exception
  {
    InputStream in = Screen.openStream(name + ".sprite");
    // The header is four single unsigned bytes: image types minus one, frame count, frame width
    // and frame height.
    int imageTypes = in.read() + 1;
    int frameCount = in.read();
    this.width = in.read();
    this.height = in.read();
    // The descriptor's width and height are overridden for "ui2" and "char_panel"; the second
    // check compares the name without its extension.
    if ("ui2.sprite".equals(name + ".sprite")) {
      this.height = 23;
      this.width = 165;
      System.out.println("dev : ui2 width" + this.width);
    }
    if ("char_panel".equals(name)) {
      this.height = 24;
      this.width = 165;
    }
    this.frames = new ImageSprite[imageTypes][frameCount];
    ImageSprite[][] cells = new ImageSprite[imageTypes][frameCount];
    try {
      ImageSprite[] sheets = new ImageSprite[imageTypes];
      for (int type = 0; type < imageTypes; type++) {
        System.out.println("color=" + type);
        System.out.println("numImageTypes=" + imageTypes);
        sheets[type] = new ImageSprite(name, type);
      }
      // Sheet 0 sets the grid for every image type. A 330x46 sheet with 165x23 cells gives 2
      // columns and 2 rows, numbered 0..3 row by row.
      int columns = sheets[0].getWidth() / this.width;
      int rows = sheets[0].getHeight() / this.height;
      int cell = 0;
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++) {
          for (int type = 0; type < imageTypes; type++) {
            cells[type][cell] = new ImageSprite(sheets[type], column, row, this.width, this.height);
          }
          cell++;
        }
      }
    }
    catch (Exception sheetException)
    {
      // If any sheet fails to load, one image file per frame named name_frame is tried instead.
      sheetException.printStackTrace();
      // fall back to one image file per frame
      try {
        for (int frame = 0; frame < frameCount; frame++)
          for (int type = 0; type < imageTypes; type++)
            cells[type][frame] = new ImageSprite(name + "_" + frame, type);
      }
      catch (Exception  fileException) {
        fileException.printStackTrace();
      }
    }
    // Each frame reads two bytes, a cell index and a transform, so several frames can reuse one
    // cell with different transforms.
    for (int frame = 0; frame < frameCount; frame++) {
      int cellIndex = in.read();
      int transform = in.read();
      for (int type = 0; type < imageTypes; type++)
        this.frames[type][frame] = new ImageSprite(cells[type][cellIndex], transform);
    }
    // Zero leaves the frames as they are; any other value is passed to each frame together with
    // the sprite size.
    int frameAnchor = in.read();
    if (frameAnchor > 0) {
      for (int frame = 0; frame < frameCount; frame++)
        for (int type = 0; type < imageTypes; type++)
          this.frames[type][frame].setAnchor(frameAnchor, this.width, this.height);
    }
    int setCount = in.read();
    if (setCount > 0) {
      this.frameSets = new byte[setCount][][];
      for (int set = 0; set < setCount; set++) {
        int setLength = 0;
        // Each set reads a direction byte, a length byte, and then variants times length frame
        // numbers.
        int directions = in.read();
        setLength = in.read();
        // 0 means a single sequence, 1 means eight directions
        int variants = 1;
        if (directions == 1)
          variants = 8;
        else if (directions != 0)
          variants = directions;
        this.frameSets[set] = new byte[variants][setLength];
        for (int variant = 0; variant < variants; variant++)
          for (int pos = 0; pos < setLength; pos++)
            this.frameSets[set][variant][pos] = (byte)in.read();
      }
    }
    // Each flag set holds three bytes per frame.
    int flagSetCount = in.read();
    if (flagSetCount > 0) {
      this.frameFlags = new byte[flagSetCount][frameCount][3];
      for (int flagSet = 0; flagSet < flagSetCount; flagSet++)
        for (int frame = 0; frame < frameCount; frame++) {
          this.frameFlags[flagSet][frame][0] = (byte)in.read();
          this.frameFlags[flagSet][frame][1] = (byte)in.read();
          this.frameFlags[flagSet][frame][2] = (byte)in.read();
        }
    }
    // collision boxes are optional; the first byte was already read to detect them
    int pending = in.read();
    // A -1 means the stream has ended, so boxes stays null and collisions use the full size.
    if (pending != -1) {
      this.boxes = new byte[frameCount][4];
      for (int frame = 0; frame < frameCount; frame++)
        for (int side = 0; side < 4; side++)
          if (pending != -1) {
            this.boxes[frame][side] = (byte)pending;
            pending = -1;
          } else {
            this.boxes[frame][side] = (byte)in.read();
          }
    }
    in.close();
    // Without sets, the frames play in order 0..frameCount-1 as a single set, so setFrameSet(0)
    // and the sequence lookups still work.
    if (this.frameSets != null) {
      this.sequence = this.frameSets[0][0];
    } else {
      this.frameSets = new byte[1][1][];
      this.sequence = new byte[frameCount];
      for (int frame = 0; frame < frameCount; frame++)
        this.sequence[frame] = (byte)frame;
      this.frameSets[0][0] = this.sequence;
    }
  }

  /**
   * Cuts the sheet into a row-major grid with a single image type and no boxes or flags.
   */
  public Sprite(ImageSprite sheet, int frameWidth, int frameHeight)
  {
    int columns = sheet.getWidth() / frameWidth;
    int rows = sheet.getHeight() / frameHeight;
    int count = columns * rows;
    this.frames = new ImageSprite[1][count];
    for (int row = 0; row < rows; row++)
      for (int column = 0; column < columns; column++)
        this.frames[0][(row * columns + column)] = new ImageSprite(sheet, column, row, frameWidth, frameHeight);
    this.width = frameWidth;
    this.height = frameHeight;
    // frameSets is still null at this point, so the else branch always builds the in-order
    // sequence.
    if (this.frameSets != null) {
      this.sequence = this.frameSets[0][0];
    } else {
      this.frameSets = new byte[1][1][];
      this.sequence = new byte[count];
      for (int frame = 0; frame < count; frame++)
        this.sequence[frame] = (byte)frame;
      this.frameSets[0][0] = this.sequence;
    }
  }

  /**
   * Copies references, not arrays, so both sprites share frames, sequences, boxes and flags; only
   * position and state fields are separate.
   */
  public Sprite(Sprite source) {
    this.frames = source.frames;
    this.sequence = source.sequence;
    this.boxes = source.boxes;
    this.frameIndex = source.frameIndex;
    this.x = source.x;
    this.y = source.y;
    this.visible = source.visible;
    this.width = source.width;
    this.height = source.height;
    this.frameSets = source.frameSets;
    this.frameFlags = source.frameFlags;
    this.sequenceIndex = source.sequenceIndex;
    this.text = source.text;
    this.charSet = source.charSet;
  }

  /**
   * Leaves frames and sequence null; createTextSprite fills in the sequence.
   */
  public Sprite(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  /**
   * Returns the x and y at which to place other relative to this sprite. Without a usable flag set
   * it centres other, e.g. a 10x20 sprite on a 40x40 one gives (15, 10). Otherwise it reads the
   * current frame's attachment point.
   */
  public byte[] getAlignedOffset(int flagSet, Sprite other) {
    byte[] offset = new byte[2];
    if ((flagSet == -1) || (this.frameFlags == null) || (flagSet >= this.frameFlags.length)) {
      offset[0] = (byte)((getWidth() - other.getWidth()) / 2);
      offset[1] = (byte)((getHeight() - other.getHeight()) / 2);
      return offset;
    }
    byte frame = this.sequence[this.frameIndex];
    offset[0] = this.frameFlags[flagSet][frame][0];
    offset[1] = this.frameFlags[flagSet][frame][1];
    byte flags = this.frameFlags[flagSet][frame][2];
    // The bits match the Graphics anchors BOTTOM (0x20), VCENTER (0x2), RIGHT (0x8) and HCENTER
    // (0x1). BOTTOM takes precedence over VCENTER, and RIGHT over HCENTER. Results are stored as
    // bytes.
    if ((flags & 0x20) != 0)
      offset[1] = (byte)(offset[1] - other.getHeight());
    else if ((flags & 0x2) != 0)
      offset[1] = (byte)(offset[1] - other.getHeight() / 2);
    if ((flags & 0x8) != 0)
      offset[0] = (byte)(offset[0] - other.getWidth());
    else if ((flags & 0x1) != 0)
      offset[0] = (byte)(offset[0] - other.getWidth() / 2);
    return offset;
  }

  /**
   * Tests whether two axis-aligned rectangles overlap, each taken from its box for the current
   * frame, or from the full size when useBounds is set or it has no boxes.
   */
  public boolean collidesWith(Sprite other, boolean useBounds)
  {
    int left = this.x;
    int top = this.y;
    int right = this.x;
    int bottom = this.y;
    if ((useBounds) || (this.boxes == null)) {
      right += getWidth();
      bottom += getHeight();
    } else {
      byte frame = this.sequence[this.frameIndex];
      left += this.boxes[frame][0];
      top += this.boxes[frame][1];
      right = (left + this.boxes[frame][2]);
      bottom = (top + this.boxes[frame][3]);
    }
    int otherLeft = other.x;
    int otherTop = other.y;
    int otherRight = other.x;
    int otherBottom = other.y;
    if ((useBounds) || (other.boxes == null)) {
      otherRight += other.getWidth();
      otherBottom += other.getHeight();
    } else {
      byte otherFrame = other.sequence[other.frameIndex];
      otherLeft += other.boxes[otherFrame][0];
      otherTop += other.boxes[otherFrame][1];
      otherRight = (otherLeft + other.boxes[otherFrame][2]);
      otherBottom = (otherTop + other.boxes[otherFrame][3]);
    }
    // Strict comparisons mean touching edges do not collide: a 10-wide sprite at x 0 and another
    // at x 10 give 10 > 10, which is false.
    return (top < otherBottom) && (bottom > otherTop) && (left < otherRight) && (right > otherLeft);
  }

  public int getFrameIndex() {
    return this.frameIndex;
  }

  public int getFrameCount() {
    return this.sequence.length;
  }

  public int getX() {
    return this.x;
  }

  public int getY() {
    return this.y;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  /**
   * Indices at or past the sequence length are ignored.
   */
  public void setFrameIndex(int index) {
    if (index < this.sequence.length)
      this.frameIndex = (byte)index;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Takes a centre point; x and y hold the top-left corner, so a 20-wide sprite centred at 100
   * gets x = 90.
   */
  public void setPosition(int centerX, int centerY) {
    this.x = (centerX - (this.width >> 1));
    this.y = (centerY - (this.height >> 1));
  }

  public void nextFrame() {
    this.frameIndex += 1;
    if (this.frameIndex >= this.sequence.length)
      this.frameIndex = 0;
  }

  /**
   * Resets the index so that it cannot point past the end of a shorter sequence.
   */
  public void setSequence(byte[] sequence) {
    this.sequence = sequence;
    this.frameIndex = 0;
  }

  /**
   * Always starts the set's first variant; out-of-range sets are ignored.
   */
  public void setFrameSet(int set) {
    if ((this.frameSets != null) && (set < this.frameSets.length)) {
      setSequence(this.frameSets[set][0]);
      this.sequenceIndex = set;
    }
  }

  /**
   * Only sets with at least eight variants respond. The angle is rounded to the nearest sector:
   * with 8 variants, angle 100 gives (100 + 22) / 45 = 2, and 350 wraps to 0. frameIndex is kept,
   * so every variant needs at least as many frames. A negative sum makes % return a negative
   * index.
   */
  public void setDirection(int angle)
  {
    int directions = this.frameSets[this.sequenceIndex].length;
    if ((this.frameIndex == -1) || (directions < 8))
      return;
    int sector = 360 / directions;
    int direction = (angle + (sector >> 1)) / sector % directions;
    this.sequence = this.frameSets[this.sequenceIndex][direction];
  }

  /**
   * frame is a frame number into frames, not a position in the sequence; the offsets are added to
   * the sprite's own position.
   */
  public void paint(Graphics graphics, int imageType, int frame, int offsetX, int offsetY, int anchorFlags) {
    if (this.visible) {
      offsetX += this.x;
      offsetY += this.y;
      if (this.text != null)
        MainCanvas.drawAligned(graphics, this.text, offsetX, offsetY, this.charSet, anchorFlags);
      else if (imageType > this.frames.length - 1)
        this.frames[0][frame].drawWithAnchor(graphics, offsetX, offsetY, anchorFlags);
      else
        this.frames[imageType][frame].drawWithAnchor(graphics, offsetX, offsetY, anchorFlags);
    }
  }

  public void paintSequence(Graphics graphics, int imageType, int offsetX, int offsetY, int anchorFlags) {
    // Maps the current sequence position to its frame number before drawing.
    paint(graphics, imageType, this.sequence[this.frameIndex], offsetX, offsetY, anchorFlags);
  }

  public void paintAt(Graphics graphics, int offsetX, int offsetY) {
    paint(graphics, 0, this.sequence[this.frameIndex], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Sizes the sprite from MainCanvas text metrics and gives it a one-frame sequence so
   * getFrameCount and the sequence lookups work. frames stays null, so drawing depends on the text
   * branch in paint.
   */
  public static Sprite createTextSprite(String text, byte charSet) {
    int textWidth = MainCanvas.textWidth(charSet, text);
    int textHeight = MainCanvas.charSetHeight(charSet);
    Sprite sprite = new Sprite(textWidth, textHeight);
    sprite.charSet = charSet;
    sprite.text = text;
    sprite.frameSets = new byte[1][1][1];
    sprite.sequence = sprite.frameSets[0][0];
    return sprite;
  }
}
