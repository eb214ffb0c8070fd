/*
 * Draws a row of page-indicator crumbs with one sprite per page: a single selected sprite plus a
 * pool of myCount − 1 unselected sprites. Setters only store their value and invalidate. doLayout
 * resizes the pool, places every crumb centred on the bar, and sets the bar's height. Nothing is
 * drawn until both textures are set and myCount is more than 1.
 */
package yo.lib.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.controls.RsControl;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

public class CrumbBar extends RsControl
{
	private Texture myCrumbTexture;
	private int myCount = 0;
	private int mySelectedIndex = 0;
	
	private Sprite mySelectedCrumb;
	private ArrayList<Sprite> myCrumbs = new ArrayList<Sprite>();
	
	@Override
	protected void doLayout() {
		float dpiScale = stage.getUiManager().dpiScale;
		if (myCrumbTexture == null || mySelectedCrumb == null) return;
		
		int n = myCrumbs.size();
		// The pool is trimmed down to myCount − 1 sprites by removing from the end. For example,
		// with 5 sprites and myCount 3, the loop runs for i = 2, 3, 4 and removes 3 sprites… wait,
		// it removes n − (myCount − 1) = 3 sprites, leaving 2.
		if (myCount != 0 && myCount - 1 < myCrumbs.size()) {
			for(int i = myCount - 1; i < n; i++) {
				removeChild(myCrumbs.remove(myCrumbs.size() - 1));
			}
		}
		if (myCount <= 1) return;
		if (myCount - 1 > n) {
			for(int i = n; i<myCount - 1; i++) {
				Sprite sprite = new Sprite(myCrumbTexture);
				myCrumbs.add(sprite);
				addChild(sprite);
			}
		}
		if (mySelectedIndex < myCount) {
			if (mySelectedCrumb.parent == null) addChild(mySelectedCrumb);
			float dy = 8 * dpiScale;
			float d = 32 * dpiScale;
			int j = 0;
			for(int i = 0; i < myCount; i++) {
				Sprite crumb;
				if (mySelectedIndex == i)
					crumb = mySelectedCrumb;
				else {
					crumb = myCrumbs.get(j);
					j++;
				}
				// Crumbs are spaced d apart and centred on the middle of the bar. For myCount 3
				// and d 32, the offsets are −32, 0 and +32.
				crumb.setX((float)Math.floor((getWidth() / 2) + (i - myCount / 2f + 0.5) * d - crumb.getWidth() / 2));
				crumb.setY((float)Math.floor(dy - crumb.getHeight() / 2));
			}
			// The bar height becomes 8 × dpi plus the selected crumb's height plus 2.
			float newHeight = dpiScale * 8 + mySelectedCrumb.getHeight() + 2;
			setSizeInternal(getWidth(), newHeight, false);
		}
	}

	public void setCount(int value) {
		if (myCount != value) {
			myCount = value;
			invalidate();
		}
	}

	public void setSelectedIndex(int value) {
		if (mySelectedIndex != value) {
			mySelectedIndex = value;
			invalidate();
		}
	}
	
	public void setSelectedCrumbTexture(Texture texture) {
		// The old selected sprite is taken off the display list before it is replaced, so only one
		// selected crumb is ever shown.
		if (mySelectedCrumb != null) removeChild(mySelectedCrumb);
		mySelectedCrumb = new Sprite(texture);
		invalidate();
	}
	
	public void setCrumbTexture(Texture texture) {
		myCrumbTexture = texture;
		invalidate();
	}
	
	
}
