/*
 * Places display objects in one row: left to right, or right to left when supportsRtl is set and
 * the locale is RTL. It then aligns them vertically within a resolved height and shifts them when
 * the content is narrower than the viewport. In virtual mode, null entries hold slots without an
 * object and advance the cursor by a cached or typical width. Measured widths are cached per index
 * when item dimensions vary. measureViewPort estimates the viewport size from an item count using
 * the same cache and typical sizes. Most setters dispatch onChange only when the value actually
 * changes.
 */
package rs.lib.controls.layout;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

public class HorizontalLayout implements IVariableVirtualLayout {

	public final static int VERTICAL_ALIGN_MIDDLE = 2;
	public final static int VERTICAL_ALIGN_TOP = 1;
	public final static int VERTICAL_ALIGN_BOTTOM = 3;
	public final static int VERTICAL_ALIGN_JUSTIFY = 4;
	
	public final static int HORIZONTAL_ALIGN_LEFT = 5;
	public final static int HORIZONTAL_ALIGN_CENTER = 6;
	public final static int HORIZONTAL_ALIGN_RIGHT = 7;
	/**
	 * Per-index measured widths, filled only in virtual mode with variable dimensions. An absent
	 * entry reads as NaN, meaning unmeasured.
	 */
	SparseArray<Float> _widthCache = new SparseArray<Float>();
	float _gap = 0;
	private ArrayList<DisplayObject> myHelperVector = new ArrayList<DisplayObject>();
	public boolean supportsRtl = false;
	
	private float _paddingTop = 0;
	private float _paddingBottom = 0;
	private float _paddingLeft = 0;
	private float _paddingRight = 0;
	private int _verticalAlign = VERTICAL_ALIGN_TOP;
	private int _horizontalAlign = HORIZONTAL_ALIGN_LEFT;
	private boolean _useVirtualLayout = true;
	private boolean _hasVariableItemDimensions = false;
	/**
	 * -1 means unset. A negative typical width stops layout from forcing item widths, but null
	 * slots still advance by it.
	 */
	private float _typicalItemWidth = -1;
	private float _typicalItemHeight = -1;
	private int _scrollPositionHorizontalAlign = HORIZONTAL_ALIGN_CENTER;
	public Signal onChange = new Signal();
		
	public HorizontalLayout() {

	}

	public float getGap() {
		return _gap;
	}

	public void setGap(float value) {
		if(_gap == value) return;
		_gap = value;
		onChange.dispatch(null);
	}
	
	public float getPaddingTop() {
		return _paddingTop;
	}

	public void setPaddingTop(float value) {
		if(_paddingTop == value) return;
		_paddingTop = value;
		onChange.dispatch(null);
	}

	public float getPaddingBottom() {
		return _paddingBottom;
	}

	public void setPaddingBottom(float value) {
		if(_paddingBottom == value) return;
		_paddingBottom = value;
		onChange.dispatch(null);
	}

	public void setPaddingLeft(float value) {
		if(_paddingLeft == value) return;
		_paddingLeft = value;
		onChange.dispatch(null);
	}

	public float getPaddingLeft() {
		return _paddingLeft;
	}
	
	public float getPaddingRight() {
		return _paddingRight;
	}

	public void setPaddingRight(float value) {
		if(_paddingRight == value) return;
		_paddingRight = value;
		onChange.dispatch(null);
	}
	
	/**
	 * Each side setter dispatches on its own, so this can fire onChange up to four times.
	 */
	public void setPadding(float value) {
		setPaddingLeft(value);
		setPaddingRight(value);
		setPaddingTop(value);
		setPaddingBottom(value);
	}
	
	public int getVerticalAlign() {
		return _verticalAlign;
	}
	
	public void setVerticalAlign(int value) {
		if(_verticalAlign == value) return;
		_verticalAlign = value;
		onChange.dispatch(null);
	}
	
	public int getHorizontalAlign() {
		return _horizontalAlign;
	}

