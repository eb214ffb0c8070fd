// Stand-in for DragSortController (com.mobeta.android.dslv, not served): keeps its settings and
// starts no drag.
package com.mobeta.android.dslv;

import android.view.MotionEvent;
import android.view.View;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
	private DragSortListView myListView;
	private int myDragHandleId;
	private int myDragInitMode;
	private int myRemoveMode;
	private boolean myIsRemoveEnabled;
	private int myBackgroundColor;

	public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
		myListView = listView;
		myDragHandleId = dragHandleId;
		myDragInitMode = dragInitMode;
		myRemoveMode = removeMode;
	}

	public void setRemoveEnabled(boolean enabled) {
		myIsRemoveEnabled = enabled;
	}

	public void setBackgroundColor(int color) {
		myBackgroundColor = color;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Never consumes a touch, so no drag or remove starts; the real controller begins a drag
		// from the view with the handle id.
		return false;
	}
}
