/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's manageable endpoint service, in memory: the host registers query extensions per
 * resource type and component type, as the server does from the plug-ins' extensions.
 */
public class ManageableEndpointService implements IManageableEndpointService {
	private final Map<String, List<IManageableEndpointQuery>> extensions = new ConcurrentHashMap<String, List<IManageableEndpointQuery>>();

	public void addQueryExtension(String resourceType, String componentType, IManageableEndpointQuery query) {
		extensions.computeIfAbsent(resourceType + "/" + componentType, k -> new CopyOnWriteArrayList<IManageableEndpointQuery>())
				.add(query);
	}

	private List<IManageableEndpointQuery> queries(IManageableEndpoint mep) {
		return extensions.getOrDefault(mep.getResourceType() + "/" + mep.getManageableComponentType(), List.of());
	}

	@Override
	public int mepQueryCount(String resourceType, String componentType) {
		return extensions.getOrDefault(resourceType + "/" + componentType, List.of()).size();
	}

	/** Runs each extension for the endpoint, on the caller's thread. */
	@Override
	public void extendedQuery(IManageableEndpoint mep, String queryId, ResourceCollectionStatus status,
			IExtendedDiscoveryStatusListener listener) {
		for (IManageableEndpointQuery query : queries(mep))
			query.mepQuery(mep.getOID(), listener);
	}
}