	public void setHorizontalAlign(int value) {
		if(_horizontalAlign == value) return;
		_horizontalAlign = value;
		onChange.dispatch(null);
	}
	
	@Override
	public boolean isUseVirtualLayout() {
		return _useVirtualLayout;
	}

	public void setUseVirtualLayout(boolean value) {
		if(_useVirtualLayout == value) return;
		_useVirtualLayout = value;
		onChange.dispatch(null);
	}
	
	@Override
	public boolean hasVariableItemDimensions() {
		return _hasVariableItemDimensions;
	}

	public void setHasVariableItemDimensions(boolean value) {
		if(_hasVariableItemDimensions == value) return;
		_hasVariableItemDimensions = value;
		onChange.dispatch(null);
	}
	
	@Override
	public float getTypicalItemWidth() {
		return _typicalItemWidth;
	}

	/**
	 * Unlike most setters, this one does not dispatch onChange, and neither does
	 * setTypicalItemHeight.
	 */
	public void setTypicalItemWidth(float value) {
		if(_typicalItemWidth == value) return;
		_typicalItemWidth = value;
	}
	
	@Override
	public float getTypicalItemHeight() {
		return _typicalItemHeight;
	}

	public void setTypicalItemHeight(float value) {
		if(_typicalItemHeight == value) return;
		_typicalItemHeight = value;
	}
	
	public int getScrollPositionHorizontalAlign() {
		return _scrollPositionHorizontalAlign;
	}

	public void setScrollPositionHorizontalAlign(int value) {
		_scrollPositionHorizontalAlign = value;
	}
		
	public LayoutBoundsResult layout(ArrayList<DisplayObject> items) {
		return layout(items, null, null);
	}
	
