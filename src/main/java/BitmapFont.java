/*
 * Measures, wraps and draws text either with a platform font or with glyph frames from a
 * SpriteSet, chosen once by the constructor. A null font field selects the glyph path in measure
 * and drawBytes. wrap breaks text into lines using measure, and both drawing entry points end in
 * drawBytes. Glyphs are drawn through SpriteSet.draw, which halves coordinates, so glyph widths
 * are doubled when advancing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

 public final class BitmapFont
 {
     public Font font;
     private SpriteSet cFont;
     /**
      * Maps a character code below 128 to a frame index in cFont; a code missing from the map
      * string keeps 0 and so shows frame 0.
      */
     private byte[] ibMapTable;
     private int  iSpaceLength;
     public  int  letterSpacing;
     private int  iPixelSize;
     private int  iColor;
     private int  iVertOffset;

     public BitmapFont(final String file, final String map, final int spacesize, final int ispace, final boolean bUseSystemFont)
     {
         // With a system font the file name only picks the style and nothing is loaded:
         // "/font.bin" gets a bold white face raised 3 pixels, any other name a plain tinted face
         // lowered 2.
         if (bUseSystemFont) {
             if (file.compareTo("/font.bin") == 0) {
                 iColor       = 0xFFFFFF;
                 iVertOffset  = -3;
                 font         = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
             } else {
                 iColor       = 0x40A0C0;
                 iVertOffset  = 2;
                 font         = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
             }
         } else {
             cFont = SpriteSet.create(file, 0, null);
             // Every map character must have a code below 128 or indexing this table throws; a
             // repeated character keeps its last position.
             ibMapTable = new byte[128];
             final char[] array = map.toCharArray();
             for (int i = 0; i < array.length; i++)
                 ibMapTable[array[i]] = (byte)i;
             // fill uppercase characters with lowercase font data
             for (int i = 0; i < 26; i++)
                 ibMapTable[65 + i] = ibMapTable[97 + i];
             iSpaceLength = spacesize;
             letterSpacing = ispace;
             iPixelSize   = cFont.height;
         }
     }

     public final int measure(final String str)
     {
         if (font == null) {
             // Sums, per byte of the default-encoded string, the glyph width doubled plus its x
             // offset, adding letterSpacing for each glyph except at index 0; spaces and bytes
             // above 127 count as iSpaceLength. Example: "ab" with widths 3 and 4, offsets 0 and
             // spacing 1 gives 6 + 8 + 1 = 15.
             int w = 0;
             final byte[] strbuffer = str.getBytes();
             for (int i = 0; i < strbuffer.length; i++)
             {
                 if (strbuffer[i] == 32 || strbuffer[i] < 0)
                     w += iSpaceLength;
                 else {
                     w += cFont.imgFrames[ibMapTable[strbuffer[i]]].getWidth() * 2 + cFont.ciOffsetsX[ibMapTable[strbuffer[i]]];
                     if (i != 0) w += letterSpacing;
                 }
             }
             return w;
         } else
             return font.stringWidth(str);
     }

     public final String[] wrap(final String message, final int width)
     {
         // Capacity starts at 10; each time it fills, growsize doubles while arraysize is under
         // 40, so it goes 10, 30, 70, 110, then grows by 40.
         int growsize = 10;
         final int maxarraysize = 40;
         int arraysize = 10;
         int array_index = 0;
         int segstart = 0, spacepos = 0, segstart2 = 0;
         String[] splittext = new String[arraysize];
         final char[] l = message.toCharArray();
         int k = 0;

         // While the text from segstart fits, the loop remembers the last space and the position
         // after the last '@' or '.', and a newline or the end forces a split. Once it no longer
         // fits, the split goes at that space, else after the '@' or '.', else at k, so one
         // overlong word still becomes its own line. Example: "ab cd" where only "ab" fits splits
         // at the space into "ab" and "cd".
         for (;;)
         {
             // advance to the next possible break character
             if (k < l.length
               && l[k] != ' '
               && l[k] != '@'
               && l[k] != '.'
               && l[k] != '\n') {
                 k++;
                 continue;
             }
             if (measure(message.substring(segstart, k)) < width)
             {
                 if (k < l.length) {
                     if (l[k] == ' ')     spacepos  = k;
                     if (l[k] == '@' || l[k] == '.') segstart2 = k + 1;
                     if (l[k] != '\n') { k++; continue; }
                 }
                 spacepos = k;
             }
             int splitpos = k;
             if (segstart2 != segstart) splitpos = segstart2;
             if (spacepos != segstart)  splitpos = spacepos;
             splittext[array_index] = message.substring(segstart, splitpos);
             // This stops once the split reaches the end of text.
             if (splitpos >= l.length) break;
             // A space or newline at the split is dropped so the next line does not begin with it.
             if ((l[splitpos] == ' ') || (l[splitpos] == '\n')) splitpos++;
             segstart = splitpos;
             segstart2 = splitpos;
             spacepos = splitpos;
             k = splitpos;
             array_index++;
             if (array_index >= arraysize) {
                 if (arraysize < maxarraysize) growsize <<= 1;
                 arraysize += growsize;
                 String[] dup = new String[arraysize];
                 System.arraycopy(splittext, 0, dup, 0, splittext.length);
                 splittext = dup;
             }
         }
         // remove unused array elements
         for (int i = splittext.length - 1; i >= 0; i--)
         {
             // Walking back, the first entry that is neither null nor empty sets the length; if
             // none qualifies, as for an empty message, the full-capacity array is returned.
             if (splittext[i] == null)
                 continue;
             if (0 == splittext[i].compareTo(""))
                 continue;
             String[] dup = new String [i + 1];
             System.arraycopy(splittext, 0, dup, 0, i + 1);
             splittext = dup;
             break;
         }
         return splittext;
     }

     public final void drawBytes(final Graphics g, final byte[] buffer, int x, int y)
     {
         if (font == null) {
         // drawTextAt also subtracts 2, so bitmap text drawn through it sits 4 pixels higher.
         y -= 2;
         for (int i = 0 ; i < buffer.length; i++)
         {
             if (buffer[i] == 32)
                 x += iSpaceLength;
             else {
                 byte b = buffer[i];
                 /* map latin-1 umlauts to font glyphs */
                 if (b == -28 || b == -60) b = 38; else // ä
                 if (b == -21 || b == -53) b = 37; else // ë
                 if (b == -10 || b == -42) b = 94; else // ö
                 if (b == -36 || b == -4)  b = 35; else // ü
                   if (b == -33) b = 36;  // ß
                 // Any other negative byte has no glyph and advances as a space, as measure counts it.
                 if (b < 0) { x += iSpaceLength; continue; }
                 // The advance uses the same glyph width as measure, with letterSpacing added
                 // after each glyph.
                 cFont.draw(g, ibMapTable[b], x, y);
                 x += cFont.imgFrames[ibMapTable[b]].getWidth() * 2 + letterSpacing + cFont.ciOffsetsX[ibMapTable[b]];
             }
         }
         } else {
             g.setFont(font);
             g.setColor(iColor);
             g.drawString(new String(buffer), x, y + iVertOffset, Graphics.TOP | Graphics.LEFT);
         }
     }

     public final void drawTextAt(final Graphics g, final String text, final int x, int y)
     {
         // This offset adds to the one inside drawBytes. drawText does not apply it.
         y -= 2;
         drawBytes(g, text.getBytes(), x, y);
     }

     public final void drawText(final Graphics g, final String text, final int iScreenX, final int y, final boolean bAlignCentre)
     {
         int x = iScreenX;
         // Centring subtracts half the measured width: width 40 at iScreenX 120 starts at 100.
         if (bAlignCentre) {
             x -= (measure(text) / 2);
         }
         drawBytes(g, text.getBytes(), x, y);
     }



 }
