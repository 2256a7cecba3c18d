/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

import java.util.Locale;

/**
 * A Server endpoint backed by the Server resource whose id is its GUID: properties are read from
 * the cache at call time, and query runs the endpoint service's extensions for it.
 */
public class ManageableEndpoint implements IManageableEndpoint {
	private final long oid;
	private final String guid;
	private final ResourceCachingService cache;
	private final IManageableEndpointService service;

	public ManageableEndpoint(long oid, String guid, ResourceCachingService cache, IManageableEndpointService service) {
		this.oid = oid;
		this.guid = guid;
		this.cache = cache;
		this.service = service;
	}

	@Override
	public long getOID() {
		return oid;
	}

	@Override
	public String getGUID() {
		return guid;
	}

	@Override
	public Property getProperty(String name, Locale locale) {
		try {
			ResourceInstance[] servers = cache.getResources(new ResourceListCriteria(guid, getResourceType()));
			return servers.length > 0 ? servers[0].getProperty(name) : null;
		} catch (ResourceCachingException e) {
			return null;
		}
	}

	@Override
	public void query(int type, String queryId, IExtendedDiscoveryStatusListener listener) {
		service.extendedQuery(this, queryId, null, listener);
	}

	@Override
	public String getResourceType() {
		return "Server";
	}

	@Override
	public String getManageableComponentType() {
		return "IMM";
	}

	@Override
	public String toString() {
		return "endpoint " + oid + " (" + guid + ")";
	}
}
