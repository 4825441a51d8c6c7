/*
 * Measures and draws text with either a system Font or a bitmap font read from two resources,
 * chosen by the 64-bit descriptor passed to the constructor. In system mode the Font measures and
 * draws, with an optional one-pixel black shadow and a fixed color. In bitmap mode loadFont reads
 * per-glyph metrics and merges two sorted code lists that findGlyph searches. Drawing first sums
 * charWidth for alignment, then shows each glyph by clipping to its rectangle and placing the
 * whole font image so that glyph falls inside. wrapText uses the same widths to split text into
 * lines, returned as parallel char arrays of starts, lengths and widths.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{

    private Font font;
    private GameCore fontImage;      // bitmap font sprite

    private int height;
    public int baseline;
    public int avgCharWidth;

    // System font settings
    private int color;
    private boolean paintBorder;
    private int offsetY;

    // Bitmap font metrics
    private int spacing;
    private int glyphCount;
    private int[] glyphCodes;
    private int[] glyphIndexes;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvance;
    private byte[] extraCodes;
    private byte[] extraAdvance;

    private int trailingAdvance;

    // ========================================================================
    // STATIC DATA
    // ========================================================================

    private static final char[] accentChars =
            "čČžŽůŮřŘéÉàÀóÓçÇãÃáÁúÚíÍñÑâÂêÊîÎôÔûÛöÖèÈòÒüÜäÄõÕùÙìÌ".toCharArray();

    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================

    /**
     * Two modes:
     * - top 24 bits all set: system font; the low 40 bits pack face, style, size,
     *   shadow flag, extra height, vertical offset and color
     * - otherwise: bitmap font, high 32 bits = image resource, low 32 bits = metrics resource
     */
    public TextRenderer(long descriptor)
    {
        boolean isCustom = ((descriptor & 0xffffff0000000000L) == 0xffffff0000000000L);
        if (isCustom)
        {
            // The variable names don't match their roles here: the 0x60 bits hold MIDP face values
            // (0, 32, 64), the low three bits style flags (bold 1, italic 2, underlined 4) and the
            // 0x18 bits size values (medium 0, small 8, large 16), which fits getFont's face,
            // style, size order.
            int styleCode = (int)(descriptor & 0x60L);
            int sizeCode = (int)(descriptor & 7L);
            int fontFace = (int)(descriptor & 0x18L);
            int colorFlags = (int)(descriptor & 0x80L);
            // Extra height (bits 8 to 11) and vertical offset (bits 12 to 15) each range 0 to 15.
            int extraHeight = (int)((descriptor & 0xf00L) >> 8);
            int verticalOff = (int)((descriptor & 0xf000L) >> 12);
            // Bits 16 to 39 shift down to a 24-bit RGB value; 0xfffffe there makes drawing keep
            // the caller's Graphics color.
            int customColor = (int)((descriptor & 0xffffff0000L) >> 16);

            Font sysFont = Font.getFont(styleCode, sizeCode, fontFace);
            initFromFont(sysFont, (colorFlags != 0), extraHeight, verticalOff, customColor);
        }
        else
        {
            int spriteId = (int)(descriptor >>> 32);
            int frameId = (int)(descriptor & 0xffffffff);
            loadFont(spriteId, frameId);
        }
    }

    // ========================================================================
    // INIT
    // ========================================================================

    private void initFromFont(Font systemFont, boolean shadow, int extraHeight,
                              int verticalOff, int colour)
    {
        font = systemFont;
        color = colour;
        offsetY = verticalOff;
        paintBorder = shadow;
        // The vertical offset is added to height and baseline as well as to the drawing y, so the
        // line box grows as the text moves down.
        height = systemFont.getHeight() + extraHeight + verticalOff;
        baseline = systemFont.getBaselinePosition() + verticalOff;
        // Only system mode sets this; in bitmap mode avgCharWidth stays 0.
        avgCharWidth = systemFont.charWidth('W');
    }

    private void loadFont(int spriteId, int frameId)
    {
        try
        {
            // Any exception from here to the end of the merge is caught below, leaving font null
            // and the glyph arrays only as far as they got.
            fontImage = new GameCore(GameCore.loadDataResource(spriteId));
            DataInputStream dis = new DataInputStream(GameCore.openResourceStream(frameId));

            // ── Header: four unused bytes, baseline, height, spacing, padding ───────
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();

            baseline = dis.readUnsignedByte() & 0xff;
            height = dis.readUnsignedByte() & 0xff;
            spacing = dis.readByte();                      // signed, added per char
            dis.readByte();                                // padding (unused)

            // ── Glyph counts ───────
            int padGlyphCount = dis.readUnsignedShort();
            int extraGlyphCount = dis.readUnsignedShort();

            glyphCount = padGlyphCount + extraGlyphCount;
            glyphCodes = new int[glyphCount];
            glyphIndexes = new int[glyphCount];

            glyphOffsetX = new short[padGlyphCount];
            glyphOffsetY = new short[padGlyphCount];
            glyphWidth = new byte[padGlyphCount];
            glyphHeight = new byte[padGlyphCount];
            glyphLeft = new byte[padGlyphCount];
            glyphTop = new byte[padGlyphCount];
            glyphAdvance = new byte[padGlyphCount];

            extraCodes = new byte[extraGlyphCount];
            extraAdvance = new byte[extraGlyphCount];

            // Bitmap glyphs: code points, then per-glyph image metrics
            char[] padCodes = dis.readUTF().toCharArray();
            for (int i = 0; i < padGlyphCount; i++)
            {
                glyphOffsetX[i] = dis.readShort();
                glyphOffsetY[i] = dis.readShort();
                glyphWidth[i] = dis.readByte();
                glyphHeight[i] = dis.readByte();
                glyphLeft[i] = dis.readByte();
                glyphTop[i] = dis.readByte();
                glyphAdvance[i] = dis.readByte();
                // The eighth byte of each 8-byte record is skipped.
                dis.readByte();
            }

            // Advance-only glyphs: code points, then two bytes per entry
            char[] extraKey = dis.readUTF().toCharArray();
            for (int i = 0; i < extraGlyphCount; i++)
            {
                extraCodes[i] = dis.readByte();
                extraAdvance[i] = dis.readByte();
            }
            dis.close();

            // ── Merge both code lists in code point order ───────
            // positive index = bitmap glyph (1-based), negative = advance-only glyph
            int padIdx = 0;
            int extraIdx = 0;
            for (int i = 0; i < glyphCount; i++)
            {
                // Example: bitmap codes "ACE" and advance-only codes " B" merge to ' ' -1, 'A' 1,
                // 'B' -2, 'C' 2, 'E' 3; on equal codes the advance-only entry comes first.
                if (extraIdx != extraGlyphCount
                        && (padIdx >= padGlyphCount || padCodes[padIdx] >= extraKey[extraIdx]))
                {
                    glyphIndexes[i] = -extraIdx - 1;
                    glyphCodes[i] = extraKey[extraIdx++];
                }
                else
                {
                    glyphIndexes[i] = padIdx + 1;
                    glyphCodes[i] = padCodes[padIdx++];
                }
            }
        }
        catch (Exception e)
        {
            // Resource load or parse exception
        }
    }

    // ========================================================================
    // GLYPH LOOKUP
    // ========================================================================


    private int findGlyph(char ch)
    {
        // A negative search result returns 0, which callers treat as a missing glyph: zero width
        // and nothing drawn.
        int idx = GameCore.binarySearchMasked(glyphCodes, ch, -1, glyphCount - 1);
        if (idx >= 0)
        {
            return glyphIndexes[idx];
        }
        return 0;
    }

    // ========================================================================
    // METRIC ACCESSORS
    // ========================================================================

    public int getHeight()
    {
        return height;
    }

    public int stringWidth(String str)
    {
        // str must not be null here, since its length is read before substringWidth's null check.
        return substringWidth(str, 0, str.length());
    }

    public int substringWidth(String str, int offset, int len)
    {
        if (font != null)
        {
            return font.substringWidth(str, offset, len);
        }

        int width = 0;
        if (str != null)
        {
            int endIdx = offset + len;
            for (int i = offset; i < endIdx; i++)
            {
                // Each character's width includes spacing for bitmap glyphs, so the sum already
                // holds the gaps between characters.
                width += charWidth(str.charAt(i));
            }
        }


        return width - trailingAdvance;
    }

    public int charWidth(char ch)
    {
        if (font != null)
        {
            return font.charWidth(ch);
        }

        // Control char 1 takes no width and 2 takes one pixel, matching the drawing loop, which
        // skips 1 and moves x by one for 2.
        if (ch == 1)
        {
            return 0;
        }
        if (ch == 2)
        {
            return 1;
        }

        int advance = 0;
        int idx = findGlyph(ch);
        if (idx > 0)
        {
            // Example: advance 6 with spacing -1 gives 5; advance-only entries below get no
            // spacing.
            advance = glyphAdvance[idx - 1] + spacing;
        }
        else if (idx < 0)
        {
            advance = extraAdvance[-1 - idx];
        }
        return advance;
    }

    public int charsWidth(char[] chars, int start, int len)
    {
        // Works in both modes because charWidth dispatches on font, and is used for alignment and
        // for wrapping.
        int width = 0;
        int endIdx = start + len;
        for (int i = start; i < endIdx; i++)
        {
            width += charWidth(chars[i]);
        }
        return width;
    }

    public int measureChars(char[] chars)
    {
        return charsWidth(chars, 0, chars.length);
    }

    // ========================================================================
    // TEXT DRAWING
    // ========================================================================

    public void drawString(Graphics g, String str, int x, int y)
    {
        // 20 is the MIDP TOP|LEFT anchor: none of the bits tested for centering, right, bottom or
        // baseline is set, so no alignment shift happens.
        drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y,
                         g.getClipX(), g.getClipY(),
                         g.getClipWidth(), g.getClipHeight(), 20);
    }

    public void drawString(Graphics g, String str, int x, int y, int align)
    {
        drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y,
                         g.getClipX(), g.getClipY(),
                         g.getClipWidth(), g.getClipHeight(), align);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int align)
    {
        drawCharsClipped(g, chars, 0, chars.length, x, y,
                         g.getClipX(), g.getClipY(),
                         g.getClipWidth(), g.getClipHeight(), align);
    }

    /**
     * Main text draw routine. Horizontal alignment (bit 0 -> center, bit 3 -> right)
     * and vertical alignment (bit 5 -> bottom, bit 6 -> baseline, bit 1 -> center).
     * Text starting with char 3 is skipped once animTick reaches 6.
     */
    public void drawCharsClipped(
                                 Graphics g,
                                 char[] chars,
                                 int start,
                                 int len,
                                 int x,
                                 int y,
                                 int clipX,
                                 int clipY,
                                 int clipWidth,
                                 int clipHeight,
                                 int align
                                )
    {
        if (len > 0 && chars[start] == 3 && GameCore.animTick >= 6)
        {
            return;
        }

        // The clip is saved before any drawing because the bitmap path calls setClip per glyph;
        // popClip runs after a caught exception too, but the early return above skips both calls.
        GameCore.pushClip(g);

        try
        {
            // offsetY applies in both modes, shifting text down inside its line box.
            int drawY = y + offsetY;

            if (font != null)
            {
                int totalW = charsWidth(chars, start, len);
                if ((align & 1) > 0)
                {
                    // Shifting halves and rounds down: a total width of 41 with centering moves x
                    // left by 20.
                    x -= totalW >> 1;
                }
                else if ((align & 8) > 0)
                {
                    x -= totalW;
                }
                // Here bottom and baseline are tested independently, so setting both subtracts
                // height plus baseline; the bitmap branch below applies only the first of them.
                if ((align & 0x20) > 0)
                {
                    drawY -= height;
                }
                if ((align & 0x40) > 0)
                {
                    drawY -= baseline;
                }
                else if ((align & 2) > 0)
                {
                    drawY -= height >> 1;
                }

                g.setFont(font);
                if (paintBorder)
                {
                    int savedColor = g.getColor();
                    g.setColor(0);
                    // The shadow is drawn first, one pixel right and down in black, so the main
                    // pass lands on top of it.
                    g.drawChars(chars, start, len, x + 1, drawY + 1, 0x14);
                    // 0xfffffe keeps the caller's color, which was saved before switching to black
                    // for the shadow.
                    g.setColor(color != 0xfffffe ? color : savedColor);
                }
                else
                {
                    if (color != 0xfffffe)
                    {
                        g.setColor(color);
                    }
                }
                // 0x14 is TOP|LEFT, so the offsets computed above are the only positioning.
                g.drawChars(chars, start, len, x, drawY, 0x14);
            }
            else
            {
                // Bitmap font: each glyph is drawn through a clip onto the font image
                int totalW = charsWidth(chars, start, len);
                if ((align & 1) != 0)
                {
                    x -= totalW >> 1;
                }
                else if ((align & 8) != 0)
                {
                    x -= totalW;
                }

                if ((align & 0x20) != 0)
                {
                    drawY -= height;
                }
                else if ((align & 0x40) != 0)
                {
                    drawY -= baseline;
                }
                else if ((align & 2) > 0)
                {
                    drawY -= height >> 1;
                }

                int endIdx = start + len;
                for (int i = start; i < endIdx; i++)
                {

                    if (chars[i] == 1)
                    {
                        continue;
                    }
                    if (chars[i] == 2)
                    {
                        x++;
                        continue;
                    }

                    int idx = findGlyph(chars[i]);

                    if (idx > 0)
                    {
                        idx--;

                        byte w = glyphWidth[idx];
                        byte hR = glyphHeight[idx];
                        byte left = glyphLeft[idx];
                        byte top = glyphTop[idx];
                        byte adv = glyphAdvance[idx];

                        int pLeft = x + left;
                        int pTop = drawY + top;

                        // Intersect the glyph rectangle with the clip area (negative size = no limit)
                        int cLeft = Math.max(pLeft, clipX);
                        int cTop = Math.max(pTop, clipY);
                        // A negative clip size means no limit on that side. Example: clip x 0
                        // width 100 and a glyph at pLeft 95 width 8 give cLeft 95 and cw 100 - 95
                        // = 5, so only its left 5 columns show.
                        int cw = (clipWidth < 0)
                                 ? pLeft + w
                                 : Math.min(pLeft + w, clipX + clipWidth);
                        cw -= cLeft;
                        int ch = (clipHeight < 0)
                                 ? pTop + hR
                                 : Math.min(pTop + hR, clipY + clipHeight);
                        ch -= cTop;

                        // Glyphs entirely outside the clip are not drawn but still advance x.
                        if (cw > 0 && ch > 0)
                        {
                            g.setClip(cLeft, cTop, cw, ch);
                            // The image origin is placed so that its point (glyphOffsetX,
                            // glyphOffsetY) lands on (pLeft, pTop); the clip set above hides the
                            // rest of the image.
                            fontImage.drawAt(g,
                                             x + left - glyphOffsetX[idx],
                                             drawY + top - glyphOffsetY[idx]);
                        }
                        // Advance plus spacing equals charWidth, so the drawn width matches the
                        // width used for alignment.
                        x += adv + spacing;
                    }
                    else if (idx < 0)
                    {
                        // Advance-only entries move x without drawing and without spacing.
                        x += extraAdvance[-1 - idx];
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Font render exception
        }

        GameCore.popClip(g);
    }

    // ========================================================================
    // TEXT WRAPPING
    // ========================================================================

    /** Returns { text, line starts, line lengths, line widths }. */
    public char[][] wrapText(String text, int wrapWidth)
    {
        // Every per-line value is stored as a char, so starts, lengths and widths are unsigned
        // 16-bit and wrap past 65535.
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        // lastSpace equal to lineStart means the current line has no break point yet.
        int lastSpace = 0;
        int totalLen = text.length();

        StringBuffer lineStarts = new StringBuffer(200);
        StringBuffer lineLengths = new StringBuffer(200);
        StringBuffer lineWidths = new StringBuffer(200);

        char[] textChars = text.toCharArray();

        while (pos < totalLen)
        {
            char ch = textChars[pos];

            switch (ch)
            {
            // While the line width is still 0 these codes are stepped over without adding width,
            // though they stay inside the line's range; otherwise they fall through and act as
            // break points like a space, still adding their own width.
            case 3:
            case 11:
            case 12:
                if (lineWidth == 0)
                {
                    pos++;
                    continue;
                }
            case ' ':
                lastSpace = pos;
                break;

            case '\n':
                // The newline ends the line without being counted in its length; the next line
                // starts just after it.
                lineStarts.append((char)lineStart);
                lineLengths.append((char)(pos - lineStart));
                lineWidths.append((char)lineWidth);
                lineWidth = 0;
                pos++;
                lastSpace = pos;
                lineStart = pos;
                continue; // skip lineWidth accumulation
            }

            int prevWidth = lineWidth;
            int charW = charWidth(ch);
            lineWidth += charW;

            // The line closes on reaching wrapWidth exactly, not only on exceeding it. Example:
            // "ab cd" with every char 5 wide and wrapWidth 20 reaches 20 at 'c', giving lines "ab"
            // (start 0, length 2, width 10) and "cd" (start 3, length 2, width 10).
            if (lineWidth >= wrapWidth)
            {
                lineStarts.append((char)lineStart);
                // With no break point the recorded width is the one before the current char;
                // otherwise the text up to the break point is measured again.
                lineWidths.append((char)(lineStart == lastSpace ? prevWidth : charsWidth(textChars, lineStart, lastSpace - lineStart)));

                if (lineStart == lastSpace)
                {
                    // Hard break: the line ends just before the current char, which begins the
                    // next line with its own width.
                    lineLengths.append((char)(pos - lineStart));
                    lastSpace = pos;
                    lineWidth = charWidth(ch);
                }
                else
                {
                    lineLengths.append((char)(lastSpace - lineStart));
                    // A space at the break is left out of both lines, so the next line doesn't
                    // begin with it.
                    if (textChars[lastSpace] == ' ')
                    {
                        lastSpace++;
                    }
                    // The new line's width is measured from the break point through the current
                    // char, since those chars carry over.
                    lineWidth = charsWidth(textChars, lastSpace, pos + 1 - lastSpace);
                }
                lineStart = lastSpace;
            }
            pos++;
        }

        // Flush final line
        if (totalLen - lineStart > 0)
        {
            lineStarts.append((char)lineStart);
            lineLengths.append((char)(totalLen - lineStart));
            lineWidths.append((char)charsWidth(textChars, lineStart, totalLen - lineStart));
        }

        return new char[][]
        {
            textChars,
            lineStarts.toString().toCharArray(),
            lineLengths.toString().toCharArray(),
            lineWidths.toString().toCharArray()
        };
    }
}
