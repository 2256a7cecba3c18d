/*
 * Launches an OSGi framework found through ServiceLoader and registers a resource cache, an
 * endpoint service, a client service and a CTS in it. The registrations are kept keyed by service
 * object, so a test can withdraw one. The CTS and Cache subclasses carry volatile flags that a
 * test sets to make credential stores, credential lookups or cache writes throw, which drives the
 * failure paths of code that reaches them through the framework. The static helpers build resource
 * collections: resource adds an instance with name-value properties, and link adds a typed
 * relationship between two instances. Call stop at the end so the framework shuts down.
 */
package com.ibm.seriesx.imm.statusmgr;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.usmi.client.services.IUsmiClientService;
import com.ibm.usmi.server.security.cts.impl.InMemoryCTS;
import com.ibm.usmi.server.security.cts.services.CTSException;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.server.security.cts.services.IMapping;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointService;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpointService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Equinox started embedded, as the server runs it, with the stand-in services registered. */
class EmbeddedServer {
	final Cache cache = new Cache();
	final ManageableEndpointService mepService = new ManageableEndpointService();
	final IUsmiClientService clientService = new IUsmiClientService() {};
	final CTS cts = new CTS();
	/**
	 * Keyed by the service object itself, so a test can look up, for example, the registration of
	 * cts and unregister it.
	 */
	final Map<Object, ServiceRegistration<?>> registrations = new HashMap<Object, ServiceRegistration<?>>();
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
		 * Holds every password passed to addAuthRegistry, in call order, and
		 * PlatformSecurityClientTest compares the last two entries.
		 */
		final List<String> registryPasswords = new ArrayList<String>();

		@Override
		public synchronized String addAuthRegistry(String registryURL, char[] password, String registryType) {
			// The password is recorded before delegating, so it is kept even if the superclass
			// call then throws.
			registryPasswords.add(String.valueOf(password));
			return super.addAuthRegistry(registryURL, password, registryType);
		}

		@Override
		public void associateTargetServiceToAuthRegistry(String targetService, String registryId, boolean enabled)
				throws CTSException {
			// A refused association is never passed to the superclass, so this call adds nothing
			// to the in-memory CTS.
			if (refuseStores)
				throw new CTSException("refused");
			super.associateTargetServiceToAuthRegistry(targetService, registryId, enabled);
		}

		@Override
		public IMapping getMapping(String sourcePrincipal, String targetService, int credentialType, String context)
				throws CTSException {
			// A refused lookup throws before the superclass is asked, so the caller sees a
			// CTSException rather than a missing mapping.
			if (refuseLookups)
				throw new CTSException("refused");
			return super.getMapping(sourcePrincipal, targetService, credentialType, context);
		}
	}

	/** The resource cache, which a test may make refuse writes, as a failing one does. */
	static class Cache extends ResourceCachingService {
		volatile boolean refuseWrites;

		@Override
		public void updateResourceCollection(ResourceCollection collection) throws ResourceCachingException {
			// A refused write throws before the superclass stores anything from the collection.
			if (refuseWrites)
				throw new ResourceCachingException("refused");
			super.updateResourceCollection(collection);
		}
	}

	EmbeddedServer(String name) throws Exception {
		// Uses the first FrameworkFactory on the class path, with storage under target/osgi-<name>
		// that is cleaned on first init. For example, "events" gives target/osgi-events, so each
		// named server starts with empty storage and does not share it with the others.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, "target/osgi-" + name, Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		context = framework.getBundleContext();
		register(ResourceCachingService.class, cache);
		register(IManageableEndpointService.class, mepService);
		register(IUsmiClientService.class, clientService);
		register(ICTS.class, cts);
	}

	private void register(Class<?> type, Object service) {
		// Registers under the type's name with no properties, which is the name a service tracker
		// looks the service up by.
		registrations.put(service, context.registerService(type.getName(), service, null));
	}

	void stop() throws Exception {
		framework.stop();
		// Waits at most ten seconds for the framework to finish stopping.
		framework.waitForStop(10000);
	}

	static ResourceInstance resource(ResourceCollection collection, String id, String type, String... properties)
			throws Exception {
		// The type is passed as both the first and the third constructor argument, and the id may
		// be null, as holdImm passes for every resource except the Server.
		ResourceInstance resource = new ResourceInstance(type, id, type);
		// Properties come as name, value pairs, so the count must be even: ("PrimaryHostName", ip)
		// becomes one property.
		for (int i = 0; i < properties.length; i += 2)
			resource.setProperty(new Property(properties[i], properties[i + 1], 1));
		collection.addResourceInstance(type, resource);
		return resource;
	}

	static RelationshipInstance link(ResourceCollection collection, ResourceInstance source, String type,
			ResourceInstance target) {
		// The relationship gets a null id, and it is returned so that callers can set properties
		// on it, as holdImm does with Primary.
		RelationshipInstance relationship = new RelationshipInstance(null, type);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		collection.addRelationshipInstance(type, relationship);
		return relationship;
	}
}
