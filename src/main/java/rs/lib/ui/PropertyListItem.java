/*
 * Plain data for one list row, with public fields that the constructor sets.
 */
package rs.lib.ui;

/**
 * A row of a property list: a title and an optional HTML summary.
 */
public class PropertyListItem {
	public String title;
	public String summary;

	public PropertyListItem(String title, String summary) {
		this.title = title;
		this.summary = summary;
	}
}
