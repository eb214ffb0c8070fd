/*
 * Shows landscape content taken from a sprite tree loaded per season, with the URL and load task
 * supplied by replaceable delegates. Preload adds the current season's load to the stage's
 * composite task. Once attached, day changes in the stage model go through onPossibleSeasonChange,
 * which starts a new load when the season id and URL differ, cancelling any load in flight. When a
 * load finishes, the old tree is detached and disposed and the new tree's root becomes the content
 * display object, from which createDobForKey builds objects. myLoadingSeasonId is non-null only
 * while a load is pending, and a climate id remaps the season before loading.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.stage.IHitPointChecker;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SeasonBook extends LandscapePart implements IHitPointChecker {

/**
 * Maps a season id to the URL its sprite tree is loaded from.
 */
public interface SeasonToUrl {
    String get(String seasonId);
}

/**
 * Builds the task that loads a season's sprite tree from a renderer.
 */
public interface SeasonToLoadTask {
    SpriteTreeLoadTask create(PixiRenderer renderer, String seasonId);
}

private String mySeasonId;
/**
 * Non-null only while a load is pending; used to skip or cancel duplicate requests.
 */
private String myLoadingSeasonId = null;
private String myLoadingSeasonUrl;
private String mySeasonUrl;
/**
 * When set, replaces the requested season in the default URL delegate.
 */
public String debugSeasonId;
protected SpriteTree mySeasonSpriteTree;
private SpriteTreeLoadTask mySeasonLoadTask;
private Exception mySeasonLoadError;
public String dir = null;
public Signal onChange = new Signal();
private String myClimateId = null;
/**
 * Default: texture dir (or dir plus textureDpiDir when dir is set) plus "/" and the season,
 * prefixed "assets:", e.g. dir "land" and "summer" give "assets:land/summer".
 */
public SeasonToUrl delegateSeasonToUrl = new SeasonToUrl() {

    @Override
    public String get(String seasonId) {
        if (debugSeasonId != null) {
            seasonId = debugSeasonId;
        }
        String path = getLandscape().getTextureDir();
        if (dir != null) {
            path = dir;
            if (getLandscape().textureDpiDir != null) {
                path += getLandscape().textureDpiDir;
            }
        }
        path += '/' + seasonId;
        String url = "assets:" + path;
        return url;
    }
    
};
/**
 * Default strips an "assets:" prefix and flags an asset load; other URLs pass through unchanged,
 * and a null URL throws.
 */
public SeasonToLoadTask delegateSeasonToLoadTask = new SeasonToLoadTask() {

    @Override
    public SpriteTreeLoadTask create(PixiRenderer renderer, String seasonId) {
        String url = getSeasonUrlForId(seasonId);
        if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
        boolean isAssets = false;
        if (url != null && url.startsWith("assets:")) {
            isAssets = true;
            url = url.substring("assets:".length());
        }
        return new SimpleSpriteTreeLoadTask(renderer, url, isAssets);
    }
    
};

public SeasonBook(String name) {
    this(name, null);
}

public SeasonBook(String name, String path) {
    super(name, path);
    mySeasonId = null;
    // Content dob is not created automatically; attachSeason sets it to the loaded tree's root.
    myIsAutoContentDob = false;
}

@Override
protected void doInit(){
}

@Override
protected void doStart()  {
}

@Override
protected void doDispose()  {
    // A pending load is cancelled before the tree is disposed.
    if (mySeasonLoadTask != null) {
        mySeasonLoadTask.cancel();
        mySeasonLoadTask = null;
    }
    if (mySeasonSpriteTree != null) {
        mySeasonSpriteTree.dispose();
        mySeasonSpriteTree = null;
    }
}

@Override
protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
    String currentSeasonId = stage.getModel().momentModel.day.getSeasonId();
    // A null season id aborts preload, with the moment model in the message.
    if (currentSeasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
    mySeasonLoadTask = createSeasonLoadTask(stage, currentSeasonId);
    mySeasonLoadTask.onFinishCallback = onSeasonPreload;
    myLoadingSeasonId = currentSeasonId;
    myLoadingSeasonUrl = getSeasonUrlForId(currentSeasonId);
    task.add(mySeasonLoadTask, true);
}

