/*
 * Shared static helpers and global state for a MIDP game. The class gives text measuring with the
 * system font, image loading, rectangle hit tests, random numbers, small array helpers, a
 * hand-written UTF-8 encoder and decoder, and one-record persistence in RecordStore. Keyed values
 * follow one path. saveUtf8Record encodes a String into bytes for saveRecord. readRecordAsString
 * reads the bytes back through readRecord and decodeUtf8. Both store methods turn each '/' in the
 * key into '#', so a value saved under a key can be read back under the same key.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	public static Font font;
	public static int cjkCharWidth;
	public static Display display;
	public static byte fontHeight;
	public static Adler32Checksum checksum;
	private static KeyedList keyedCache;
	public static byte loadProgress;
	public static byte loadTarget;
	public static int[] palette;
	public static byte flagI;
	public static boolean debugMode;
	public static int defenseScale;
	public static Random random;
	public static BitmapFont bitmapFont;

	/**
	 * Runs once on first use of the class. Later code reads font, fontHeight and cjkCharWidth as
	 * fixed metrics of the small plain system font.
	 */
	static
	{
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
		// Measures one sample character in the small font, so callers can size text by character
		// count.
		cjkCharWidth = GameUtil.font.stringWidth( "\u4f1a" );
		GameUtil.fontHeight = ( byte ) GameUtil.font.getHeight();
		GameUtil.checksum = new Adler32Checksum();
		GameUtil.keyedCache = null;
		GameUtil.loadProgress = 0;
		GameUtil.loadTarget = 80;
		GameUtil.palette = new int[]
		{ 0, 0, 16768778, 54382, 158207, 14156205, 15663155 };
		GameUtil.flagI = 0;
		GameUtil.debugMode = false;
		GameUtil.defenseScale = 5000;
		GameUtil.random = new Random();
		GameUtil.bitmapFont = null;
	}

	/**
	 * Adds the first two arguments and casts the sum to short, so the result wraps past 32767. The
	 * third argument is not used.
	 */
	public static short sumShort( int first, int second, short ignored )
	{
		return ( short ) ( first + second );
	}

	/**
	 * Looks for raw image bytes cached under the path in GameData.imageCache first and decodes
	 * them; otherwise it loads the path as a resource. Any failure, such as a missing resource or
	 * bad data, gives null instead of an exception.
	 */
	public static Image loadImage( String path )
	{
		Image image = null;
		try
		{
			if ( GameData.imageCache.get( path ) == null )
			{
				image = Image.createImage( path );
			}
			else
			{
				image = Image.createImage( ( byte[] ) GameData.imageCache.get( path ), 0, ( ( byte[] ) GameData.imageCache.get( path ) ).length );
			}
		}
		catch ( Exception e )
		{
			image = null;
		}

		return image;
	}

	public static Image loadCachedImage( String path )
	{
		return ResourceUtil.loadImage( path );
	}

	/**
	 * Tests overlap by comparing the gap between the nearer edges with the width or height of the
	 * rectangle that starts first. Along x, edges that only touch do not count: (0,0,10,10)
	 * against (10,0,5,5) gives 10 < 10, which is false. Along y, touching edges do count: against
	 * (0,10,5,5) it gives 10 <= 10, which is true.
	 */
	public static boolean rectsOverlap( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
	{
		if ( x1 <= x2 )
		{
			if ( x2 - x1 < w1 )
			{
				if ( y1 <= y2 )
				{
					if ( y2 - y1 <= h1 )
					{
						return true;
					}
				}
				else if ( y1 - y2 <= h2 )
				{
					return true;
				}
			}
		}
		else
		{
			if ( x1 - x2 < w2 )
			{
				if ( y1 <= y2 )
				{
					if ( y2 - y1 <= h1 )
					{
						return true;
					}
				}
				else if ( y1 - y2 <= h2 )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Decodes bytes [start, start+length) into chars. It keeps the payload bits of the lead byte
	 * and adds six bits from each continuation byte. For example, C3 A9 gives (0x03 << 6) + 0x29 =
	 * 0xE9. Results above 0xFFFF are truncated by the char cast. The range must end on a whole
	 * sequence, because continuation bytes are read without a bounds check.
	 */
	public static String decodeUtf8( byte[] buffer, int start, int length )
	{
		char c = '~';
		StringBuffer sb = new StringBuffer();

		for ( int i = start; i < start + length; i++ )
		{
			// one byte
			int b = ( buffer[i] & 0xFF );
			if ( b < 0x80 )
			{
				c = ( char ) b;
			}
			// some more bytes?
			else if ( b > 0xC0 )
			{
				// two bytes
				if ( b < 0xE0 )
				{
					i++;
					c = ( char ) ( ( ( b & 0x1F ) << 6 ) + ( buffer[i] & 0x3F ) );
				}
				// three bytes
				else if ( b <= 0xEF )
				{
					i++;
					int t = ( ( b & 0x0F ) << 12 ) + ( ( buffer[i] & 0x3F ) << 6 );
					i++;
					c = ( char ) ( t + ( buffer[i] & 0x3F ) );
				}
				// four bytes
				else if ( b <= 0xF7 )
				{
					i++;
					int t = ( b & 0x0F ) * 0x40000 + ( ( buffer[i] & 0x3F ) << 12 );
					i++;
					t += ( buffer[i] & 0x3F ) << 6;
					i++;
					c = ( char ) ( t + ( buffer[i] & 0x3F ) );
				}
				// five bytes
				else if ( b <= 0xFB )
				{
					i++;
					int t = ( ( b & 0x0F ) << 24 ) + ( buffer[i] & 0x3F ) * 0x40000;
					i++;
					t += ( buffer[i] & 0x3F ) << 12;
					i++;
					t += ( buffer[i] & 0x3F ) << 6;
					i++;
					c = ( char ) ( t + ( buffer[i] & 0x3F ) );
				}
				// six bytes
				else
				{
					int t = ( b & 0x0F ) * 0x40000000 + ( ( buffer[i++] & 0x3F ) << 24 ) + ( buffer[i++] & 0x3F ) * 0x40000
					        + ( ( buffer[i++] & 0x3F ) << 12 ) + ( ( buffer[i++] & 0x3F ) << 6 ) + ( buffer[i++] & 0x3F );
					c = ( char ) t;
				}
			}

			sb.append( c );
		}

		return sb.toString();
	}

	/**
	 * random.nextInt() % mod lies in (-mod, mod), and Math.abs folds it into [0, mod) when signed
	 * is false. A mod of 0 throws ArithmeticException.
	 */
	public static int nextRandom( int mod, boolean signed )
	{
		if ( signed )
		{
			return GameUtil.random.nextInt() % mod;
		}
		else
		{
			return Math.abs( GameUtil.random.nextInt() % mod );
		}
	}

	/**
	 * Appends count UTF-8 continuation bytes, highest 6-bit group first, each 0x80 plus 6 bits of
	 * code. For 0xE9 with count 1 it appends 0x80 + 0x29 = 0xA9.
	 */
	private static byte[] appendUtf8Bytes( byte[] data, int code, int count )
	{
		for ( int i = count - 1; i >= 0; --i )
		{
			data = appendByte( data, ( byte ) ( 0x80 + ( code >> ( i * 6 ) & 0x3F ) ) );
		}
		return data;
	}

	/**
	 * Grows the array by one byte on every call, copying the old contents. A null array is treated
	 * as empty, so a long string takes quadratic time to encode.
	 */
	private static byte[] appendByte( byte[] arr, byte value )
	{
		int n = arr == null ? 0 : arr.length;
		byte[] narr = new byte[n + 1];
		if ( arr != null )
		{
			System.arraycopy( arr, 0, narr, 0, n );
		}
		narr[n] = value;
		return narr;
	}

	/**
	 * i must lie in [0, length) or arraycopy throws. A one-element array always gives an empty
	 * array, and null gives null.
	 */
	public static short[] removeShortAt( short[] arr, short i )
	{
		short[] newarr;
		if ( arr == null )
		{
			newarr = null;
		}
		else if ( arr.length == 1 )
		{
			newarr = new short[0];
		}
		else
		{
			int n = arr == null ? 0 : arr.length;
			newarr = new short[n - 1];
			if ( arr != null )
			{
				System.arraycopy( arr, 0, newarr, 0, i );
				System.arraycopy( arr, i + 1, newarr, i, arr.length - 1 - i );
			}
		}
		return newarr;
	}

	/**
	 * Returns a new array one longer than the input, with value last. A null input gives a
	 * one-element array.
	 */
	public static short[] appendShort( short[] arr, short value )
	{
		if ( arr == null )
		{
			return new short[] { value };
		}
		int n = arr == null ? 0 : arr.length;
		short[] narr = new short[n + 1];
		if ( arr != null )
		{
			System.arraycopy( arr, 0, narr, 0, n );
		}
		narr[n] = value;
		return narr;
	}

	/**
	 * Reads up to four bytes big-endian: {1, 2} gives 258. Null, empty or longer arrays give 0.
	 */
	public static int bytesToInt( byte[] bytes )
	{
		if ( bytes == null || bytes.length > 4 ) return 0;
		int res = 0;
		for ( int i = 0; i < bytes.length; ++i )
		{
			res = res << 8 | ( bytes[i] & 0xFF );
		}
		return res;
	}

	/**
	 * Writes the int big-endian into four bytes. bytesToInt on the result gives back the same int.
	 */
	public static byte[] intToBytes( int i )
	{
		byte[] bytes = new byte[4];
		for ( int n = bytes.length - 1; n >= 0; --n )
		{
			bytes[n] = ( byte ) i;
			i >>= 8;
		}
		return bytes;
	}

	/**
	 * Encodes the value into UTF-8 bytes and stores them under the key. Since charAt gives values
	 * from 0 to 0xFFFF, only the 1-, 2- and 3-byte branches can run. A null value and an empty
	 * string both leave recordData null, so saveRecord stores a zero-length record.
	 */
	public static void saveUtf8Record( String key, String value )
	{
		String s = value;
		byte[] recordData = null;
		if ( s == null )
		{
			recordData = null;
		}
		else
		{
			for ( int i = 0; i < s.length(); ++i )
			{
				int code = s.charAt( i );
				if ( code >= 0x00 && code <= 0x7F ) // 1 byte.
				{
					recordData = appendByte( recordData, ( byte ) code );
				}
				else if ( 0x0080 <= code && code <= 0x07ff ) // 2 bytes.
				{
					recordData = appendByte( recordData, ( byte ) ( 0xC0 + ( code >> 6 ) ) );
					recordData = appendUtf8Bytes( recordData, code, 1 );
				}
				else if ( 0x0800 <= code && code <= 0xffff ) // 3 bytes.
				{
					recordData = appendByte( recordData, ( byte ) ( 0xE0 + ( code >> 12 ) ) );
					recordData = appendUtf8Bytes( recordData, code, 2 );
				}
				else if ( 0x00010000 <= code && code <= 0x001fffff ) // 4 bytes.
				{
					recordData = appendByte( recordData, ( byte ) ( 0xF0 + ( code >> 18 ) ) );
					recordData = appendUtf8Bytes( recordData, code, 3 );
				}
				else if ( 0x00200000 <= code && code <= 0x03ffffff ) // 5 bytes.
				{
					recordData = appendByte( recordData, ( byte ) ( 0xF8 + ( code >> 24 ) ) );
					recordData = appendUtf8Bytes( recordData, code, 4 );
				}
				else if ( 0x04000000 <= code && code <= 0x7fffffff ) // 6 bytes.
				{
					recordData = appendByte( recordData, ( byte ) ( 0xFC + ( code >> 30 ) ) );
					recordData = appendUtf8Bytes( recordData, code, 5 );
				}
			}
		}
		GameUtil.saveRecord( key, recordData );
	}

	/**
	 * Gives null when readRecord finds no record or fails. Otherwise it decodes the whole record
	 * as UTF-8.
	 */
	public static String readRecordAsString( String key )
	{
		byte[] recordData = GameUtil.readRecord( key );
		String str = null;
		if ( recordData != null )
		{
			str = GameUtil.decodeUtf8( recordData, 0, recordData.length );
		}
		return str;
	}

	public static int stringWidth( String text )
	{
		if ( GameData.fontLoaded )
		{
			for ( int i = 0; i < text.length(); i++ )
			{
				text.charAt( i );
			}
			return 0;
		}
		else
		{
			return GameUtil.font.stringWidth( text );
		}
	}

	/**
	 * Keeps each key in its own store, always holding record id 1. The first save adds that record
	 * and later saves overwrite it, so the store never grows.
	 */
	public static void saveRecord( String key, byte[] recordData )
	{
		RecordStore recordStorePrefs = null;
		// record store names may not contain '/': it becomes '#', as in readRecord
		key = key.replace( '/', '#' );
		int length = recordData == null ? 0 : recordData.length;
		try
		{
			recordStorePrefs = RecordStore.openRecordStore( key, true );
			if ( recordStorePrefs.getNumRecords() == 0 )
			{
				recordStorePrefs.addRecord( recordData, 0, length );
			}
			else
			{
				recordStorePrefs.setRecord( 1, recordData, 0, length );
			}
		}
		catch ( Exception e )
		{
			// the caller must not take the data for saved
			throw new RuntimeException( e.toString() );
		}
		finally
		{
			try
			{
				if ( recordStorePrefs != null )
				{
					recordStorePrefs.closeRecordStore();
				}
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Opens the store with create set to true, so reading an unknown key leaves an empty store
	 * behind. nextRecord on that empty store throws, and the catch turns this into a null result.
	 */
	public static byte[] readRecord( String key )
	{
		byte[] contents = null;
		String path = key;
		String pathSeparator = "/";
		StringBuffer pathNew = null;

		// record store names may not contain '/', so it is replaced with '#'
		int index = path.indexOf( pathSeparator );
		while ( index != -1 ) {
			pathNew = new StringBuffer();
			pathNew.append(path.substring(0, index));
			pathNew.append( "#" );
			pathNew.append(path.substring(index + pathSeparator.length()));
			path = pathNew.toString();
			index = path.indexOf( pathSeparator );
		}

		key = path;
		RecordStore recordStorePrefs = null;
		try
		{
			recordStorePrefs = RecordStore.openRecordStore( key, true );
			RecordEnumeration re = recordStorePrefs.enumerateRecords( null, null, false );
			contents = re.nextRecord();
		}
		catch ( Exception e )
		{
			contents = null;
		}
		finally
		{
			try
			{
				if ( recordStorePrefs != null )
				{
					recordStorePrefs.closeRecordStore();
				}
			}
			catch ( Exception e )
			{
			}
		}
		return contents;
	}

	/**
	 * Unlike saveRecord and readRecord, this does not replace '/' with '#'. A name saved through
	 * those methods must be passed here already converted. Failures are only printed.
	 */
	public static void deleteStore( String name )
	{
		try
		{
			RecordStore.deleteRecordStore( name );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
