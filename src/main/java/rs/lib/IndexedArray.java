/*
 * Pairs a map with a list of its keys. getKeys returns the internal list itself, so a caller that
 * changes that list changes the order kept here.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items by key, with the keys in insertion order.
 */
public class IndexedArray {
	private List<Object> myKeys = new ArrayList<Object>();
	private Map<Object, Object> myItems = new HashMap<Object, Object>();

	public Object getItem(Object key) {
		return myItems.get(key);
	}

	public List<Object> getKeys() {
		return myKeys;
	}
}
