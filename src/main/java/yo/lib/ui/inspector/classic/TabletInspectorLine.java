package yo.lib.ui.inspector.classic;

import yo.lib.ui.inspector.InspectorPart;

/**
 * One line of the classic inspector.
 */
public abstract class TabletInspectorLine extends InspectorPart<ClassicInspector> {
}
