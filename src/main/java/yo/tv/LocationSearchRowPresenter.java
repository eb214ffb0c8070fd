package yo.tv;

import android.content.Context;
import android.support.v17.leanback.widget.ab;
import android.support.v17.leanback.widget.ao;
import android.support.v17.leanback.widget.at;
import android.support.v17.leanback.widget.aw;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.app.R;

public class LocationSearchRowPresenter extends aw {

    public static class ViewHolder extends aw.b_2 {
        public LocationSearchResultTextView textView;
        ab mItemBridgeAdapter;
        final LocationSearchRowPresenter mSimpleRowPresenter;
        public ViewHolder(View view, LocationSearchRowPresenter simpleRowPresenter) {
            super(view);
            textView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            mSimpleRowPresenter = simpleRowPresenter;
        }

    }

    class SimpleRowPresenterItemBridgeAdapter extends ab {
        ViewHolder mRowViewHolder;

        SimpleRowPresenterItemBridgeAdapter(ViewHolder viewHolder) {
            mRowViewHolder = viewHolder;
        }

        public void onAddPresenter(ao presenter, int type) {
        }

        protected void onCreate(c_2 c_2) {
            if (c_2.itemView instanceof ViewGroup) {
                android.support.v17.leanback.transition.c_2.a((ViewGroup) c_2.itemView, true);
            }
        }

        public void onBind(final c_2 viewHolder) {
            if (mRowViewHolder.getOnItemViewClickedListener() != null) {
                viewHolder.b().view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener is checked again at click time because it can be cleared
                        // after binding; a null listener makes the click a no-op.
                        if (mRowViewHolder.getOnItemViewClickedListener() != null) {
                            mRowViewHolder.getOnItemViewClickedListener().onItemClicked(viewHolder.b(), viewHolder.c(), mRowViewHolder, mRowViewHolder.getRow());
                        }
                    }
                });
            }
        }

        public void onUnbind(c_2 viewHolder) {
        }

        public void onAttachedToWindow(c_2 viewHolder) {
            mRowViewHolder.syncActivatedStatus(viewHolder.itemView);
        }
    }

    public LocationSearchRowPresenter() {
        // Passing null to setHeaderPresenter means rows from this presenter get no header view.
        super.setHeaderPresenter(null);
    }

    protected void initializeRowViewHolder(b_2 vh) {
        super.initializeRowViewHolder(vh);
        ViewHolder holder = (ViewHolder) vh;
        // Each row holder gets its own bridge adapter bound to it, so child clicks report that
        // row's holder and row.
        holder.mItemBridgeAdapter = new SimpleRowPresenterItemBridgeAdapter(holder);
    }

    protected b_2 createRowViewHolder(ViewGroup parent) {
        // The layout is inflated without a parent, so its root layout params are not applied.
        return new ViewHolder(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.location_search_result_item, null), this);
    }

    protected void onBindRowViewHolder(b_2 vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final b_2 holder = vh;
        // The bound item is always treated as an at row; its d() value supplies the label text and
        // is passed on as the clicked item, so binding any other row type throws
        // ClassCastException.
        final at rowItem = (at) item;
        ((ViewHolder) holder).textView.setText(rowItem.d().getName());
        holder.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.getOnItemViewClickedListener() != null) {
                    holder.getOnItemViewClickedListener().onItemClicked(holder, rowItem.d(), holder, rowItem);
                }
            }
        });
        // The label's selected state follows focus, so only the focused row appears selected.
        holder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ((ViewHolder) holder).textView.setSelected(hasFocus);
            }
        });
    }

    /**
     * The bridge adapter is cleared before the superclass unbinds, so no child items stay attached
     * to a recycled row.
     */
    protected void onUnbindRowViewHolder(b_2 vh) {
        ((ViewHolder) vh).mItemBridgeAdapter.clear();
        super.onUnbindRowViewHolder(vh);
    }

    protected void onSelectLevelChanged(b_2 holder) {
    }

    /**
     * Returning false turns off the superclass default select effect; together with the empty
     * onSelectLevelChanged, selection never dims or highlights the row.
     */
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }

    public void freeze(b_2 holder, boolean freeze) {
    }
}
