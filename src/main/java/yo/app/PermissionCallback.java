/*
 * Receives whether a requested runtime permission was granted.
 */
package yo.app;

/**
 * Answer to a runtime permission request.
 */
public interface PermissionCallback {
	void onResult(boolean success);
}
