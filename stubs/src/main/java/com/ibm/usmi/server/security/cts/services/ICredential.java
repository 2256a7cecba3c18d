/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.server.security.cts.services;

/** A credential: type 1 is a password, type 5 an X.509 certificate. */
public interface ICredential {
	int getCredentialType();

	ICredential getCredential();
}
