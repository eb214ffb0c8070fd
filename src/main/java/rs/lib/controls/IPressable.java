/*
 * Lets a control be switched into or out of a pressed state.
 */
package rs.lib.controls;

public interface IPressable {
	void setPressed(boolean value);
}
