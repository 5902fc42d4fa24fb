/*
 * Draws each code point of a string into its own 8-bit alpha cell, 2 * px wide and px high, and
 * passes all cells with their metrics to JNI.onListenerResult in one call. make passes make_ to
 * sge.runOnUiThreadWait. The Canvas and Paint are built on first use, and the text size, baseline
 * and bitmap are rebuilt only when px differs from the previous call.
 */
package jp.veltavia.sge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Font
{
	private SGE sge;
	private int nativeClassL, nativeClassH;
	private int px;
	private int baseline;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;

	public Font( SGE sge, long nativeClass )
	{
		this.sge			= sge;
		this.nativeClassL	= (int)nativeClass;
		this.nativeClassH	= (int)(nativeClass >> 32);
	}

	public void make( final String string, final int px )	{ sge.runOnUiThreadWait( new Runnable() { public void run() { make_( string, px ); } } ); }
	private void make_( String string, int px )
	{
		if( canvas == null )
		{
			canvas = new Canvas();
			paint = new Paint();
			paint.setAntiAlias( true );
			paint.setARGB( 255, 0, 0, 0 );
		}
		int width = px * 2;

		int count;
		ByteBuffer glyph;
		int[] widths;

		Paint.FontMetrics m;
		if( px != this.px )
		{
			this.px = px;
			// The size starts at px - 1 and drops by 0.1 until the rounded-up line height falls
			// below px - 1. For px = 32, sizes 31, 30.9 and so on are tried until the height is 30
			// or less.
			int limit = px - 1;
			float size = limit;
			do
			{
				paint.setTextSize( size );
				m = paint.getFontMetrics();
				size -= 0.1f;
			} while( (int)Math.ceil( m.descent - m.ascent ) >= limit );
			baseline = (int)Math.ceil( -m.ascent );
			if( bitmap != null ) bitmap.recycle();
			bitmap = Bitmap.createBitmap( width, px, Bitmap.Config.ALPHA_8 );
			canvas.setBitmap( bitmap );
		}

		int[] codePoints = toCodePointArray( string );
		count = codePoints.length;
		// There is one cell per code point; copyPixelsToBuffer advances the position one cell at a
		// time, keeping the cells in string order.
		glyph = ByteBuffer.allocateDirect( width * px * count );
		widths = new int[count];

		for( int i = 0; i < count; i++ )
		{
			String chr = new String( codePoints, i, 1 );
			// One extra pixel column is added. A glyph wider than the cell is skipped: it keeps
			// width 0 and a blank cell.
			int w = (int)Math.ceil( paint.measureText( chr ) ) + 1;
			if( w > width )
			{
				Debug.logE( "width over !: " + w + "/" + width );
				((Buffer)glyph).position( glyph.position() + width * px );
				continue;
			}
			widths[i] = w;
			bitmap.eraseColor( 0x00000000 );
			canvas.drawText( chr, 0, baseline, paint );
			bitmap.copyPixelsToBuffer( glyph );
		}

		// The header holds the handle halves, cell width, cell height, count, baseline and the
		// byte offset of the cell data. Then come the widths, then each code point's end as a
		// UTF-16 index: 1 and 3 for a letter followed by a surrogate pair.
		int outHeader = 6 + 1;
		int[] out = new int[outHeader + count + count];

		out[0] = nativeClassL;
		out[1] = nativeClassH;
		out[2] = width;
		out[3] = px;
		out[4] = count;
		out[5] = baseline;

		for( int i = 0, c = 0; i < count; i++ )
		{
			out[outHeader + i] = widths[i];
			c = string.offsetByCodePoints( c, 1 );
			out[outHeader + count + i] = c;
		}

		if( glyph.hasArray() )
		{
			out[6] = glyph.arrayOffset();

			JNI.onListenerResult( out, glyph.array() );
		}
		else
		{
			out[6] = 0;

			byte[] b = new byte[glyph.capacity()];
			((Buffer)glyph).rewind();
			glyph.get( b );

			JNI.onListenerResult( out, b );
		}
	}
	private int[] toCodePointArray( String str )
	{
		int len = str.length();
		int codePoints[] = new int[str.codePointCount( 0, len )];
		for (int i = 0, j = 0; i < len; i = str.offsetByCodePoints( i, 1 ), j++ )
			codePoints[j] = str.codePointAt( i );
		return codePoints;
	}
}
