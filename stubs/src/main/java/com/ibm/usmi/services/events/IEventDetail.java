/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

/** One detail of an event: an id, a data type code (9 is text) and the data. */
public interface IEventDetail {
	String getID();

	int getDataType();

	Object getData();
}
