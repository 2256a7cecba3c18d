/*
 * Runs both plug-ins outside the server on a prepared scenario. holdImm caches one IMM at OLD_IP
 * through the resource and link helpers, a password is stored for its CIM address, the endpoint is
 * registered under id 1001, and SLP advertises the same IMM at NEW_IP. A DHCP assignment event for
 * id 1001 that names NEW_IP is then published. After the provider's shutdown, main prints the
 * whole cache and the user stored for NEW_IP, which shows what the plug-ins changed.
 */
package example;

import com.ibm.director.statusmgr.category.HardwareStatusCategory;
import com.ibm.seriesx.imm.statusmgr.Activator;
import com.ibm.seriesx.imm.statusmgr.HardwareStatusIMM;
import com.ibm.seriesx.imm.statusmgr.PlatformSecurityClient;
import com.ibm.seriesx.query.slp.PlatformSLPQuery;
import com.ibm.seriesx.query.slp.PlatformSLPQueryPlugin;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.client.services.IUsmiClientService;
import com.ibm.usmi.kernel.manageableelement.USMSManageableElementService;
import com.ibm.usmi.server.security.cts.impl.InMemoryCTS;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.services.discovery.slp.SLPNetwork;
import com.ibm.usmi.services.events.Event;
import com.ibm.usmi.services.events.EventDetail;
import com.ibm.usmi.services.events.EventService;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointService;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpointService;
import com.ibm.usmi.services.slp.service.IUserAgent;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host's part, as the systems-management server does it: starts Equinox embedded, registers
 * the stand-in services, starts both plug-ins, holds one IMM in the cache and publishes one DHCP
 * address change for it. Loopback addresses only.
 */
public class Host {
	/**
	 * OLD_IP is where the cached IMM and its password start. NEW_IP is the address that the SLP
	 * advertisement and the event report.
	 */
	static final String OLD_IP = "127.0.0.2";
	static final String NEW_IP = "127.0.0.3";
	static final String UUID = "D118EC11-C423-3F42-8549-9FBB95908B4F";

	public static void main(String[] args) throws Exception {
		// The first FrameworkFactory on the class path is used. Its storage in target/osgi is
		// wiped on first init, so each run starts without bundle state from an earlier one.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, "target/osgi", Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		BundleContext context = framework.getBundleContext();

		ResourceCachingService cache = new ResourceCachingService();
		ManageableEndpointService mepService = new ManageableEndpointService();
		// All services are registered under their class or interface names, with no properties,
		// before either plug-in starts.
		context.registerService(ResourceCachingService.class.getName(), cache, null);
		context.registerService(ICTS.class.getName(), new InMemoryCTS(), null);
		context.registerService(IManageableEndpointService.class.getName(), mepService, null);
		context.registerService(IUsmiClientService.class.getName(), new IUsmiClientService() {}, null);
		context.registerService(IUserAgent.class.getName(), new IUserAgent() {}, null);

		Activator statusManagerPlugin = new Activator();
		statusManagerPlugin.start(context);
		PlatformSLPQueryPlugin slpPlugin = new PlatformSLPQueryPlugin();
		slpPlugin.start(context);
		mepService.addQueryExtension("Server", "IMM", new PlatformSLPQuery());

		HardwareStatusIMM provider = new HardwareStatusIMM();
		provider.init(new HardwareStatusCategory());
		// Waits for one listener, at most 5000 ms going by the arguments, before the event below
		// is published.
		EventService.awaitListeners(1, 5000);

		holdImm(cache);
		PlatformSecurityClient.getInstance().setPasswordCredential("http://" + OLD_IP + ":5988", "USERID", "secret");
		// Id 1001 is the id the event below carries, and server-1 is the id holdImm gives the
		// Server resource.
		USMSManageableElementService.getInstance().register(new ManageableEndpoint(1001, "server-1", cache, mepService));
		// The attributes repeat the cached IMM: its LANEndpoint's MAC, the UUID without hyphens,
		// and the CIM ports 5988 and 5989. Constants is qualified because the OSGi Constants is
		// imported.
		SLPNetwork.advertise(NEW_IP, com.ibm.seriesx.query.slp.Constants.IMM_SERVICE_TYPE, Map.of("type", "IMM",
				"mac-address", "00:1a:64:00:00:01", "ip-address", NEW_IP, "enclosure-uuid", UUID.replace("-", ""),
				"enclosure-machinetype-model", "7870AC1", "cimxml-port-http", "5988", "cimxml-port-https", "5989",
				"ssl-enabled", "false", "telnet-port-legacy", "23", "rmcp-port", "623"));

		// The fourth of the seven quoted message arguments is NEW_IP.
		EventService.publish(new Event("IMM", new String[] { "ManagementController", "Ethernet", "DHCPAssignment",
				"Success" }, 1001, List.of(new EventDetail("MESSAGEARGUMENTS", 9, "\"eth0\",\"imm\",\"example.com\",\""
						+ NEW_IP + "\",\"255.0.0.0\",\"127.0.0.1\",\"127.0.0.1\""))));
		provider.shutdown(); // returns once the event's work is done

		ResourceListCriteria everything = new ResourceListCriteria();
		// Uses one filter built from null; the cache's type check lets a null type through, so
		// every cached resource is listed.
		everything.addResourceFilter(new ResourceFilter(null));
		for (ResourceInstance resource : cache.getResources(everything)) {
			System.out.println(resource.getResourceType() + " " + resource.getResourceId() + " \"" + resource.getResourceName() + "\"");
			for (Property property : resource.getProperties())
				System.out.println("    " + property);
		}
		System.out.println("user stored for http://" + NEW_IP + ":5988: "
				+ PlatformSecurityClient.getInstance().getUserName("http://" + NEW_IP + ":5988"));

		// Stops the plug-ins in the reverse order of starting, then allows the framework up to
		// 10000 ms to stop.
		slpPlugin.stop(context);
		statusManagerPlugin.stop(context);
		framework.stop();
		framework.waitForStop(10000);
	}

