/*
 * Watches incoming events for the IMM family and keeps the cached resource model in step when a
 * management controller's IP address changes or the controller resets. receiveEvent wraps each
 * event in an EventProcessor and hands it to a SerialEventReceiver, which runs it off the
 * notifier's thread. For DHCP or static assignment events, the processor reads the new IPv4
 * address from the event's quoted message arguments. When that address differs from the endpoint's
 * PrimaryHostName, updateIPAddress loads the related Server, ManagementController, endpoints and
 * RSAPs, replaces each affected resource with a copy on the new address, moves stored credentials
 * and then asks the endpoint to query. init must run before events arrive, since it creates the
 * static receiver that receiveEvent uses and shutdown later discards.
 */
package com.ibm.seriesx.imm.statusmgr;

import com.ibm.director.statusmgr.category.HardwareStatusCategory;
import com.ibm.director.statusmgr.common.SerialEventReceiver;
import com.ibm.director.statusmgr.common.StatusManagerHelperMethods;
import com.ibm.director.statusmgr.providers.DefaultHardwareStatusProviderSource;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipFilterClause;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.kernel.manageableelement.USMSManageableElementService;
import com.ibm.usmi.services.accesspoint.ServiceAccessPointStatusListener;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.events.IEvent;
import com.ibm.usmi.services.events.IEventDetail;
import com.ibm.usmi.services.events.IEventListener;
import com.ibm.usmi.services.events.IEventType;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableelement.ManageableElementEvent;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves both as the hardware status provider source the status manager initialises and as the
 * event listener that receives IMM events, but only the event path does real work.
 */
public class HardwareStatusIMM extends DefaultHardwareStatusProviderSource implements IEventListener {

	/**
	 * Logger shared with the bundle's Activator. Most calls below check isLoggable first so that
	 * building the message strings is skipped at coarser levels.
	 */
	static Logger logger = Activator.getLogger();
	private static final String CLASSNAME = HardwareStatusIMM.class.getName();

	// Declare serialEventReceiver to use as delegate to handle events in new
	// thread
	private static SerialEventReceiver serialEventReceiver = null;
	Properties mapProperties = null;
	/**
	 * Overwritten by every query that an event starts, from whichever processor thread runs it, so
	 * it only refers to the listener of the most recent query.
	 */
	private IExtendedDiscoveryStatusListener listener = null;
	
	/**
	 * Property names that updateRSAP does not copy from the old RSAP to its replacement.
	 * AccessInfo, Port, Name, DisplayName and AccessType are then set explicitly, and the rest are
	 * simply left off the new instance.
	 */
	private static ArrayList<String> RCS_PROPERTIES = new ArrayList<String>();
	static {
		// Filled once when the class loads. It is read only through contains() afterwards.
		RCS_PROPERTIES.add("ChangedDate");
		RCS_PROPERTIES.add("Guid");
		RCS_PROPERTIES.add("Id");
		RCS_PROPERTIES.add("Locale");
		RCS_PROPERTIES.add("OID");
		RCS_PROPERTIES.add("ObjectType");
		RCS_PROPERTIES.add("SourceTokens");
		RCS_PROPERTIES.add("AccessInfo");
		RCS_PROPERTIES.add("AccessType");
		RCS_PROPERTIES.add("Name");
		RCS_PROPERTIES.add("Port");
		RCS_PROPERTIES.add("DisplayName");
	}

	/**
	 * This is the method that gets invoked by the SM to initialize the provider
	 * and register the interest in Hardware Status events.
	 * 
	 */
	@Override
	public void init(HardwareStatusCategory hwStatusCategory) {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "init");

		// Kept in the inherited field so the base provider class can reach the category.
		this.hwStatusCategory = hwStatusCategory;

		// Create serial event receiver
		serialEventReceiver = new SerialEventReceiver();

