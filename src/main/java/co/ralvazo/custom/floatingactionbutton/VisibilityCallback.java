/*
 * Two-method contract for something that can be shown and hidden.
 */
package co.ralvazo.custom.floatingactionbutton;

public interface VisibilityCallback {
	public void show();
	public void hide();

}
