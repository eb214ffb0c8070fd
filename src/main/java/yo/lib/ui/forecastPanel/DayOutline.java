/*
 * Draws a thin bar along the bottom edge of the host forecast panel. When the outline is added to
 * a stage, it creates the bar with a height of 4 pixels scaled by the screen density. Each
 * update() call then stretches the bar across the host's current width and pins it to the host's
 * bottom edge.
 */
package yo.lib.ui.forecastPanel;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;

public class DayOutline extends DisplayObjectContainer {
	private ForecastPanel myHost;
	
	private Quad myTop;
	private Quad myBottom;
	private Quad myLeftTimeEdge;
	private Quad myRightTimeEdge;
	private Quad myLeftDayEdge;
	private Quad myRightDayEdge;
	private Quad myTimeTop;
	private Quad myLeftTimeTop;
	private Quad myRightTimeTop;
	int mySize;

	public DayOutline(ForecastPanel host){
		myHost = host;
		
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		
		// Bar thickness in pixels, truncated to an int; for example, a dpiScale of 1.5 gives 6.
		mySize = (int)(4 * stage.getUiManager().dpiScale);
		
		myTimeTop = new Quad();
		myTimeTop.setHeight(mySize);
		addChild(myTimeTop);
		
	}
	
	public void update(){
		myHost.getSelectedTile();
		
		myTimeTop.setX(0);
		myTimeTop.setWidth(myHost.getWidth());
		// The bar's bottom edge sits on the host's bottom edge; for example, a host height of 120
		// with a size of 6 puts the bar at y 114.
		myTimeTop.setY(myHost.getHeight() - mySize);
	}
	
}
