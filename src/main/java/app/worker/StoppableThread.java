/*
 * Thread carrying a volatile stop flag for subclasses to poll.
 */
package app.worker;

public class StoppableThread extends Thread {

	protected volatile boolean stopped = false;

	/**
	 * Only sets the flag; it does not interrupt a sleeping or blocked thread.
	 */
	public void requestStop() {
		stopped = true;
	}
}
