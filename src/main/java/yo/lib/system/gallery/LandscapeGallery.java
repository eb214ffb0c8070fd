/*
 * Activity that lists landscapes found in the gallery folder on external storage and lets the user
 * pick or delete one. loadItems scans that folder for subfolders holding a .ywlj description and
 * for .yla zip archives, and the array it returns backs both the grid adapter and the click
 * handlers. A tap returns a yowindow-scheme URI for the landscape to the caller and closes the
 * activity; a long press highlights the item and opens an ActionModeHandler, whose delete callback
 * makes the activity rescan and rebind the grid.
 */
package yo.lib.system.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class LandscapeGallery extends AppCompatActivity
        implements ActionModeHandler.ActionListener {
    public static final int IMAGE_WIDTH = 400;
    public static final String YOWINDOW_SCHEMA = "yowindow";
    public static final String FILE_EXTENSION = ".yla";
    public static final String THUMBNAIL_DIR = ".thumbnails";
    private LandscapeGalleryAdapter myAdapter;
    private LandscapeInfo[] myItems;
    private GridView myGridview;
    private String myLandscapeGalleryUrl;
    private ActionMode mySelectionActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(RsLocale.get("Landscapes"));
        actionBar.setElevation(0.0F);

        setContentView(R.layout.image_gallery);

        myLandscapeGalleryUrl = Environment.getExternalStorageDirectory().toString() + "/" +
                YoLibrary.landscapeGalleryExternalStoragePath;
        myGridview = (GridView) findViewById(R.id.image_gridview);
        // Column width is in pixels, matching the thumbnail width passed to the adapter.
        myGridview.setColumnWidth(IMAGE_WIDTH);

        final LandscapeInfo[] items = loadItems();
        myItems = items;
        // The empty view shows when no landscape was found, including when the folder does not
        // exist.
        myGridview.setEmptyView(findViewById(R.id.emptyResults));
        myAdapter = new LandscapeGalleryAdapter(this, items, IMAGE_WIDTH, myLandscapeGalleryUrl);
        myGridview.setAdapter(myAdapter);

        myGridview.setOnItemLongClickListener(new OnLongClickListener(items));

        //Set the click listener for each item in the thumbnail grid
        myGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                Intent resultIntent = new Intent();
                LandscapeInfo info = myItems[i];
                String fileUrl;
                // An info whose dir URL contains .yla anywhere is treated as an archive.
                boolean isFilePath = info.getDirUrl().lastIndexOf(FILE_EXTENSION) != -1;
                if (isFilePath) {
                    // The path is rebuilt from the landscape name, not from getDirUrl: name Hills
                    // gives <gallery>/Hills.yla for an archive and <gallery>/Hills/landscape.ywlj
                    // for a folder.
                    fileUrl = myLandscapeGalleryUrl + File.separator + info.getName() + FILE_EXTENSION;
                } else {
                    fileUrl = myLandscapeGalleryUrl + File.separator + info.getName() +
                            File.separator + "landscape.ywlj";
                }
                Uri uri = new Uri.Builder().scheme(YOWINDOW_SCHEMA).path(fileUrl).build();
                resultIntent.setData(uri);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    public void onLandscapeSelected(LandscapeInfo info) {
        // The handler gets this activity as listener, so deleting leads to onDelete and closing
        // the bar to onModeFinished.
        ActionModeHandler actionModeHandler = new ActionModeHandler(info, this);
        startSupportActionMode(actionModeHandler);
    }

    @Override
    public void onDelete() {
        // A fresh adapter and long-click listener are built because both hold the old items array;
        // the click listener from onCreate reads the current array from the field.
        myAdapter.notifyDataSetInvalidated();
        final LandscapeInfo[] items = loadItems();
        myItems = items;
        myAdapter = new LandscapeGalleryAdapter(this, items, IMAGE_WIDTH, myLandscapeGalleryUrl);

        myGridview.setAdapter(myAdapter);
        myGridview.setOnItemLongClickListener(new OnLongClickListener(items));
    }

    @Override
    public void onModeFinished() {
        mySelectionActionMode = null;
        myAdapter.clearSelection();
    }

    private LandscapeInfo[] loadItems() {
        List<LandscapeInfo> infos = new LinkedList<>();
        List<File> malformedFiles = new LinkedList<>();
        // listFiles gives null when the folder is missing or can't be read, which yields an empty
        // array; its order is not guaranteed, so the grid order follows the file system.
        File[] dirs = new File(myLandscapeGalleryUrl).listFiles();
        if (dirs == null) {
            return infos.toArray(new LandscapeInfo[infos.size()]);
        }

        for (final File dir : dirs) {
            ZipInputStream zipInput = null;
            try {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files == null) continue;
                    for (File dirFile : files) {
                        // Only the first .ywlj that parses is used; one that fails to read or
                        // parse is logged and the next one in the folder is tried.
                        if (dirFile.getName().endsWith(".ywlj")) {
                            try {
                                LandscapeInfo info = LandscapeInfo.loadJson(dirFile.getParent(),
                                        new FileInputStream(dirFile));
                                infos.add(info);
                                break;
                            } catch (IOException e) {
                                D.severe(e);
                            } catch (JSONException e) {
                                D.severe(e);
                            }
                        }
                    }
                    // Folders never reach the archive code below; only that branch queues files
                    // for deletion.
                    continue;
                }

                if (!dir.getName().endsWith(FILE_EXTENSION)) {
                    continue;
                }

                zipInput = new ZipInputStream(new FileInputStream(dir));

                ZipEntry entry;
                while (true) {
                    entry = zipInput.getNextEntry();

                    // An archive with no .ywlj entry adds nothing.
                    if (entry == null) break;

                    try {
                        if (entry.getName().endsWith(".ywlj")) {
                            infos.add(LandscapeInfo.loadJson(dir.getAbsolutePath(), zipInput));
                        } else {
                            // continue still runs finally and skips the break, so scanning moves
                            // on to the next entry.
                            continue;
                        }
                    } catch (LandscapeInfo.LandscapeFormatException e) {
                        // A .ywlj that fails the format check queues the whole archive for
                        // deletion after the scan.
                        Toast.makeText(this, "Файл " + dir + " имеет не правильный формат и будет удален",
                                Toast.LENGTH_LONG).show();
                        malformedFiles.add(dir);
                    } catch (IOException e) {
                        D.severe(e);
                    } catch (JSONException e) {
                        D.severe(e);
                    } finally {
                        zipInput.closeEntry();
                    }
                    // Reached after any .ywlj entry, parsed or not, so the archive's later entries
                    // are never read.
                    break;
                }

            } catch (IOException e) {
                // Failing to open or read an archive skips it without queuing a deletion.
                e.printStackTrace();
            } finally {
                // zipInput is still null for folders and for names not ending in .yla.
                IoUtils.closeSilently(zipInput);
            }
        }

        // Queued archives are deleted once the scan ends; a failed delete is only logged, so that
        // file is found and reported again on the next scan.
        for (File file : malformedFiles) {
            if (!file.delete()) {
                Log.wtf(getClass().getCanonicalName(), "Can't delete file: " + file);
            } else {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + file);
            }
        }
        return infos.toArray(new LandscapeInfo[infos.size()]);
    }

    private class OnLongClickListener implements AdapterView.OnItemLongClickListener {
        private final LandscapeInfo[] items;

        OnLongClickListener(LandscapeInfo[] items) {
            this.items = items;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The highlight is shown at once, before the action bar opens.
            myAdapter.setSelectedPosition(position);
            myAdapter.notifyDataSetChanged();
            onLandscapeSelected(items[position]);
            // Returning true consumes the press so the tap handler does not also fire.
            return true;
        }
    }
}