@Override
protected void doStageModelChange(YoStageModelDelta delta) {
    if (!myIsAttached) {
        D.severe("SeasonBook, model change event when not attached");
        return;
    }
    if (delta.all || delta.day) {
        onPossibleSeasonChange();
    }
}

@Override
protected void doAttach()  {
    // Without a preloaded tree nothing is attached; otherwise the preloaded season is shown, then
    // checked against the current day in case it changed meanwhile.
    if (mySeasonSpriteTree != null) {
            DisplayObjectContainer root = mySeasonSpriteTree.requestRoot();
            if (root == null) throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);
            attachSeason();
            onPossibleSeasonChange();
    }
}

@Override
protected void doDetach()  {
    detachSeason();
}

private void attachSeason ()  {
    DisplayObjectContainer root = mySeasonSpriteTree.requestRoot();
    ((DisplayObjectContainer) getDob()).addChild(root);
    setContentDob(root);
    doAfterAttachSeason();
    getLandscape().invalidate();
    getLandscape().apply();
}

private void detachSeason() {
    // The hook runs while the content is still attached, so subclasses can still reach it.
    doBeforeDetachSeason();
    if (myContentDob != null) {
        ((DisplayObjectContainer) getDob()).removeChild(myContentDob);
        setContentDob(null);
    }
}

protected void doAfterAttachSeason() {
}

protected void doBeforeDetachSeason() {
}

@Override
protected DisplayObject createDobForKey(String key) {
        // Requires the part to be attached with a loaded tree; either gap throws.
        if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
        if (mySeasonSpriteTree == null) throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
        SpriteTree s = mySeasonSpriteTree;
        return s.buildDobForKey(key);
}

@Override
public boolean hitTestPoint(float globalX, float globalY) {
        // This part never reports a hit.
        return false;
}


private void onPossibleSeasonChange()  {
    String currentSeasonId = stageModel.momentModel.day.getSeasonId();
    // Compares against the pending id when a load runs, else the loaded id, e.g. loaded "summer",
    // none pending, day "autumn" leads on to the URL check; an unchanged URL starts no load.
    if (myLoadingSeasonId != null ? !RsUtil.equal(myLoadingSeasonId, currentSeasonId) : !RsUtil.equal(mySeasonId, currentSeasonId)) {
        String currentSeasonUrl = getSeasonUrlForId(currentSeasonId);
        if (!RsUtil.equal(mySeasonUrl, currentSeasonUrl)) {
            myLoadingSeasonUrl = currentSeasonUrl;
            requestSeasonLoad(currentSeasonId);
        }
    }
}

private void requestSeasonLoad(String seasonId) {
    // A request for the season already loading returns early; any other season cancels the running
    // task.
    if (myLoadingSeasonId != null) {
        if (RsUtil.equal(myLoadingSeasonId, seasonId)) return;
        if (!RsUtil.equal(myLoadingSeasonId, seasonId)) {
            mySeasonLoadTask.cancel();
            D.p("Season loading cancelled, myLoadingSeasonId=" + myLoadingSeasonId + ", seasonId=" + seasonId);
        }
    }
    myLoadingSeasonId = seasonId;
    mySeasonLoadTask = createSeasonLoadTask(myLandscape.getYoStage(), seasonId);
    mySeasonLoadTask.onFinishCallback = onSeasonLoad;
    // The landscape is told before start; every path of onSeasonLoad reports back through
    // notifyOnSeasonLoadFinish.
    myLandscape.notifyOnSeasonLoadStart();
    mySeasonLoadTask.start();
}

private String getSeasonUrlForId (String seasonId) {
    return delegateSeasonToUrl.get(seasonId);
}

private String adjustSeasonIdToClimate(String seasonId) {
    if (myClimateId != null) {
        // A null reflection keeps the original id.
        String reflectedSeasonId = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, myClimateId, seasonId);
        if (reflectedSeasonId != null) {
            seasonId = reflectedSeasonId;
        }
    }
    return seasonId;
}

