/*
 * Draws a loading overlay, an eight-dot spinner with a caption, on top of the screen that was
 * showing before it, and holds static helpers used across the program. The helpers cover localized
 * text lookup with %U and %K placeholder substitution, word wrapping that may break CJK and
 * full-width text at any character, fixed-point trigonometry, square root and an atan2 in degrees,
 * colour blending, and reading a packed resource archive. show() installs the one static instance,
 * tick() advances its spinner at most every 100 ms and asks the canvas to repaint, and hide()
 * drops it. initSineTable must run before sin or cos, loadText before any text lookup, and loadPak
 * before loadResource or openStream, which read fileNames without a null check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen
{
  /**
   * Shared canvas; tick() repaints through it and key placeholders read key labels from it, so it
   * must be set before either runs.
   */
  public static MainCanvas canvas = null;
  public int screenWidth = 240;
  public int screenHeight = 320;
  /**
   * Computed from the field initialisers when the object is built, so later changes to screenWidth
   * or screenHeight do not move these centres.
   */
  public int centerX = this.screenWidth >> 1;
  public int centerY = this.screenHeight >> 1;
  /**
   * paint draws nothing unless this is true; show() sets it.
   */
  public boolean active;
  /**
   * Non-null only between show() and hide(); tick() does nothing while it is null.
   */
  public static Screen instance = null;
  /**
   * Painted under the spinner; hide() leaves it in place.
   */
  public static Screen previous = null;
  /**
   * Spinner phase, kept in 0..7 by tick().
   */
  public int spinnerStep;
  /**
   * Time in milliseconds of the last spinner step; it starts at 0, so the first tick() always
   * steps.
   */
  public static long lastTickTime;
  public static String[] texts;
  /**
   * Filled by initSineTable with one value per degree, scaled so that 1024 stands for 1.0.
   */
  public static short[] sineTable = null;
  public static int angleMask = 0;
  public static int fullCircle = 360;
  /**
   * halfCircle, quarterCircle and eighthCircle stay 0 until initSineTable derives them from
   * fullCircle.
   */
  public static int halfCircle = 0;
  public static int quarterCircle = 0;
  public static int eighthCircle = 0;

  // angle lookup indexed by the tenths of |x| and |y| in |x| + |y|
  private static final byte[] atanTable = { 45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 
		  22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 
		  27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 
		  31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 
		  77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45 };

  /**
   * One byte array per archive entry, parallel to fileNames.
   */
  public static byte[][] fileData;
  /**
   * Null until loadPak runs; once set it also stops loadPak from reading the archive again.
   */
  public static String[] fileNames;

  public void onShow()
  {
  }

  public void onFocus(boolean focused)
  {
  }

  public void onKeyPressed(int keyCode, int action)
  {
  }

  public void onUpdate() throws Exception
  {
  }

  public void paint(Graphics graphics)
  {
    String label;
    int radius;
    if (this.active) {
      if (previous != null)
        previous.paint(graphics);
      else {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

      // The caption is text entry 63, upper-cased.
      label = getText(63).toUpperCase();
      int angleStep = 360 / 8;
      int angle = 0;
      // For a 240x320 screen the ring radius is 240 / 12 = 20 and each dot's radius is 20 / 3 = 6.
      radius = Math.min(this.screenWidth, this.screenHeight) / 12;
      int dotRadius = radius / 3;
      int spinnerX = this.screenWidth / 2;
      // Lifts the ring centre so the ring, the dots and one small text line all fit above the
      // bottom edge: 320 - 20 - 12 - lineHeight.
      int spinnerY = this.screenHeight - radius - (dotRadius << 1) - MainCanvas.smallLineHeight;
      for (int dot = 0; dot < 8; dot++) {
        // Gives (dot - spinnerStep) mod 8, so the colour pattern moves one dot per step. For
        // example, at step 3 dot 5 gets 5 + 5 - 8 = 2, and dot 3 gets shade 0, which is exactly
        // the first colour.
        int shade = dot + (8 - this.spinnerStep);
        if (shade >= 8)
          shade -= 8;
        // shade never reaches 8, so no dot is drawn in exactly the second colour.
        graphics.setColor(blendColor(5263440, 16777215, shade, 8));
        // sin and cos are scaled by 1024, so ">> 10" turns them back into pixels. At angle 0, sin
        // is 0 and cos is close to full scale, so the first dot sits one radius straight above the
        // centre. Subtracting dotRadius turns the dot centre into the corner of its bounding box.
        graphics.fillArc(spinnerX - (radius * sin(angle) >> 10) - dotRadius, spinnerY - (radius * cos(angle) >> 10) - dotRadius, dotRadius << 1, dotRadius << 1, 0, 360);
        angle += angleStep;
      }
      graphics.setColor(16777215);
      graphics.setFont(MainCanvas.smallFont);
      MainCanvas.drawTextAtBaseline(graphics, label, this.screenWidth / 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  public void handleAction(DialogMenu menu, int index, String text, byte type) throws Exception
  {
  }

  /**
   * Clears the area and draws a bar one small text line tall at mid-height, e.g. barY = (320 - 16)
   * / 2 = 152 for a 16-pixel line. The bar shows text 118 with the left soft key when
   * MainCanvas.fatalError is set, otherwise text 69.
   */
  public static void paintPauseScreen(Graphics graphics, int width, int height)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    int barY = (height - MainCanvas.smallLineHeight) / 2;
    graphics.setFont(MainCanvas.smallFont);
    graphics.setColor(3924991);
    graphics.fillRect(0, barY, width, MainCanvas.smallLineHeight);
    graphics.setColor(0);
    if (MainCanvas.fatalError) {
      MainCanvas.drawTextAtBaseline(graphics, getText(118), width / 2, barY + MainCanvas.smallLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      DialogMenu.drawSoftKey(graphics, MainCanvas.leftSoftKey, 1, width, height);
    } else {
      MainCanvas.drawTextAtBaseline(graphics, getText(69), width / 2, barY + MainCanvas.smallLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Replaces any current instance instead of stacking onto it; the previous screen is kept
   * statically so paint can draw it underneath.
   */
  public static Screen show(Screen previousScreen)
  {
    previous = previousScreen;
    instance = new Screen();
    instance.active = true;
    return instance; }

  public static void hide() {
    instance = null; }

  /**
   * Limits spinner steps to one per 100 ms however often it is called, cycling spinnerStep through
   * 0..7.
   */
  public static void tick() {
    if (instance != null) {
      long now = System.currentTimeMillis();
      if (now - lastTickTime >= 100L) {
        instance.spinnerStep = ((instance.spinnerStep + 1) % 8);
        canvas.requestRepaint();
        lastTickTime = now;
      }
    }
  }

  /**
   * Greedy wrapper that returns the lines of text that fit maxWidth in font and honours '\n'.
   * Empty input gives one empty line. The outer loop builds one line from lineStart. The inner
   * loop grows it one break unit at a time, taken from findBreak, until the trimmed line
   * overflows, a newline is reached or the text ends.
   */
  public static String[] wrapText(String text, int maxWidth, Font font) {
    if (text.length() == 0) {
      return new String[] { new String() };
    }
    Vector lines = new Vector();

    int lineStart = 0;
    int end = 0;
    int length = text.length();
    String line = null;
    do
    {
      // Next newline at or after the current position, found afresh for each line.
      int newline = text.indexOf('\n', end);
      do
      {
        int wordStart = end;
        // Kept so that an overflowing unit can be dropped and the line rolled back to what already
        // fitted.
        String previousLine = line;
        end = findBreak(text, end);
        // A newline inside the next unit ends the line there instead.
        if ((newline > -1) && (newline < end)) {
          end = newline;
        }
        // trim removes the trailing space that findBreak includes in a unit, and any leading
        // spaces left from the previous line.
        line = text.substring(lineStart, end).trim();
        if (font.stringWidth(line) > maxWidth)
        {
          if (wordStart == lineStart) {
            // a single word is too wide: cut it at the widest fitting length
            int cut = line.length() - 1;

            // Shortens the word one character at a time. If not even one character fits, cut
            // reaches 0 and the whole word stays on this line, so every line still moves forward.
            while (cut > 0) {
              String part = line.substring(0, cut);
              if (font.stringWidth(part) <= maxWidth) {
                end = wordStart + cut;
                line = part;
                break;
              }
              cut--;
            }

          }
          else
          {
            // Rewinds to the start of the overflowing unit so that it begins the next line.
            end = wordStart;
            line = previousLine;
          }
          break;
        }
        // Skips past the newline itself, so "a\n\nb" gives the lines "a", "" and "b".
        if (end == newline) {
          end++;
          break;
        }
      }while (end < length);

      lines.addElement(line);
      lineStart = end;
    }while (lineStart < length);

    String[] result = new String[lines.size()];
    lines.copyInto(result);

    return result;
  }

  /**
   * Returns the end of the break unit that starts at start. A wide character is a unit by itself;
   * any other run extends through the next space, or to the end of the text, and is cut short just
   * before any wide character.
   */
  private static int findBreak(String text, int start) {
    if (isWideChar(text.charAt(start))) {
      return start + 1;
    }

    int end = 0;
    int space;
    while ((space = text.indexOf(' ', start)) == 0)
      start++;
    end = space;
    if (end == -1)
      end = text.length();
    else {
      // The space belongs to this unit, so the next unit starts after it.
      end++;
    }

    // Example: "ab漢 c" from 0 finds the space at 3 and sets end to 4, but the wide character at 2
    // ends the unit there, giving "ab".
    for (int pos = start + 1; pos < end; pos++) {
      if (isWideChar(text.charAt(pos))) {
        return pos;
      }
    }
    return end;
  }

  // CJK, compatibility ideograph and full-width ranges may break anywhere
  private static boolean isWideChar(int ch)
  {
    return ((ch >= 11904) && (ch < 44032)) || ((ch >= 63744) && (ch < 64256)) || ((ch >= 65280) && (ch < 65504));
  }

  /**
   * The resource holds an int count followed by that many modified-UTF strings read with readUTF;
   * returns the count.
   */
  public static int loadText(String path) throws Exception {
    InputStream in = GameMidlet.instance.getClass().getResourceAsStream(path);
    DataInputStream data = new DataInputStream(in);
    texts = new String[data.readInt()];
    for (int index = 0; index < texts.length; index++) {
      String text = data.readUTF();
      texts[index] = text;
      System.out.println("update_text[" + index + "] = " + texts[index]);
    }

    // Entry 12 is always replaced after loading, so the resource must hold at least 13 strings or
    // this assignment throws.
    texts[12] = "客服电话：12345678\n\n客服邮箱：support@publisher.example";
    data.close();
    return texts.length;
  }

  public static String getText(int index) {
    return getTextFormatted(index, false);
  }

  /**
   * An index past the end returns "?: " followed by the index instead of throwing. With withKeys,
   * %K5 becomes text 26 filled with a key label, %K0, %K7 and %K9 become quoted key labels, and
   * %KM becomes text 23 filled with four key labels.
   */
  public static String getTextFormatted(int index, boolean withKeys) {
    if (index < texts.length) {
      String text = texts[index];
      if (withKeys) {
        text = replace(text, "%K5", formatTextArg(26, canvas.getKeyLabel(16)), true);
        text = replace(text, "%K0", "'" + canvas.getKeyLabel(32) + "'", true);
        text = replace(text, "%K7", "'" + canvas.getKeyLabel(256) + "'", true);
        text = replace(text, "%K9", "'" + canvas.getKeyLabel(512) + "'", true);
        if (text.indexOf("%KM") != -1) {
          StringBuffer buffer = new StringBuffer();
          buffer.append(formatTextArgs(23, new String[] { canvas.getKeyLabel(1), canvas.getKeyLabel(2), canvas.getKeyLabel(4), canvas.getKeyLabel(8) }));
          text = replace(text, "%KM", buffer.toString(), true);
        }
      }
      return text;
    }

    return "?: " + index;
  }

  /**
   * Each argument replaces the first %U still left, so "%U-%U" with {"a", "b"} gives "a-b". Extra
   * arguments are ignored and extra %U markers stay in the text.
   */
  public static String formatTextArgs(int index, String[] args) {
    String text = new String(getText(index));
    for (int arg = 0; arg < args.length; arg++)
      text = replace(text, "%U", args[arg], false);
    return text;
  }

  public static String formatTextArg(int index, String arg) {
    return replace(getText(index), "%U", arg, false);
  }

  /**
   * Each search starts again at the beginning of the result. With all set, replacing continues
   * while the target still appears anywhere, including inside text that was just inserted.
   */
  public static String replace(String source, String target, String replacement, boolean all) {
    String result = source;
    while (true) {
      int pos;
      if ((pos = result.indexOf(target)) != -1) {
        result = result.substring(0, pos) + replacement + result.substring(pos + target.length());
        if (!all) break; continue;
      }
      break;
    }
    return result;
  }

  // fixed-point sine table scaled by 1024, one entry per degree
  public static void initSineTable()
  {
    int scale = 1024;
    halfCircle = fullCircle >> 1;
    quarterCircle = halfCircle >> 1;
    eighthCircle = quarterCircle >> 1;
    angleMask = fullCircle - 1;
    sineTable = new short[fullCircle];
    // Steps per radian as an integer: 360 * 10000 / 2 / 31415 = 57.
    int stepsPerRadian = fullCircle * 10000 / 2 / 31415;
    // Walks a rotation one degree per step, with sine and cosine held at 57 times the table scale
    // to keep precision. The first steps store 0, then 1024 / 57 = 17 for one degree.
    int cosine = scale * stepsPerRadian;
    int sine = 0;
    // Fills 0..90 inclusive; the rest of the circle is mirrored from these 91 values.
    for (int angle = 0; angle <= quarterCircle; angle++) {
      int value = sine / stepsPerRadian;
      sineTable[angle] = ((short)value);
      cosine -= value;
      sine += cosine / stepsPerRadian;
    }

    // sin(180 - a) = sin(a) fills 91..180; index 180 copies index 0.
    for (int angle = 1; angle <= quarterCircle; angle++)
      sineTable[(angle + quarterCircle)] = sineTable[(quarterCircle - angle)];
    // sin(180 + a) = -sin(a) fills 181..359.
    for (int angle = 1; angle < halfCircle; angle++)
      sineTable[(angle + halfCircle)] = ((short)-sineTable[angle]);
  }

  /**
   * Takes angles from -360 upward; a value below -360 stays negative after one wrap and gives a
   * negative index.
   */
  public static short sin(int angle)
  {
    if (angle < 0)
      angle += 360;
    int index = angle % 360;
    return sineTable[index];
  }

  public static short cos(int angle) {
    if (angle < 0)
      angle += 360;
    // Cosine is the sine a quarter turn later, e.g. cos(300) reads sineTable[30].
    int index = (angle + quarterCircle) % 360;
    return sineTable[index];
  }

  /**
   * Treats divisor as a fixed-point number with 10 fraction bits and divides by its integer part.
   * When that part is 0, i.e. a divisor of 0..1023, it returns dividend unchanged instead of
   * dividing by zero.
   */
  public static long safeDivide(long dividend, long divisor)
  {
    if (divisor >> 10 == 0L)
      return dividend;
    return dividend / (divisor >> 10);
  }

  /**
   * Fixed-point square root with 10 fraction bits, using eight Newton steps of (root + value /
   * (root >> 10)) >> 1. For value 4096 (4.0) the steps go 2560, 2304, 2176, 2112, 2080, 2064,
   * 2056, 2052, ending at 2050, about 2.0.
   */
  public static long sqrt(long value)
  {
    long root = value + 1024L >> 1;

    for (int iteration = 0; iteration < 8; iteration++)
      root = root + safeDivide(value, root) >> 1;

    return root;
  }

  /**
   * Returns degrees measured clockwise from the negative y axis: -y gives 0, +x gives 90, +y gives
   * 180 and -x gives 270. The zero vector falls into the dx == 0 case and gives 180.
   */
  public static int atan2Degrees(int dx, int dy)
  {
    int yNegative = (dy >= 0) ? 0 : 1;
    int xNegative = (dx >= 0) ? 0 : 1;

    if (dx == 0) {
      return dy < 0 ? 0 : 180;
    }
    if (dy == 0) {
      return dx < 0 ? 270 : 90;
    }
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    int sum = absX + absY;
    // With both components non-zero, each share is 0..9, so the table index stays in 0..99. For dx
    // 3 and dy -1 the shares are 7 and 2, giving index 72.
    int xPart = absX * 10 / sum;
    int yPart = absY * 10 / sum;

    // Each quadrant adds its base angle and swaps the roles of the two shares in the table index.
    if ((xNegative == 0) && (yNegative != 0))
      return atanTable[(xPart * 10 + yPart)];
    if ((xNegative == 0) && (yNegative == 0))
      return 90 + atanTable[(yPart * 10 + xPart)];
    if ((xNegative != 0) && (yNegative == 0))
      return 180 + atanTable[(xPart * 10 + yPart)];
    if ((xNegative != 0) && (yNegative != 0)) {
      return 270 + atanTable[(yPart * 10 + xPart)];
    }
    return -1;
  }

  /**
   * Moves each 8-bit channel the fraction step / steps of the way from one colour to the other.
   * For example, blue going from 0 to 255 at step 2 of 8 becomes 255 * 2 / 8 = 63.
   */
  public static int blendColor(int from, int to, int step, int steps) {
    if (step == 0)
      return from;
    if (step == steps) {
      return to;
    }
    int red = from & 0xFF0000;
    int green = from & 0xFF00;
    int blue = from & 0xFF;
    return (((to & 0xFF0000) - red) * step / steps & 0xFF0000) + red | (((to & 0xFF00) - green) * step / steps & 0xFF00) + green | ((to & 0xFF) - blue) * step / steps + blue;
  }

  public static void loadPak()
    throws Exception
  {
    if (fileNames != null)
      return;
    fileNames = null;

    // The archive starts with a short directory offset and a short entry count, then lists each
    // entry's name, offset and length. The entry contents follow in directory order, and the whole
    // archive is kept in memory.
    InputStream in = GameMidlet.instance.getClass().getResourceAsStream("/1.pak");
    DataInputStream data = new DataInputStream(in);
    short dirOffset = data.readShort();
    System.out.println("dirOffset=" + dirOffset);
    short fileCount = data.readShort();
    System.out.println("numFiles=" + fileCount);

    fileNames = new String[fileCount];
    int[] offsets = new int[fileCount];
    int[] lengths = new int[fileCount];

    for (int index = 0; index < fileCount; index++) {
      fileNames[index] = data.readUTF();
      System.out.println("fileList[index]=" + index + "__" + fileNames[index]);
      offsets[index] = (data.readInt() + dirOffset);
      lengths[index] = data.readInt();
    }

    // file contents follow the directory in order; the offsets are not used for seeking
    fileData = new byte[fileNames.length][];
    for (int index = 0; index < fileNames.length; index++)
    {
      System.out.println("file i=" + index + " :  " + "length=" + lengths[index]);
      fileData[index] = new byte[lengths[index]];
      // readFully throws EOFException if the archive ends before an entry's declared length.
      data.readFully(fileData[index]);
    }
    data.close();
  }

  /**
   * Looks for an exact name match in the archive and returns the stored array itself, so changes
   * made by a caller show up in later lookups. Otherwise it reads "/" + name from the jar one byte
   * at a time.
   */
  public static byte[] loadResource(String name) throws Exception {
    for (int index = 0; index < fileNames.length; index++)
      if (name.equals(fileNames[index])) {
        return fileData[index];
      }
    DataInputStream data = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + name));
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int value;
    while ((value = data.read()) != -1)
      buffer.write(value);
    data.close();
    return buffer.toByteArray();
  }

  /**
   * Same lookup as loadResource, but wraps an archive entry in a fresh stream. The jar fallback
   * returns null when there is no such resource.
   */
  public static InputStream openStream(String name)
    throws Exception
  {
    for (int index = 0; index < fileNames.length; index++)
      if (name.equals(fileNames[index])) {
        return new ByteArrayInputStream(fileData[index]);
      }
    return GameMidlet.instance.getClass().getResourceAsStream("/" + name);
  }
}
