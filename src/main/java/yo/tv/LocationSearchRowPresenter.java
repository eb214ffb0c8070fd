/*
 * Shows each location search result as a leanback row that holds only a text label, taken from the
 * row's header item, with no header presenter. Creating a row view holder inflates the result
 * layout and finds its label. Initializing the holder attaches an item bridge adapter that sends
 * item clicks to the row holder's listener. Binding sets the label, reports a click on the row
 * view as a click on its header item, and marks the label selected while the row has focus.
 */
package yo.tv;

import android.content.Context;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.app.R;

public class LocationSearchRowPresenter extends RowPresenter {

    /**
     * Row holder for the label view, this row's item adapter and the presenter that made it; the
     * adapter stays null until initializeRowViewHolder runs.
     */
    public static class ViewHolder extends RowPresenter.ViewHolder {
        public LocationSearchResultTextView textView;
        ItemBridgeAdapter mItemBridgeAdapter;
        final LocationSearchRowPresenter mSimpleRowPresenter;
        public ViewHolder(View view, LocationSearchRowPresenter simpleRowPresenter) {
            super(view);
            textView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            mSimpleRowPresenter = simpleRowPresenter;
        }

    }

    /**
     * Bridge adapter for one row's child items; it ignores added presenters and does nothing on
     * unbind.
     */
    class SimpleRowPresenterItemBridgeAdapter extends ItemBridgeAdapter {
        LocationSearchRowPresenter.ViewHolder mRowViewHolder;

        SimpleRowPresenterItemBridgeAdapter(LocationSearchRowPresenter.ViewHolder viewHolder) {
            mRowViewHolder = viewHolder;
        }

        public void onAddPresenter(Presenter presenter, int type) {
        }

        /**
         * Marks each created item view group as a transition group, so leanback transitions move
         * it as one unit.
         */
        protected void onCreate(ItemBridgeAdapter.ViewHolder c_2) {
            if (c_2.itemView instanceof ViewGroup) {
                TransitionHelper.setTransitionGroup((ViewGroup) c_2.itemView, true);
            }
        }

        /**
         * The listener is checked at bind time and again on click. No click handler is installed
         * if the row has no listener when bound, and a listener removed later is not called.
         */
        public void onBind(final ItemBridgeAdapter.ViewHolder viewHolder) {
            if (mRowViewHolder.getOnItemViewClickedListener() != null) {
                viewHolder.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mRowViewHolder.getOnItemViewClickedListener() != null) {
                            mRowViewHolder.getOnItemViewClickedListener().onItemClicked(viewHolder.getViewHolder(), viewHolder.getItem(), mRowViewHolder, mRowViewHolder.getRow());
                        }
                    }
                });
            }
        }

        public void onUnbind(ItemBridgeAdapter.ViewHolder viewHolder) {
        }

        /**
         * Copies the row's activated state onto the item view each time it is attached to the
         * window.
         */
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder viewHolder) {
            mRowViewHolder.syncActivatedStatus(viewHolder.itemView);
        }
    }

    public LocationSearchRowPresenter() {
        // A null header presenter means the row draws no header view; the label text comes from
        // the header item in onBindRowViewHolder instead.
        super.setHeaderPresenter(null);
    }

    protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
        super.initializeRowViewHolder(vh);
        ViewHolder holder = (ViewHolder) vh;
        holder.mItemBridgeAdapter = new SimpleRowPresenterItemBridgeAdapter(holder);
    }

    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // Inflates with a null parent, so the layout root gets no layout params from the parent
        // here.
        return new ViewHolder(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.location_search_result_item, null), this);
    }

    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final RowPresenter.ViewHolder holder = vh;
        // The bound item is always treated as a Row; its header item supplies the label text and
        // is passed on as the clicked item, so binding any other row type throws
        // ClassCastException.
        final Row rowItem = (Row) item;
        ((ViewHolder) holder).textView.setText(rowItem.getHeaderItem().getName());
        // The click and focus listeners are replaced on every bind, so a recycled holder does not
        // keep handlers tied to its previous row.
        holder.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.getOnItemViewClickedListener() != null) {
                    holder.getOnItemViewClickedListener().onItemClicked(holder, rowItem.getHeaderItem(), holder, rowItem);
                }
            }
        });
        holder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ((ViewHolder) holder).textView.setSelected(hasFocus);
            }
        });
    }

    /**
     * Clears the row's item adapter before the base unbind; this relies on initializeRowViewHolder
     * having set it.
     */
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        ((ViewHolder) vh).mItemBridgeAdapter.clear();
        super.onUnbindRowViewHolder(vh);
    }

    protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {
    }

    /**
     * Returning false keeps the base presenter from applying its default select effect as the
     * select level changes.
     */
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }

    /**
     * Freeze requests are ignored.
     */
    public void freeze(RowPresenter.ViewHolder holder, boolean freeze) {
    }
}
