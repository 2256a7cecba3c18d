/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.manageableelement;

/** A change to a manageable element. */
public class ManageableElementEvent {
}
