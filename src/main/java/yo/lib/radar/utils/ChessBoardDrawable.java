/*
 * Draws a checkerboard over its bounds. Each cell is coloured by the parity of its row and column,
 * and each colour's own alpha is scaled by the drawable's alpha.
 */
package yo.lib.radar.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Square cells of the given side in two alternating colours, dark in the top-left corner.
 */
public class ChessBoardDrawable extends Drawable
{
	private final int myCellSize;
	private final Paint myPaint = new Paint();
	private int myDarkColor = 0x30808080;
	private int myLightColor = 0x70808080;
	private int myAlpha = 255;

	public ChessBoardDrawable( int cellSize )
	{
		myCellSize = cellSize;
	}

	public void setDarkColor( int color )
	{
		myDarkColor = color;
		invalidateSelf();
	}

	public void setLightColor( int color )
	{
		myLightColor = color;
		invalidateSelf();
	}

	@Override
	public void draw( Canvas canvas )
	{
		Rect b = getBounds();
		// Rows and columns start at the top-left of the bounds; cells at the right and bottom
		// edges are cut short by the min below.
		for ( int y = b.top, row = 0; y < b.bottom; y += myCellSize, row++ )
		{
			for ( int x = b.left, col = 0; x < b.right; x += myCellSize, col++ )
			{
				// An even row + col gives the dark colour, so the cell at (0, 0) is dark.
				myPaint.setColor( ( row + col ) % 2 == 0 ? myDarkColor : myLightColor );
				// setColor has just reset the alpha, so the scaling does not build up from cell to
				// cell. E.g. dark alpha 0x30 = 48 and setAlpha(128) give 48 * 128 / 255 = 24.
				myPaint.setAlpha( myPaint.getAlpha() * myAlpha / 255 );
				canvas.drawRect( x, y, Math.min( x + myCellSize, b.right ), Math.min( y + myCellSize, b.bottom ), myPaint );
			}
		}
	}

	@Override
	public void setAlpha( int alpha )
	{
		myAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter( ColorFilter colorFilter )
	{
		myPaint.setColorFilter( colorFilter );
	}

	@Override
	public int getOpacity()
	{
		// Translucent because both default colours are partly transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
