/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.server.security.cts.services;

import java.util.List;

/** The server's credential token service. */
public interface ICTS {
	String addAuthRegistry(String registryURL, char[] password, String registryType) throws CTSException;

	void associateTargetServiceToAuthRegistry(String targetService, String registryId, boolean enabled)
			throws CTSException;

	List<IAuthRegistry> getAllAuthRegistriesByTargetService(String targetService) throws CTSException;

	void removeAuthRegistry(String registryId) throws CTSException;

	String addIdentity(String userPrincipal, ICredential credential, String registryId) throws CTSException;

	IIdentity getIdentityById(String identityId) throws CTSException;

	String addMapping(IIdentity source, IIdentity target, String targetService, String context) throws CTSException;

	/** The mappings of the target service and context whose source principal matches. */
	List<IMapping> getMapping(String sourcePrincipal, String targetService, String context) throws CTSException;

	/** The first of those mappings whose target credential has the type, or null. */
	IMapping getMapping(String sourcePrincipal, String targetService, int credentialType, String context)
			throws CTSException;
}
