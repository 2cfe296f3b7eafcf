/*
 * Loads PNG images into a static cache shared by all sprites and wraps them as drawable sprites. A
 * sprite is either a whole image or a rectangular frame cut from another sprite's image. Frames
 * are marked as regions and draw by clipping the full image to the frame rectangle, while whole
 * images draw straight through with an anchor. setAnchor precomputes a placement offset inside a
 * box, optionally mirrored by mode, and regions skip it. The tinted constructor rewrites the
 * palette bytes of a PNG copy and recomputes its CRC before decoding, caching the result under a
 * tint-specific key.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {
    /**
     * Maps a file name with the .png suffix (or the tinted key) to its decoded image; nothing in
     * this class removes entries, so each key decodes once.
     */
    public static Hashtable imageCache = new Hashtable();
    public Image image;
    /**
     * True when drawing must clip to the sub-rectangle at sourceX, sourceY of image; false means
     * the whole image is drawn.
     */
    private boolean region = false;
    private int sourceX;
    private int sourceY;
    private int width;
    private int height;
    /**
     * Pixel offsets added to every draw position; set only by setAnchor, copied by the mode
     * constructor, and left at 0 by the frame constructor.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Mirroring selector read only by setAnchor: 1 swaps left and right, 2 swaps top and bottom,
     * and any other value leaves the anchor as given.
     */
    public int mode = 0;

    /**
     * Cuts frame (frameX, frameY) from a grid of frameWidth by frameHeight cells, offset by the
     * base's own source corner; e.g. frameX 2 and width 16 on a base at sourceX 8 give sourceX 40.
     * Anchor offsets and mode start at 0 rather than coming from base.
     */
    public ImageSprite(ImageSprite base, int frameX, int frameY, int frameWidth, int frameHeight) {
        this.image = base.image;
        this.width = frameWidth;
        this.height = frameHeight;
        // Only a sub-region, or a frame of a base that is itself a region, is a region; a
        // full-image frame keeps drawing directly.
        if (base.region || frameX != 0 || frameY != 0 || frameWidth != base.getWidth() || frameHeight != base.getHeight()) {
            this.sourceX = frameX * frameWidth + base.sourceX;
            this.sourceY = frameY * frameHeight + base.sourceY;
            this.region = true;
        }
    }

    /**
     * Shares source's image and copies all its geometry, changing only mode, which takes effect
     * once setAnchor is called on the copy.
     */
    public ImageSprite(ImageSprite source, int m) {
        this.image = source.image;
        this.width = source.width;
        this.height = source.height;
        this.sourceX = source.sourceX;
        this.sourceY = source.sourceY;
        this.anchorX = source.anchorX;
        this.anchorY = source.anchorY;
        this.region = source.region;
        this.mode = m;
    }

    /**
     * Decodes only on a cache miss. For logo.png a separate bundled resource is decoded instead of
     * the loaded bytes, though loadResource must still return data. MainCanvas.lastStep is
     * overwritten with progress markers between steps.
     */
    public ImageSprite(String path) throws Exception {
        path = path + ".png";
        this.image = (Image)imageCache.get(path);
        MainCanvas.lastStep = "-555555";
        if (this.image == null) {
            byte[] data = Screen.loadResource(path);
            if (data != null) {
                if ("logo.png".equals(path)) {
                    this.image = Image.createImage("/gameLogo.png");
                } else {
                    this.image = Image.createImage(data, 0, data.length);
                }
                MainCanvas.lastStep = "-666";
                imageCache.put(path, this.image);
            }
        }

        MainCanvas.lastStep = "-55";
        System.out.println("fileName : " + path);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.region = false;
        Screen.tick();
        MainCanvas.lastStep = "-77";
    }

    /**
     * For a full image, positions the sprite inside a maxWidth by maxHeight box: right or bottom
     * aligns to the far edge, centre uses half the spare space, e.g. maxWidth 240, width 40 and
     * HCENTER give anchorX 100. LEFT or TOP leave the previous anchor value.
     */
    public void setAnchor(int anchor, int maxWidth, int maxHeight) {
        if (this.region) {
            return;
        }


        // The anchor is split into its horizontal and vertical parts; mode 1 mirrors horizontally
        // and mode 2 vertically.
        int horiz = anchor&(Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT);
        int vert = anchor&(Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM);


        if (this.mode == 1) {
            if ((horiz & Graphics.LEFT) != 0) {
                horiz = Graphics.RIGHT;
            } else if ((horiz & Graphics.RIGHT) != 0) {
                horiz = Graphics.LEFT;
            }
        } else if (this.mode == 2) {
            if ((vert & Graphics.TOP) != 0) {
                vert = Graphics.BOTTOM;
            } else if ((vert & Graphics.BOTTOM) != 0) {
                vert = Graphics.TOP;
            }
        }

        int merged = horiz | vert;
        if ((merged & Graphics.RIGHT) != 0) {
            this.anchorX = maxWidth - this.width;
        } else if ((merged & Graphics.HCENTER) != 0) {
            // The shift binds after the subtraction, so this is (maxWidth - width) halved,
            // rounding toward negative infinity.
            this.anchorX = maxWidth - this.width >> 1;
        }

        if ((merged & Graphics.BOTTOM) != 0) {
            this.anchorY = maxHeight - this.height;
        } else if ((merged & Graphics.VCENTER) != 0) {
            this.anchorY = maxHeight - this.height >> 1;
        }
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        this.drawWithAnchor(g, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawWithAnchor(Graphics g, int offsetX, int offsetY, int anchor) {
        if (this.region) {
            // Regions are drawn with anchor 0, so the anchor is applied by hand here: RIGHT moves
            // left by the frame width, HCENTER by half, and the vertical case works the same way.
            if ((anchor & Graphics.RIGHT) != 0) {
                offsetX -= this.width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                offsetX -= this.width >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                offsetY -= this.height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                offsetY -= this.height >> 1;
            }

            // The clip is saved and restored because clipRect only intersects, and later drawing
            // would otherwise stay confined to this frame.
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldW = g.getClipWidth();
            int oldH = g.getClipHeight();
            int drawX = offsetX + this.anchorX;
            int drawY = offsetY + this.anchorY;
            g.clipRect(drawX, drawY, this.width, this.height);
            // The whole image is shifted back by the source corner so the frame's pixels land at
            // drawX, drawY; e.g. sourceX 32 and drawX 100 put the image at 68, and the clip hides
            // the rest.
            g.drawImage(this.image, drawX - this.sourceX, drawY - this.sourceY, 0);
            g.setClip(oldX, oldY, oldW, oldH);
        } else {
            // Full images let Graphics apply the anchor itself, after the setAnchor offset.
            g.drawImage(this.image, offsetX + this.anchorX, offsetY + this.anchorY, anchor);
        }
    }

    /**
     * The key adds the tint id and a c suffix, e.g. path ship with tintId 1 gives ship1c.png,
     * while tintId 0 shares the plain ship.png entry. On a miss the untinted file is loaded,
     * recoloured in a copy so the loaded array stays as is, decoded and cached; decode failures
     * are printed and rethrown.
     */
    public ImageSprite(String path, int tintId) throws Exception {
        String key = path;
        if (tintId != 0) {
            key = path + tintId + "c";
        }
        key = key + ".png";
        this.image = (Image)imageCache.get(key);
        if (this.image == null) {
            byte[] data = Screen.loadResource(path + ".png");
            if (data != null) {
                if (tintId != 0) {
                    byte[] recolored = new byte[data.length];
                    System.arraycopy(data, 0, recolored, 0, data.length);
                    recolorPng(recolored, tintId);
                    data = recolored;
                }

                try {
                    this.image = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

                imageCache.put(key, this.image);
            }
        }

        System.out.println("imageNameInTable : " + key);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        System.out.println("this.height : " + this.height);
        Screen.tick();
    }

    // Rewrites the PNG palette (PLTE chunk) in place and recomputes the chunk CRC.
    public static void recolorPng(byte[] png, int mode) {
        try {
            // Falls back to offset 33 when the search finds no match.
            int plteOffset = 33;

            // The first run of the three chunk-type bytes is taken as the palette chunk, whose
            // 4-byte length field starts 4 bytes earlier.
            for(int i = 0; i < png.length - 3; ++i) {
                if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84) {
                    plteOffset = i - 4;
                    break;
                }
            }

            int pos = plteOffset;
            int chunkLen = 0;
            chunkLen |= (png[pos] & 255) << 24;
            chunkLen |= (png[pos + 1] & 255) << 16;
            chunkLen |= (png[pos + 2] & 255) << 8;
            chunkLen |= png[pos + 3] & 255;
            pos += 4;
            // The CRC starts from all ones, covers the 4 type bytes and the chunk data, and is
            // complemented at the end; the length is read big-endian above.
            int crc = -1;

            int i;
            for(i = 0; i < 4; ++i) {
                crc = updateCrc(png[pos + i], crc);
            }

            pos += 4;

            // Entries are 3 bytes each; mode 1 lightens every channel to c*2/10+204, so 0 becomes
            // 204 and 255 stays 255. Any other mode leaves the colours but still rewrites the CRC.
            for(i = pos; i < pos + chunkLen; i += 3) {
                int r = png[i] & 255;
                int g = png[i + 1] & 255;
                int b = png[i + 2] & 255;
                if (mode == 1) {
                    png[i] = (byte)(r * 2 / 10 + 204);
                    png[i + 1] = (byte)(g * 2 / 10 + 204);
                    png[i + 2] = (byte)(b * 2 / 10 + 204);
                }

                int crcRed = updateCrc(png[i], crc);
                int crcGreen = updateCrc(png[i + 1], crcRed);
                crc = updateCrc(png[i + 2], crcGreen);
            }

            crc = ~crc;
            // The CRC field follows the 8-byte length-and-type header and the chunk data, and is
            // written big-endian.
            int crcOffset = plteOffset + 8 + chunkLen;
            png[crcOffset] = (byte)(crc >> 24);
            png[crcOffset + 1] = (byte)(crc >> 16);
            png[crcOffset + 2] = (byte)(crc >> 8);
            png[crcOffset + 3] = (byte)crc;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Feeds one byte into a CRC-32 value.
    public static int updateCrc(byte b, int crc) {
        // & binds tighter than ^, so only the low 8 bits of b enter; each of the 8 rounds shifts
        // one bit out, computing the CRC without a lookup table.
        int c = crc ^ b & 255;

        for(int k = 0; k < 8; ++k) {
            if ((c & 1) != 0) {
                // the reflected CRC-32 polynomial
                c = c >>> 1 ^ 0xEDB88320;
            } else {
                c >>>= 1;
            }
        }

        return c;
    }
}
