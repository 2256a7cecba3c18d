/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

/** A query extension that a plug-in contributes for endpoints. */
public interface IManageableEndpointQuery {
	void mepQuery(long oid, IExtendedDiscoveryStatusListener listener);
}
