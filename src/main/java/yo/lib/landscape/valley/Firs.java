/*
 * Animates the three fir trees found as named children of the part's content, creating one Fir per
 * child on attach and disposing them all on detach. doAttach fills myFirs first and only then
 * pushes light and wind into it. After that, stage-model changes re-apply light and wind-model
 * events re-apply wind speed. Both reflect methods walk myFirs, so they are valid only between
 * attach and detach.
 */
package yo.lib.landscape.valley;

import java.util.ArrayList;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.fir.Fir;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class Firs extends LandscapePart {
	/**
	 * Child names looked up in the content display object; their order is the order of myFirs.
	 */
	private static final String[] NAMES = {"treeSmall", "treeMedium", "treeBig"};
	private ArrayList<Fir> myFirs;
	private EventListener onWindModelChange = new EventListener() {
		@Override
		public void onEvent(Event e){
			reflectWindModel();
		}
	};
	/**
	 * Color transform buffers that reflectLight refills through findColorTransform on every light
	 * update.
	 */
	float[] ctv = CtvUtil.createVector();
	float[] lampCtv = CtvUtil.createVector();
	float[] snowCtv = CtvUtil.createVector();
	public Firs() {
		super("firs");
	}
	
	@Override
	protected void doAttach () 
	{
		myFirs = new ArrayList<Fir>();
		// Winter is decided once per attach; a later season change does not reach the firs already
		// built.
		boolean winter = stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		int n = NAMES.length;
		for(int i = 0; i < n; i++) {
			String name = NAMES[i];
			DisplayObjectContainer dob = (DisplayObjectContainer)getContentDob().getChildByName(name);
			Fir fir = new Fir(dob, getLandscape().getStageModel().ticker, winter, stageModel.newYearMonitor);
			myFirs.add(fir);
			fir.setPlay(isPlay());
		}
		reflectLight();
		ValleyLandscape l = (ValleyLandscape)getLandscape();
		// Subscribed only after myFirs is filled, because the listener calls reflectWindModel,
		// which iterates the list.
		l.getWindModel().onChange.add(onWindModelChange);
		reflectWindModel();
	}
	
	@Override
	protected void doDetach()
	{
		ValleyLandscape l = (ValleyLandscape)getLandscape();
		// The listener is removed before myFirs is nulled, so a later wind change cannot reach
		// reflectWindModel with a null list.
		l.getWindModel().onChange.remove(onWindModelChange);
		
		int n = myFirs.size();
		for(int i = 0; i < n; i++) {
			myFirs.get(i).dispose();
		}
		myFirs = null;
	}
	
	@Override
	protected void doPlay(boolean value)
	{
		int n = myFirs.size();
		for(int i = 0; i < n; i++) {
			Fir fir = myFirs.get(i);
			fir.setPlay(value);
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta event)
	{
		// Wind speed is not handled here; it arrives only through the wind model's change
		// listener.
		if (event.all || event.weather || event.light){
			reflectLight();
		}
	}
	
	
	private void reflectLight()
	{
		stageModel.findColorTransform(this.ctv, 50f);
		stageModel.findColorTransform(this.lampCtv, 50f, "light");
		stageModel.findColorTransform(snowCtv, 50, "snow");
		// Whether the firs' lamps are lit follows the same darkness test the village houses use
		// for their window lights.
		boolean isLampsOn = stageModel.light.isDarkForHuman();

		int n = myFirs.size();
		for(int i = 0; i < n; i++){
			myFirs.get(i).updateLight(this.ctv, this.snowCtv, this.lampCtv, isLampsOn);
		}
	}
	
	private void reflectWindModel()
	{
		ValleyLandscape landscape = (ValleyLandscape)getLandscape();
		DynamicWindModel windModel = landscape.getWindModel();
		int n = myFirs.size();
		for(int i = 0; i < n; i++){
			myFirs.get(i).setWindSpeedMs(windModel.getSpeed());
		}
	}
}
