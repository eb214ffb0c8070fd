/*
 * A FrameLayout that lets its owner take over focus decisions through two optional listeners. With
 * no listener set, each override falls back to the normal FrameLayout behavior. The owner can
 * replace the directional focus search result, decide which child gets focus when focus enters the
 * layout, and learn which direct child now holds focus.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
	private OnFocusSearchListener mListener;
    private OnChildFocusListener mOnChildFocusListener;
	
    public TvRootFragmentLayout(Context context) {
        this(context, null);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        mListener = l;
    }
    
    public void setOnChildFocusListener(OnChildFocusListener listener) {
        mOnChildFocusListener = listener;
    }
 
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    	// The listener's answer fully replaces the default search through the children.
    	if (mOnChildFocusListener != null) {
            return mOnChildFocusListener.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (mListener != null) {
            // A null result means the listener has no opinion, so the default search runs.
            View result = mListener.onFocusSearch(focused, direction);
            if (result != null) {
                return result;
            }
        }
        return super.focusSearch(focused, direction);
    }
    
	@Override
	public void requestChildFocus(View child, View focused) {
		// The layout updates its own focus state first, so the listener sees the new focused
		// child.
		super.requestChildFocus(child, focused);
		if (mOnChildFocusListener != null) {
			mOnChildFocusListener.onRequestChildFocus(child, focused);
		}
	}

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }

    public interface OnChildFocusListener {
        boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect);
        
        void onRequestChildFocus(View child, View focused);
    }
}
