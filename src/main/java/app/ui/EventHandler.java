/*
 * Callback that receives an event code, two integer parameters and the source object.
 */
package app.ui;

public interface EventHandler {
	int handleEvent(int eventCode, int param, int param2, Object source);
}
