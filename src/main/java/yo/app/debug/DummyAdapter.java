/*
 * ArrayAdapter puts each item's toString, here the label, into the given text view of the row
 * layout, while the id stays on the item for the click handler to read.
 */
package yo.app.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of labelled debug commands; the row shows the label, the click handler reads the id.
 */
public class DummyAdapter extends ArrayAdapter<DummyAdapter.Item> {

	public static class Item {
		public final String label;
		public final String id;

		public Item(String label, String id) {
			this.label = label;
			this.id = id;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public DummyAdapter(Context context, int layoutId, int textViewId, Item[] items) {
		super(context, layoutId, textViewId, items);
	}
}