	@Override
	public LayoutBoundsResult layout(ArrayList<DisplayObject> items, ViewPortBounds viewPortBounds, LayoutBoundsResult result) {
		// direction multiplies every horizontal advance. In RTL the cursor moves toward smaller x,
		// and each item is placed with its right edge at the cursor.
		boolean rtl = supportsRtl && RsLocale.rtl;
		float direction = rtl ? -1f : 1f;

		float startX = 0;
		float startY = 0;
		float minWidth = 0;
		float minHeight = 0;
		float maxWidth = Float.POSITIVE_INFINITY;
		float maxHeight = Float.POSITIVE_INFINITY;
		float explicitWidth = Float.NaN;
		float explicitHeight = Float.NaN;
		if(viewPortBounds != null) {
			startX = viewPortBounds.x;
			startY = viewPortBounds.y;
			minWidth = viewPortBounds.minWidth;
			minHeight = viewPortBounds.minHeight;
			maxWidth = viewPortBounds.maxWidth;
			maxHeight = viewPortBounds.maxHeight;
			explicitWidth = viewPortBounds.explicitWidth;
			explicitHeight = viewPortBounds.explicitHeight;
		}
		
		myHelperVector.clear();
		// In virtual mode the row starts at the typical item height, so it is never shorter than
		// that. Otherwise it starts at 0.
		float maxItemHeight = _useVirtualLayout ? _typicalItemHeight : 0;
		float xPosition = startX + _paddingLeft * direction;
		
		final int count = items.size();
		
		for (int i = 0; i < count; ++i)
		{
			DisplayObject item = items.get(i);
			float itemWidth = DisplayUtil.hackGetWidth(item);
			
			// An empty slot advances by its cached width when one exists, otherwise by the typical
			// width. For example, typical 50 and gap 10 advance 60.
			if(_useVirtualLayout && item == null)
			{
				if(_hasVariableItemDimensions && !Float.isNaN(_widthCache.get(i, Float.NaN))) {
					xPosition += (_widthCache.get(i) + _gap) * direction;
				} else {
					xPosition += (_typicalItemWidth + _gap) * direction;
				}
				continue;
			}

			// Only the placed x is floored. The cursor keeps its fraction so rounding errors do
			// not build up across items.
			float itemX = (float)Math.floor(xPosition);
			if(rtl) itemX -= itemWidth;
			item.setX(itemX);
			
			if(_useVirtualLayout)
			{
				if(_hasVariableItemDimensions) {
					// Only the first measurement per index is cached and announced. Later size
					// changes need resetVariableVirtualCacheAtIndex.
					if(Float.isNaN(_widthCache.get(i, Float.NaN)))
					{
						_widthCache.put(i, itemWidth);
						onChange.dispatch(null);
					}
				}
				else if(_typicalItemWidth >= 0) {
					DisplayUtil.hackSetWidth(item, _typicalItemWidth);
					itemWidth = _typicalItemWidth;
					// The RTL x was computed from the old width, so it is recomputed after the
					// width is forced.
					if(rtl) item.setX((float)Math.floor(xPosition) - itemWidth);
				}
			}
			
			xPosition += (_gap + itemWidth) * direction;
			
				maxItemHeight = Math.max(maxItemHeight, DisplayUtil.hackGetHeight(item));
				
			if(_useVirtualLayout )
			{
				myHelperVector.add(item);
			}
		}
		
		// In virtual mode, later passes use only the non-null items collected above.
		if(_useVirtualLayout)
		{
			items = myHelperVector;
		}
		float contentHeight = maxItemHeight + _paddingTop + _paddingBottom;
		
		if(Float.isNaN(explicitHeight)) {
			// Without an explicit height, the content height is clamped to [minHeight, maxHeight].
			// For example, item height 40 with padding 5 and 5 gives 50, and minHeight 60 raises
			// it to 60.
			explicitHeight = Math.min(maxHeight, Math.max(minHeight, contentHeight));
		}
		
		final int m = items.size();
		for(int j = 0; j < m; j++)
		{
			DisplayObject item2 = items.get(j);
			switch(_verticalAlign)
			{
				case VERTICAL_ALIGN_BOTTOM:
				{
					item2.setY((float) Math.floor(startY + explicitHeight - _paddingBottom - DisplayUtil.hackGetHeight(item2)));
					break;
				}
				case VERTICAL_ALIGN_MIDDLE:
				{
					// For example, height 60 with padding 5 and 5 and an item of 30 gives y = 5 +
					// (60 - 10 - 30) / 2 = 15.
					item2.setY((float) Math.floor(startY + _paddingTop + (explicitHeight - _paddingTop - _paddingBottom - DisplayUtil.hackGetHeight(item2)) / 2));
					break;
				}
				case VERTICAL_ALIGN_JUSTIFY:
				{
					item2.setY((float) Math.floor(startY + _paddingTop));
					// Stretches each item to fill the height inside the padding.
					DisplayUtil.hackSetHeight(item2, explicitHeight - _paddingTop - _paddingBottom);
					break;
				}
				default:
				{
					item2.setY((float) Math.floor(startY + _paddingTop));
					break;
				}
			}
		}
		
		// The cursor already includes a trailing gap after the last item; swapping it for right
		// padding and taking the distance from startX works in both directions. For example,
		// padding 10, two items of 50 and gap 10: cursor 130, so width 130 - 10 + 10 = 130.
		float contentWidth = Math.abs(xPosition + (_paddingRight - _gap) * direction - startX);
		if(Float.isNaN(explicitWidth)) {
			explicitWidth = Math.min(maxWidth, Math.max(minWidth, contentWidth));
		}
					
		
		if(_horizontalAlign == HORIZONTAL_ALIGN_RIGHT || _horizontalAlign == HORIZONTAL_ALIGN_CENTER)
		{
			
			
			float xOffset = 0;
			
			// Content wider than the viewport gets no offset, so it stays at its starting edge.
			// For example, centring 130 in 200 gives an offset of 35.
			if(contentWidth < explicitWidth) {
				if(_horizontalAlign == HORIZONTAL_ALIGN_RIGHT)
				{
					xOffset = explicitWidth - contentWidth;
				}
				else if(_horizontalAlign == HORIZONTAL_ALIGN_CENTER)
				{
					xOffset = (explicitWidth - contentWidth) / 2;
				}
			}
			
			if(xOffset != 0f) {
				for(int k = 0; k < m; k++)
				{
					DisplayObject item3 = items.get(k);
					item3.setX((float)Math.floor(item3.getX() + xOffset));
				}
			}
		}
		
		// Cleared so the reused list keeps no item references between calls.
		myHelperVector.clear();
		
		if(result == null) result = new LayoutBoundsResult();
		result.contentWidth = contentWidth;
		// With justify, items fill the viewport height, so that height is reported as the content
		// height.
		result.contentHeight = _verticalAlign == VERTICAL_ALIGN_JUSTIFY ? explicitHeight : contentHeight;
		result.viewPortWidth = explicitWidth;
		result.viewPortHeight = explicitHeight;
		
		return result;
	}
	public Point measureViewPort(int itemCount) {
		return measureViewPort(itemCount, null, null);
	}
	
