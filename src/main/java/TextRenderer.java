/**
 * The Font class manages all graphical text in the game, including
 * width and height attributes of single glyphs.
 */
public class TextRenderer {
    
    /** Image that contains all glyphs */
    private short imageId;
    
    /** The width of individual glyphs that the Font class controls */
    private byte[] glyphWidths;
    
    /** The offset of individual glyphs */
    private short[] glyphOffsets;
    
    /** Height of glyphs for this particular Font */
    private byte glyphHeight;
    
    /** Characters associated with glyphs this Font controls */
    private char[] charset;
    
    /** The space left between each individual glyph */
    private int spacing;
    
    /**
     * Constructor that initializes all fields based on the parameters
     * given.
     *
     * @param imageIndex The index of the image that contains all glyphs
     * for this Font
     * @param glyphWidths Array of integers that control individual glyph widths
     * @param glyphHeight Height of glyphs for this Font
     * @param glyphTable Characters associated with glyphs this Font will control
     */
    public TextRenderer(short imageIndex, byte[] glyphWidths,
            byte glyphHeight, char[] glyphTable) {
        imageId = imageIndex;
        this.glyphWidths = glyphWidths;
        this.glyphHeight = glyphHeight;
        charset = glyphTable;
        // Glyphs sit side by side in one image, so each offset is the sum of earlier widths;
        // widths of 7 give 0, 7, 14.
        glyphOffsets = new short[glyphWidths.length];
        for (int i = 1; i < glyphWidths.length; i++) {
            glyphOffsets[i] += glyphOffsets[i-1]+glyphWidths[i-1];
        }
    }
    
    /**
     * Draws text with this Font where x is the left attribute.
     */
    public void drawText(GraphicsRenderer g, int x, int y, String t) {
        drawChars(g, x, y, t.toCharArray(), 0, t.length());
    }
    
    /**
     * Draws (Subset of) characters with this Font where x is the left
     * attribute.
     */
    public void drawChars(GraphicsRenderer g, int x, int y, char[] t, int start, int a) {
        int offset = 0;
        int index;
        for (int i = start; i < a; i++) {
            index = indexOf(t[i]);
            if (index != -1) {
                // The clip shows only this glyph's strip while the whole image is drawn shifted
                // left by its offset.
                g.setClip(x+offset, y, glyphWidths[index], glyphHeight);
                g.drawImage(imageId, x+offset-glyphOffsets[index], y);
                // Characters not in the charset are skipped and take no space.
                offset += glyphWidths[index]-spacing;
            }
        }
        // Clip is reset to the full 128 by 128 view after drawing.
        g.setClip(0,0,128,128);	//DISPLAY_WIDTH, DISPLAY_HEIGHT
    }
    
    /**
     * Draws text with this Font with the specified alignment.
     */
    public void drawTextAligned(GraphicsRenderer g, int x, int y, String t,
            byte alignment) {
        char[] charArray = t.toCharArray();
        drawCharsAligned(g, x, y, charArray, 0, charArray.length, alignment);
    }
    
    /**
     * Draws (Subset of) characters with this Font with the specified alignment.
     */
    public void drawCharsAligned(GraphicsRenderer g, int x, int y, char[] a,
            int start, int end, byte alignment) {
        switch (alignment) {
            case 1:
                // Alignment 1 centres on x, 2 right-aligns and 0 leaves x as the left edge.
                x-=measureRange(a, start, end)/2;
                break;
            case 2:
                x-=measureRange(a, start, end);
                break;
            case 0:
                break;
        }
        drawChars(g, x, y, a, start, end);
    }
    
    /**
     * Finds the glyph index associated with the parameter character.
     */
    private int indexOf(char ch) {
        for (int i = 0; i < charset.length; i++) {
            if (charset[i] == ch) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The width of the parameter character when it is drawn using this Font.
     */
    public int widthOf(char ch) {
        int i = indexOf(ch);
        if (i != -1) {
            return glyphWidths[i];
        }
        return -1;
    }
    
    /**
     * The width of a String when it is drawn using this Font.
     */
    public int measure(char[] a) {
        return measureRange(a, 0, a.length);
    }
    
    /**
     * The width of a String when it is drawn using this Font.
     */
    public int measureRange(char[] a, int start, int end) {
        int i = 0;
        int result;
        for (int x = start; x < end; x++) {
            result = widthOf(a[x]);
            if (result != -1) {
                i += result;
            }
        }
        if (end > start) {
            i -= (end-start-1)*spacing;
        }
        return i;
    }
    
    /**
     * The width of a String when it is drawn using this Font.
     */
    public int measureText(String t) {
        return measure(t.toCharArray());
    }
    
    /**
     * Wraps the string to support the maximum width provided.
     */
    public String[] wrap(char[] charArray, int maxWidth) {
        int[] breaks = new int[charArray.length];
        int breakCount = 0;

        int start = 0, end = 0, lastSpace = 0, x = 0, width;
        while (start < charArray.length) {
            lastSpace = 0;
            x = 0;
            //Break into lines
            for (end = start; end < charArray.length; end++) {
                // A newline is replaced with a space in the caller's array and forces a break
                // after it.
                if (charArray[end] == '\n') {
                    charArray[end] = ' ';
                    breaks[breakCount++] = end+1;   //Add a line break
                    start = end+1;
                    break;
                }
                // Characters not in the charset are drawn with no width.
                width = widthOf(charArray[end]);
                if (width != -1) {
                    x += width-spacing;
                }
                // When a line overflows it breaks after the last space, or at this character if
                // the line has no space. A glyph wider than the whole line stands alone on it.
                if (x > maxWidth) {
                    if (lastSpace > start) {
                        breaks[breakCount++] = lastSpace+1;
                        start = lastSpace+1;
                    } else {
                        end = Math.max(end, start+1);
                        breaks[breakCount++] = end;
                        start = end;
                    }
                    break;
                }
                if (charArray[end] == ' ') {
                    lastSpace = end;
                }
            }
            if (end == charArray.length) {
                break;
            }
        }
        // Text left after the last break becomes the final line.
        if (start != charArray.length) {
            breaks[breakCount++] = charArray.length;
        }

        //Create string array from breaks
        String[] wrappedText = new String[breakCount];
        start = 0;
        for (int i = 0; i < breakCount; i++) {
            end = breaks[i];
            wrappedText[i] = new String(charArray, start, end-start);
            start = end;
        }
        return wrappedText;
    }
    
    /**
     * Changes the number of pixels between each character.  This value will be
     * subtracted from all glyph widths when calculating character position.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

}
