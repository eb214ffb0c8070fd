/*
 * Wraps one RsControl and sizes itself to it, or to 20 by 20 when empty. A resize of the content
 * invalidates the container, except during the container's own layout, where validating the
 * content could resize it and re-enter. The content is placed at its own pivot coordinates.
 */
package rs.lib.controls;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class OutlineContainer extends RsControl {
	private RsControl myContent;
	private EventListener onContentResize = new EventListener(){
		public void onEvent(Event event) {
			if (myIsInLayout) return;
			invalidate();
		}};
	private boolean myIsInLayout = false;		
	 
	OutlineContainer() {
		this(null);
	}
	
	public OutlineContainer(RsControl content) {
		if (content != null) {
			setContent(content);
		}
	}
	
	protected void doLayout() {
		myIsInLayout = true;
		float w = 20;
		float h = 20;
		if (myContent != null) {
			// The content is validated first so its width and height are current before being
			// copied.
			myContent.validate();
			w = myContent.getWidth();
			h = myContent.getHeight();
		}
		setSizeInternal(w, h, false);
		if (myContent != null) {
			myContent.setX(myContent.getPivotX());
			myContent.setY(myContent.getPivotY());
		}
		myIsInLayout = false;
	}
	
	public RsControl getContent() {
		return myContent;
	}
	

	/**
	 * The resize listener is removed before the old content is detached, so that control no longer
	 * invalidates this container.
	 */
	public void setContent(RsControl content) {
		if (myContent == content) return;
		if (myContent != null) {
			myContent.onResize.remove(onContentResize);
			removeChild(myContent);
		}
		myContent = content;
		if (content != null) {
			addChild(myContent);
			myContent.onResize.add(onContentResize);
		}
		invalidate();
	}
	
	
}
