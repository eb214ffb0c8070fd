/*
 * Sixteen shared instances, one for each bit mix of left 1, top 2, right 4 and bottom 8.
 */
package yo.skyeraser.core.editor;

/** The frame edges a touch holds: any mix of left, top, right and bottom, or NONE. */
public final class BorderType {
	private static final BorderType[] ALL = new BorderType[16];
	static {
		for (int i = 0; i < ALL.length; i++) {
			ALL[i] = new BorderType(i);
		}
	}
	/**
	 * Must follow the static block that fills ALL; declared above it, NONE would be null.
	 */
	public static final BorderType NONE = ALL[0];

	private final int myEdges;

	private BorderType(int edges) {
		myEdges = edges;
	}

	/** Always the same instance for the same edges, so types compare with ==. */
	public static BorderType createFrom(boolean l, boolean t, boolean r, boolean b) {
		// Left and top give 1|2 = 3; no edges give NONE.
		return ALL[(l ? 1 : 0) | (t ? 2 : 0) | (r ? 4 : 0) | (b ? 8 : 0)];
	}

	public boolean isL() {
		return (myEdges & 1) != 0;
	}

	public boolean isT() {
		return (myEdges & 2) != 0;
	}

	public boolean isR() {
		return (myEdges & 4) != 0;
	}

	public boolean isB() {
		return (myEdges & 8) != 0;
	}
}
