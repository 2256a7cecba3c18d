/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.director.statusmgr.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs the work it receives one at a time, in order, on one worker thread. */
public class SerialEventReceiver {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void receive(Runnable work) {
		worker.execute(work);
	}

	/** Stops the worker once the work already received is done. */
	public void terminateThreadPool() {
		worker.shutdown();
		try {
			worker.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
