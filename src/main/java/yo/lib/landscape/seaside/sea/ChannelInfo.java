/*
 * Plain value holder for one boat lane; its public fields are all set once by the constructor.
 */
package yo.lib.landscape.seaside.sea;

/**
 * A lane boats sail in: depth range z1..z2, vertical range y1..y2, horizontal span x1..x2 in vector
 * units, and the name of the clip the lane is drawn under (null for on top).
 */
public class ChannelInfo {
	/**
	 * The z pair bounds depth, y the screen height and x the horizontal reach.
	 */
	public float z1, z2, y1, y2, x1, x2;
	public String anchor;

	public ChannelInfo(float z1, float z2, float y1, float y2, float x1, float x2, String anchor) {
		this.z1 = z1;
		this.z2 = z2;
		this.y1 = y1;
		this.y2 = y2;
		this.x1 = x1;
		this.x2 = x2;
		this.anchor = anchor;
	}
}