private SpriteTreeLoadTask createSeasonLoadTask(YoStage stage, String seasonId) {
    // Only the task uses the climate-adjusted id; comparisons in onPossibleSeasonChange use the
    // raw id.
    String s = adjustSeasonIdToClimate(seasonId);
    return delegateSeasonToLoadTask.create(stage.getRenderer(), s);
}

private Task.OnFinishListener onSeasonPreload = new Task.OnFinishListener() {

    @Override
    public void onFinish(TaskEvent event) {
        boolean changed = false;
        // A cancelled preload leaves id, error and tree untouched; onChange fires only when the
        // stored error changes.
        if (!mySeasonLoadTask.isCancelled()) {
            mySeasonId = myLoadingSeasonId;
            Exception e = mySeasonLoadTask.getError();
            if (mySeasonLoadError != e) {
                mySeasonLoadError = e;
                changed = true;
            }
            if (mySeasonLoadError == null) {
                mySeasonSpriteTree = mySeasonLoadTask.getSpriteTree();
                mySeasonSpriteTree.getBaseTexture().filtering = 2;
            }
        }
        myLoadingSeasonId = null;
        mySeasonLoadTask = null;
        if (changed) {
            onChange.dispatch(null);
        }
    }

};


private Task.OnFinishListener onSeasonLoad = new Task.OnFinishListener() {

    @Override
    public void onFinish(TaskEvent event)  {
        
        SpriteTreeLoadTask t = (SpriteTreeLoadTask)event.getTask();
        
        String loadedSeasonId = myLoadingSeasonId;
        String loadedSeasonUrl = myLoadingSeasonUrl;
        // Loading state is cleared first so requests made afterwards see no load pending.
        myLoadingSeasonId = null;
        myLoadingSeasonUrl = null;
        mySeasonLoadTask = null;
        if (t.isCancelled()) {
            myLandscape.notifyOnSeasonLoadFinish(t);
            return;
        }

        // Id and URL are recorded even on error, so the same season is not retried by
        // onPossibleSeasonChange.
        mySeasonId = loadedSeasonId;
        mySeasonUrl = loadedSeasonUrl;
        if (t.getError() != null) {
                D.severe("SeasonBook.onSeasonLoad(), error=" + t.getError());
                myLandscape.notifyOnSeasonLoadFinish(t);
                return;
        }
        if (mySeasonId == null) {
                D.severe("SeasonBook, mySeasonId is null, skipped, this=" + this);
                myLandscape.notifyOnSeasonLoadFinish(t);
                return;
        }
        // When detached, the loaded tree is not kept.
        if (!myIsAttached) {
            myLandscape.notifyOnSeasonLoadFinish(t);
            return;
        }
        // The old tree is detached and disposed before the new one is attached, so only one tree
        // is shown.
        detachSeason();
        D.p("after detachSeason(), season texture=" + (mySeasonSpriteTree != null ? mySeasonSpriteTree.getBaseTexture().getPath() : null));
        if (mySeasonSpriteTree != null)
        {
            mySeasonSpriteTree.dispose();
        }
        mySeasonSpriteTree = t.getSpriteTree();
        mySeasonSpriteTree.getBaseTexture().filtering = 2;
        if (mySeasonSpriteTree == null) {
                throw new RuntimeException("spriteTree is null, loadedSeasonId=" + mySeasonId);
        }
        attachSeason();
        
        myLandscape.notifyOnSeasonLoadFinish(t);
    }

};

/**
 * Takes effect on the next season load.
 */
public void setClimateId(String climateId) {
    myClimateId = climateId;
}


public Exception getSeasonLoadError() {
    return mySeasonLoadError;
}

/**
 * Null when no load is pending.
 */
public SpriteTreeLoadTask getSeasonLoadTask() {
    return mySeasonLoadTask;
}

public SpriteTree getSeasonSpriteTree() {
    return mySeasonSpriteTree;
}


}