	@Override
	public Point measureViewPort(int itemCount, ViewPortBounds viewPortBounds, Point result) {
		if(result == null) result = new Point();
		
		float explicitWidth = Float.NaN;
		float explicitHeight = Float.NaN;
		
		if(viewPortBounds != null) {
			explicitWidth = viewPortBounds.explicitWidth;
			explicitHeight = viewPortBounds.explicitHeight;
		}
		
		boolean needsWidth = Float.isNaN(explicitWidth);
		boolean needsHeight = Float.isNaN(explicitHeight);
		
		if(needsWidth || needsHeight) {

			float maxWidth = Float.POSITIVE_INFINITY;
			float maxHeight = Float.POSITIVE_INFINITY;
			float minWidth = 0;
			float minHeight = 0;
			
			if(viewPortBounds != null) {
				minWidth = viewPortBounds.minWidth;
				minHeight = viewPortBounds.minHeight;
				maxWidth = viewPortBounds.maxWidth;
				maxHeight = viewPortBounds.maxHeight;
			}
		
			float pointWidth = 0;
			float pointHeight = _typicalItemHeight;
			
			if(!_hasVariableItemDimensions)
				pointWidth = (_typicalItemWidth + _gap) * itemCount;
			else
			{
				for(int i = 0; i < itemCount; i++)
				{
					if(Float.isNaN(_widthCache.get(i, Float.NaN)))
						pointWidth += _typicalItemWidth + _gap ;
					else
						pointWidth += (_widthCache.get(i) + _gap) ;
				}
			}
			
			if(needsWidth) {
				// The last item has no trailing gap. With 0 items the result is padding minus gap
				// before clamping.
				pointWidth = pointWidth - _gap + _paddingLeft + _paddingRight;
				pointWidth = (float)Math.floor(Math.min(maxWidth, Math.max(minWidth, pointWidth)));
				result.x = pointWidth;
			} else {
				result.x = explicitWidth;
			}
			
			if(needsHeight) {
				pointHeight = pointHeight + _paddingTop + _paddingBottom;
				pointHeight = Math.min(maxHeight, Math.max(minHeight, pointHeight));
				result.y = pointHeight;
			} else {
				result.y = explicitHeight;
			}
		} else {
			result.x = explicitWidth;
			result.y = explicitHeight;
		}
		
		return result;
	}

	@Override
	public void resetVariableVirtualCache() {
		// Clears all cached widths without dispatching onChange.
		_widthCache.clear();
	}
	
	public void resetVariableVirtualCacheAtIndex(int index) {
		resetVariableVirtualCacheAtIndex(index, null);
	}

	@Override
	public void resetVariableVirtualCacheAtIndex(int index, DisplayObject item)
	{
		_widthCache.remove(index);
		if(item != null) {
			_widthCache.put(index, DisplayUtil.hackGetWidth(item));
			onChange.dispatch(null);
		}
	}
}
