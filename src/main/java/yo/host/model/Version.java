/*
 * Fixes at compile time which store HostModel's link builders target.
 */
package yo.host.model;

/**
 * The store this build is published in.
 */
public class Version {
	public static final HostModel.Store STORE = HostModel.Store.GOOGLE;
}
