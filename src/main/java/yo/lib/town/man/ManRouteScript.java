/*
 * Walks a man along a list of street locations one segment at a time, consuming the list from its
 * head. doStart places the man at the first location and startNextRouteSegment runs an exit,
 * enter, street-walk or avenue-walk script toward the next one. Each finish listener makes the
 * reached location current and starts the next segment until the list is empty, then the route
 * finishes.
 */
package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

/**
 * Makes man follow a given route
 */
public class ManRouteScript extends ManScript {

	/**
	 * Path is a series of street locations to travel to
	 */
	private ArrayList<StreetLocation> myRoute;
	
	/**
	 * Keeps the given list itself rather than a copy, so the caller's list empties as the route is
	 * walked; it must hold at least one location before start.
	 */
	public ManRouteScript (Man man, ArrayList<StreetLocation> route) {
		super(man);
		myRoute = route;
	}
	
	/**
	 * A cancelled walk or a disposed man leaves the route where it is without finishing; otherwise
	 * the head, the location just reached, becomes current.
	 */
	private EventListener onStreetWalkFinish = new EventListener() {

		@Override
		public void onEvent (Event event) {
			Script script = ((Script.ScriptEvent)event).script;
			script.onFinishSignal.remove(this);
			
			if(script.isCancelled())
				return;
			
			if(myMan.isDisposed())
				return;
			
			if(myRoute.size() != 0) {
				myMan.selectStreetLocation(myRoute.remove(0));
				if(myRoute.size() != 0) {
					startNextRouteSegment();
					return;
				}
			}

			finish();
		}	
	};
	
	private EventListener onAvenueWalkFinish = new EventListener() {

		@Override
		public void onEvent (Event event) {
			Script script = ((Script.ScriptEvent)event).script;
			script.onFinishSignal.remove(this);
			if(script.isCancelled())
				return;
			
			if(myMan.isDisposed())
				return;
			
			// Like the street handler, this one stops the route when the man is disposed.
			if(myRoute.size() != 0) {
				myMan.selectStreetLocation(myRoute.remove(0));
				if(myRoute.size() != 0) {
					startNextRouteSegment();
					return;
				}
			}

			finish();
		}	
	};
	
	@Override
	protected void doStart () {
		// For route [A, B, C]: A is removed and selected if not already current, the first segment
		// targets B, each finished walk removes and selects the location reached, and reaching C
		// empties the list.
		StreetLocation first = myRoute.remove(0);
		if(myMan.streetLocation != first)
			myMan.selectStreetLocation(first);
		startNextRouteSegment();
	}
	
	@Override
	protected void doFinish () {
		if(!myMan.isDisposed())
			myMan.getBody().stopAnimation();

		// A cancelled route does not report the man as exited.
		if(!myIsCancelled)
			myMan.exited();
	}
	
	/**
	 * Start next subscript
	 */
	private void startNextRouteSegment () {
		
		if(myRoute.size() == 0) {
			D.severe("startNextPathSegment(), myPath is empty");
			return;
		}
		
		StreetLocation toLoc = myRoute.get(0);
		
		float toX;

		if(myMan.streetLocation instanceof EntranceLocation) {
			EntranceLocation fromLoc = (EntranceLocation) myMan.streetLocation;
			Street street = (Street)toLoc.road;
			Script script = fromLoc.createExitScript(myMan, toLoc.z);
			script.onFinishSignal.add(onExitEntrance);
			runSubScript(script);
		}
		else if(toLoc instanceof EntranceLocation) {
			EntranceLocation fromLoc = (EntranceLocation) toLoc;
			
			// A busy entrance is replaced: the route shrinks to one random entrance on the same
			// street, side 1 for direction 1 and side 2 otherwise, and the segment restarts toward
			// it.
			if(fromLoc.isBusy()) {
				myRoute.clear();
				Street street = (Street)toLoc.road;
				int oneOrTwo = myMan.getDirection() == 1 ? 1 : 2;  
				toLoc = myMan.getStreetLife().getMenController().randomiseStreetEntrance(street, oneOrTwo);
				myRoute.add(toLoc);
				startNextRouteSegment();
			}
			else {
				Script script = fromLoc.createEnterScript(myMan);
				myMan.runScript(script);
			}
		}
		else if(myMan.streetLocation.road instanceof Street) {
			Street street = (Street)myMan.streetLocation.road;
			toX = toLoc.x;
			
			if(toLoc.road instanceof Avenue) {
				Avenue toAv = (Avenue) toLoc.road;
				// A NaN target x is taken from the avenue at the man's current z and the target's
				// direction.
				if(Float.isNaN(toX))
					toX = toAv.getXForZ(myMan.getZ(), toLoc.direction);
			}
			
			StreetWalkScript script = new StreetWalkScript(myMan, street);
			script.autoExit = false;
			script.setTargetAnchor(toLoc.anchor);
			script.setTargetX(toX);
			script.checkTargetOnTick = true;
			script.onFinishSignal.add(onStreetWalkFinish);
			runSubScript(script);
		}
		else if(myMan.streetLocation.road instanceof Avenue) {
			Avenue avenue = (Avenue)myMan.streetLocation.road;
			float toZ = toLoc.z;
			
			if(toLoc.road instanceof Street) {
				Street toStreet = (Street) toLoc.road;
				if(Float.isNaN(toZ))
					toZ = toStreet.randomiseZ();
			}
			
			// Direction 3 walks toward larger z and 4 otherwise, equal z included.
			myMan.setDirection(toZ > myMan.getZ() ? 3 : 4);
			
			ManAvenueWalkScript script = new ManAvenueWalkScript(myMan, avenue);
			script.setTargetZ(toZ);
			toX = avenue.getXForZ(toZ, myMan.getDirection());
			script.setTargetX(toX);
			script.checkTargetOnTick = true;
			script.onFinishSignal.add(onAvenueWalkFinish);
			runSubScript(script);
		}
		
	}
	
	private EventListener onExitEntrance = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			ManScript script = (ManScript)((Script.ScriptEvent)event).script;
			script.onFinishSignal.remove(this);
			if(script.isCancelled())
				return;
			
			// If nothing follows the location outside the entrance, the route ends here.
			StreetLocation nextLoc = myRoute.remove(0);
			myMan.selectStreetLocation(nextLoc);
			
			if(myRoute.size() == 0) {
				D.severe("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
				finish();
			}
			else
				startNextRouteSegment();
		}
	};
}
