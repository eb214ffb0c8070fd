/*
 * Holds a layout's output: the size the content needs and the view port size it settled on.
 */
package rs.lib.controls.layout;

public class LayoutBoundsResult {
	public float contentWidth = 0;
	public float contentHeight = 0;
	public float viewPortWidth = 0;
	public float viewPortHeight = 0;
}
