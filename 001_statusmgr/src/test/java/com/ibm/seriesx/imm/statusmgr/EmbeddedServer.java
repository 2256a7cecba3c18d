package com.ibm.seriesx.imm.statusmgr;

import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.usmi.client.services.IUsmiClientService;
import com.ibm.usmi.server.security.cts.impl.InMemoryCTS;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointService;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpointService;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Equinox started embedded, as the server runs it, with the stand-in services registered. */
class EmbeddedServer {
	final ResourceCachingService cache = new ResourceCachingService();
	final ManageableEndpointService mepService = new ManageableEndpointService();
	final IUsmiClientService clientService = new IUsmiClientService() {};
	final InMemoryCTS cts = new InMemoryCTS();
	final Map<Object, ServiceRegistration<?>> registrations = new HashMap<Object, ServiceRegistration<?>>();
	final Framework framework;
	final BundleContext context;

	EmbeddedServer(String name) throws Exception {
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
		registrations.put(service, context.registerService(type.getName(), service, null));
	}

	void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	static ResourceInstance resource(ResourceCollection collection, String id, String type, String... properties)
			throws Exception {
		ResourceInstance resource = new ResourceInstance(type, id, type);
		for (int i = 0; i < properties.length; i += 2)
			resource.setProperty(new Property(properties[i], properties[i + 1], 1));
		collection.addResourceInstance(type, resource);
		return resource;
	}

	static RelationshipInstance link(ResourceCollection collection, ResourceInstance source, String type,
			ResourceInstance target) {
		RelationshipInstance relationship = new RelationshipInstance(null, type);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		collection.addRelationshipInstance(type, relationship);
		return relationship;
	}
}
