/*
 * Feeds an array of landscape entries into a list or grid, one row per entry, each row showing a
 * square thumbnail, a name and a selection tint. Rows are inflated once and then reused through a
 * view holder. Each bound row gets the adapter's shared bitmap cache, a placeholder bitmap and a
 * background load request for its thumbnail. Selection is a single index, where -1 means no row is
 * selected.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import yo.lib.R;
import yo.lib.stage.landscape.LandscapeInfo;

class LandscapeGalleryAdapter extends BaseAdapter {

    private Context myContext;
    private LandscapeInfo[] myItems;
    private LayoutInflater myInflater;
    private int mySelectedPosition = -1;
    private int myImageDim;
    private Bitmap myPreviewBitmap;
    /**
     * Hidden .thumbnails directory under the root passed in; each row's image view writes archive
     * thumbnails here.
     */
    private final String landscapeThumbDir;

    public LandscapeGalleryAdapter(Context context, LandscapeInfo[] items, int image_width, String yoaacRootDir) {
        myContext = context;
        myInflater = LayoutInflater.from(myContext);
        myItems = items;
        myImageDim = image_width;
        // One square placeholder, image_width pixels per side, shared by every row while its real
        // thumbnail loads.
        myPreviewBitmap = Bitmap.createBitmap(myImageDim, myImageDim, Bitmap.Config.ARGB_8888);
        landscapeThumbDir = yoaacRootDir + File.separator + ".thumbnails";
        File landscapeThumbDirFile = new File(landscapeThumbDir);
        if (!landscapeThumbDirFile.exists()) {
            landscapeThumbDirFile.mkdirs();
        }
    }

    @Override
    public int getCount() {
        return myItems.length;
    }

    @Override
    public Object getItem(int position) {
        return myItems[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LandscapeViewHolder holder;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
            holder = new LandscapeViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LandscapeViewHolder) convertView.getTag();
        }
        // Every row receives the same cache, so a thumbnail built for one row is found again when
        // a recycled view shows that item.
        holder.imageView.setCache(cache);
        LandscapeInfo item = (LandscapeInfo) getItem(position);
        holder.imageView.setTempImage(myPreviewBitmap);
        if ( position == mySelectedPosition ) {
            holder.tint.setVisibility(View.VISIBLE);
        } else {
            holder.tint.setVisibility(View.INVISIBLE);
        }
        // Any ".yla" in the dir URL marks an archive. Only its path is passed, and the view reads
        // photo and mask from inside it; otherwise photo and mask files are passed separately.
        boolean compressed = item.getDirUrl().lastIndexOf(".yla") != -1;
        if (compressed) {
            holder.imageView.lazyImageLoad(item.getDirUrl(), myImageDim);
        } else {
            holder.imageView.lazyImageLoad(item.getPhotoUrl(), item.getMaskUrl(), myImageDim);
        }
        holder.textView.setText(item.getName());
        return convertView;
    }

    /**
     * Capacity is in bytes, up to three quarters of the heap limit. sizeOf counts 4 bytes per
     * pixel, so a 200x200 thumbnail weighs 160000.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() * 0.75))
    {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getWidth() * value.getHeight() * 4;
        }
    };

    public void clearSelection() {
        mySelectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the tint moves only when rows are next rebound.
     */
    public void setSelectedPosition(int position) {
        mySelectedPosition = position;
    }

    private class LandscapeViewHolder {
        final LazyImageView imageView;
        final TextView textView;
        final View tint;

        private LandscapeViewHolder(View view) {
            imageView = (LazyImageView) view.findViewById(R.id.gallery_picture);
            // Set once per inflated view, since the directory is fixed for this adapter.
            imageView.setLandscapeThumbDir(landscapeThumbDir);
            textView = (TextView) view.findViewById(R.id.gallery_picture_text);
            tint = view.findViewById(R.id.tint);
        }
    }

}
