/*
 * Launches an OSGi framework found through ServiceLoader and registers a resource cache, an SLP
 * user agent and a CTS in it. The CTS subclass carries volatile flags that a test sets to make
 * credential stores or lookups throw, and it records registry passwords. The static helpers build
 * resource collections: resource adds an instance with name-value properties, and link adds a
 * typed relationship. The instance helpers query this server's cache for resources by type and for
 * links between two given resources. Call stop at the end so the framework shuts down.
 */
package com.ibm.seriesx.query.slp;

import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.server.security.cts.impl.InMemoryCTS;
import com.ibm.usmi.server.security.cts.services.CTSException;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.server.security.cts.services.IMapping;
import com.ibm.usmi.services.slp.service.IUserAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Equinox started embedded, as the server runs it, with the stand-in services registered. */
class EmbeddedServer {
	/**
	 * A plain cache with no refusal switch; tests both write to it and query it through resources
	 * and links.
	 */
	final ResourceCachingService cache = new ResourceCachingService();
	/**
	 * An anonymous implementation with no methods of its own, which the plug-in test checks is the
	 * same object the tracker returns.
	 */
	final IUserAgent userAgent = new IUserAgent() {};
	final CTS cts = new CTS();
	final Framework framework;
	final BundleContext context;

	/** The CTS, which a test may make refuse to store or look up credentials, as a failing one does. */
	static class CTS extends InMemoryCTS {
		/**
		 * Volatile so that a flag set on the test thread is seen by whatever thread calls into the
		 * CTS.
		 */
		volatile boolean refuseStores;
		volatile boolean refuseLookups;
		/**
		 * Holds every password passed to addAuthRegistry, in call order.
		 */
		final List<String> registryPasswords = new ArrayList<String>();

		@Override
		public synchronized String addAuthRegistry(String registryURL, char[] password, String registryType) {
			// The password is recorded before delegating, so it is kept even if the superclass
			// call throws.
			registryPasswords.add(String.valueOf(password));
			return super.addAuthRegistry(registryURL, password, registryType);
		}

		@Override
		public void associateTargetServiceToAuthRegistry(String targetService, String registryId, boolean enabled)
				throws CTSException {
			// A refused association is never passed to the superclass, so the in-memory CTS gains
			// no mapping from this call.
			if (refuseStores)
				throw new CTSException("refused");
			super.associateTargetServiceToAuthRegistry(targetService, registryId, enabled);
		}

		@Override
		public IMapping getMapping(String sourcePrincipal, String targetService, int credentialType, String context)
				throws CTSException {
			// A refused lookup throws before the superclass is consulted, so the caller sees a
			// CTSException rather than an absent mapping.
			if (refuseLookups)
				throw new CTSException("refused");
			return super.getMapping(sourcePrincipal, targetService, credentialType, context);
		}
	}

	EmbeddedServer(String name) throws Exception {
		// Uses the first FrameworkFactory on the class path, with storage under target/osgi-<name>
		// that is cleaned on first init. For example, "query" gives target/osgi-query, separate
		// from the plug-in test's storage.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, "target/osgi-" + name, Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		context = framework.getBundleContext();
		// The registrations are not kept, so these services stay registered until the framework
		// stops.
		context.registerService(ResourceCachingService.class.getName(), cache, null);
		context.registerService(IUserAgent.class.getName(), userAgent, null);
		context.registerService(ICTS.class.getName(), cts, null);
	}

	void stop() throws Exception {
		framework.stop();
		// Waits at most ten seconds for the framework to finish stopping.
		framework.waitForStop(10000);
	}

	static ResourceInstance resource(ResourceCollection collection, String id, String type, String... properties)
			throws Exception {
		// The type serves as both the first and the third constructor argument, and the id may be
		// null.
		ResourceInstance resource = new ResourceInstance(type, id, type);
		for (int i = 0; i < properties.length; i += 2)
			resource.setProperty(new Property(properties[i], properties[i + 1], 1));
		collection.addResourceInstance(type, resource);
		return resource;
	}

	static RelationshipInstance link(ResourceCollection collection, ResourceInstance source, String type,
			ResourceInstance target) {
		// The relationship gets a null id, and it is returned so that callers can set properties
		// on it.
		RelationshipInstance relationship = new RelationshipInstance(null, type);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		collection.addRelationshipInstance(type, relationship);
		return relationship;
	}

	ResourceInstance[] resources(String type) throws Exception {
		ResourceListCriteria criteria = new ResourceListCriteria();
		criteria.addResourceFilter(new ResourceFilter(type));
		// Returns every cached resource matching the type filter.
		return cache.getResources(criteria);
	}

	RelationshipInstance[] links(ResourceInstance source, String type, ResourceInstance target) throws Exception {
		RelationshipFilter filter = new RelationshipFilter(type);
		// Both ends are matched by id and type, so the result is the links of that type between
		// exactly these two resources.
		filter.setSourceResourceFilter(new ResourceFilter(source.getResourceId(), source.getResourceType()));
		filter.setTargetResourceFilter(new ResourceFilter(target.getResourceId(), target.getResourceType()));
		RelationshipListCriteria criteria = new RelationshipListCriteria();
		criteria.addRelationshipFilter(filter);
		return cache.getRelationships(criteria);
	}
}
