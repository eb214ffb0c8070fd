/*
 * Maps control classes, optionally narrowed by control name, to initializer callbacks run by
 * RsControl.init, and holds font styles set by subclasses. addInitializer keeps one entry per
 * class name. initControl prefers a name-specific handler and falls back to the class handler.
 * Lookup uses the exact runtime class name, so a subclass is not matched by its superclass's
 * entry.
 */
package rs.lib.controls;

import java.util.HashMap;

import rs.lib.font.FontStyle;

public abstract class RsTheme {
	
	protected FontStyle mySmallFontStyle;
	protected FontStyle myMediumFontStyle;
	protected FontStyle myTemperatureFontStyle;
	protected FontStyle myTimeFontStyle;
	protected FontStyle mySmallTimeFontStyle;
	private HashMap<String, Item> myClassToItem = new HashMap<String, Item>();
	
	public abstract static class InitHandler {
		public abstract void init(RsControl c);
	}
	
	private class Item {
		/**
		 * May stay null when only named handlers are registered for the class.
		 */
		public InitHandler handler;
		public HashMap<String, InitHandler> nameMap;
	}
	
	protected abstract void doDispose();
	
	public void initControl(RsControl value) {
		String className = value.getClass().getName();
		Item item = myClassToItem.get(className);
		InitHandler handler = null;
		if (item != null) {
			// A name lookup happens only when the control has a name and the class has named
			// handlers.
			if (value.name != null && item.nameMap != null) handler = item.nameMap.get(value.name);
			if (handler == null) handler = item.handler;
		}
		
		// A control with no matching handler is left untouched.
		if (handler != null) handler.init(value);
	}
	
	public void dispose() {
		myClassToItem.clear();
		myClassToItem = null;
		doDispose();
	}
	
	public void addInitializer(InitHandler handler, Class<?> type) {
		addInitializer(handler, type, null);
	}
	
	public void addInitializer(InitHandler handler, Class<?> type, String controlName) {
		String className = type.getName();
		Item item = myClassToItem.get(className);
		if (item == null) {
			item = new Item();
			myClassToItem.put(className, item);
		}
		if (controlName != null) {
			HashMap<String, InitHandler> nameMap = item.nameMap; 
			if (nameMap == null) { nameMap = new HashMap<String, InitHandler>(); item.nameMap = nameMap; }
			// Registering the same class and name again replaces the earlier handler.
			nameMap.put(controlName, handler);
		}
		else {
			item.handler = handler;
		}
	}
	
	public FontStyle getMediumFontStyle() {
		return myMediumFontStyle;
	}
	
	public FontStyle getSmallFontStyle() {
		return mySmallFontStyle;
	}
	
	public FontStyle getTemperatureFontStyle() {
		return myTemperatureFontStyle;
	}
	
	public FontStyle getTimeFontStyle() {
		return myTimeFontStyle;
	}

}
