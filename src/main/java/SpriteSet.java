/*
 * Loads sprite sets from resources in two formats. Image files carry per-frame offsets and raw
 * indexed pixel rows, which buildImage wraps into in-memory PNG images, optionally mirrored. Map
 * files carry child sprite sets and a table of frame records, which draw and drawMap walk,
 * resolving each entry to a child frame; drawMap also skips branches that lie outside the clip. A
 * null imgFrames marks a map set. Flip flags and walk state are static, so all instances share
 * them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class SpriteSet
 {
     /**
      * Map sets only: all bytes after the frame index, holding the records that drawFrame walks.
      */
     private byte[] bFrameTable;
     /**
      * Map sets only: the position in bFrameTable where each frame's record starts.
      */
     private int[] ciFrameIndex;
     /**
      * Null for a map set, which is how draw and drawMap choose their path; an entry is null for
      * an empty frame or one excluded by ibPaletteIndices.
      */
     public  Image[] imgFrames;
     /**
      * Added after draw halves the coordinates; signed bytes, so -128 to 127.
      */
     public  byte[] ciOffsetsX;
     public  byte[] ciOffsetsY;
     public  short[] csFrameFlags;
     public  int    width;
     public  int    height;
     private byte[] bPalette;
     public  int    ciFrameCount;
     public  static String[] cpsFileNames     = new String[0];
     public  static SpriteSet[] cpSpriteSets  = new SpriteSet[0];
     public  static int[] ciSpriteIds         = new int[0];
     private SpriteSet[] cpChildren;
     public  static int ciDrawnCount;
     public  int    iOriginX;
     public  int    iOriginY;
     private final boolean cbAppended  = false;

     /**
      * Set from the flag byte of the image file being loaded and read by buildImage during that
      * load, so the last loaded file's flags are what every instance sees.
      */
     public  static boolean cbFlipX    = false;
     public  static boolean cbFlipY    = false;

     /**
      * State for the current map walk, set by draw or drawMap before the record walk; the clip
      * edges are relative to the map's drawn origin.
      */
     private static Graphics currentGraphics;
     private static int drawX, drawY;
     private static int clipLeft, clipTop, clipRight, clipBottom;

     public final static SpriteSet create(final String file, final int bForceOpaque, final byte[] ibPaletteIndices)
     {
         return new SpriteSet(file, bForceOpaque, null, ibPaletteIndices);
     }

  /**
   * Reads until size bytes arrive or the stream ends, and size 0 means the whole array. A read
   * that returns exactly the remaining count ends the loop, for example size 10 read as 6 and then
   * 4. Errors are swallowed, so a short stream leaves the rest of the buffer unchanged.
   */
  private static void readFully(final InputStream f, final byte[] data, int offset, int size)
  {
      try {
          if (size == 0)
              size = data.length;
          int read;
          while ((read = f.read(data, offset, size)) != -1 && read != size) {
              offset += read;
              size   -= read;
          }
      } catch(final Exception e) { }
  }

     public SpriteSet(final String sFileName, final int bForceOpaque, final byte[] in_bPalette, final byte[] ibPaletteIndices)
     {
         int i;
         InputStream f = null;
         try {
            // A name with a leading slash is absolute; without one, Class.getResourceAsStream
            // resolves it relative to the runtime class's package.
            f = Runtime.getRuntime().getClass().getResourceAsStream(sFileName);
                final byte[] buffer = new byte[4];
                readFully(f, buffer, 0, 0);
                // Map layout: varints for size, origin and child count; then for each child a
                // zero-terminated set name, palette name, an unused byte and a flag byte passed on
                // as bForceOpaque; then the frame count, one record offset per frame, and the
                // record table up to the end of the stream.
                if (buffer[0] == 'M' && buffer[1] == 'A' && buffer[2] == 'P') { // map file
                    this.width      = readVarint(f);
                    this.height     = readVarint(f);
                    this.iOriginX   = readVarint(f);
                    this.iOriginY   = readVarint(f);
                    final int ciSubSprites = readVarint(f);
                    this.cpChildren = new SpriteSet[ciSubSprites];
                    for (i = 0; i < ciSubSprites; i++) {
                        final String spriteset   = readString(f);
                        final String spritepalette = readString(f);
                        f.read(); // not used
                        final int flag = f.read(); // flip/opacity flags
                        // A named palette is loaded and passed to the child, which wraps it into
                        // its own palette chunk.
                        if (spritepalette.compareTo("") != 0) {
                            byte[] pal = null;
                            pal = GameScreen.readResource(spritepalette);
                            this.cpChildren[i] = new SpriteSet(spriteset, flag, pal, null);
                        } else
                            this.cpChildren[i] = SpriteSet.create(spriteset, flag, null);
                    }
                    ciFrameCount  = 0xff & readVarint(f);
                    imgFrames     = null;
                    ciOffsetsX    = null;
                    ciOffsetsY    = null;
                    csFrameFlags  = null;
                    ciFrameIndex  = new int [ciFrameCount];
                    for (i = 0; i < ciFrameCount; i++)
                        ciFrameIndex [i] = readVarint(f);
                    bFrameTable = GameScreen.readAll(f);
                }
                else
                if (buffer[0] == 'J' || buffer[1] == 'I' || buffer[2] == 'P') { // jip file
                    // Bits 0 and 1 of the fourth header byte mark X and Y flip support, which also
                    // adds extra checksum pairs after each frame's pixels.
                    SpriteSet.cbFlipX  = 1 == (1 & buffer[3]);
                    SpriteSet.cbFlipY  = 2 == (2 & buffer[3]);
                    // With bit 2 set the stream holds no palette chunk, so nothing is read or
                    // skipped; without a supplied palette bPalette then stays null.
                    final boolean palExists = 4 == (4 & buffer[3]);
                    // read palette
                    if (in_bPalette == null) {
                        if (!palExists) {
                            // The chunk is sized from its colour-count byte: 16 colours give 8 +
                            // 48 + 4 = 60 bytes of length, type, colours and CRC.
                            final int ciColors = f.read();
                            bPalette = new byte[8 + ciColors * 3 + 4];
                            readFully(f, bPalette, 0, 0);
                        }
                    } else {
                        // A supplied palette is wrapped into a PLTE chunk with its length, type
                        // and CRC.
                        bPalette = new byte[8 + in_bPalette.length + 4];
                        writeInt(bPalette, 0, in_bPalette.length);
                        bPalette[4] = 'P';
                        bPalette[5] = 'L';
                        bPalette[6] = 'T';
                        bPalette[7] = 'E';
                        System.arraycopy(in_bPalette, 0, bPalette, 8, in_bPalette.length);
                        // The CRC covers the type and the colours; crc takes an end index, so 8 +
                        // length is where the colours stop.
                        final int ciCRC = crc(bPalette, 4, 8 + in_bPalette.length);
                        writeInt(bPalette, 8+in_bPalette.length, ciCRC);
                        if (!palExists) {
                            // The stream's own palette is skipped so the reads that follow stay
                            // aligned with the frame data.
                            final int ciSkip = 8 + f.read() * 3 + 4;
                            f.skip(ciSkip);
                        }
                    }

                    // Sizes are single bytes, at most 255. A frame with zero width or height has
                    // no flags or pixels in the stream, so its image stays null.
                    this.width      = f.read();
                    this.height     = f.read();
                    ciFrameCount    = 255 & f.read();
                    ciOffsetsX      = new byte[ciFrameCount];
                    ciOffsetsY      = new byte[ciFrameCount];
                    csFrameFlags    = new short[ciFrameCount];
                    imgFrames       = new Image[ciFrameCount];
                    for (i = 0; i < ciFrameCount; i++) {
                        ciOffsetsX [i] = (byte)f.read();
                        ciOffsetsY [i] = (byte)f.read();
                        final int sw = f.read();
                        final int sh = f.read();
                        if (sw > 0 && sh > 0) {
                            csFrameFlags [i] = (short)(0xff & f.read());
                            csFrameFlags [i]+= (short)((0xff & f.read()) << 8);
                            boolean loadMe = true;
                            // With a list given, only frames whose index appears in it keep their
                            // image; the list is bytes, so frames above 127 cannot match.
                            if (ibPaletteIndices != null) {
                                loadMe = false;
                                for (int x = 0; x < ibPaletteIndices.length; x++) {
                                    if (ibPaletteIndices[x] == i) {
                                        loadMe = true;
                                        break;
                                    }
                                }
                            }
                            // the image is always built so the stream stays in step
                            imgFrames[i] = this.buildImage(f, sw, sh, in_bPalette, bForceOpaque);
                            if (!loadMe)
                                imgFrames[i] = null;
                            // Flipping mirrors the offset within the set's box: width 32, offset 4
                            // and frame width 10 give 32 - 4 - 10 = 18.
                            if (cbFlipX && (bForceOpaque & 1) != 0)
                                ciOffsetsX[i] = (byte)(width - ciOffsetsX[i] - sw);
                            if (cbFlipY && (bForceOpaque & 2) != 0)
                                ciOffsetsY[i] = (byte)(height - ciOffsetsY[i] - sh);
                        }
                    }
                } else {
                    throw new Exception();
                }
         } catch(final Exception e) { }
         // Any failure, including an unrecognised header, ends loading silently; fields already
         // read keep their values and the rest keep their defaults.
         try { f.close(); } catch(final Exception e) { }
     }

     /**
      * Big-endian, as PNG lengths and CRCs require.
      */
     private void writeInt(final byte[] a, int i, int v)
     {
         a[i++] = (byte)(v >> 24);
         a[i++] = (byte)(v >> 16);
         a[i++] = (byte)(v >> 8);
         a[i  ] = (byte)(v);
     }

     /**
      * The CRC-32 used by PNG chunks, with the table rebuilt on each call; len is an exclusive end
      * index, not a count.
      */
     private int crc(final byte[] b, final int off, final int len)
     {
         long[] crcTable = new long[256];
         for (int n = 0; n < 256; n++) {
           long c = (long)n;
           for (int k = 7; k >= 0; k--)
               c = (c & 1) == 0 ? c >> 1 : 0xEDB88320L ^ (c >> 1);
           crcTable[n] = c;
         }
         long crc = 0xFFFFFFFFL;
         for(int n = off; n < len; n++)
             crc = crcTable[(int)((crc ^ b[n]) & 0xFF)] ^ (crc >> 8);
         return (int)(crc ^ 0xFFFFFFFFL);
     }

     /**
      * Wraps one frame's stored rows into a complete PNG in memory: signature, IHDR for an 8-bit
      * indexed image, the set's palette chunk, an optional tRNS chunk, an IDAT chunk holding an
      * uncompressed zlib stream, and IEND. Bit 4 of forceOpaque leaves out tRNS; bits 1 and 2 flip
      * the rows when the file flags allow it. Returns null if anything fails.
      */
     public final Image buildImage(final InputStream f, final int sw, final int sh, final byte[] in_bPalette, final int forceOpaque)
     {
         Image img = null;
         try {
         // Each row starts with a filter byte, hence sw + 1; at most 256 × 255 = 65280 bytes,
         // which fits a single stored block's 65535 limit.
         final int tft = 7 + sh * (sw + 1) + 4; // temp frame buffer. 7 for the zlib and block headers, sh * (sw + 1) for data
         final int alphaData = (forceOpaque & 4) != 0 ? 0 : 13;
         byte[] dup = new byte[8 + tft + 33 + bPalette.length + 4 + 4 + 4 + 4 + alphaData + 4]; // pngfmt
         int pos = 0;

         // construct png header
         dup[pos++] = (byte) 0x89;
         dup[pos++] = (byte) 0x50;
         dup[pos++] = (byte) 0x4E;
         dup[pos++] = (byte) 0x47;
         dup[pos++] = (byte) 0x0D;
         dup[pos++] = (byte) 0x0A;
         dup[pos++] = (byte) 0x1A;
         dup[pos++] = (byte) 0x0A;
         // construct ihdr
         writeInt(dup, pos, 13);
         pos += 4;
         final int crcStart = pos;
         dup[pos++] = (byte) 0x49; // I
         dup[pos++] = (byte) 0x48; // H
         dup[pos++] = (byte) 0x44; // D
         dup[pos++] = (byte) 0x52; // R
         writeInt(dup, pos, sw);
         pos += 4;
         writeInt(dup, pos, sh);
         pos += 4;
         dup[pos++] = 8; // bit depth
         dup[pos++] = 3; // color type
         dup[pos++] = 0; // compression method
         dup[pos++] = 0; // filter method
         dup[pos++] = 0; // interlace method
         // generate crc
         writeInt(dup, pos, crc(dup, crcStart, pos));
         pos += 4;
         // add palette
         System.arraycopy(bPalette, 0, dup, pos, bPalette.length);
         pos += bPalette.length;
         // construct tRNS chunk
         if ((forceOpaque & 4) == 0) {
             writeInt(dup, pos, 1);
             pos += 4;
             dup[pos++] = (byte) 0x74; // t
             dup[pos++] = (byte) 0x52; // R
             dup[pos++] = (byte) 0x4E; // N
             dup[pos++] = (byte) 0x53; // S
             // One alpha byte of 0 makes palette index 0 fully transparent; the fixed word after
             // it fills the chunk's CRC field.
             dup[pos++] = 0; // transparency type
             writeInt(dup, pos, 0x40E6D866);
             pos += 4;
         }
         // construct IDAT chunk
         writeInt(dup, pos, 7 + sh * (sw + 1) + 4); // 7 for the zlib and block headers, sh * (sw + 1) for data
         pos += 4;
         dup[pos++] = (byte) 0x49; // I
         dup[pos++] = (byte) 0x44; // D
         dup[pos++] = (byte) 0x41; // A
         dup[pos++] = (byte) 0x54; // T
         // construct zlib header
         dup[pos++] = 0x78; // CMF: deflate, 32K window
         dup[pos++] = (byte)0xDA; // FLG: best compression, check bits
         // Byte 1 opens a final stored block; its length and that length's ones' complement
         // follow, each low byte first. Example: sw 10 and sh 2 give len 22, written as 22, 0,
         // then 65513 as 233, 255.
         dup[pos++] = 1; // last block flag
         int len = (sw + 1) * sh; // length of decompressed data
         dup[pos++] = (byte)(len & 255);
         dup[pos++] = (byte)((len >> 8) & 255);
         len = 65535 - len;
         dup[pos++] = (byte)(len & 255);
         dup[pos++] = (byte)((len >> 8) & 255);
         // read raw scanline data
         readFully(f, dup, pos, (sw + 1) * sh);
         int dataStart = pos;
         // After the rows the stream holds one 8-byte Adler-32 and CRC pair per variant, in the
         // order plain, X, Y, XY. bytesSkipped selects the pair for the flips applied: with both
         // flags set, X alone skips 8, Y alone 16, and both 24.
         int bytesSkipped = 0;
         if (cbFlipX) {
             if ((forceOpaque & 1) != 0) {
                 // flip x
                 final int row = dataStart + 1;
                 final int stride = (sw + 1);
                 int a = row, b;
                 for (int y = 0; y < sh; y++) {
                     a = row + y * stride;
                     b = row + y * stride + sw - 1;
                     for (int x = 0; x < sw / 2; x++) {
                         byte j = dup[a];
                         dup[a++] = dup[b];
                         dup[b--] = j;
                     }
                 }
                 bytesSkipped += 8;
             }
         }
         if (cbFlipY) {
             if ((forceOpaque & 2) != 0) {
                 // flip y
                 int a = dataStart + 1;
                 // Whole rows are swapped top with bottom, each starting past its filter byte; the
                 // middle row of an odd height stays in place.
                 int b = dataStart + 1 + (sh - 1) * (sw + 1);
                 for (int y = 0; y < sh / 2; y++) {
                     int c = a, d = b;
                     for (int x = 0; x < sw; x++) {
                         byte j = dup[c];
                         dup[c++] = dup[d];
                         dup[d++] = j;
                     }
                     a += (sw + 1);
                     b -= (sw + 1);
                 }
                 bytesSkipped += cbFlipX ? 16 : 8;
             }
         }
         pos += (sw + 1) * sh;
         f.skip(bytesSkipped);
         // read actual adler
         readFully(f, dup, pos, 4);
         pos += 4;
         // read chunk crc
         readFully(f, dup, pos, 4);
         pos += 4;
         // Skips the pairs after the chosen one, so the stream ends up at the next frame.
         f.skip((cbFlipX ? 8 : 0) + (cbFlipY ? 8 : 0) + (cbFlipX && cbFlipY ? 8 : 0) - bytesSkipped);
         writeInt(dup, pos, 0); // len (iend = 0)
         pos += 4;
         dup[pos++] = 0x49; // I
         dup[pos++] = 0x45; // E
         dup[pos++] = 0x4E; // N
         dup[pos++] = 0x44; // D
         writeInt(dup, pos, 0xAE426082); // crc check
         pos += 4;

         img = Image.createImage(dup, 0, dup.length);
         } catch(final Exception e) { }
         return img;
     }

  public final void draw(final Graphics g, int bFrame, int x, int y)
  {
          // For a map set, the frame's record start is both where the walk begins and the base
          // that MUX branch addresses are added to.
          if (null == imgFrames) {
              currentGraphics = g;
              drawX = x + iOriginX;
              drawY = y + iOriginY;
              ciDrawnCount = 0;
              drawFrame(bFrameTable, ciFrameIndex[bFrame], ciFrameIndex[bFrame]);
          } else {
              if (null == imgFrames[bFrame]) return;
              // In an 18-frame set, frame 16 whose left edge would land past 35 is replaced by
              // frame 17: x 64 with offset 4 gives 32 + 4 = 36.
              if (this.ciFrameCount == 18 && bFrame == 16 && (x >> 1) + ciOffsetsX[bFrame] > 35) bFrame = 17;
              // Coordinates are halved before the offset is added, so callers pass positions at
              // twice pixel scale.
              g.drawImage(imgFrames[bFrame], (x >> 1) + ciOffsetsX[bFrame], (y >> 1) + ciOffsetsY[bFrame], Graphics.TOP | Graphics.LEFT);
          }
  }

  public final void drawMap(final Graphics g, final int bFrame, int x, int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight)
  {

          if (null == imgFrames) {
              // Map sets draw every frame in turn and ignore bFrame. The clip edges are made
              // relative to the map origin so drawFrameClipped can compare them with thresholds:
              // clip x 0 and width 100 with x + iOriginX = 40 give left -40 and right 60.
              for (int f = 0; f < ciFrameCount; f++) {
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  currentGraphics = g;
                  drawX = x + iOriginX;
                  drawY = y + iOriginY;
                  clipLeft   = clipX     - (x + iOriginX);
                  clipTop    = clipY     - (y + iOriginY);
                  clipRight  = clipX + clipWidth - (x + iOriginX);
                  clipBottom = clipY + clipHeight - (y + iOriginY);
                  ciDrawnCount = 0;
                  drawFrameClipped(bFrameTable, ciFrameIndex[f], ciFrameIndex[f]);
              }
              // Only drawMap clears the reference once the walk is done.
              currentGraphics = null;
          } else {
              if (null == imgFrames[bFrame])
                  return;

              g.drawImage(imgFrames[bFrame], (x >> 1) + ciOffsetsX[bFrame], (y >> 1) + ciOffsetsY[bFrame], Graphics.TOP | Graphics.LEFT);

          }
  }

  /**
   * Little-endian groups of 7 bits, where a set top bit means another byte follows, up to four
   * bytes; if bit 23 is set, the top four bits are set too. Example: 0x85 0x01 gives 5 + (1 << 7)
   * = 133.
   */
  private int readVarint(final InputStream f)
  {
          int varint   = 0;
          try {
              int shift = 0;
              int r;
              do {
                  r = f.read();
                  varint += (r & 0x7f) << shift;
                  shift  += 7;
              } while(shift != 28 && 0 != (r & 128));
              if ((varint & 0x800000) != 0) varint |= 0xf0000000;
          } catch (final Exception e) { }
        return varint;
  }

  /**
   * Decodes the same way from an array but returns only the value, so callers advance with
   * skipVarint.
   */
  private int readVarint(final byte[] data, int offset)
  {
      int varint = 0;
      int shift  = 0;
      int r;
      do {
          r = data[offset++];
          varint += (r & 0x7f) << shift;
          shift  += 7;
      } while(shift != 28 && 0 != (r & 128));
      if ((varint & 0x800000) != 0) varint |= 0xf0000000;
      return varint;
  }

  /**
   * Returns the index just past the first byte whose top bit is clear.
   */
  private int skipVarint(final byte[] data, int offset)
  {
      while ((data[offset++] & 128) == 128);
      return offset;
  }

  /**
   * One char per byte, up to a zero byte, which is consumed and not kept.
   */
  private String readString(final InputStream f)
  {
          String str   = "";
          try {
              for  (;;) {
                  final int r = f.read();
                  if (r == 0) return str;
                  str += (char)r;
              }
          } catch(final Exception e) { }
          return str;
  }

  private void drawFrame(final byte[] frameSet, int frameAddress, final int frameStart)
  {
          // A record whose first byte is 1 holds (id, x, y) varint triples up to a zero byte. Any
          // other record is read from its first byte as two varint branch addresses relative to
          // frameStart, and each non-zero branch is drawn.
          int flag = frameSet[frameAddress];
          if (flag == 1) { // sequence
                  int lastAbsolutePosX = 0, lastAbsolutePosY = 0, hasPosition = 0, subSpriteIndex, read;
                  frameAddress++;
                  while (frameSet[frameAddress] != 0) {
                          // Ids are 1-based over the children's frames in order: with children of
                          // 4 and 3 frames, id 6 becomes 5, passes the first child's 4 frames, and
                          // resolves to child 1, frame 1.
                          int subID    = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          int relPosX  = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          int relPosY  = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          // Only the first entry's position is stored as the base, so each later
                          // entry is relative to the first, not to the previous one.
                          int absPosX  = relPosX + lastAbsolutePosX;
                          int absPosY  = relPosY + lastAbsolutePosY;
                          subSpriteIndex = 0;
                          read = 0;
                          subID--;
                          while (subID >= read + cpChildren[subSpriteIndex].ciFrameCount) {
                                read += cpChildren[subSpriteIndex].ciFrameCount;
                                subSpriteIndex++;
                          }
                          subID -= read;
                          // The child's own frame offset is subtracted before its draw applies
                          // that offset again.
                          cpChildren[subSpriteIndex].draw(currentGraphics, subID, absPosX + drawX - cpChildren[subSpriteIndex].ciOffsetsX[subID],  absPosY + drawY - cpChildren[subSpriteIndex].ciOffsetsY[subID]);
                          if (hasPosition == 0) {
                                  hasPosition = 1;
                                  lastAbsolutePosX = absPosX;
                                  lastAbsolutePosY = absPosY;
                          }
                          ciDrawnCount++;
                  }
          } else { // MUX
                  final int id_a = readVarint(frameSet, frameAddress);
                  final int id_b = readVarint(frameSet, skipVarint(frameSet, frameAddress));
                  if (id_a != 0) drawFrame(frameSet, id_a + frameStart, frameStart);
                  if (id_b != 0) drawFrame(frameSet, id_b + frameStart, frameStart);
          }
  }

  private void drawFrameClipped(final byte[] frameSet, int frameAddress, final int frameStart)
  {
          final int flag = frameSet[frameAddress];
          if (flag == 1) {    // sequence
                  int lastAbsolutePosX = 0, lastAbsolutePosY = 0, hasPosition = 0, subSpriteIndex, read;
                  frameAddress++;
                  while (frameSet[frameAddress] != 0) {
                          int subID    = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          final int relPosX  = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          final int relPosY  = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                          int absPosX  = relPosX + lastAbsolutePosX;
                          int absPosY  = relPosY + lastAbsolutePosY;
                          subSpriteIndex = 0;
                          read = 0;
                          subID--;
                          while (subID >= read + cpChildren[subSpriteIndex].ciFrameCount) {
                              read += cpChildren[subSpriteIndex].ciFrameCount;
                              subSpriteIndex++;
                          }
                          subID -= read;
                          cpChildren[subSpriteIndex].draw(currentGraphics, subID, absPosX + drawX - cpChildren[subSpriteIndex].ciOffsetsX[subID], absPosY + drawY - cpChildren[subSpriteIndex].ciOffsetsY[subID]);
                          if (hasPosition == 0) {
                                  hasPosition = 1;
                                  lastAbsolutePosX = absPosX;
                                  lastAbsolutePosY = absPosY;
                          }
                          ciDrawnCount++;
                  }
          } else {    // MUX
                  // Unlike in drawFrame, a MUX record here also carries an axis and a threshold.
                  final int id_a = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                  final int id_b = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                  final int input_axis = readVarint(frameSet, frameAddress); frameAddress = skipVarint(frameSet, frameAddress);
                  final int input_threshold = readVarint(frameSet, frameAddress);
                  // Axis 0 tests the horizontal clip edges and any other value tests the vertical
                  // ones. A branch is drawn only if the clip reaches its side of the threshold. As
                  // in drawFrame, branch addresses are relative to the frame's start.
                  if (input_axis == 0) {
                          // Example: with clipLeft -40 and clipRight 60, a threshold of 80 draws
                          // only branch a.
                          if (clipLeft < input_threshold && id_a != 0) drawFrameClipped(frameSet, id_a + frameStart, frameStart);
                          if (clipRight > input_threshold && id_b != 0) drawFrameClipped(frameSet, id_b + frameStart, frameStart);
                  } else {
                          if (clipTop < input_threshold && id_a != 0) drawFrameClipped(frameSet, id_a + frameStart, frameStart);
                          if (clipBottom > input_threshold && id_b != 0) drawFrameClipped(frameSet, id_b + frameStart, frameStart);
                  }
          }
  }
 }
