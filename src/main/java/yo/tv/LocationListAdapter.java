/*
 * RecyclerView adapter over a mutable list of Items; each row shows a location name and a home
 * icon. Clicks and focus changes on rows are forwarded to the NavigationFragment host. addItem,
 * removeItem and moveItem change the list and send the matching notify call so the RecyclerView
 * updates that row. The list is held by reference, so getList hands out the same list, and outside
 * changes made without a notify are not shown.
 */
package yo.tv;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rs.lib.util.RsUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

	private final NavigationFragment myHost;
	private List<Item> myList;

	public static class Item {
		public String locationId;
		public String name;
		public boolean home;

		public Item(String id) {
			locationId = id;
		}

		public LocationInfo getLocationInfo() {
			// A special item has no LocationInfo, so it needs name set; otherwise getName falls
			// back to this null.
			if (isSpecial()) {
				return null;
			}
			return LocationInfoCollection.geti().get(locationId);
		}

		public String getName() {
			if (name != null) {
				return name;
			}
			return getLocationInfo().getName();
		}

		public boolean isSpecial() {
			// indexOf equal to 0 means the id starts with "#": "#x" is special, "123" is not, and
			// an empty id is not.
			return locationId.indexOf("#") == 0;
		}

		@Override
		public String toString() {
			return getName();
		}
	}


	public LocationListAdapter(NavigationFragment host, List<Item> list) {
		myHost = host;
		myList = list;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final ImageView homeIcon;
		public TextView textView;

		public ViewHolder(View view) {
			super(view);

			homeIcon = (ImageView)view.findViewById(R.id.location_home_icon);
			textView = (TextView)view.findViewById(R.id.location_label);
		}
	}

	/**
	 * One field shared by all rows and overwritten on each onCreateViewHolder, so it holds the
	 * listener from the most recently inflated row.
	 */
	private View.OnFocusChangeListener myChainedFocusChangeListener;
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			myHost.onLocationFocusChange(v, hasFocus);
			if (myChainedFocusChangeListener != null) {
				myChainedFocusChangeListener.onFocusChange(v, hasFocus);
			}
		}
	};

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_location_item, parent, false);
		// The listener the inflated view already had is kept and called after the host.
		myChainedFocusChangeListener = v.getOnFocusChangeListener();
		v.setOnFocusChangeListener(onFocusChangeListener);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Item item = myList.get(position);
		holder.homeIcon.setVisibility(item.home ? View.VISIBLE : View.INVISIBLE);
		holder.textView.setText(item.toString());
		// A new listener on each bind captures the item now bound, so a recycled row reports its
		// current item.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myHost.onLocationClicked(item);
			}
		});
	}

	@Override
	public int getItemCount() {
		return myList.size();
	}

	public void addItem(Item item, int position) {
		myList.add(position, item);
		notifyItemInserted(position);
	}

	public void removeItem(int position) {
		myList.remove(position);
		notifyItemRemoved(position);
	}

	public void moveItem(int fromPosition, int toPosition) {
		// The same position returns with no change and no notify.
		if (toPosition == fromPosition) return;
		Item item = myList.get(fromPosition);
		// Remove then insert: moving from 1 to 3 in [A,B,C,D,E] gives [A,C,D,E] and then
		// [A,C,D,B,E], with B at index 3.
		myList.remove(fromPosition);
		// toPosition is the item's final index, as notifyItemMoved reads it.
		myList.add(toPosition, item);
		notifyItemMoved(fromPosition, toPosition);
	}

	public List<Item> getList() {
		return myList;
	}

	public Item getItem(int position) {
		return myList.get(position);
	}

	/**
	 * Linear scan that returns the first index whose id matches, or -1 if none does.
	 */
	public int findIndexForLocationId(String locationId) {
		int n = myList.size();
		for (int i = 0; i < n; i++) {
			Item item = myList.get(i);
			if (RsUtil.equal(item.locationId, locationId)) {
				return i;
			}
		}
		return -1;
	}
}
