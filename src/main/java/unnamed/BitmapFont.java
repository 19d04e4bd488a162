/*
 * Loads a bitmap font from two resources and draws text with it. The .fnt resource holds a
 * length-prefixed PNG atlas, optionally recoloured in its palette before decoding; the .nfo
 * resource holds tagged blocks giving the line height and per-glyph offset, width and height
 * tables. Each glyph is drawn by clipping to its box and drawing the whole atlas shifted so that
 * glyph's strip lands under the clip; the clip is then reset to the full screen. stringWidth
 * measures with the same advance rule the drawing loops use.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public Image image;       			// атлас шрифта
    public int height;          		// высота символа
    public int firstChar;     			// код первого символа
    public byte[] xOffsets;  			// сдиг по x
    public byte[] yOffsets;   			// сдиг по y
    public byte[] widths;    			// ширина символов
    public byte[] heights;    			// высота символов
    /**
     * Left edge of each glyph in the atlas: the running sum of the widths of the glyphs before it.
     */
    public short[] atlasX;    			// позиция по x
    public int glyphCount;    			// количество символов
    
    // общие данные
    public static long[] crcTable = new long[256];
    
    
    /**
     * Row 0 lists palette colours to find and row 1 the colours that replace them, matched by
     * position.
     */
    public int [][]colors =
    {
    	{0xd9daae,0xa9aa70},	// заменяемые цвета
    	{0xe9eace,0xcfd0a0}	// новые цвета
    };
        
    
    /**
     * Holds the PNG bytes only while the constructor decodes them, and is set back to null once
     * the image exists.
     */
    public byte[] fontData = null;
    
    // конструктор: создание шрифта
    public BitmapFont(String fontname, int firstCode, boolean usePalette)
    {
        // Fills the shared CRC table that recolor needs to rewrite the palette chunk's checksum.
        initCrcTable();
        try
        {
            firstChar = firstCode;
           
            // чтение PNG-спрайта шрифта
            InputStream is = this.getClass().getResourceAsStream("/res/"+ fontname +".fnt");
            // The .fnt resource starts with a two-byte little-endian length, followed by that many
            // PNG bytes.
            int size = readShort(is);
            
            fontData = new byte[size];
            is.read(fontData);     
            
            if(usePalette)
            	recolor(fontData, 0, colors[0], colors[1]);
                        
            image = Image.createImage(fontData,0,size);
            fontData = null;
            is.close();
            
            // чтение данных шрифта
            is = getClass().getResourceAsStream("/res/"+ fontname +".nfo");
            int tag, s;
            // Walks tagged blocks, each one tag byte and a two-byte length, skipping block bodies
            // until tag 21; a length read as -1, as at end of stream, aborts the load.
            do
            {
                tag = is.read();
                s = readShort(is);
                
                if(s == -1)
                    throw new Exception("not found PNG_SPR_TAG");
                if(tag != 21)
                    is.skip(s);
            }
            while(tag != 21);
            
            // пропуск одного байта
            is.read();
            // чтение высоты шрифта
            height = is.read();
            
            // The next block must carry tag 30; its length is only read to move past it, and the
            // glyph count is one unsigned byte, so at most 255 glyphs.
            tag = is.read();
            s = readShort(is);
            if(tag != 30)
                throw new Exception("not found descriptor tag");
            
            // чтение количества символов
            glyphCount = is.read();
            
            xOffsets = new byte[glyphCount];			// массив сдвигов по x
            yOffsets = new byte[glyphCount];        	// массив сдвигов по y
            widths = new byte[glyphCount];          	// массив ширин символов
            heights = new byte[glyphCount];         	// массив высот символов
            atlasX = new short[glyphCount];         	// массив позиций по x
            
            // The four tables are stored back to back, glyphCount bytes each, in this order.
            is.read(xOffsets);
            is.read(yOffsets);
            is.read(widths);
            is.read(heights);
            
            // построение массива координат по x
            int pos = 0;
            // Example: widths 5, 6, 4 give atlasX 0, 5, 11, as the glyphs sit side by side in the
            // atlas strip.
            for(int i = 0; i < glyphCount; i++)
            {
                atlasX[i] = (short)pos;
                pos += widths[i];
            }

            is.close();
            System.gc();
        }
        catch(Exception e)
        {
            // The exception is only printed, so fields set before the failure keep their values
            // and those after it stay null.
            System.out.println("font <" + fontname + "> not load: " + e);
        }
    }
    
    // печать строки
    public final void drawString(Graphics g, String s, int x, int y)
    {
        int l = s.length();						// длина строки
        
        for(int i = 0; i < l; i++)
        {
            // Index into the glyph tables; every character, spaces included, must lie in firstChar
            // to firstChar + glyphCount - 1.
            int ci = s.charAt(i) - firstChar;
            // Clip to the glyph's box, then draw the atlas shifted left by atlasX so only this
            // glyph shows through.
            g.setClip(x + xOffsets[ci], y + yOffsets[ci], widths[ci], heights[ci]);
            g.drawImage(image, x + xOffsets[ci] - atlasX[ci], y + yOffsets[ci], 0);
            
            // Spaces advance 4 pixels; other glyphs advance one less than their width, so
            // neighbours overlap by a pixel, matching stringWidth.
            if(s.charAt(i) == ' ')
                x += 4;
            else
                x += widths[ci] - 1;
        }
        
        // Resets the clip to the whole ScreenLayout screen, not to whatever clip the caller had
        // set.
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }
    
    public final void drawAligned(Graphics g, String s, int x, int y, int anchor)
    {
        int l = s.length();						// длина строки
        int offX = 0, offY = 0;
                
        // Example: for a string 12 pixels wide, RIGHT gives offX -12 and HCENTER -6; with neither
        // flag offX stays 0. The offsets are added to every glyph position below.
        if((anchor & Graphics.RIGHT) != 0)
            offX = -stringWidth(s);
        else if((anchor & Graphics.HCENTER) != 0)
            offX = -(stringWidth(s)>>1);
        
        // Graphics.BASELINE here moves the text up by half the height, centring it vertically.
        if((anchor & Graphics.BASELINE) != 0)
            offY = -(height>>1);
        else if((anchor & Graphics.BOTTOM) != 0)
            offY = -height;
        
        for(int i = 0; i < l; i++)
        {
            int ci = s.charAt(i) - firstChar;
            g.setClip(x + xOffsets[ci] + offX, y + yOffsets[ci] + offY, widths[ci], heights[ci]);
            g.drawImage(image, x + xOffsets[ci] - atlasX[ci] + offX, y + yOffsets[ci] + offY, 0);
            
            if(s.charAt(i) == ' ')
                x += 4;
            else
                x += widths[ci] - 1;
        }
        
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    
    // печать символа
    public final void drawChar(Graphics g, char c, int x, int y)
    {
        // Draws one glyph with the same clip-and-shift as drawString, without any advance.
        int ci = c - firstChar;
        g.setClip(x + xOffsets[ci], y + yOffsets[ci], widths[ci], heights[ci]);
        g.drawImage(image, x + xOffsets[ci] - atlasX[ci], y + yOffsets[ci], 0);

        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }
   
    // ширина символа
    public final int charWidth(char c)
    {
        // Raw glyph width, without the one-pixel overlap or the 4-pixel space rule that
        // stringWidth applies.
        return widths[c - firstChar];
    }
    
    // ширина строки
    public final int stringWidth(String s)
    {
        int w = 0, l = s.length();					// длина строки
        // Example: for "A B" with A and B each 7 wide this sums 6 + 4 + 6 = 16.
        for(int i = l-1; i >= 0; i--)
        	if(s.charAt(i) == ' ')
        		w += 4;
        	else
        		w += widths[s.charAt(i) - firstChar] - 1;        
        
        return w;
    }
    
    // чтение short из потока
    private short readShort(InputStream is) throws Exception
    { return (short)(is.read() | (is.read() << 8)); }
    
    
    /**
     * Edits a PNG in place, assuming its PLTE chunk directly follows the 13-byte IHDR: the chunk
     * length sits at offset 33 (only its low three bytes are read), its type at 37 and its RGB
     * triples from 41.
     */
    public static final void recolor(byte[] data, int offset, int[] colorsFrom, int[] colorsTo)
    {
    	int length, color, rgb;
    	boolean result=false;
    	
    	// размер палитры
    	length = ((data[34 + offset]&0xff)<<16) + ((data[35 + offset]&0xff)<<8) + (data[36 + offset]&0xff);
    	
    	// перебор всех цветов
    	for(int i = 0; i < length/3; i++)
    	{
    		// Cleared for each palette entry, so only entries that matched a colour are written
    		// back.
    		result=false;
    		// считывание очередного цвета
    		rgb = ((data[41+i*3 + offset]&0xff) << 16) + ((data[42+i*3 + offset]&0xff) << 8) + (data[43+i*3 + offset]&0xff);
    		// замена цвета
    		for(int k = 0, lc = colorsTo.length; k < lc; k++)
    			if(colorsFrom[k] == rgb)
    			{
    				rgb = colorsTo[k];
    				result=true;
    				break;
    			}
    		// запись цвета обратно в массив
    		if(result)
    		{
	    		data[41+i*3 + offset] = (byte)((rgb >> 16) & 0xff);
	    		data[42+i*3 + offset] = (byte)((rgb >> 8) & 0xff);
	    		data[43+i*3 + offset] = (byte)(rgb & 0xff);
    		}
    	}
    	
    	// вычисление новой CRC для блока палитры
    	color = 4 + 3*(length/3);
    	// CRC-32 over the chunk type and palette data, 4 + 3n bytes from offset 37; a decoder that
    	// checks chunk CRCs would reject the edited chunk without this. Example: two colours give
    	// color = 10, so the CRC goes big-endian into offsets 47 to 50.
    	long crc = 0xffffffffL;
    	for(int i = 0; i < color; i++)
    		crc = crcTable[(int)((crc ^ data[37 + i + offset]) & 0xff)] ^ (crc >> 8);
    	crc = crc ^ 0xffffffffL;
    	
    	// запись новой CRC обратно в массив
    	data[color + 37 + offset] = (byte)((crc >> 24) & 0xff);
    	data[color + 38 + offset] = (byte)((crc >> 16) & 0xff);
    	data[color + 39 + offset] = (byte)((crc >> 8) & 0xff);
    	data[color + 40 + offset] = (byte)(crc & 0xff);
    }
    
    // инициализация crc-таблицы
    public final static void initCrcTable()
    {
    	// Builds the table for the reflected CRC-32 polynomial 0xEDB88320, one entry per byte
    	// value; each call recomputes the same values.
    	for(int i = 0; i < 256; i++)
    	{
    		long r = i;
    		
    		for(int j = 0; j < 8; ++j)
    		{
    			if((r & 1) == 1)
    				r = 0xedb88320L ^ (r >> 1);
    			else
    				r = r >> 1;
    		}
    		
    		crcTable[i] = r;
    	}
    }
}
