/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.client.services;

/** The server's client service; the plug-in only tracks it. */
public interface IUsmiClientService {
}