		// The receiver is created before registration starts, so it already exists by the time
		// receiveEvent can be called. Registration runs on a thread started here, so init returns
		// without waiting for it.
		StatusManagerHelperMethods.AddEventListener listenerThread = 
					new StatusManagerHelperMethods.AddEventListener("registerHardwareEventListener", this);
		listenerThread.start();

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "init");
	}

	/**
	 * Resolves an element id to an endpoint. The lookup service takes a list, so the single id is
	 * wrapped in a one-element list.
	 */
	private IManageableEndpoint getTargetMEP(long oid) {

		// Build the list of targets that we need to collect status for.
		List<Long> oids = new ArrayList<Long>(1);
		oids.add(new Long(oid));

		USMSManageableElementService usmsMESvc = USMSManageableElementService.getInstance();
		List<IManageableElement> meList = usmsMESvc.getByID(oids);

		// Returns null unless the lookup yields exactly one non-null element that is an
		// IManageableEndpoint. For example, an id that resolves to a plain manageable element
		// gives null, and the caller then ignores the event.
		if (meList == null || meList.size() != 1 || meList.get(0) == null
				|| !(meList.get(0) instanceof IManageableEndpoint))
			return null;

		return (IManageableEndpoint) meList.get(0);
	}

	// Not used from IMM Provider
	@Override
	public void getStatus(ManageableElementEvent event) {
	}

	// This method is implemented from the IEventListener interface and gets
	// invoked when Hardware Status events for a managed system are periodically
	// noticed.
	@Override
	public void receiveEvent(IEvent event) {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "receiveEvent");

		// Delegate to a thread through serialEventReceiver to handle this
		// event, so we don't block the event notifier.
		EventProcessor processor = new EventProcessor(event);

		// Processing is queued rather than run here. This needs serialEventReceiver set by init;
		// after shutdown the field is null.
		serialEventReceiver.receive(processor);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "receiveEvent");

	}

	// This method is implemented from the IStatusProviderSource interface and
	// gets invoked by the SM to gather the initial Hardware Status for a
	// managed system.
	@Override
	public void gatherInitialStatus() {

	}

	// This method is invoked if we were previously not publishing for a
	// particular
	// event type (perhaps because there was no listener for the event), but
	// the environment (e.g., managed systems, connectivity) has changed such
	// that the provider can process this event.
	@Override
	public void receivePublishEventType(IEventType eventType) {
	}

	/**
	 * The publish list is ignored.
	 */
	@Override
	public void receivePublishList(Vector publishList) {
	}

	// This method is invoked if we were previously publishing for a particular
	// event type, but the environment (e.g., managed systems, connectivity) has
	// changed such that the provider can no longer process this event.
	@Override
	public void receiveUnpublishEventType(IEventType eventType) {
	}

	/**
	 * Carries one event to the receiver's thread. It is an inner class because run() uses the
	 * outer listener field and updateIPAddress.
	 */
	private class EventProcessor implements Runnable {
		IEvent event = null;

		public EventProcessor(IEvent event) {
			super();
			this.event = event;
		}

		/**
		 * Builds a dotted event type from family and qualifiers, then picks one of three branches:
		 * DHCP assignment, static assignment or controller reset. Every other type is only logged.
		 */
		public void run() {

			// Events from any other family end here before the element lookup.
			String family = event.getFamily();
			if ( ! family.equals("IMM"))
				return;
			long meid = event.getMEID();

			IManageableEndpoint mep = null;
			// An MEID of -1 skips all processing, including the lookup.
			if (meid != -1) {
				mep = getTargetMEP(meid);

				// Example: family "IMM" with qualifiers
				// ["ManagementController","Reset","Initiated"] gives
				// "IMM.ManagementController.Reset.Initiated", which matches the reset branch.
				String type = family;
				String[] qualifiers = event.getQualifiers();
				for (String qualifier : qualifiers)
					type += "." + qualifier;

				if (logger.isLoggable(Level.FINER)) 
					logger.log(Level.FINER, "Event Received:" + type + " for mep=" + mep);

				// At FINEST the whole event is dumped field by field, including each qualifier.
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASSNAME, "notify","ievent: " + event.toString());
					logger.logp(Level.FINEST, CLASSNAME, "notify","compInstance:" + event.getComponentInstance());
					logger.logp(Level.FINEST, CLASSNAME, "notify","compType:" + event.getComponentType());
					logger.logp(Level.FINEST, CLASSNAME, "notify","conditionType:" + event.getConditionType());
					logger.logp(Level.FINEST, CLASSNAME, "notify","conditionValue:" + event.getConditionValue());
					logger.logp(Level.FINEST, CLASSNAME, "notify",
							"family:" + event.getFamily());
					logger.logp(Level.FINEST, CLASSNAME, "notify","flags:" + event.getFlags());
					logger.logp(Level.FINEST, CLASSNAME, "notify","meid:" + event.getMEID());
					logger.logp(Level.FINEST, CLASSNAME, "notify","mode:" + event.getMode());
					logger.logp(Level.FINEST, CLASSNAME, "notify","sender:" + event.getSender());
					logger.logp(Level.FINEST, CLASSNAME, "notify","severity:" + event.getSeverity());
					logger.logp(Level.FINEST, CLASSNAME, "notify","text:" + event.getTextTemplate());
					logger.logp(Level.FINEST, CLASSNAME, "notify",
							"textSubstitutionVariables:" + event.getTextSubstitutionVariables());
					logger.logp(Level.FINEST, CLASSNAME, "notify",
							"compCategory:" + event.getComponentCategory());
					logger.logp(Level.FINEST, CLASSNAME, "notify","details:" + event.getDetails());
					logger.logp(Level.FINEST, CLASSNAME, "notify","descriptor:" + event.getEventDescriptor());
					qualifiers = event.getQualifiers();
					for (String qualifier : qualifiers)
						logger.logp(Level.FINEST, CLASSNAME, "notify","qualifier:" + qualifier);
				}

				// Both IP assignment branches also require this flag. It is set true here and
				// never changed.
				boolean processIPChange = true;

				// A failed endpoint lookup means there is nothing to update or query, so the event
				// is dropped.
				if (mep == null || family == null || !family.equals("IMM")) {
					if (logger.isLoggable(Level.FINER)) 
						logger.log(Level.FINER, "Ignoring Event:" + type + " for mep=" + mep);
					return;
				}

				// IF IP address changed then do query to
				// discover new service access points
				if ((type.equals("IMM.ManagementController.Ethernet.DHCPAssignment.Success"))
						&& processIPChange) {
					// The new address arrives only inside a MESSAGEARGUMENTS detail whose data
					// type is 9. Its string value holds the arguments as quoted strings.
					List<IEventDetail> details = event.getDetails();
					logger.log(Level.FINER, "details:=\n" + details);
					String deviceID = null;
					String hostName = null;
					String domainName = null;
					String iPv4Address = null;
					String subnetMask = null;
					String gateWay = null;
					String nameServer = null;

					// message arguments are a list of quoted strings
					String[] args = null;
					// getArgs never returns null, so the first matching detail ends the loop even
					// when its value had no quotes and gave an empty array.
					for (IEventDetail detail : details) {
						String value = null;
						if (detail.getID().equals("MESSAGEARGUMENTS") && detail.getDataType() == 9) {
							value = (String) detail.getData();
							args = getArgs(value);
						}
						if (args != null)
							break;
					}
					// no message arguments, nothing to process
					if (args == null)
						return;

					// DHCP arguments are positional: 0 device id, 1 host name, 2 domain, 3 IPv4
					// address, 4 subnet mask, 5 gateway, 6 name server. Positions past the end
					// stay null. Only the IPv4 address is used beyond logging.
					if (args.length > 0 && args[0] instanceof String) {
						deviceID = args[0];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.DeviceID=" + deviceID);
					}
					if (args.length > 1 && args[1] instanceof String) {
						hostName = args[1];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.hostName=" + hostName);
					}
					if (args.length > 2 && args[2] instanceof String) {
						domainName = args[2];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.domainName=" + domainName);
					}
					if (args.length > 3 && args[3] instanceof String) {
						iPv4Address = args[3];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.IPv4Address=" + iPv4Address);
					}
					if (args.length > 4 && args[4] instanceof String) {
						subnetMask = args[4];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignemt.SubnetMask" + subnetMask);
					}
					if (args.length > 5 && args[5] instanceof String) {
						gateWay = args[5];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignement.Gateway=" + gateWay);
					}
					if (args.length > 6 && args[6] instanceof String) {
						nameServer = args[6];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignement.DNS=" + nameServer);
					}

					// The endpoint's English PrimaryHostName is taken as its current IP. That
					// value is also what updateIPAddress matches resources against.
					Property priHostNameP = mep.getProperty("PrimaryHostName", Locale.ENGLISH);
					String currentIP = (priHostNameP != null) ? priHostNameP.getValue() : null;
					

					if (iPv4Address != null && currentIP != null && !iPv4Address.equals(currentIP)) 
						updateIPAddress(mep, currentIP, iPv4Address);

					// force the platform to refresh Mep
					// attributes
					listener = new ServiceAccessPointStatusListener(1, 60000);
					// Runs whether or not the model was rewritten. The query is tagged with
					// "HWIMM-" plus the element id.
					mep.query(1, "HWIMM-" + meid, listener);
							
				} else if ((type.equals("IMM.ManagementController.Ethernet.StaticAssignment.Success"))
						&& processIPChange) {
					// Same flow as the DHCP branch, but the static assignment event carries fewer
					// arguments in different positions.
					List<IEventDetail> details = event.getDetails();
					logger.log(Level.FINER, "details:=\n" + details);
					String deviceID = null;
					String hostName = null;
					String iPv4Address = null;
					String subnetMask = null;
					String gateWay = null;

					// message arguments are a list of quoted strings
					String[] args = null;
					for (IEventDetail detail : details) {
						String value = null;
						if (detail.getID().equals("MESSAGEARGUMENTS") && detail.getDataType() == 9) {
							value = (String) detail.getData();
							args = getArgs(value);
						}
						if (args != null)
							break;
					}
					// no message arguments, nothing to process
					if (args == null)
						return;

					// Static positions: 0 device id, 1 host name, 2 IPv4 address, 3 subnet mask, 4
					// gateway. There is no domain or name server, and the log labels reuse the
					// DHCP wording.
					if (args.length > 0 && args[0] instanceof String) {
						deviceID = args[0];
						logger.log(Level.FINEST, "HWIMM.StaticAssignment.DeviceID=" + deviceID);
					}
					if (args.length > 1 && args[1] instanceof String) {
						hostName = args[1];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.hostName=" + hostName);
					}
					if (args.length > 2 && args[2] instanceof String) {
						iPv4Address = args[2];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignment.IPv4Address=" + iPv4Address);
					}
					if (args.length > 3 && args[3] instanceof String) {
						subnetMask = args[3];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignemt.SubnetMask" + subnetMask);
					}
					if (args.length > 4 && args[4] instanceof String) {
						gateWay = args[4];
						logger.log(Level.FINEST, "HWIMM.DHCPAssignement.Gateway=" + gateWay);
					}

					Property priHostNameP = mep.getProperty("PrimaryHostName", Locale.ENGLISH);
					String currentIP = (priHostNameP != null) ? priHostNameP.getValue() : null;
					
					// Same rule as the DHCP branch: rewrite only when both addresses are known and
					// they differ.
					if (iPv4Address != null && currentIP != null && !iPv4Address.equals(currentIP)) 
						updateIPAddress(mep, currentIP, iPv4Address);

					// force the platform to refresh Mep attributes
					listener = new ServiceAccessPointStatusListener(1, 60000);
					mep.query(1, "HWIMM-" + meid, listener);
					
				} else if (type.equals("IMM.ManagementController.Reset.Initiated")
						|| type.equals("IMM.ManagementController.Reset.DefaultSetting")) {
					// A reset changes no addresses, so only a fresh query is started.
					invokeQuery(meid, mep);
				} else {
					// ignore all other events
					if (logger.isLoggable(Level.FINER)) 
						logger.log(Level.FINER, "Ignoring Event:" + type + " for mep=" + mep);
				}
			}

		}

		/**
		 * Returns the text between successive pairs of double quotes, skipping anything outside
		 * them. Example: the value "a","b" gives first a (rest ,"b") and then b, so the result is
		 * ["a","b"]. A value without quotes gives an empty array. A trailing unmatched quote drops
		 * the text after it.
		 */
		private String[] getArgs(String value) {
			ArrayList<String> strList = new ArrayList<String>();
			String tmpStr = value;
			int i = 0;
			while (tmpStr.contains("\"")) {

				// find first
				int index = tmpStr.indexOf("\"");
				tmpStr = tmpStr.substring(index + 1);
				// find second
				index = tmpStr.indexOf("\"");
				// With no closing quote, the remainder contains no quote either, so the while test
				// ends the loop on its next check.
				if (index > -1) {
					// Each add happens at index i, and i is incremented only once per pair, so
					// every added element goes at the end of the list.
					strList.add(i, tmpStr.substring(0, index));
					tmpStr = tmpStr.substring(index + 1);
				}
				i++;
			}
			return strList.toArray(new String[strList.size()]);
		}

		/**
		 * Starts a query after a reset. The extended query is used only when the endpoint service
		 * exists and reports at least one query extension for the endpoint's resource and
		 * component type. If the service exists but reports none, no query is sent. If the service
		 * is missing, the plain query is used.
		 */
		private void invokeQuery(long meid, IManageableEndpoint mep) {
			IManageableEndpointService mepService = Activator.getMEPService();
			logger.log(Level.FINEST, "HWIMM Received a MangementController Reset event,"
					+ "Calling query for mep=" + mep);

			// Assigned to the shared field before the branch, so it is replaced even when no query
			// is sent.
			listener = new ServiceAccessPointStatusListener(1, 10000);

			if (mepService != null) {
				// only use extended query if query extensions exist
				int queryExtCount = mepService.mepQueryCount(mep.getResourceType(), mep
						.getManageableComponentType());
				if (queryExtCount > 0) {
					// A new status object is passed for each extended query.
					ResourceCollectionStatus status = new ResourceCollectionStatus();
					logger.finest("HWIMM QUERY() - calling mepService.extendedQuery()");

					mepService.extendedQuery(mep, "HWIMM-" + meid, status, listener);
				}
			} else {
				logger.log(Level.FINEST, "HWIMM no services available running mep query");
				mep.query(2, "HWIMM-" + meid, listener);
			}
		}
	}

	/**
	 * Rewrites the cached model from currentIP to newIP. It returns false when the collection
	 * cannot be read or when no Server or ManagementController has PrimaryHostName equal to
	 * currentIP. Once both are found it returns true whatever the per-resource updates do, and
	 * updateCount is only logged.
	 */
	boolean updateIPAddress(IManageableEndpoint mep, String currentIP, String newIP) {

		boolean result = true;
		ResourceCollection current = getServerResourceCollection(mep);
		if (current == null)
			return false;

		// Both lookups match on the old address, so they must happen before updatePrimaryHostName
		// writes the new one.
		ResourceInstance serverInstance = getResourceInstance(current, "Server", "PrimaryHostName",
				currentIP);
		if (serverInstance == null)
			return false;

		ResourceInstance mcInstance = getResourceInstance(current, "ManagementController",
				"PrimaryHostName", currentIP);
		if (mcInstance == null)
			return false;
		int updateCount = 0;
		
		logger.log(Level.FINEST, "HWIMM: update LANEndpoints");

		// Only LANEndpoints whose Name equals the old address are replaced.
		List<ResourceInstance> lanpes = getResourceInstances(current, "LANEndpoint", "Name",
				currentIP);
		for (ResourceInstance instance : lanpes)
			updateCount += updateLANEndpoint(mcInstance, instance, newIP) ? 1 : 0;
		
		logger.log(Level.FINEST, "HWIMM: update IPv4 IPProtocolEndpoints");
		
		// IPv4 and IPv6 endpoints are found by separate property names. Each match becomes a new
		// endpoint hosted by the controller.
		List<ResourceInstance> ippev4 = getResourceInstances(current, "IPProtocolEndpoint",
				"IPv4Address", currentIP);
		for (ResourceInstance instance : ippev4)
			updateCount += updateIPProtocolEndpoint(mcInstance, instance, newIP) ? 1 : 0;

		
		logger.log(Level.FINEST, "HWIMM: update IPv6 IPProtocolEndpoints");
		
		List<ResourceInstance> ippev6 = getResourceInstances(current, "IPProtocolEndpoint",
				"IPv6Address", currentIP);
		for (ResourceInstance instance : ippev6)
			updateCount += updateIPProtocolEndpoint(mcInstance, instance, newIP) ? 1 : 0;

		
		logger.log(Level.FINEST, "HWIMM: update RSAPs");
		
		// A null property name returns every RSAP in the collection. updateRSAP then skips those
		// whose AccessInfo host is not currentIP.
		List<ResourceInstance> rsaps = getResourceInstances(current, "RemoteServiceAccessPoint",
				null, null);
		for (ResourceInstance instance : rsaps)
			updateCount += updateRSAP(mcInstance, instance, currentIP, newIP) ? 1 : 0;

		logger.log(Level.FINEST, "HWIMM: update Server and ManagementController Resources");
		
		// The host name is changed last, after every endpoint and RSAP has been handled. A true
		// result counts two because the Server and the ManagementController are written together.
		updateCount += updatePrimaryHostName(mcInstance, serverInstance, newIP) ? 2 : 0;

		logger.log(Level.FINEST, "HWIMM: updated " + updateCount + " Resources");
		
		return result;
	}


	/**
	 * Sets instance1's PrimaryHostName Property to newIP and puts that same Property on instance2.
	 * Both are written in one collection update. If instance1 has no such property, nothing is
	 * written. Caching and collection exceptions are only logged.
	 */
	private boolean updatePrimaryHostName(ResourceInstance instance1, ResourceInstance instance2,
			String newIP) {

		Property primaryHostName = instance1.getProperty("PrimaryHostName");
		ResourceCollection collection = new ResourceCollection();
		ResourceCachingService rcs = Activator.getResourceCachingService();

		if (primaryHostName != null) {
			try {
				primaryHostName.setValue(newIP);
				instance1.setProperty(primaryHostName);
				collection.addResourceInstance(instance1.getResourceType(), instance1);

				// instance2 receives the very Property object that was just set on instance1, so
				// both resources carry the same new value.
				instance2.setProperty(primaryHostName);
				collection.addResourceInstance(instance2.getResourceType(), instance2);

				rcs.updateResourceCollection(collection);
			} catch (ResourceCollectionException e) {
				logger.throwing(CLASSNAME, "updatePrimaryHostName", e);
			} catch (ResourceCachingException e) {
				logger.throwing(CLASSNAME, "updatePrimaryHostName", e);
			}
		}
		return true;
	}


	/**
	 * The old endpoint is removed only once the replacement is written, so a failed write leaves
	 * it in place.
	 */
	private boolean updateIPProtocolEndpoint(ResourceInstance hwCtrlPt,
			ResourceInstance ippeInstance, String newip) {

		// rules: add new ip with hosts relationship to mc
		// remove previous endpoint for the old ip

		if (hwCtrlPt == null || ippeInstance == null || newip == null)
			return false;

		// Fetched on every call rather than kept in a field.
		ResourceCachingService rcs = Activator.getResourceCachingService();

		ResourceCollection collection = new ResourceCollection();
		// The controller travels in the same collection as the new endpoint, so the hosts
		// relationship written below has its source included.
		collection.addResourceInstance(hwCtrlPt.getResourceType(), hwCtrlPt);

		// The new endpoint is named after its address.
		ResourceInstance newIpInstance = new ResourceInstance(newip, null, "IPProtocolEndpoint");

		try {
			newIpInstance.setProperty(new Property("Name", newip, 1));
			newIpInstance
					.setProperty(new Property("DisplayName", newip, 1));
			if (newip.contains(":"))
				newIpInstance.setProperty(new Property("IPv6Address", newip,
						1));
			else
				newIpInstance.setProperty(new Property("IPv4Address", newip,
						1));

		} catch (ResourceCollectionException e) {
			// If setting a property fails, the instance is still written with whatever properties
			// were already set.
			logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", e);
		}

		collection.addResourceInstance(newIpInstance.getResourceType(), newIpInstance);

		// hosts relation from the controller to the new endpoint
		RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
		hostsRel.setSourceReference(hwCtrlPt);
		hostsRel.setTargetReference(newIpInstance.getResourceReference());
		// The id is the JVM identity hash of the relationship object.
		hostsRel.setRelationshipId(String.valueOf(System.identityHashCode(hostsRel)));
		collection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);

		try {
			rcs.updateResourceCollection(collection);
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateIPProtocolEnpoint", e);//$NON-NLS-1$
			return false;
		}

		try {
			// A failed removal is only logged and the method still returns true, so the old and
			// new endpoints then both exist.
			rcs.removeResource(ippeInstance.getResourceReference());
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", e);
		}

		return true;
	}

	/**
	 * Works like updateIPProtocolEndpoint, except that it creates a LANEndpoint and carries the
	 * old endpoint's MACAddress over to it. It returns false on null input or when the write
	 * fails.
	 */
	private boolean updateLANEndpoint(ResourceInstance hwCtrlPt,
			ResourceInstance lanPEInstance, String newip) {

		// rules: add new ip with hosts relationship to mc
		// remove previous endpoint for the old ip

		if (hwCtrlPt == null || lanPEInstance == null || newip == null)
			return false;

		ResourceCachingService rcs = Activator.getResourceCachingService();

		ResourceCollection collection = new ResourceCollection();
		collection.addResourceInstance(hwCtrlPt.getResourceType(), hwCtrlPt);

		ResourceInstance newIpInstance = new ResourceInstance(newip, null, "LANEndpoint");

		try {
			newIpInstance.setProperty(new Property("Name", newip, 1));
			newIpInstance
					.setProperty(new Property("DisplayName", newip, 1));
			if (newip.contains(":"))
				newIpInstance.setProperty(new Property("IPv6Address", newip,
						1));
			else
				newIpInstance.setProperty(new Property("IPv4Address", newip,
						1));

			// The MAC is copied so the replacement keeps the old endpoint's hardware address.
			// Endpoints without one are replaced without it.
			Property mac = lanPEInstance.getProperty("MACAddress");
			if (mac != null)
				newIpInstance.setProperty(lanPEInstance.getProperty("MACAddress"));

			
		} catch (ResourceCollectionException e) {
			logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", e);
		}

		collection.addResourceInstance(newIpInstance.getResourceType(), newIpInstance);

		// hosts relation from the controller to the new endpoint
		RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
		hostsRel.setSourceReference(hwCtrlPt);
		hostsRel.setTargetReference(newIpInstance.getResourceReference());
		hostsRel.setRelationshipId(String.valueOf(System.identityHashCode(hostsRel)));
		collection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);

		try {
			// The full collection is logged at FINEST before it is written.
			logger.log(Level.FINEST, "collection=" + collection);
			rcs.updateResourceCollection(collection);
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateLANEnpoint", e);//$NON-NLS-1$
			return false;
		}

		// the old endpoint goes once its replacement is written
		try {
			// As with the protocol endpoint, a failed removal is only logged and true is still
			// returned.
			rcs.removeResource(lanPEInstance.getResourceReference());
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", e);
		}

		return true;
	}

	URI updateAccessInfo(String oldAccessInfo, String oldIP, String newIP) {
		logger.entering(CLASSNAME, "createAccessInfo");
		URI uri;

		if (oldAccessInfo == null)
			return null;

		try {
			uri = new URI(oldAccessInfo);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			int port = uri.getPort();

			// This host test is what lets updateIPAddress pass every RSAP through: RSAPs for other
			// hosts come back null and are skipped.
			if (host != null && host.equals(oldIP)) {
				// keep only scheme and port; path, query, user info and fragment are dropped
				uri = new URI(scheme, null, newIP, port, null, null, null);
			} else
				uri = null;

			logger.exiting(CLASSNAME, "createAccessInfo", uri);
			return uri;

		} catch (URISyntaxException e) {
			logger.exiting(CLASSNAME, "createAccessInfo", null);
			return null;
		}
	}

	// copy the old rsap to a new rsap that points at the new ip
	private boolean updateRSAP(ResourceInstance mcInstance, ResourceInstance oldRSAP, String currentIP,
				String newIP) {
		// Becomes true only after the collection write succeeds, and that alone decides the return
		// value.
		boolean update = false;

		if (logger.isLoggable(Level.FINER)) 
			logger.entering(CLASSNAME, "updateRSAP");

		ResourceCollection collection = new ResourceCollection();

		// The controller is included so the hosts relationship to the new RSAP has its source in
		// the same write.
		collection.addResourceInstance(mcInstance.getResourceType(), mcInstance);

		Property aiProp = oldRSAP.getProperty("AccessInfo");
		if (aiProp == null) {
			return false;
		}
		
		// Null means this RSAP's AccessInfo does not point at currentIP, or cannot be parsed. It
		// is then left untouched.
		URI accessInfo = updateAccessInfo(aiProp.getValue(), currentIP, newIP);
		if (accessInfo == null) {
			return false;
		}

		// create copy of old rsap
		String display = oldRSAP.getResourceName();
		// The replacement keeps the old RSAP's resource name.
		ResourceInstance newRSAP = new ResourceInstance(display, null, "RemoteServiceAccessPoint");
		Property[] props = oldRSAP.getProperties();

		try {
			// loop through properties of the old RSAP and do a setProperty for each one
			for (int i = 0; i < props.length; i++) {
				String propName = props[i].getName();
				if (logger.isLoggable(Level.FINER)) 
					logger.finest("setProperty " + propName);
				// Everything not in RCS_PROPERTIES is carried over as it is, including
				// AccessState, which is set again below.
				if (!RCS_PROPERTIES.contains(propName)) {
					newRSAP.setProperty(props[i]);
				}
			}

			// override some properties
			int port = accessInfo.getPort();
			Object portVal = null;

			if (port > 0) {
				portVal = Integer.valueOf(port);
			} else {
				Property p = oldRSAP.getProperty("Port");
				if (p != null) {
					portVal = p.getValueObject();
				}
			}
			newRSAP.setProperty(new Property("AccessInfo", accessInfo.toString(),
					1));
			newRSAP.setProperty(new Property("Port", portVal, 7));
			// These are taken from the old RSAP, so the replacement shows the same name, display
			// name, access state and access type.
			newRSAP.setProperty(oldRSAP.getProperty("Name"));
			newRSAP.setProperty(oldRSAP.getProperty("DisplayName"));
			newRSAP.setProperty(oldRSAP.getProperty("AccessState"));
			newRSAP.setProperty(oldRSAP.getProperty("AccessType"));
		} catch (ResourceCollectionException e) {
			// The stack trace is printed and the method continues with whatever properties were
			// set before the failure.
			e.printStackTrace();
		}

		// add new rsap to collection
		collection.addResourceInstance(newRSAP.getResourceType(), newRSAP);

		// add new RSAP hosts relationship
		RelationshipInstance rel = new RelationshipInstance(null, "hosts");
		rel.setSourceReference(mcInstance);
		rel.setTargetReference(newRSAP);
		rel.setRelationshipId(String.valueOf(System.identityHashCode(rel)));
		collection.addRelationshipInstance(rel.getRelationshipType(), rel);

		// Finds every accessedVia link from any System to the old RSAP, so those systems can be
		// pointed at the replacement.
		RelationshipListCriteria relLC = new RelationshipListCriteria();
		RelationshipFilter relF = new RelationshipFilter("accessedVia");
		relF.setSourceResourceFilter(new ResourceFilter("System"));
		relF.setTargetResourceFilter(new ResourceFilter(oldRSAP.getResourceId(), oldRSAP
				.getResourceType()));
		relLC.addRelationshipFilter(relF);

		RelationshipInstance [] accessedViaRels = null;
		
		ResourceCachingService rcs = Activator.getResourceCachingService();

		try {
			// Without a caching service no links are found. update then stays false and the method
			// returns before touching credentials.
			if (rcs != null)
				accessedViaRels = rcs.getRelationships(relLC);
		} catch (ResourceCachingException e) {
			// without the links the old RSAP can't be replaced: it stays as it is
			e.printStackTrace();
			return false;
		}

		// Each link is recreated from the same source to the new RSAP and keeps its Primary
		// property when present. The old links are not changed here.
		if (accessedViaRels != null) {
			for (int i = 0; i < accessedViaRels.length; i++) {
				rel = new RelationshipInstance(null, "accessedVia");
				rel.setSourceReference(accessedViaRels[i].getSourceReference());
				rel.setTargetReference(newRSAP);
				Property p = accessedViaRels[i].getProperty("Primary");
				if (p != null)
					try {
						rel.setProperty(p);
					} catch (ResourceCollectionException e) {
						e.printStackTrace();
					}
				rel.setRelationshipId(String.valueOf(System.identityHashCode(rel)));
				collection.addRelationshipInstance(rel.getRelationshipType(), rel);
			}
		}

		try {
			if ( logger.isLoggable(Level.FINER)) 
				logger.log(Level.FINER, "Collection is " + collection.toString());

			if (rcs != null)
				rcs.updateResourceCollection(collection);			
			// If the write throws, this line is skipped and update stays false.
			update = rcs != null;

		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateRSAP", e);
		}

		// Without the new RSAP in the cache, the old one keeps its credentials and stays.
		if (!update)
			return false;

		// Order matters: the new AccessInfo is derived from the old one, and the credential move
		// below still reads the old value from oldRSAP, so the old RSAP must not be removed before
		// both are done.
		// move the stored credentials to the new access info
		logger.log(Level.FINEST,"updating CTS");
		// This is the same AccessInfo value that was read at the start. It is read again from
		// oldRSAP, which is still in place.
		Property prop = oldRSAP.getProperty("AccessInfo");
		String oldAccessInfo = (prop != null) ? prop.getValue() : null;

		PlatformSecurityClient secClient = PlatformSecurityClient.getInstance();
		// Credentials stored under the old access info string are moved to the new URI's string
		// form, so the replacement RSAP can authenticate.
		secClient.moveCredential(oldAccessInfo, accessInfo.toString());
		logger.log(Level.FINEST,"updating CTS complete");


		// remove old RSAP
		try {
			// rcs is non-null here, because update is true only when a caching service existed.
			rcs.removeResource(oldRSAP.getResourceReference());
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, "updateRSAP", e);
		}

		if (logger.isLoggable(Level.FINER)) 
			logger.exiting(CLASSNAME, "updateRSAP", Boolean.valueOf(update));
		return update;

	}

	/**
	 * Returns the first resource of resType whose property string equals propertyValue, or null. A
	 * null propertyValue never matches, because equals is called on the stored value.
	 */
	ResourceInstance getResourceInstance(ResourceCollection collection, String resType,
			String propertyName, String propertyValue) {

		ResourceInstance[] instances = collection.getResources(resType);
		logger.log(Level.FINEST, "HWIMM:looking for " + resType + " with " + propertyName + "="
				+ propertyValue);

		for (ResourceInstance instance : instances) {
			Property property = instance.getProperty(propertyName);
			String value = (property != null) ? property.getValue() : null;
			if (value != null && value.equals(propertyValue)) {
				logger.log(Level.FINEST, "HWIMM:found it instance=" + instance);

				return instance;
			}
		}
		logger.log(Level.FINEST, "HWIMM:Could not find " + resType + " with "
				+ propertyName + "=" + propertyValue);
		return null;

	}

	/**
	 * Like getResourceInstance, but collects every match, and with a null propertyName it collects
	 * every resource of the type. The result is never null; when nothing matches it is empty.
	 */
	List<ResourceInstance> getResourceInstances(ResourceCollection collection, String resType,
			String propertyName, String propertyValue) {
		ResourceInstance[] instances = collection.getResources(resType);
		ArrayList<ResourceInstance> resList = new ArrayList<ResourceInstance>();

		logger.log(Level.FINEST, "HWIMM:looking for " + resType + " with " + propertyName + "="
				+ propertyValue);

		for (ResourceInstance instance : instances) {
			if (propertyName != null) {
				Property property = instance.getProperty(propertyName);
				String value = (property != null) ? property.getValue() : null;
				if (value != null && value.equals(propertyValue)) {
					logger.log(Level.FINEST, "HWIMM:found it instance=" + instance);
					resList.add(instance);

				}
			} else {
				// if propertyName null add all instances to list
				resList.add(instance);
			}
		}
		if (resList.isEmpty())
			logger.log(Level.FINEST, "HWIMM:Could not find " + resType + " with "
				+ propertyName + "=" + propertyValue);
		else
			logger.log(Level.FINEST, "HWIMM: " + resList.size() + " Resources Found");
		
		return resList;

	}

	// read data model from RCS:
	// the Server with the MEP guid, the ManagementController that controls it,
	// and the RSAPs, IPProtocolEndpoints and LANEndpoints related to the
	// ManagementController
	ResourceCollection getServerResourceCollection(IManageableEndpoint mep) {

		String sourceMethod = "getServerResourceCollection";
		logger.entering(CLASSNAME, sourceMethod);

		// A missing or failing caching service is handled only by the catch below, which returns
		// null. updateIPAddress then returns false.
		ResourceCachingService rcs = Activator.getResourceCachingService();

		// The criteria chain from the Server with the endpoint's GUID. The ManagementController
		// must control that Server. RSAPs, IPProtocolEndpoints and LANEndpoints must be reached
		// from that controller through accessedvia or hosts. The same mcResourceFilter object
		// serves as the source filter in each of these later clauses.
		ResourceCollectionCriteria criteria = new ResourceCollectionCriteria();
		ResourceListCriteria serverListCrit = new ResourceListCriteria(mep.getGUID(),
				"Server");
		criteria.addResourceListCriteria(serverListCrit);
		ResourceListCriteria mcListCrit = new ResourceListCriteria();
		ResourceFilter serverResourceFilter = new ResourceFilter(mep.getGUID(), "Server");
		ResourceFilter mcResourceFilter = new ResourceFilter("ManagementController");
		// INTERSECTION is the combination mode passed for each of the clauses.
		RelationshipFilterClause mcControlsServerFilterClause = new RelationshipFilterClause(
				RelationshipFilterClause.INTERSECTION);
		RelationshipFilter mcControlsServerFilter = new RelationshipFilter("controls");
		mcControlsServerFilter.setTargetResourceFilter(serverResourceFilter);
		mcControlsServerFilterClause.addRelationshipFilter(mcControlsServerFilter);

		mcResourceFilter.addRelationshipFilterClause(mcControlsServerFilterClause);
		mcListCrit.addResourceFilter(mcResourceFilter);
		criteria.addResourceListCriteria(mcListCrit);
		ResourceListCriteria rsapListCrit = new ResourceListCriteria();
		ResourceFilter rsapResourceFilter = new ResourceFilter("RemoteServiceAccessPoint");
		RelationshipFilterClause mcAccessedViaRsapFilterClause = new RelationshipFilterClause(
				RelationshipFilterClause.INTERSECTION);
		RelationshipFilter mcAccessedViaRsapFilter = new RelationshipFilter("accessedvia");
		mcAccessedViaRsapFilter.setSourceResourceFilter(mcResourceFilter);
		mcAccessedViaRsapFilterClause.addRelationshipFilter(mcAccessedViaRsapFilter);
		rsapResourceFilter.addRelationshipFilterClause(mcAccessedViaRsapFilterClause);
		rsapListCrit.addResourceFilter(rsapResourceFilter);
		criteria.addResourceListCriteria(rsapListCrit);

		ResourceListCriteria ippeListCrit = new ResourceListCriteria();
		ResourceFilter ippeResourceFilter = new ResourceFilter("IPProtocolEndpoint");
		RelationshipFilterClause mcHostsIppeFilterClause = new RelationshipFilterClause(
				RelationshipFilterClause.INTERSECTION);
		RelationshipFilter mcHostsIppeFilter = new RelationshipFilter("hosts");
		mcHostsIppeFilter.setSourceResourceFilter(mcResourceFilter);
		mcHostsIppeFilterClause.addRelationshipFilter(mcHostsIppeFilter);
		ippeResourceFilter.addRelationshipFilterClause(mcHostsIppeFilterClause);
		ippeListCrit.addResourceFilter(ippeResourceFilter);
		criteria.addResourceListCriteria(ippeListCrit);

		ResourceListCriteria lanpeListCrit = new ResourceListCriteria();
		ResourceFilter lanpeResourceFilter = new ResourceFilter("LANEndpoint");
		RelationshipFilterClause mcHostsLanpeFilterClause = new RelationshipFilterClause(
				RelationshipFilterClause.INTERSECTION);
		RelationshipFilter mcHostsLanpeFilter = new RelationshipFilter("hosts");
		mcHostsLanpeFilter.setSourceResourceFilter(mcResourceFilter);
		mcHostsLanpeFilterClause.addRelationshipFilter(mcHostsLanpeFilter);
		lanpeResourceFilter.addRelationshipFilterClause(mcHostsLanpeFilterClause);
		lanpeListCrit.addResourceFilter(lanpeResourceFilter);
		criteria.addResourceListCriteria(lanpeListCrit);


		// A relationship criterion for accessedvia links from the Server to those RSAPs is
		// requested along with the resources.
		RelationshipListCriteria serverAccessedViaRsapCrit = new RelationshipListCriteria();
		RelationshipFilter accessedViaFilter = new RelationshipFilter("accessedvia");
		accessedViaFilter.setSourceResourceFilter(serverResourceFilter);
		accessedViaFilter.setTargetResourceFilter(rsapResourceFilter);
		serverAccessedViaRsapCrit.addRelationshipFilter(accessedViaFilter);

		criteria.addRelationshipListCriteria(serverAccessedViaRsapCrit);
		criteria.addResourceListCriteria(serverListCrit);

		ResourceCollection collection = null;
		try {
			// On a caching exception the collection stays null. The exception is logged and null
			// is returned.
			collection = rcs.getResourceCollection(criteria);
		} catch (ResourceCachingException e) {
			logger.throwing(CLASSNAME, sourceMethod, e);
		}
		logger.exiting(CLASSNAME, sourceMethod);
		return collection;
	}

	/**
	 * The receiver is static, so its thread pool is ended and the field cleared for every instance
	 * of this provider. An event delivered after this finds the field null.
	 */
	@Override
	public void shutdown() {

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "shutdown");

		if (serialEventReceiver != null) {
			serialEventReceiver.terminateThreadPool();
			serialEventReceiver = null;
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "shutdown");
	}

}
