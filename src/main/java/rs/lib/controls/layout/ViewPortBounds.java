/*
 * Holds the input bounds of a layout: where it starts, plus minimum, maximum and explicit sizes.
 * By default there is no minimum and no maximum.
 */
package rs.lib.controls.layout;

/**
 * Where a layout starts and the size limits it gets; NaN explicit sizes let the content decide.
 */
public class ViewPortBounds {
	public float x = 0;
	public float y = 0;
	public float minWidth = 0;
	public float minHeight = 0;
	public float maxWidth = Float.POSITIVE_INFINITY;
	public float maxHeight = Float.POSITIVE_INFINITY;
	public float explicitWidth = Float.NaN;
	public float explicitHeight = Float.NaN;
}
