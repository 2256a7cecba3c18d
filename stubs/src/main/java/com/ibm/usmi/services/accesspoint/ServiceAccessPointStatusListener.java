/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.accesspoint;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

import java.util.ArrayList;
import java.util.List;

/** Records completions and lets a caller wait for an expected number of them. */
public class ServiceAccessPointStatusListener implements IExtendedDiscoveryStatusListener {
	private final int expected;
	private final long timeoutMillis;
	private final List<ServiceAccessPointStatus> results = new ArrayList<ServiceAccessPointStatus>();

	public ServiceAccessPointStatusListener(int expected, long timeoutMillis) {
		this.expected = expected;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public synchronized void discoveryComplete(String discoveryId, ResourceCollectionStatus status) {
		results.add(new ServiceAccessPointStatus(discoveryId, status));
		notifyAll();
	}

	/** Returns when the expected completions came or the timeout ran out. */
	public synchronized void waitForAllResponses() {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			for (long left = timeoutMillis; results.size() < expected && left > 0; left = end - System.currentTimeMillis())
				wait(left);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized List<ServiceAccessPointStatus> getResults() {
		return new ArrayList<ServiceAccessPointStatus>(results);
	}
}
