package yo.lib.ui.inspector.phone;

import yo.lib.ui.inspector.InspectorPart;

/**
 * One part of the phone inspector.
 */
public abstract class PhoneInspectorPart extends InspectorPart<PhoneInspector> {
}
