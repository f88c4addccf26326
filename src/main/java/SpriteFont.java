/*
 * Loads a packed little-endian sprite and font resource, then draws its frames, nested glyph
 * sequences, animations and bitmap text on a MIDP Graphics. load fills the shared tables. Images
 * come either prebuilt per palette sheet from createImages or on demand in drawSprite; both decode
 * raw pixel indices into decodeBuffer and wrap them in an uncompressed PNG built in the static
 * pngBuffer under pngLock. Animation frames resolve to sequences, sequences to glyph entries, and
 * entries to single frames or further sequences, each step adding offsets and xoring flip bits.
 * Text drawing maps characters through charMap to entries of sequence 0, and drawText sets the
 * static textStart/textEnd window that drawTextLine and measureText read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont
{
	/**
	 * Guards the static pngBuffer and pngPos, which every instance shares while building a PNG and
	 * creating its Image.
	 */
	public static Object pngLock = new Object();

	/**
	 * Each 4-byte record is two 16-bit little-endian frame indices, target then source: bytes
	 * 3,0,7,0 make frame 3 of targetSheet share frame 7's Image from sourceSheet. Both sheet rows
	 * must already exist, and data's length should be a multiple of 4.
	 */
	public final void copySheetEntries( int targetSheet, int sourceSheet, byte[] data )
	{
		int o = 0;
		while( o < data.length )
		{
			int targetFrame = ( data[ o++ ] & 0xFF ) + ( ( data[ o++ ] & 0xFF ) << 8 );
			int sourceFrame = ( data[ o++ ] & 0xFF ) + ( ( data[ o++ ] & 0xFF ) << 8 );
			sheetImages[ targetSheet ][ targetFrame ] = sheetImages[ sourceSheet ][ sourceFrame ];
		}
		System.gc();
	}

	/**
	 * Fills sheetImages[sheet] for frames from..to inclusive, either by sharing Image references
	 * from copySheet or, when copySheet is negative, by decoding each frame and encoding it with
	 * that sheet's palette. A to of -1 means the last frame: 10 frames give 20 frameSizes bytes
	 * and to = 9.
	 */
	public void createImages( int sheet, int from, int to, int copySheet )
	{
		if( frameSizes == null )
		{
			return;
		}
		if( to == -1 )
		{
			to = ( frameSizes.length >> 1 ) - 1;
		}
		if( sheetImages == null )
		{
			// Rows are sized by sheetCount from load, so sheet must be below it.
			sheetImages = new Image[ sheetCount ][];
		}
		if( sheetImages[ sheet ] == null )
		{
			sheetImages[ sheet ] = new Image[ frameSizes.length >> 1 ];
		}
		if( copySheet >= 0 )
		{
			for( int i = from; i <= to; i++ )
			{
				sheetImages[ sheet ][ i ] = sheetImages[ copySheet ][ i ];
			}
		}
		else
		{
			// decodeFrame checks palettes[currentSheet], so the target sheet is made current for
			// the loop and the caller's sheet is restored afterwards.
			int oldSheet = currentSheet;
			currentSheet = sheet;
			System.gc();
			for( int i = from; i <= to; i++ )
			{
				int i2 = i << 1;
				int width = frameSizes[ i2 ] & 0xFF;
				int height = frameSizes[ i2 + 1 ] & 0xFF;
				// Frames of zero width or height get no Image and stay null.
				if( width > 0 && height > 0 )
				{
					byte[] pixels = decodeFrame( i, 0 );
					if( pixels != null )
					{
						synchronized( pngLock )
						{
							pngPos = 0;
							encodePng( palettes[ currentSheet ], false, pixels, width, height, 0 );
							sheetImages[ sheet ][ i ] = Image.createImage( pngBuffer, 0, pngPos );
						}
					}
				}
			}
			System.gc();
			currentSheet = oldSheet;
		}
		System.gc();
	}

	/**
	 * Static map from char code to glyph entry of sequence 0.
	 */
	public static byte[] charMap;
	public static int[] flags = new int[ 1 ];

	// fills a sheet's palette with 4-byte little-endian ARGB colours, as load reads them
	public void loadPalette( int sheet, int o, byte[] data )
	{
		// Trailing bytes short of a full colour are ignored: 10 bytes after o give 2 colours.
		int[] palette = new int[ ( data.length - o ) >> 2 ];
		for( int i = 0; i < palette.length; i++ )
		{
			palette[ i ] = ( data[ o++ ] & 255 ) + ( ( data[ o++ ] & 255 ) << 8 ) + ( ( data[ o++ ] & 255 ) << 16 ) + ( ( data[ o++ ] & 255 ) << 24 );
		}
		palettes[ sheet ] = palette;
	}

	private static int mapChar( int c )
	{
		// charMap is indexed by the raw char code, so it must cover every code passed in; a larger
		// code throws, which drawTextLine catches.
		return charMap[ c ] & 255;
	}

	public int countLines( StringBuffer str )
	{
		// Counts newlines plus one, so an empty buffer reports one line.
		int result = 1;
		int n = str.length();
		for( int i = 0; i < n; i++ )
		{
			if( str.charAt( i ) == '\n' )
			{
				result++;
			}
		}
		return result;
	}

	// Adler-32 checksum, used for the zlib stream inside the IDAT chunk
	public static long adler32( long checksum, byte[] buf, int off, int len )
	{
		// Starting from checksum 1, one byte of 65 gives s1 = 66, s2 = 66 and a result of (66 <<
		// 16) | 66. Both sums are reduced modulo 65521 after every byte, so the long never grows
		// large.
		long s1 = checksum & 65535;
		long s2 = ( checksum >> 16 ) & 65535;
		for( ; len-- > 0; s2 = s2 % 65521 )
		{
			s1 = s1 + ( buf[ off++ ] & 0xFF );
			s2 = s2 + s1;
			s1 = s1 % 65521;
		}
		return ( s2 << 16 ) | s1;
	}

	//////////////////////////////////////////////// png ////////////////////////////////////////////////

	public static byte[] pngBuffer = new byte[ 3024 ];
	/**
	 * Write position in pngBuffer; after encodePng it equals the PNG's byte length, which callers
	 * pass to Image.createImage.
	 */
	public static int pngPos = 0;
	public static int chunkStart;

	// writes the chunk length and ident; the chunk CRC is computed from chunkStart
	public static void beginChunk( int ident, int length )
	{
		writeInt( length );
		// chunkStart is taken after the length, so the CRC written later covers only the ident and
		// data, as PNG requires.
		chunkStart = pngPos;
		writeInt( ident );
	}

	// builds an indexed-colour PNG in pngBuffer; a non-zero (depth & 3) writes each row four times (plain and mirrored)
	public static void encodePng( int[] palette, boolean alpha, byte[] pixels, int w, int h, int depth )
	{
		final int sig1 = 0x89504E47;
		final int sig2 = 0x0D0A1A0A;
		final int headerIdent = 0x49484452;
		final int headerFlags = 0x08030000; // 8 bits, indexed colour, compression 0, filter 0
		final int plteIdent = 0x504c5445;
		final int trnsIdent = 0x74524e53;
		final int idatIdent = 0x49444154;
		final int endIdent = 0x49454e44;
		final int endCrc = 0xAE426082;
		// Width, height, the four flag bytes and one interlace byte make the 13 header bytes.
		int headerSize = 13;
		long adler = 1L;

		int startPos = pngPos;
		pngPos = 0;

		writeInt( sig1 );
		writeInt( sig2 );
		beginChunk( headerIdent, headerSize );
		// With the four-way layout every row holds four copies, so the declared width is w * 4.
		writeInt( ( depth & 3 ) != 0 ? w << 2 : w );
		writeInt( h );
		writeInt( headerFlags );
		pngBuffer[ pngPos++ ] = 0; // no interlace
		writeInt( crc32( pngBuffer, chunkStart, pngPos - chunkStart, 0 ) );

		beginChunk( plteIdent, palette.length * 3 );
		for( int i = 0; i < palette.length; i++ )
		{
			int c = palette[ i ];
			pngBuffer[ pngPos++ ] = ( byte ) ( ( c & 0xFF0000 ) >>> 16 );
			pngBuffer[ pngPos++ ] = ( byte ) ( ( c & 0xFF00 ) >>> 8 );
			pngBuffer[ pngPos++ ] = ( byte ) ( c & 0xFF );
		}
		writeInt( crc32( pngBuffer, chunkStart, pngPos - chunkStart, 0 ) );

		if( !alpha )
		{
			// Writes each palette entry's alpha, the top byte of its ARGB value.
			beginChunk( trnsIdent, palette.length );
			for( int i = 0; i < palette.length; i++ )
			{
				pngBuffer[ pngPos++ ] = ( byte ) ( ( palette[ i ] & 0xFF000000 ) >> 24 );
			}
			writeInt( crc32( pngBuffer, chunkStart, pngPos - chunkStart, 0 ) );

			// Each row is w (or 4w) palette indices plus one filter byte: w = 8, h = 8 and depth 0
			// give 72. The chunk length adds 11: two zlib header bytes, one block header byte,
			// four LEN/NLEN bytes and four Adler-32 bytes. All of it must fit in pngBuffer's 3024
			// bytes alongside the other chunks.
			int dataLen = ( ( depth & 3 ) != 0 ? w << 2 : w ) * h + h;
			beginChunk( idatIdent, dataLen + 11 );
			// zlib header followed by a single stored block
			pngBuffer[ pngPos++ ] = 120;
			pngBuffer[ pngPos++ ] = -38;
			pngBuffer[ pngPos++ ] = 1;
			// Stored block length, low byte first, followed by its ones' complement.
			pngBuffer[ pngPos++ ] = ( byte ) dataLen;
			pngBuffer[ pngPos++ ] = ( byte ) ( dataLen >>> 8 );
			pngBuffer[ pngPos++ ] = ( byte ) ~dataLen;
			pngBuffer[ pngPos++ ] = ( byte ) ( ~dataLen >>> 8 );
			int dataStart = pngPos;
			for( int y = 0; y < h; y++ )
			{
				// Filter type 0 leaves the row bytes unchanged.
				pngBuffer[ pngPos++ ] = 0;
				System.arraycopy( pixels, y * w, pngBuffer, pngPos, w );
				pngPos += w;
				// Four-way row y is row y, row y reversed, row h-1-y, and that row reversed; with
				// w = 2, h = 2 and pixels a b / c d, the first output row is a b b a c d d c.
				if( ( depth & 3 ) != 0 )
				{
					int src = ( y + 1 ) * w;
					for( int x = 0; x < w; x++ )
					{
						pngBuffer[ pngPos++ ] = pixels[ --src ];
					}
					System.arraycopy( pixels, ( h - y - 1 ) * w, pngBuffer, pngPos, w );
					pngPos += w;
					src = ( h - y ) * w;
					for( int x = 0; x < w; x++ )
					{
						pngBuffer[ pngPos++ ] = pixels[ --src ];
					}
				}
			}
			// The Adler-32 of the uncompressed bytes ends the zlib stream, before the chunk CRC.
			writeInt( ( int ) adler32( adler, pngBuffer, dataStart, dataLen ) );
			writeInt( crc32( pngBuffer, chunkStart, pngPos - chunkStart, 0 ) );

			// Empty end chunk: zero length, ident, then the constant endCrc.
			writeInt( 0 );
			writeInt( endIdent );
			writeInt( endCrc );
			return;
		}
		// With alpha true nothing is kept: pngPos returns to its value on entry.
		pngPos = startPos;
	}

	/**
	 * Splits text at each newline into lineBreaks, then draws each line through drawTextLine with
	 * the static textStart/textEnd window set to that line, so horizontal anchors apply per line.
	 * lineBreaks has 24 slots, so text may hold at most 23 newlines.
	 */
	public void drawText( Graphics g, StringBuffer text, int x, int y, int anchor )
	{
		int lineCount = 0;
		int textLen = text.length();
		for( int i = 0; i < textLen; i++ )
		{
			if( text.charAt( i ) == '\n' )
			{
				lineBreaks[ lineCount++ ] = i;
			}
		}
		lineBreaks[ lineCount++ ] = textLen;
		// Line pitch is lineGap plus the height of frame 0.
		int h = lineGap + ( frameSizes[ 1 ] & 0xFF );
		// Vertical anchors shift the first line up by the extra lines: with h = 10 and three
		// lines, BOTTOM subtracts 20 and VCENTER subtracts (10 * 2) >> 1 = 10.
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= h * ( lineCount - 1 );
		}
		else
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= h * ( lineCount - 1 ) >> 1;
		}
		for( int i = 0; i < lineCount; i++ )
		{
			textStart = i > 0 ? lineBreaks[ i - 1 ] + 1 : 0;
			textEnd = lineBreaks[ i ];
			drawTextLine( g, text, x, y + i * h, anchor );
		}
		// Resetting the window to -1 makes later drawTextLine and measureText calls cover the
		// whole buffer again.
		textStart = -1;
		textEnd = -1;
	}

	/**
	 * Draws characters from textStart to textEnd, or the whole buffer when they are negative, as
	 * entries of sequence 0; newline returns the pen to x and moves it down one line pitch.
	 */
	public final void drawTextLine( Graphics g, StringBuffer str, int x, int y, int anchor )
	{
		int oldSheet = currentSheet;
		// Any exception ends drawing silently, with the sheet restored.
		try
		{
			// Shifts y up by the y offset stored in glyph entry 0.
			y -= glyphMetrics[ 2 ];
			// Only these anchors need the measured size.
			if( ( anchor & ( Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
			{
				measureText( str );
				if( ( anchor & Graphics.RIGHT ) != 0 )
				{
					x -= blockWidth;
				}
				else
				if( ( anchor & Graphics.HCENTER ) != 0 )
				{
					x -= blockWidth >> 1;
				}
				if( ( anchor & Graphics.BOTTOM ) != 0 )
				{
					y -= blockHeight;
				}
				else
				if( ( anchor & Graphics.VCENTER ) != 0 )
				{
					y -= blockHeight >> 1;
				}
			}
			int penX = x;
			int penY = y;
			int from = textStart>=0?textStart:0;
			int to = textEnd>=0?textEnd:str.length();
			for( int i = from; i < to; i++ )
			{
				char c = str.charAt( i );
				if( c == ' ' )
				{
					// A space advances by frame 0's width plus the x offset of glyph entry 0, the
					// same spacing added after every glyph.
					penX += ( frameSizes[ 0 ] & 0xFF ) + glyphMetrics[ 1 ];
				}
				else
				if( c == '\n' )
				{
					penX = x;
					penY += lineGap + ( frameSizes[ 1 ] & 0xFF );
				}
				else
				{
					int chr;
					if( c < 32 )
					{
						// Control codes: 1 skips the next char and switches to sheet 0 for the
						// rest of the line; 2 takes the next char itself as a glyph index,
						// bypassing charMap; any other code below 32 is ignored.
						if( c == 1 )
						{
							i++;
							currentSheet = 0;
							continue;
						}
						else if( c == 2 )
						{
							i++;
							chr = str.charAt( i );
						}
						else
						{
							continue;
						}
					}
					else
					{
						chr = mapChar( c );
					}
					// Unknown glyphs fall back to entry 0, as does an entry whose frame index lies
					// beyond frameSizes.
					if( chr >= getGlyphCount( 0 ) )
					{
						chr = 0;
					}
					// Metrics are read at chr * 4 while drawGlyph reads glyphIndexes[0] + chr, so
					// the two agree only while sequence 0 starts at entry 0.
					int off = ( glyphMetrics[ chr << 2 ] & 0xFF ) << 1;
					if( off >= frameSizes.length )
					{
						off = 0;
						chr = 0;
					}
					drawGlyph( g, 0, chr, penX, penY, 0, 0, 0 );
					// Advance is the frame width minus the glyph's x offset plus the spacing:
					// width 6, offset 1 and spacing 1 give 6.
					penX += ( ( frameSizes[ off ] & 0xFF ) - glyphMetrics[ ( chr << 2 ) + 1 ] ) + glyphMetrics[ 1 ];
				}
			}
			currentSheet = oldSheet;
		}
		catch( Exception ex )
		{
			currentSheet = oldSheet;
		}
	}

	public final void drawString( Graphics g, String str, int x, int y, int anchor )
	{
		drawTextLine( g, new StringBuffer( str ), x, y, anchor );
	}

	/**
	 * Resolves an animation frame the way drawFrame does, then measures its box through
	 * computeRegion into rect instead of drawing.
	 */
	public final void computeFrameRect( int[] rect, int animation, int frame, int x, int y, int transform, int xa, int ya )
	{
		int off = ( frameStart[ animation ] + frame ) * 5;
		// Each frame record is 5 bytes: low 8 bits of a sequence index, an attribute byte, signed
		// x and y offsets, and a byte whose low 4 bits are transform bits and top 2 bits are bits
		// 8-9 of the index. rec[0] = 5 with rec[4] = 0x41 gives index 5 | 256 = 261 and xors
		// transform bit 1.
		int boxIndex = ( frameRecords[ off ] & 255 ) | ( ( frameRecords[ off + 4 ] & 192 ) << 2 );
		// Bit 32 folds the record's offsets into xa and ya, added when that axis is flipped and
		// subtracted otherwise.
		if( ( transform & 32 ) != 0 )
		{
			if( ( transform & 1 ) != 0 )
			{
				xa += frameRecords[ off + 2 ];
			}
			else
			{
				xa -= frameRecords[ off + 2 ];
			}
			if( ( transform & 2 ) != 0 )
			{
				ya += frameRecords[ off + 3 ];
			}
			else
			{
				ya -= frameRecords[ off + 3 ];
			}
		}
		// & binds tighter than ^, so only the record's low 4 bits are xored into transform.
		computeRegion( rect, boxIndex, x, y, transform ^ frameRecords[ off + 4 ] & 15, xa, ya );
	}

	public final int getFrameAttr( int animation, int frame )
	{
		int frameIndex = frameStart[ animation ] + frame;
		// Byte 1 of the frame record, read unsigned.
		return frameRecords[ frameIndex * 5 + 1 ] & 0xFF;
	}

	public final int getFrameCount( int animation )
	{
		return frameCounts[ animation ];
	}

	public final int getGlyphCount( int sequence )
	{
		// Read unsigned, so counts up to 255 work.
		return glyphCounts[ sequence ] & 0xFF;
	}

	// rect in 8-bit fixed point, relative to the pivot
	public final void computeRegion( int[] rect, int box, int pivotX, int pivotY, int transform, int rotX, int rotY )
	{
		// Box b is four bytes in glyphRects: signed x and y, unsigned width and height. On a
		// flipped axis the box is mirrored about the pivot: bx = 2, bw = 4 and rotX = 0 give
		// rect[0] = pivotX + 512 unflipped and pivotX - 1536 flipped, each 1024 wide.
		int b = box << 2;
		int bx = glyphRects[ b++ ];
		int by = glyphRects[ b++ ];
		int bw = glyphRects[ b++ ] & 0xFF;
		int bh = glyphRects[ b++ ] & 0xFF;
		if( ( transform & 1 ) != 0 )
		{
			bx += bw;
			bx += rotX;
		}
		else
		{
			bx = rotX - bx;
		}
		if( ( transform & 2 ) != 0 )
		{
			by += bh;
			by += rotY;
		}
		else
		{
			by = rotY - by;
		}
		rect[ 0 ] = pivotX - ( bx << 8 );
		rect[ 1 ] = pivotY - ( by << 8 );
		rect[ 2 ] = rect[ 0 ] + ( bw << 8 );
		rect[ 3 ] = rect[ 1 ] + ( bh << 8 );
	}

	public final void computeBox( int[] rect, int sprite, int x, int y, int transform )
	{
		int b = sprite << 1;
		rect[ 0 ] = x;
		rect[ 1 ] = y;
		// x and y are already fixed point; frame width and height are scaled by 256 to match.
		rect[ 2 ] = x + ( ( frameSizes[ b ] & 0xFF ) << 8 );
		rect[ 3 ] = y + ( ( frameSizes[ b + 1 ] & 0xFF ) << 8 );
	}

	// all values little-endian: frame sizes, glyph metrics, sequences, frame records, palettes and pixel data
	public void load( byte[] buf, int o )
	{
		// Reads, in order, a 16-bit word and a 32-bit size, then frame sizes (2 bytes each), glyph
		// entries (4 bytes), sequences (count, pad, 16-bit start, then 4 rect bytes each), frame
		// records (5 bytes) and animations (count, pad, 16-bit start). Counts are 16-bit and cast
		// to short, so values of 32768 or more read as negative and their section is skipped. Any
		// exception is swallowed, leaving the fields set so far in place.
		try
		{
			System.gc();
			int v = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			int size = ( buf[ o++ ] & 255 ) + ( ( buf[ o++ ] & 255 ) << 8 ) + ( ( buf[ o++ ] & 255 ) << 16 ) + ( ( buf[ o++ ] & 255 ) << 24 );
			int noFrames = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( noFrames > 0 )
			{
				frameSizes = new byte[ noFrames << 1 ];
				System.arraycopy( buf, o, frameSizes, 0, frameSizes.length );
				o += frameSizes.length;
			}
			v = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( v > 0 )
			{
				glyphMetrics = new byte[ v << 2 ];
				System.arraycopy( buf, o, glyphMetrics, 0, glyphMetrics.length );
				o += glyphMetrics.length;
			}
			int noGlyphs = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( noGlyphs > 0 )
			{
				glyphCounts = new byte[ noGlyphs ];
				glyphIndexes = new short[ noGlyphs ];
				for( int i = 0; i < noGlyphs; i++ )
				{
					glyphCounts[ i ] = buf[ o++ ];
					o++;
					glyphIndexes[ i ] = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
				}
				v = noGlyphs << 2;
				glyphRects = new byte[ v ];
				for( int i = 0; i < v; i++ )
				{
					glyphRects[ i ] = buf[ o++ ];
				}
			}
			v = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( v > 0 )
			{
				frameRecords = new byte[ 5 * v ];
				System.arraycopy( buf, o, frameRecords, 0, frameRecords.length );
				o += frameRecords.length;
			}
			v = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( v > 0 )
			{
				frameCounts = new byte[ v ];
				frameStart = new short[ v ];
				for( int i = 0; i < v; i++ )
				{
					frameCounts[ i ] = buf[ o++ ];
					o++;
					frameStart[ i ] = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
				}
			}

			// Without frames there are no palettes or pixels to read.
			if( noFrames <= 0 )
			{
				System.gc();
				return;
			}
			int dataCount = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			sheetCount = buf[ o++ ] & 255;
			int noColors = buf[ o++ ] & 255;
			// palettes has 16 rows, so a sheetCount above 16 throws here and stops loading.
			palettes = new int[ 16 ][];
			for( int i = 0; i < sheetCount; i++ )
			{
				palettes[ i ] = new int[ noColors ];
				for( int j = 0; j < noColors; j++ )
				{
					int c = ( buf[ o++ ] & 255 ) + ( ( buf[ o++ ] & 255 ) << 8 ) + ( ( buf[ o++ ] & 255 ) << 16 ) + ( ( buf[ o++ ] & 255 ) << 24 );
					// hasAlpha becomes true if any colour is not fully opaque; it is never cleared
					// here.
					if( ( c & 0xFF000000 ) != 0xFF000000 )
					{
						hasAlpha = true;
					}
					palettes[ i ][ j ] = c;
				}
			}
			formatId = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
			if( noFrames > 0 )
			{
				// A first pass sums the length-prefixed frame blocks to size pixelData and records
				// each frame's offset; the second pass copies them. Offsets are stored as shorts
				// and read back with & 65535, so each must stay within 65535.
				pixelOffsets = new short[ noFrames ];
				int len = 0;
				int o2 = o;
				for( int i = 0; i < noFrames; i++ )
				{
					v = ( short ) ( ( buf[ o2++ ] & 0xFF ) + ( ( buf[ o2++ ] & 0xFF ) << 8 ) );
					pixelOffsets[ i ] = ( short ) len;
					o2 += v;
					len += v;
				}
				pixelData = new byte[ len ];
				for( int i = 0; i < noFrames; i++ )
				{
					v = ( short ) ( ( buf[ o++ ] & 0xFF ) + ( ( buf[ o++ ] & 0xFF ) << 8 ) );
					System.arraycopy( buf, o, pixelData, pixelOffsets[ i ] & 65535, v );
					o += v;
				}
			}
			paletteCache = new int[ 16 ][];
			cachedFrame = -1;
			System.gc();
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Shared 3200-byte scratch buffer returned by decodeFrame, so a frame's width times height
	 * must not exceed 3200 and its bytes hold only until the next decode.
	 */
	public static byte[] decodeBuffer = new byte[ 80 * 40 ];

	private byte[] decodeFrame( int frame, int transform )
	{
		// Returns null without pixel data or a palette for the current sheet. Only formatId 0x5602
		// copies the frame's raw indices into decodeBuffer; for any other format the buffer is
		// returned untouched.
		if( pixelData == null || pixelOffsets == null )
		{
			return null;
		}
		if( palettes[ currentSheet ] == null )
		{
			return null;
		}
		int i2 = frame << 1;
		int w = frameSizes[ i2 ] & 0xFF;
		int h = frameSizes[ i2 + 1 ] & 0xFF;
		if( formatId == 0x5602 )
		{
			for( int i = pixelOffsets[ frame ] & 65535, j = 0; j < w * h; j++ )
			{
				decodeBuffer[ j ] = pixelData[ i++ ];
			}
		}
		return decodeBuffer;
	}

	public final void drawFrame( Graphics g, int animation, int frame, int x, int y, int transform, int xa, int ya )
	{
		// Resolves one animation frame to its sequence and draws it at x - xa, y - ya with the
		// record's transform bits xored in; the record decoding matches computeFrameRect.
		int off = ( frameStart[ animation ] + frame ) * 5;
		int boxIndex = ( frameRecords[ off ] & 255 ) | ( ( frameRecords[ off + 4 ] & 192 ) << 2 );
		if( ( transform & 32 ) != 0 )
		{
			if( ( transform & 1 ) != 0 )
			{
				xa += frameRecords[ off + 2 ];
			}
			else
			{
				xa -= frameRecords[ off + 2 ];
			}
			if( ( transform & 2 ) != 0 )
			{
				ya += frameRecords[ off + 3 ];
			}
			else
			{
				ya -= frameRecords[ off + 3 ];
			}
		}
		drawFrame( g, boxIndex, x - xa, y - ya, transform ^ frameRecords[ off + 4 ] & 15, xa, ya );
	}

	public final void drawFrame( Graphics g, int sequence, int x, int y, int transform, int xa, int ya )
	{
		// Draws every entry at the same origin in order, so later entries paint over earlier ones.
		int no = ( glyphCounts[ sequence ] & 255 );
		for( int i = 0; i < no; i++ )
		{
			drawGlyph( g, sequence, i, x, y, transform, xa, ya );
		}
	}

	public final void drawGlyph( Graphics g, int sequence, int entry, int x, int y, int transform, int xa, int ya )
	{
		// Each entry's first byte holds the low 8 bits of its target index and the flags byte's
		// top 2 bits extend it; the flags' low 4 bits are xored into transform, and a flipped axis
		// negates that axis's offset.
		int off = ( glyphIndexes[ sequence ] + entry ) << 2;
		int type = glyphMetrics[ off + 3 ] & 255;
		int spriteType = ( glyphMetrics[ off ] & 255 ) | ( ( type & 192 ) << 2 );
		int tx;
		int ty;
		if( ( transform & 1 ) != 0 )
		{
			tx = x - glyphMetrics[ off + 1 ];
		}
		else
		{
			tx = x + glyphMetrics[ off + 1 ];
		}
		if( ( transform & 2 ) != 0 )
		{
			ty = y - glyphMetrics[ off + 2 ];
		}
		else
		{
			ty = y + glyphMetrics[ off + 2 ];
		}
		// flag 16: entry refers to another sequence instead of a single frame
		if( ( type & 16 ) != 0 )
		{
			drawFrame( g, spriteType, tx, ty, transform ^ ( type & 15 ), xa, ya );
		}
		else
		{
			// For a flipped single frame the origin moves back by the frame's size, so the image
			// occupies the mirrored span.
			if( ( transform & 1 ) != 0 ) //x
			{
				tx -= frameSizes[ spriteType << 1] & 0xFF;
			}
			if( ( transform & 2 ) != 0 ) //y
			{
				ty -= frameSizes[ ( spriteType << 1 ) + 1 ] & 0xFF;
			}
			drawSprite( g, spriteType, tx, ty, transform ^ ( type & 15 ) );
		}
	}

	/**
	 * One-entry cache of the last sprite and sheet looked up in drawSprite.
	 */
	public int cachedIndex = -1;
	public int cachedSheet = -1;
	public Image cachedImage = null;

	public static int[] crcTable = new int[ 256 ];

	public final void drawSprite( Graphics g, int sprite, int x, int y, int transform )
	{
		// Uses the prebuilt Image from sheetImages when there is one; otherwise decodes and
		// encodes a PNG, which cachedImage keeps only until a different sprite or sheet is drawn.
		if( cachedIndex != sprite || cachedSheet != currentSheet )
		{
			cachedIndex = sprite;
			cachedSheet = currentSheet;
			cachedImage = null;
			if( sheetImages != null && currentSheet < sheetImages.length )
			{
				if( sheetImages[ currentSheet ] != null )
				{
					cachedImage = sheetImages[ currentSheet ][ sprite ];
				}
			}
		}
		if( cachedImage == null )
		{
			byte[] data = decodeFrame( sprite, transform );
			int i2 = sprite << 1;
			int w = frameSizes[ i2 ] & 0xFF;
			int h = frameSizes[ i2 + 1 ] & 0xFF;
			synchronized( pngLock )
			{
				pngPos = 0;
				encodePng( palettes[ currentSheet ], false, data, w, h, 0 );
				cachedImage = Image.createImage( pngBuffer, 0, pngPos );
			}
		}
		int w = cachedImage.getWidth();
		int h = cachedImage.getHeight();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Skips images wholly outside the clip; an image whose edge just touches the clip is still
		// drawn.
		if( x + w < cx || y + h < cy || x >= cx + cw || y >= cy + ch )
		{
			return;
		}
		// Bit 1 flips horizontally and bit 2 vertically; both together equal a 180 degree
		// rotation, and a vertical flip alone is a mirror rotated 180 degrees. Anchor 0 places the
		// top-left corner at x, y.
		if( ( transform & 1 ) != 0 ) //x
		{
			if( ( transform & 2 ) != 0 ) //y
			{
				g.drawRegion( cachedImage, 0, 0, w, h, Sprite.TRANS_ROT180, x, y, 0 );
			}
			else
			{
				g.drawRegion( cachedImage, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, 0 );
			}
		}
		else
			if( ( transform & 2 ) != 0 ) //y
			{
				g.drawRegion( cachedImage, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0 );
			}
			else
			{
				g.drawRegion( cachedImage, 0, 0, w, h, Sprite.TRANS_NONE, x, y, 0 );
			}
	}

	public void setPalette( int sheet )
	{
		currentSheet = sheet;
	}

	public void setLineGap( int gap )
	{
		lineGap = gap;
	}

	private int lineGap = 0;
	public byte[] glyphMetrics; //per entry: frame index, x offset, y offset, flags
	/**
	 * Entry count of each sequence.
	 */
	public byte[] glyphCounts;
	/**
	 * First glyph entry of each sequence.
	 */
	public short[] glyphIndexes;
	public byte[] glyphRects;
	public byte[] frameRecords;
	public short[] pixelOffsets;
	public short formatId;
	public byte[] pixelData;
	public byte[] frameSizes;
	public Image[][] sheetImages;
	public int currentSheet;
	/**
	 * Static line window shared by all instances, set by drawText and read by drawTextLine and
	 * measureText; -1 means unbounded.
	 */
	public static int textStart = -1;
	public static int textEnd = -1;
	public int[][] paletteCache;
	public int cachedFrame;
	public int[] lineBreaks = new int[ 24 ];
	public int[][] palettes;
	/**
	 * Frame count and first frame record of each animation.
	 */
	public byte[] frameCounts;
	public short[] frameStart;
	public int sheetCount;
	public boolean hasAlpha;
	/**
	 * Static results of measureText, in pixels, shared by all instances.
	 */
	public static int blockWidth;
	public static int blockHeight;

	/**
	 * Uses the same advance and control-code rules as drawTextLine, without drawing or switching
	 * sheets. The spacing after the last glyph is removed: two glyphs of width 5, offset 0 and
	 * spacing 1 give 12 - 1 = 11.
	 */
	public final void measureText( StringBuffer buf )
	{
		blockWidth = 0;
		// Height starts at one line and grows by the line pitch per newline.
		blockHeight = frameSizes[ 1 ] & 0xFF;
		int workingWidth = 0;
		int from = textStart >= 0 ? textStart : 0;
		int to = textEnd >= 0 ? textEnd : buf.length();
		for( int i = from; i < to; i++ )
		{
			char c = buf.charAt( i );
			if( c == ' ' )
			{
				workingWidth += ( frameSizes[ 0 ] & 0xFF ) + glyphMetrics[ 1 ];
			}
			else
			if( c == '\n' )
			{
				if( workingWidth > blockWidth )
				{
					blockWidth = workingWidth;
				}
				workingWidth = 0;
				blockHeight += lineGap + ( frameSizes[ 1 ] & 0xFF );
			}
			else
			{
				int chr;
				if( c < 32 )
				{
					if( c == 1 )
					{
						i++;
						continue;
					}
					else
					if( c == 2 )
					{
						i++;
						chr = buf.charAt( i );
					}
					else
					{
						continue;
					}
				}
				else
				{
					chr = mapChar( c );
				}
				if( chr >= getGlyphCount( 0 ) )
				{
					chr = 0;
				}
				// Glyphs without metrics add no width.
				if( ( chr << 2 ) < glyphMetrics.length )
				{
					int off = ( glyphMetrics[ chr << 2 ] & 255 ) << 1;
					if( off >= frameSizes.length )
					{
						off = 0;
						chr = 0;
					}
					workingWidth += ( ( frameSizes[ off ] & 0xFF ) - glyphMetrics[ ( chr << 2 ) + 1 ] ) + glyphMetrics[ 1 ];
				}
			}
		}
		if( workingWidth > blockWidth )
		{
			blockWidth = workingWidth;
		}
		if( blockWidth > 0 )
		{
			blockWidth -= glyphMetrics[ 1 ];
		}
	}

	// big-endian
	public static void writeInt( int i )
	{
		pngBuffer[ pngPos++ ] = ( byte ) ( ( i >> 24 ) & 0xff );
		pngBuffer[ pngPos++ ] = ( byte ) ( ( i >> 16 ) & 0xff );
		pngBuffer[ pngPos++ ] = ( byte ) ( ( i >> 8 ) & 0xff );
		pngBuffer[ pngPos++ ] = ( byte ) ( i & 0xff );
	}

	/**
	 * Table-driven CRC as in PNG chunks: crc is inverted on entry and exit, and each byte xored
	 * into the low 8 bits picks a crcTable value. Passing 0 starts a fresh checksum.
	 */
	public static int crc32( byte[] buf, int o, int len, int crc )
	{
		//uses crcTable
		crc = ~crc;
		while( len-- != 0 )
		{
			crc = crcTable[ ( crc ^ buf[ o++ ] ) & 255 ] ^ ( ( crc >>> 8 ) );
		}
		return ~crc;
	}
}
