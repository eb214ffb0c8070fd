/*
 * Binds PropertyListItem objects to list rows, filling the title and summary fields of the layout
 * given to the constructor. The summary is parsed as HTML, so any markup in it is shown as styled
 * text.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.PropertyListItem;

import yo.app.R;

public class PropertyListAdapter extends ArrayAdapter<PropertyListItem> {

    private int myResource;
    private LayoutInflater myInflater;

    public PropertyListAdapter(Context context, int resource, List<PropertyListItem> items) {
        super(context, resource, items);
        myResource = resource;
        myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A null convertView is the only case that costs a fresh inflation. The parent is passed
        // only to supply layout parameters; the row is not attached to it.
        if (v == null) {
            v = myInflater.inflate(myResource, parent, false);
        }
        PropertyListItem i = getItem(position);
        TextView titleField = (TextView)v.findViewById(R.id.title);
        titleField.setText(i.title);
        // A null summary becomes an empty string, so Html.fromHtml always gets text and a recycled
        // row's old summary is always overwritten.
        String summary = i.summary != null ? i.summary : "";
        TextView summaryField = (TextView)v.findViewById(R.id.summary);
        Spanned html = Html.fromHtml(summary);
        summaryField.setText(html);
        // The item is stored as the row's tag, so code holding only the view can get it back.
        v.setTag(i);
        return v;
    }
}
