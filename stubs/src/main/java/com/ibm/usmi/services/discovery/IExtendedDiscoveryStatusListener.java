/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.discovery;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;

/** Told when a discovery or query completes. */
public interface IExtendedDiscoveryStatusListener {
	void discoveryComplete(String discoveryId, ResourceCollectionStatus status);
}
