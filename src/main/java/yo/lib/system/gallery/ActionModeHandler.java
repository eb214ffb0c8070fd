/*
 * Runs the contextual action bar for one selected landscape: it shows a delete menu, deletes the
 * path from the landscape's getDirUrl when delete is chosen, and reports the delete and the end of
 * the mode to the listener.
 */
package yo.lib.system.gallery;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;

import yo.lib.R;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.utils.FileUtils;

public class ActionModeHandler implements ActionMode.Callback {
    private final LandscapeInfo myInfo;

    interface ActionListener
    {
        public void onDelete();
        public void onModeFinished();
    }

    private final ActionListener myFinishedListener;


    public ActionModeHandler(LandscapeInfo info, ActionListener finishedListener) {
        myInfo = info;
        myFinishedListener = finishedListener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.delete_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false; // Return false if nothing is done
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The landscape folder is removed together with its contents.
            File dir = new File(myInfo.getDirUrl());
            FileUtils.deleteDirectory(dir);

            // The listener reloads before finish, so onModeFinished, fired from
            // onDestroyActionMode, clears the selection on the reloaded adapter.
            myFinishedListener.onDelete();
            mode.finish();
            return true;
        } else {
            // Other items are consumed and leave the mode open.
            return true;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        myFinishedListener.onModeFinished();
    }
}
