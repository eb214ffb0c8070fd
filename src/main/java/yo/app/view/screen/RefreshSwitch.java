/*
 * Draws a round control made of a background circle with an icon centred on it. Both are tinted
 * from the stage's UI scheme, and the tint is applied again on each scheme change while the
 * control is on a stage. The circle and icon sprites must be assigned before init, because doInit
 * uses both.
 */
package yo.app.view.screen;

import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Sprite;

public class RefreshSwitch extends RsControl {
	public Sprite icon;
	public Sprite circle;

	@Override
	protected void doInit() {
		circle.filtering = 1;
		addChild(circle);
		// Size comes from the circle, and the pivot sits at its centre so that rotation and
		// scaling turn around the middle.
		setSize(circle.getWidth(), circle.getHeight());
		setPivotX(circle.getWidth() / 2);
		setPivotY(circle.getHeight() / 2);
		
		icon.filtering = 1;
		addChild(icon);
		
		// Centres the icon on the circle: a 48 px circle with a 24 px icon puts the icon at (12,
		// 12).
		icon.setX(circle.getWidth() / 2 - icon.getWidth() / 2);
		icon.setY(circle.getHeight() / 2 - icon.getHeight() / 2);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
		updateColor();
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);
	}
	
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	private void updateColor() {
		UiManager m = stage.getUiManager();
		int backgroundColor = m.getSchemeInt("backgroundColor");
		float backgroundAlpha= m.getSchemeFloat("backgroundAlpha");
		
		circle.setColor(backgroundColor);
		circle.setAlpha(backgroundAlpha);
		
		int color = m.getSchemeInt("color");
		float alpha = m.getSchemeFloat("alpha");
		
		icon.setColor(color);
		icon.setAlpha(alpha);
	}
}
