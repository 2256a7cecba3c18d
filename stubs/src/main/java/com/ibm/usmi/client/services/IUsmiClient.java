/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.client.services;

import com.ibm.usmi.server.security.cts.services.ICredential;
import com.ibm.usmi.server.security.cts.services.IIdentity;

import java.util.List;

/** A client that keeps the credentials of access points, keyed by their AccessInfo. */
public interface IUsmiClient {
	void addCredential(String accessInfo, String userPrincipal, ICredential credential);

	List<IIdentity> getCredentials(String accessInfo, List<Integer> credentialTypes);

	String[] getTypes();

	void removeAllCredentials(String accessInfo);

	void updateCredential(String accessInfo, String userPrincipal, ICredential credential);

	void moveCredential(String oldAccessInfo, String newAccessInfo);

	void copyCredential(String oldAccessInfo, String newAccessInfo);
}
