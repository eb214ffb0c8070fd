/*
 * Combines one location's CurrentWeather and ForecastWeather, relaying their new load tasks into
 * one CompositeTask and their changes into one onChange signal. Changes collect in a
 * LocationWeatherDelta created on demand by requestDelta; apply dispatches it and clears it, so
 * flags set between apply calls are reported together as one event.
 */
package yo.lib.model.location.weather;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventDispatcher {
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	
	public Signal onChange;
	public Signal onNewTask;
	
	private CompositeTask myWeatherLoadTask;
	private LocationWeatherDelta myDelta;
	
	public LocationWeather (Location location) {
		myWeatherLoadTask = null;
		myDelta = null;
		this.location = location;
		current = new CurrentWeather(location);
		current.onNewTask.add(onCurrentTaskLaunch);
		current.onChange.add(onCurrentChange);
		forecast = new ForecastWeather(location);
		forecast.onNewTask.add(onForecastTaskLaunch);
		forecast.onChange.add(onForecastChange);
		
		onChange = new Signal();
		onNewTask = new Signal();
	}
	
	/**
	 * Listeners are removed before each part is disposed, so their final events no longer reach
	 * this object.
	 */
	public void dispose() {
		current.onNewTask.remove(onCurrentTaskLaunch);
		current.onChange.remove(onCurrentChange);
		current.dispose();
		current = null;
		forecast.onNewTask.remove(onForecastTaskLaunch);
		forecast.onChange.remove(onForecastChange);
		forecast.dispose();
		forecast = null;
	}
	
	
	/**
	 * The delta is marked but not dispatched; the caller decides when to call apply.
	 */
	public void onLocationSwitch() {
		current.onLocationChange();
		forecast.onLocationChange();
		requestDelta().all = true;
	}
	
	public void onLocationInfoChange(LocationInfoDelta infoDelta) {
		// Landscape-only changes leave the weather requests untouched.
		if(!infoDelta.landscape) {
			current.onLocationChange();
			forecast.onLocationChange();
			requestDelta().all = true;
		}
	}
	
	private EventListener onCurrentTaskLaunch = new EventListener() {
		public void onEvent(Event event) {
			NewTaskEvent e = (NewTaskEvent)event;
			handleWeatherLoadTaskLaunch(e.getTask());
		}
	};
	
	private EventListener onCurrentChange = new EventListener() {
		public void onEvent(Event event) {
			requestDelta().current = true;
			apply();
		}
	};
	
	private EventListener onForecastTaskLaunch = new EventListener() {
		public void onEvent(Event event) {
			NewTaskEvent e = (NewTaskEvent)event;
			handleWeatherLoadTaskLaunch(e.getTask());
		}
	};
	
	private EventListener onForecastChange = new EventListener(){
		public void onEvent(Event event) {
			requestDelta().forecast = true;
			apply();
		}
	};
	
	/**
	 * Tasks from both parts join one composite task; onNewTask fires only when that composite is
	 * started, not for tasks added while it runs.
	 */
	private void handleWeatherLoadTaskLaunch (Task task) {
		if(myWeatherLoadTask == null) {
			myWeatherLoadTask = new CompositeTask();
			myWeatherLoadTask.setLabel("Location Weather load");
			myWeatherLoadTask.setName(myWeatherLoadTask.getLabel());
			myWeatherLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		}
		myWeatherLoadTask.add(task, true, null);
		if(!myWeatherLoadTask.isRunning()) {
			myWeatherLoadTask.start();
			// The null check covers the finish listener having already cleared the field during
			// start().
			if(myWeatherLoadTask != null) {
				NewTaskEvent e = new NewTaskEvent(myWeatherLoadTask);
				onNewTask.dispatch(e);
			}
		}
	}
	
	private EventListener onWeatherLoadFinish = new EventListener() {
		public void onEvent(Event event) {
			// The finished composite is dropped, so the next task launch creates a new one.
			myWeatherLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
			myWeatherLoadTask = null;
		}
	};
	
	public void reload(boolean forceUpdate) {
		current.reload(forceUpdate);
		forecast.reload(forceUpdate);
	}

	/**
	 * Repeated calls return the same delta until apply clears it.
	 */
	public LocationWeatherDelta requestDelta() {
		if(myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}
	
	public void apply() {
		if(myDelta != null) {
			DeltaEvent e = new DeltaEvent("change", myDelta);
			myDelta = null;
			onChange.dispatch(e); 
		}
	}
	
	public LocationWeatherDelta getDelta () {
		return myDelta;
	}

	public Task getWeatherLoadTask() {
		return myWeatherLoadTask;
	}

}
