/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

/** Runs the query extensions registered for endpoints. */
public interface IManageableEndpointService {
	int mepQueryCount(String resourceType, String componentType);

	void extendedQuery(IManageableEndpoint mep, String queryId, ResourceCollectionStatus status,
			IExtendedDiscoveryStatusListener listener);
}
