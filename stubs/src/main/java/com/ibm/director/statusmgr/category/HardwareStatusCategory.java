/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.director.statusmgr.category;

/** The status manager's category of hardware status. */
public class HardwareStatusCategory {
}
