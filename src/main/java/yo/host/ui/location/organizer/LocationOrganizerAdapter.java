/*
 * Presents LocationOrganizerItem rows using the list the activity passes in, so inserts through
 * addItem change that list too. Each row shows item.toString() and an info button. One shared
 * click listener finds its item through the button's tag.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import yo.app.R;

/**
 * Rows of the organizer, backed by the activity's own list: the name and an info button that
 * carries its item as the tag.
 */
public class LocationOrganizerAdapter extends ArrayAdapter<LocationOrganizerItem> {
	/**
	 * Shared by all rows; while null, the info buttons have no listener.
	 */
	private View.OnClickListener myOnInfoButtonClickListener;

	public LocationOrganizerAdapter(Context context, List<LocationOrganizerItem> items) {
		super(context, R.layout.location_organizer_item, items);
	}

	public void setOnInfoButtonClickListener(View.OnClickListener listener) {
		myOnInfoButtonClickListener = listener;
	}

	public void addItem(int index, LocationOrganizerItem item) {
		// Inserts at index, shifting later rows down; ArrayAdapter refreshes the list view by
		// default.
		insert(item, index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row may have shown another item, so the title, tag and listener are all set
		// again.
		if (v == null) v = LayoutInflater.from(getContext()).inflate(R.layout.location_organizer_item, parent, false);
		LocationOrganizerItem item = getItem(position);
		((TextView)v.findViewById(R.id.title)).setText(item.toString());
		View info = v.findViewById(R.id.info_button);
		// The tag is how the shared listener learns which item's button was pressed.
		info.setTag(item);
		info.setOnClickListener(myOnInfoButtonClickListener);
		return v;
	}
}
