/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.manageableelement.IManageableElement;

import java.util.Locale;

/** A managed system as the server reaches it; its GUID is the id of its Server resource. */
public interface IManageableEndpoint extends IManageableElement {
	String getGUID();

	Property getProperty(String name, Locale locale);

	void query(int type, String queryId, IExtendedDiscoveryStatusListener listener);

	String getResourceType();

	String getManageableComponentType();
}
