/*
 * Collects skeleton names with their scales and starts one JSON load subtask per name when the
 * task initializes. Once all subtasks finish, it builds an ArmatureFactoryCollection into result.
 * myNames, myScales and myTasks are parallel lists matched by index, so addSkeletons() must be
 * called before the task starts.
 */
package rs.lib.dragonBones;

import java.util.ArrayList;

import dragonBones.ArmatureFactory;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

/**
 * Loads skeletons "<dir>/<name>.json" from assets (a name holding a "/" is a path of its own) and
 * makes a collection with one factory per skeleton, keyed by the name's last part.
 */
public class ArmatureFactoryCollectionLoadTask extends CompositeTask {
	/**
	 * Stays null until a run finishes without being cancelled and without an error.
	 */
	public ArmatureFactoryCollection result;
	private String myDir;
	private ArrayList<JsonDiskLoadTask> myTasks = new ArrayList<JsonDiskLoadTask>();
	private ArrayList<String> myNames = new ArrayList<String>();
	private ArrayList<Float> myScales = new ArrayList<Float>();

	public ArmatureFactoryCollectionLoadTask(String dir) {
		myDir = dir;
		setName("ArmatureFactoryCollectionLoadTask, dir=" + dir);
	}

	public void addSkeletons(String[] names, float scale) {
		for (String name : names) {
			myNames.add(name);
			myScales.add(scale);
		}
	}

	@Override
	protected void doInit() {
		for (String name : myNames) {
			// For dir "skel", the name "tree" loads "skel/tree.json", while "a/tree" loads
			// "a/tree.json".
			String path = name.indexOf('/') != -1 ? name : myDir + "/" + name;
			JsonDiskLoadTask task = new JsonDiskLoadTask(path + ".json");
			myTasks.add(task);
			add(task);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// On cancel or error, result is left as it was.
		if (isCancelled() || getError() != null) return;
		ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
		for (int i = 0; i < myNames.size(); i++) {
			String name = myNames.get(i);
			// The key drops the path, so "a/tree" is registered as "tree". When two names share
			// the same last part, the later one wins.
			collection.add(name.substring(name.lastIndexOf('/') + 1), new ArmatureFactory(myTasks.get(i).getJson(), myScales.get(i)));
		}
		result = collection;
	}
}
