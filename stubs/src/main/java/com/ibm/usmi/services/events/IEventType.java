/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

/** A kind of event a provider may publish. */
public interface IEventType {
}
