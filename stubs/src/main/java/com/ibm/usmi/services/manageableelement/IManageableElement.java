/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableelement;

/** An element the server manages, known by its object id. */
public interface IManageableElement {
	long getOID();
}