	/** One IMM as the server's cache holds it: Server, ManagementController, RSAPs and endpoints. */
	static void holdImm(ResourceCachingService cache) throws Exception {
		ResourceCollection imm = new ResourceCollection();
		// The Server keeps the fixed id server-1. Resources created with a null id, such as the
		// controller, get an id from the cache when the collection is stored.
		ResourceInstance server = resource(imm, "server-1", "Server", "imm-server", "PrimaryHostName", OLD_IP,
				"SystemBoardUUID", UUID);
		ResourceInstance mc = resource(imm, null, "ManagementController", "imm", "PrimaryHostName", OLD_IP,
				"SystemBoardUUID", UUID);
		link(imm, mc, "controls", server);
		// Each pair holds an access type and its address. Each access point is hosted by and
		// accessed via the controller, and accessed via the Server; only the Server's CIM link is
		// marked Primary true.
		for (String[] rsap : new String[][] { { "CIM", "http://" + OLD_IP + ":5988" },
				{ "Secure CIM", "https://" + OLD_IP + ":5989" }, { "TELNET", "telnet://" + OLD_IP + ":2323" } }) {
			ResourceInstance sap = resource(imm, null, "RemoteServiceAccessPoint", rsap[0] + " Access", "Name",
					rsap[0] + " Access", "AccessType", rsap[0], "AccessInfo", rsap[1]);
			if (rsap[0].equals("Secure CIM"))
				sap.setProperty(new Property("AccessState", "NotApplicable", 1));
			link(imm, mc, "hosts", sap);
			link(imm, mc, "accessedVia", sap);
			link(imm, server, "accessedVia", sap).setProperty(new Property("Primary", rsap[0].equals("CIM"), 15));
		}
		link(imm, mc, "hosts", resource(imm, null, "IPProtocolEndpoint", OLD_IP, "Name", OLD_IP, "IPv4Address", OLD_IP));
		link(imm, mc, "hosts", resource(imm, null, "LANEndpoint", OLD_IP, "Name", OLD_IP, "MACAddress", "00:1a:64:00:00:01"));
		cache.updateResourceCollection(imm);
	}

	/**
	 * The properties alternate names and values, each stored with type code 1, so
	 * ("Name","X","AccessType","CIM") gives two properties. An odd count runs past the array on
	 * the last name.
	 */
	static ResourceInstance resource(ResourceCollection collection, String id, String type, String name,
			String... properties) throws Exception {
		ResourceInstance resource = new ResourceInstance(name, id, type);
		for (int i = 0; i < properties.length; i += 2)
			resource.setProperty(new Property(properties[i], properties[i + 1], 1));
		collection.addResourceInstance(type, resource);
		return resource;
	}

	/**
	 * The relationship gets no id here, and the cache assigns one when it stores it. It is
	 * returned so a caller can add properties to it, as with the Primary flag above.
	 */
	static RelationshipInstance link(ResourceCollection collection, ResourceInstance source, String type,
			ResourceInstance target) {
		RelationshipInstance relationship = new RelationshipInstance(null, type);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		collection.addRelationshipInstance(type, relationship);
		return relationship;
	}
}
