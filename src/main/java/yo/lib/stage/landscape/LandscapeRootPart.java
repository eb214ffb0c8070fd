/*
 * Roots the part tree on the landscape object: attach makes the landscape the content, and detach
 * leaves it in place because the root made nothing.
 */
package yo.lib.stage.landscape;

/**
 * Top of the part tree; its content is the landscape itself.
 */
public class LandscapeRootPart extends LandscapePart {
	public LandscapeRootPart(Landscape landscape) {
		super("root");
		myIsAutoContentDob = false;
		setLandscape(landscape);
	}

	@Override
	protected void doAttachDob() {
		setContentDob(myLandscape);
	}

	@Override
	protected void doDetachDob() {
	}
}
