// Stand-in for DragSortListView (com.mobeta.android.dslv, not served): a ListView that keeps the
// drag-sort listeners; it does no dragging of its own.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragScrollProfile {
		float getSpeed(float w, long t);
	}

	public interface FloatViewManager {
	}

	/**
	 * Kept but never called, as nothing here drags or removes; the real view calls drop and remove
	 * when a user finishes one.
	 */
	private DropListener myDropListener;
	private RemoveListener myRemoveListener;
	private DragScrollProfile myScrollProfile;
	private FloatViewManager myFloatViewManager;
	private boolean myIsDragEnabled;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		myDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		myRemoveListener = l;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		myScrollProfile = profile;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		myFloatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		myIsDragEnabled = enabled;
	}
}
