/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.director.statusmgr.common;

import com.ibm.usmi.services.events.EventService;
import com.ibm.usmi.services.events.IEventListener;

/** Helpers of the status manager. */
public class StatusManagerHelperMethods {

	/** A thread that registers a listener with the event service. */
	public static class AddEventListener extends Thread {
		private final IEventListener listener;

		public AddEventListener(String name, IEventListener listener) {
			super(name);
			this.listener = listener;
		}

		@Override
		public void run() {
			EventService.addListener(listener);
		}
	}
}
