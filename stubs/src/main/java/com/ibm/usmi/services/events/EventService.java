/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server's event service, in memory: hands every published event to each registered listener. */
public class EventService {
	private static final List<IEventListener> listeners = new CopyOnWriteArrayList<IEventListener>();

	public static synchronized void addListener(IEventListener listener) {
		listeners.add(listener);
		EventService.class.notifyAll();
	}

	/** Waits until at least count listeners are registered or the timeout runs out. */
	public static synchronized boolean awaitListeners(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (long left = timeoutMillis; listeners.size() < count && left > 0; left = end - System.currentTimeMillis())
			EventService.class.wait(left);
		return listeners.size() >= count;
	}

	public static void publish(IEvent event) {
		for (IEventListener listener : listeners)
			listener.receiveEvent(event);
	}
}
