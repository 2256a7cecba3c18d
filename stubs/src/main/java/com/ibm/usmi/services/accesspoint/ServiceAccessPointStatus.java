/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.accesspoint;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;

/** One completion that a ServiceAccessPointStatusListener recorded. */
public class ServiceAccessPointStatus {
	private final String discoveryId;
	private final ResourceCollectionStatus status;

	public ServiceAccessPointStatus(String discoveryId, ResourceCollectionStatus status) {
		this.discoveryId = discoveryId;
		this.status = status;
	}

	public ResourceCollectionStatus getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return discoveryId + ": " + status;
	}
}
