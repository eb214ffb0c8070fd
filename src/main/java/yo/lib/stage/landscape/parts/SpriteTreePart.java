/*
 * Base for landscape parts whose content is built from a sprite tree loaded in the background.
 * updateContent compares doNeedContent with the last request and then starts or reuses the load
 * task, or removes the content. addContent and removeContent call the doCreateContent,
 * doAfterAddContent and doBeforeRemoveContent hooks around each change to the display tree. The
 * load task and its tree live until dispose, so content can be rebuilt without reloading.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {

    private String myFilePath;
    private SpriteTreeLoadTask myPreloadTask;
    protected DisplayObjectContainer myContent;

    /**
     * The last answer of doNeedContent that was acted on.
     */
    private boolean myContentRequested = false;

    public float scale = 1;

    private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {

        @Override
        public void onFinish(TaskEvent event) {
            D.p("SpriteTreePart.onPreloadFinish()");
            // A load that ends after cancellation, detaching, an error or once content is no longer
            // requested adds nothing. The finished task is
            // kept, and the next request adds content from it directly.
            if (myPreloadTask.isCancelled() || !myIsAttached || myPreloadTask.getError() != null || !myContentRequested) return;

            addContent();
        }
    };

    public SpriteTreePart(String filePath, String baseName, String instanceName) {
        super(baseName, instanceName);
        myFilePath = filePath;
    }

    protected abstract DisplayObjectContainer doCreateContent(SpriteTree tree);

    protected abstract boolean doNeedContent();

    @Override
    protected void doDispose() {
        if (myPreloadTask != null) {
            if (myPreloadTask.isRunning()) myPreloadTask.cancel();
            // Frees the loaded tree along with the task; content built from it is not removed
            // here.
            SpriteTree tree = myPreloadTask.getSpriteTree();
            if (tree != null) tree.dispose();

            myPreloadTask = null;
        }
    }

    @Override
    protected void doAttach() {
        updateContent();
    }

    @Override
    protected void doDetach() {
        if (myContentRequested) {
            myContentRequested = false;
            removeContent();
        }
    }

    protected void doBeforeRemoveContent() {
    }

    protected void updateContent() {
        boolean needContent = doNeedContent();
        // Acting only on a change keeps repeated stage events from adding content twice.
        if (myContentRequested == needContent) return;
        myContentRequested = needContent;

        if (!needContent)
            removeContent();
        else
            requestContent();
    }

    private void requestContent() {

        // With no task, loading starts; a finished task without error adds content at once; a
        // running task adds it later in onPreloadFinish; a failed task adds nothing and is not
        // retried.
        if (myPreloadTask == null)
            preload();
        else if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null)
            addContent();

    }

    private void addContent() {

        // Guards against a second add, which would leave the earlier content in the tree with no
        // reference.
        if (myContent != null) {
            D.severeStackTrace("myContent is already added");
        } else {
            myContent = doCreateContent(myPreloadTask.getSpriteTree());
            getContentDob().addChild(myContent);
            doAfterAddContent();
        }

    }

    protected void doAfterAddContent() {
    }

    private void removeContent() {
        if (myContent == null) {
            D.severeStackTrace("myContent is null");
        } else {
            // The hook runs while the content is still attached, so subclasses can unregister
            // against it.
            doBeforeRemoveContent();
            myContent.parent.removeChild(myContent);
            myContent = null;
        }
    }

    private void preload() {
        D.p("SpriteTreePart.preload()");
        if (myPreloadTask == null) {
            String url = stageModel.clipDir + "/" + myFilePath;
            myPreloadTask = new SimpleSpriteTreeLoadTask(getLandscape().getYoStage().getRenderer(), url);
            // Throws when run on the main thread controller's thread, so preload must be reached
            // from another thread.
            if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("SpriteTreeLoadTask created on main thread, url=" + url);
            myPreloadTask.onFinishCallback = onPreloadFinish;
            myPreloadTask.start();
        }
    }

    /**
     * Valid only after preload has created the task.
     */
    protected SpriteTree getSpriteTree() {
        return myPreloadTask.getSpriteTree();
    }

}
