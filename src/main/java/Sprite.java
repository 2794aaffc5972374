/*
 * Parses a binary sprite description from a stream into MIDP images and per-frame rectangles, then
 * draws frames by 1-based number. The header gives the frame count, the bounds size and tagged
 * sections. Each frame then carries an offset, tagged attributes and, unless the sprite is tiled,
 * its own stripped PNG. That PNG is rebuilt by adding a fixed prefix and suffix and splicing in
 * shared header bytes. Tiled sprites load one sheet image: with the shared-image tag the sheet is
 * cut into per-frame images after loading, otherwise draw cuts tiles at draw time.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet renderer.
 * Loads frames from a stream, rebuilding each frame's PNG from
 * stripped image data, and draws them with optional mirroring.
 */
public final class Sprite {

    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] PNG_TRAILER = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    private Image[] frames = null;
    public short[] bounds = null;                         // {0, 0, width, height}
    public short[][] frameRects = null;                      // per-frame draw rects
    private short[][] frameOffsets = null;                     // per-frame four-value records (tag 1)
    private byte[][] frameData = null;                        // data blocks from header tag -1
    private byte[] frameIds = null;                        // ids of the data blocks
    private short[][] keyOffsets = null;              // value pairs from header tag 2
    private short[][][] extraRects = null;    // per-frame value pairs (tag 2 attributes)
    public int frameCount = 0;
    private short[] tileRect = null;                       // tile dimensions for tiled sprites

    public Sprite(InputStream stream) throws IOException {
        // The header order is the frame count (one byte), the bounds width and height (unsigned
        // shorts), then the tag count.
        frameCount = StreamUtil.readByte(stream);
        bounds = new short[]{0, 0, (short) StreamUtil.readUnsignedShort(stream), (short) StreamUtil.readUnsignedShort(stream)};

        short tagCount = StreamUtil.readByte(stream);

        byte[] atlasData = null;
        short[] sharedOffset = null;
        boolean hasSharedImage = false;

        // Read header-level tags
        for (int i = 0; i < tagCount; ++i) {
            byte tag = (byte) stream.read();
            // Negative tags carry a two-byte length and non-negative tags a one-byte length.
            int tagLen = tag < 0 ? StreamUtil.readUnsignedShort(stream) : StreamUtil.readByte(stream);

            switch (tag) {
                // Tags 1, 3 and 5 consume fixed byte counts (4, 2 and 0), and tag -1 reads its own
                // counted records. Only tags 2 and -2 and unknown tags use tagLen.
                case 0x01:
                    // Four values used as the offset record for every frame that has no tag 1
                    // attribute of its own.
                    sharedOffset = new short[]{
                        StreamUtil.readByte(stream), StreamUtil.readByte(stream),
                        StreamUtil.readByte(stream), StreamUtil.readByte(stream)
                    };
                    break;

                case 0x02:
                    keyOffsets = new short[tagLen / 2][2];
                    for (int k = 0; k < keyOffsets.length; ++k) {
                        keyOffsets[k][0] = StreamUtil.readByte(stream);
                        keyOffsets[k][1] = StreamUtil.readByte(stream);
                    }
                    break;

                case 0x03:
                    tileRect = new short[2];
                    tileRect[0] = StreamUtil.readByte(stream);
                    tileRect[1] = StreamUtil.readByte(stream);
                    break;

                case 0x05:
                    hasSharedImage = true;
                    break;

                case -2:
                    // Spliced into every rebuilt PNG directly after the first 25 data bytes.
                    atlasData = new byte[tagLen];
                    StreamUtil.readFully(stream, atlasData, 0, atlasData.length);
                    break;

                case -1:
                    short idCount = (short) StreamUtil.readByte(stream);
                    frameIds = new byte[idCount];
                    frameData = new byte[idCount][];
                    for (int j = 0; j < idCount; ++j) {
                        frameIds[j] = (byte) StreamUtil.readByte(stream);
                        short dataLen = (short) StreamUtil.readByte(stream);
                        // A zero length stores null for that id.
                        if (dataLen > 0) {
                            frameData[j] = new byte[dataLen];
                            StreamUtil.readFully(stream, frameData[j], 0, frameData[j].length);
                        } else {
                            frameData[j] = null;
                        }
                    }
                    break;

                default:
                    StreamUtil.skipBytes(stream, tagLen);
                    break;
            }
        }

        // Tiled sprites without the shared-image tag keep only the sheet, in slot 0; all others
        // get one slot per frame.
        frames = new Image[tileRect != null && !hasSharedImage ? 1 : frameCount];
        Image atlasImage = null;
        frameRects = new short[frameCount][];

        for (int i = 0; i < frameRects.length; ++i) {
            frameRects[i] = null;
        }

        // Read per-frame data
        for (int i = 0; i < frameCount; ++i) {
            short ox = StreamUtil.readByte(stream);
            short oy = StreamUtil.readByte(stream);
            // A nonzero offset creates a rect of zero size, which tag 4 or the image size fills in
            // later.
            if ((ox | oy) != 0) {
                frameRects[i] = new short[]{ox, oy, 0, 0};
            }

            short[] perFrameOffset = null;
            short attrCount = (short) StreamUtil.readByte(stream);

            for (int a = 0; a < attrCount; ++a) {
                byte tag = (byte) stream.read();
                int tagLen = tag < 0 ? StreamUtil.readUnsignedShort(stream) : StreamUtil.readByte(stream);

                switch (tag) {
                    case 0x01:
                        perFrameOffset = new short[]{
                            StreamUtil.readByte(stream), StreamUtil.readByte(stream),
                            StreamUtil.readByte(stream), StreamUtil.readByte(stream)
                        };
                        break;

                    case 0x02: {
                        short[][] extra = new short[tagLen / 2][2];
                        for (int e = 0; e < extra.length; ++e) {
                            extra[e][0] = StreamUtil.readByte(stream);
                            extra[e][1] = StreamUtil.readByte(stream);
                        }
                        if (extraRects == null) {
                            extraRects = new short[frameCount][][];
                            for (int e = 0; e < extraRects.length; ++e) {
                                extraRects[i] = null;
                            }
                        }
                        extraRects[i] = extra;
                        break;
                    }

                    case 0x04: {
                        short w = StreamUtil.readByte(stream);
                        short h = StreamUtil.readByte(stream);
                        // Sets the drawn size and keeps any offset read above.
                        if (frameRects[i] == null) {
                            frameRects[i] = new short[]{0, 0, w, h};
                        } else {
                            frameRects[i][2] = w;
                            frameRects[i][3] = h;
                        }
                        break;
                    }

                    default:
                        StreamUtil.skipBytes(stream, tagLen);
                        break;
                }
            }

            if (perFrameOffset != null || sharedOffset != null) {
                if (frameOffsets == null) {
                    frameOffsets = new short[frameCount][];
                    for (int f = 0; f < frameCount; ++f) {
                        frameOffsets[f] = null;
                    }
                }
                // A frame's own tag 1 record takes precedence over the header-level one.
                frameOffsets[i] = perFrameOffset != null ? perFrameOffset : sharedOffset;
            }

            // Load frame image data
            if (tileRect == null || i == 0) {
                int pngLen = StreamUtil.readInt(stream);
                // For example, pngLen 1000 with 300 bytes of tag -2 data gives 1000 + 8 + 12 + 300
                // = 1320 bytes.
                int totalLen = pngLen + PNG_SIGNATURE.length + PNG_TRAILER.length
                        + (atlasData != null ? atlasData.length : 0);

                byte[] pngBuf = new byte[totalLen];

                // Write PNG signature
                System.arraycopy(PNG_SIGNATURE, 0, pngBuf, 0, PNG_SIGNATURE.length);
                int pos = PNG_SIGNATURE.length;

                // Read PNG header (25 bytes after signature)
                StreamUtil.readFully(stream, pngBuf, pos, 25);
                pos += 25;

                // Insert atlas data if present
                if (atlasData != null) {
                    System.arraycopy(atlasData, 0, pngBuf, pos, atlasData.length);
                    pos += atlasData.length;
                }

                // Read remaining PNG data
                StreamUtil.readFully(stream, pngBuf, pos, pngLen - 25);
                pos += pngLen - 25;

                // Write PNG trailer
                System.arraycopy(PNG_TRAILER, 0, pngBuf, pos, PNG_TRAILER.length);

                frames[i] = Image.createImage(pngBuf, 0, pngBuf.length);

                // Compute frame rect from image dimensions if not set
                if (tileRect == null) {
                    // An untiled frame gets an explicit rect when it has an offset or when its
                    // image size differs from bounds; the image size then overwrites any tag 4
                    // size. For example, bounds 32x32 and a 20x24 image give {0, 0, 20, 24}, while
                    // a 32x32 image with no offset keeps a null rect and draws with bounds.
                    if (frameRects[i] != null
                            || frames[i].getWidth() != bounds[2]
                            || frames[i].getHeight() != bounds[3]) {
                        if (frameRects[i] == null) {
                            frameRects[i] = new short[]{0, 0, (short) frames[i].getWidth(), (short) frames[i].getHeight()};
                        } else {
                            frameRects[i][2] = (short) frames[i].getWidth();
                            frameRects[i][3] = (short) frames[i].getHeight();
                        }
                    }
                }
            }
        }

        // Post-process shared image tiles
        if (tileRect != null && hasSharedImage) {
            // This local reference keeps the sheet even after frames[0] is replaced by the first
            // tile.
            Image sharedImg = frames[0];
            for (int i = 0; i < frameCount; ++i) {
                // For example, a 64-pixel-wide sheet of 16x16 tiles holds 4 tiles per row, so
                // frame 5 is column 1, row 1, at (16, 16).
                int tilesPerRow = sharedImg.getWidth() / tileRect[0];
                int col = i % tilesPerRow;
                int row = i / tilesPerRow;
                int srcX = col * tileRect[0];
                int srcY = row * tileRect[1];
                short[] rect = frameRects[i] != null ? frameRects[i] : bounds;
                int w = rect[2];
                // The cut size is the frame's rect size or the bounds size, not the tile size.
                int h = rect[3];
                frames[i] = Image.createImage(sharedImg, srcX, srcY, w, h, 0);
            }
            // With tileRect cleared, draw uses the per-frame images directly.
            tileRect = null;
        }
    }

    /**
     * Draw a sprite frame.
     * @param g Graphics context
     * @param x screen x position
     * @param y screen y position
     * @param frame frame number (1-based; negative = horizontal flip)
     * @param flip additional horizontal flip
     */
    public final void draw(Graphics g, int x, int y, int frame, boolean flip) {
        if (frame == 0) {
            return;
        }

        short[] srcRect = null;

        if (frame != 0) {
            int rectIndex = frame;
            if (rectIndex < 0) {
                rectIndex = -rectIndex;
            }
            rectIndex--; // convert to 0-based

            // A frame without its own rect draws at offset 0 with the bounds size.
            if (frameRects != null && frameRects[rectIndex] != null) {
                srcRect = frameRects[rectIndex];
            } else {
                srcRect = bounds;
            }
        }

        // Handle negative frame (horizontal flip flag)
        int index;
        // A negative frame number draws frame |frame| mirrored, whatever flip was passed.
        if (frame < 0) {
            flip = true;
            index = -frame - 1;
        } else {
            index = frame - 1;
        }

        if (tileRect == null) {
            // Simple sprite — direct frame draw
            if (flip) {
                // Transform 2 is the MIDP mirror transform, and the x position reflects the frame
                // inside the bounds. With bounds width 32 and rect {4, 0, 20, h}, the frame draws
                // at x + 4 unmirrored and at x + 8 mirrored, so the 4-pixel left margin becomes a
                // right margin.
                g.drawRegion(frames[index], 0, 0, srcRect[2], srcRect[3],
                        2, x + (bounds[2] - (srcRect[0] + srcRect[2])), y + srcRect[1], 0);
            } else {
                g.drawImage(frames[index], x + srcRect[0], y + srcRect[1], 0);
            }
        } else {
            // Tiled sprite — extract sub-region from shared atlas
            int tilesPerRow = frames[0].getWidth() / tileRect[0];
            // Same grid as in the constructor: index selects the sheet column and row, and the
            // tile's top-left corner is where the copied region starts.
            int col = index % tilesPerRow;
            int row = index / tilesPerRow;
            int srcX = col * tileRect[0];
            int srcY = row * tileRect[1];

            int transform = 0;
            int destX = x + srcRect[0];
            if (flip) {
                transform = 2; // mirrored
                destX = x + (bounds[2] - (srcRect[0] + srcRect[2]));
            }
            // Copies a rect-sized region of the sheet from the tile origin, mirrored the same way
            // as the untiled path when flip is set.
            g.drawRegion(frames[0], srcX, srcY, srcRect[2], srcRect[3],
                    transform, destX, y + srcRect[1], 0);
        }
    }
}
