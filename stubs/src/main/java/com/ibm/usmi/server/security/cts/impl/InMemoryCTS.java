/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.server.security.cts.impl;

import com.ibm.usmi.server.security.cts.services.CTSException;
import com.ibm.usmi.server.security.cts.services.IAuthRegistry;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.server.security.cts.services.ICredential;
import com.ibm.usmi.server.security.cts.services.IIdentity;
import com.ibm.usmi.server.security.cts.services.IMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's credential token service, in memory: auth registries, the identities they hold
 * and mappings from a source identity to a target identity for a target service and context.
 */
public class InMemoryCTS implements ICTS {
	private final Map<String, Registry> registries = new LinkedHashMap<String, Registry>();
	private final Map<String, Identity> identities = new LinkedHashMap<String, Identity>();
	private final Map<String, Mapping> mappings = new LinkedHashMap<String, Mapping>();
	private int nextId = 1;

	private static class Registry implements IAuthRegistry {
		final String id;
		final List<String> targetServices = new ArrayList<String>();

		Registry(String id) {
			this.id = id;
		}

		@Override
		public String getRegistryId() {
			return id;
		}
	}

	private static class Identity implements IIdentity {
		final String principal;
		final ICredential credential;
		final String registryId;

		Identity(String principal, ICredential credential, String registryId) {
			this.principal = principal;
			this.credential = credential;
			this.registryId = registryId;
		}

		@Override
		public String getUserPrincipal() {
			return principal;
		}

		@Override
		public ICredential getCredential() {
			return credential;
		}
	}

	private static class Mapping implements IMapping {
		final Identity source;
		final Identity target;
		final String targetService;
		final String context;

		Mapping(Identity source, Identity target, String targetService, String context) {
			this.source = source;
			this.target = target;
			this.targetService = targetService;
			this.context = context;
		}

		@Override
		public IIdentity getTargetUserIdentity() {
			return target;
		}
	}

	@Override
	public synchronized String addAuthRegistry(String registryURL, char[] password, String registryType) {
		String id = "registry-" + nextId++;
		registries.put(id, new Registry(id));
		return id;
	}

	@Override
	public synchronized void associateTargetServiceToAuthRegistry(String targetService, String registryId,
			boolean enabled) throws CTSException {
		registry(registryId).targetServices.add(targetService);
	}

	private Registry registry(String registryId) throws CTSException {
		Registry registry = registries.get(registryId);
		if (registry == null)
			throw new CTSException("no auth registry " + registryId);
		return registry;
	}

	@Override
	public synchronized List<IAuthRegistry> getAllAuthRegistriesByTargetService(String targetService) {
		List<IAuthRegistry> found = new ArrayList<IAuthRegistry>();
		for (Registry registry : registries.values())
			if (registry.targetServices.contains(targetService))
				found.add(registry);
		return found;
	}

	/** Drops the registry with its identities and the mappings that use them. */
	@Override
	public synchronized void removeAuthRegistry(String registryId) throws CTSException {
		registries.remove(registry(registryId).id);
		identities.values().removeIf(i -> i.registryId.equals(registryId));
		mappings.values().removeIf(m -> m.source.registryId.equals(registryId) || m.target.registryId.equals(registryId));
	}

	@Override
	public synchronized String addIdentity(String userPrincipal, ICredential credential, String registryId)
			throws CTSException {
		registry(registryId);
		String id = "identity-" + nextId++;
		identities.put(id, new Identity(userPrincipal, credential, registryId));
		return id;
	}

	@Override
	public synchronized IIdentity getIdentityById(String identityId) throws CTSException {
		Identity identity = identities.get(identityId);
		if (identity == null)
			throw new CTSException("no identity " + identityId);
		return identity;
	}

	@Override
	public synchronized String addMapping(IIdentity source, IIdentity target, String targetService, String context) {
		String id = "mapping-" + nextId++;
		mappings.put(id, new Mapping((Identity) source, (Identity) target, targetService, context));
		return id;
	}

	@Override
	public synchronized List<IMapping> getMapping(String sourcePrincipal, String targetService, String context) {
		List<IMapping> found = new ArrayList<IMapping>();
		for (Mapping mapping : mappings.values())
			if (mapping.targetService.equals(targetService) && mapping.context.equals(context)
					&& mapping.source.principal.equals(sourcePrincipal))
				found.add(mapping);
		return found;
	}

	@Override
	public synchronized IMapping getMapping(String sourcePrincipal, String targetService, int credentialType,
			String context) throws CTSException {
		for (IMapping mapping : getMapping(sourcePrincipal, targetService, context))
			if (mapping.getTargetUserIdentity().getCredential().getCredentialType() == credentialType)
				return mapping;
		return null;
	}
}
