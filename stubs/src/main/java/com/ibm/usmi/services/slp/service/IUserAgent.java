/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.slp.service;

/** The server's SLP user agent service; the plug-in only tracks it. */
public interface IUserAgent {
}
