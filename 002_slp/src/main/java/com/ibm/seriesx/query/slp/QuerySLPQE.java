/*
 * Turns the attribute list from one SLP discovery answer into cache updates for a management
 * controller and the server it controls. createManageableElements reads the first attribute list
 * and loads the server's cached resources through getServerResourceCollection. It then finds the
 * Server and ManagementController by the enclosure's system board UUID, builds the controller if
 * it is missing, and walks the access-type maps to create, replace or keep one
 * RemoteServiceAccessPoint per type. After that it replaces IP protocol and LAN endpoints whose
 * address changed, and may swap which CIM access point is primary. Each normal return reports a
 * status to the listener.
 */
package com.ibm.seriesx.query.slp;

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
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.PropertyHintList;
import com.ibm.usmi.services.accesspoint.ServiceAccessPointStatusListener;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.slp.SLPConfigurationData;
import com.ibm.usmi.services.discovery.slp.SLPDiscoveryQueueElement;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The QuerySLPQE class manages the discovery and initial insertion of the MC into
 * the object data model. <br>
 */

public class QuerySLPQE extends SLPDiscoveryQueueElement {

    /**
     * Endpoint whose GUID selects the Server that getServerResourceCollection loads; set once by
     * the constructor.
     */
    IManageableEndpoint mep = null;
    Logger logger = Logger.getLogger(QuerySLPQE.class.getPackage().getName());
    /**
     * Receives the completion status from createManageableElements; assigned from the
     * constructor's listener argument.
     */
    IExtendedDiscoveryStatusListener listener = null;

    /**
     * Class name passed to the logger's entering, exiting and throwing calls.
     */
    private static final String CLASSNAME = QuerySLPQE.class.getName();

    /**
     * Not assigned by the shown constructor, which hands its ipAddress to the superclass;
     * createManageableElements works with a local variable of the same name instead.
     */
    String ipAddress = null;
    SLPConfigurationData config = null;
    SLPQueryProtocol protocol = null;

    /**
     * Maps an access type to the URI scheme used for its AccessInfo; both TELNET types share the
     * telnet scheme, and a type missing here gets null from get.
     */
    static Map<String, String> schemesByAccessType = new HashMap<String, String>();
    /**
     * Maps an access type to the RSAP name and display name. Its key set is the list of types that
     * createManageableElements walks, so adding a key adds a type to that loop.
     */
    static Map<String, String> sapNamesByAccessType;
    /**
     * Maps an access type to its AccessClass value; only four types have one, and createRSAP sets
     * the AccessClass property only for those.
     */
    static Map<String, String> classByAccessType;

    private static ArrayList<String> RCS_PROPERTIES;
    static {
        // CIM maps to plain http and Secure CIM to https; these are the two access points whose
        // state and Primary flag updateSecurityEnabled exchanges.
        schemesByAccessType.put("CIM", "http");
        schemesByAccessType.put("Secure CIM", "https");
        schemesByAccessType.put("IPMI", "ipmi");
        schemesByAccessType.put("SNMP", "snmp");
        schemesByAccessType.put("SSH", "ssh");
        schemesByAccessType.put("TCP Command Mode", "tcm");
        schemesByAccessType.put("TELNET", "telnet");
        schemesByAccessType.put("TELNET SMASH", "telnet");
        schemesByAccessType.put(Constants.ACCESS_TYPE_CONSOLE, "http");

        sapNamesByAccessType = new HashMap<String, String>();
        sapNamesByAccessType.put("CIM", "CIM Access");
        sapNamesByAccessType.put("Secure CIM", "Secure CIM Access");
        sapNamesByAccessType.put("IPMI", "IPMI Access");
        sapNamesByAccessType.put("SNMP", "SNMP Access");
        sapNamesByAccessType.put("SSH", "SSH Access");
        sapNamesByAccessType.put("TCP Command Mode", "TCP Command Mode Access");
        sapNamesByAccessType.put("TELNET", "Telnet Access");
        sapNamesByAccessType.put("TELNET SMASH", "Telnet Smash Access");
        sapNamesByAccessType.put("CONSOLE", "Console Access");

        classByAccessType = new HashMap<String, String>();
        classByAccessType.put("CIM", "com.ibm.usmi.systems.accesspoint.cim.cimprofilesap");
        classByAccessType.put("Secure CIM", "com.ibm.usmi.systems.accesspoint.cim.cimprofilesap");
        classByAccessType.put("IPMI", "com.ibm.seriesx.accesspoint.bmc.ipmisap");
        classByAccessType.put("TCP Command Mode", "com.ibm.seriesx.accesspoint.rsa.tcmsap");

        /**
         * Array list of RemoteServiceAccessPoint property names from RCS. The list is used
         * to filter those properties out when the properties of an old RSAP instance are
         * copied into its replacement.
         */
        RCS_PROPERTIES = new ArrayList<String>();
        RCS_PROPERTIES.add("ChangedDate");
        RCS_PROPERTIES.add("Guid");
        RCS_PROPERTIES.add("Id");
        RCS_PROPERTIES.add("Locale");
        RCS_PROPERTIES.add("OID");
        RCS_PROPERTIES.add("ObjectType");
        RCS_PROPERTIES.add("SourceTokens");
        // The five names from here on are written again by updateRSAP after the copy, taken from
        // the new URI or from the old RSAP.
        RCS_PROPERTIES.add("AccessInfo");
        RCS_PROPERTIES.add("AccessType");
        RCS_PROPERTIES.add("Name");
        RCS_PROPERTIES.add("Port");
        RCS_PROPERTIES.add("DisplayName");
    }

    /**
     * Constructor for QuerySLPQE
     * @param ipAddress
     * @param config
     */
    protected QuerySLPQE(IManageableEndpoint mep, String ipAddress, SLPConfigurationData config,
                         ServiceAccessPointStatusListener listener) {
        // The superclass receives the address and configuration; the listener is kept here because
        // every normal exit of createManageableElements reports to it.
        super(ipAddress, config);

        this.mep = mep;
        this.listener = listener;
        logger.log(Level.FINER, "Construct QuerySLPQE");
    }

    /**
     * Main method called on QuerySLPQE
     * @param discoveredAttributes
     */
    public void createManageableElements(PropertyHintList[] discoveredAttributes) {
        String sourceMethod = "createManageableElements";
        logger.entering(CLASSNAME, sourceMethod);

        // Obtains the security client instance; the returned object is not kept here.
        PlatformSecurityClient.getInstance();

        // This service is used only for the writes of new RSAPs in the loop below; the helper
        // methods fetch it again themselves.
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();      // Resource Caching Service

        // Only the first attribute list is read. A null or empty array falls through to the status
        // 3 report at the end of the method.
        if (discoveredAttributes != null && discoveredAttributes.length >= 1) {

            PropertyHintList ahl = discoveredAttributes[0];

            // Each attribute is cast to the type this code expects, so a value of another type
            // throws ClassCastException.
            String[] ipAddresses = (String[]) ahl.getAttributeValue("MO.IPaddrs");

            // We cannot add the resource without an IP address. Return failure.
            if (ipAddresses == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "SLPQUERY: No IP address was found through SLP");
                }
                ResourceCollectionStatus status = new ResourceCollectionStatus(3, 100,
                        new Date());
                String discoveryID = this.getClass().getName() + System.currentTimeMillis();

                listener.discoveryComplete(discoveryID, status);
                logger.exiting(CLASSNAME, sourceMethod);
                return;
            }

            // Indexing the checked list at 0 throws if the list comes back empty. This local
            // ipAddress hides the field of the same name.
            ipAddresses = this.checkIpAddressList(ipAddresses);
            String ipAddress = ipAddresses[0];
            Integer level = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_SLP_LEVEL);
			String type = (String)ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_SLP_TYPE);
            String serial = (String) ahl.getAttributeValue("MO.SerialNumber");
            // Trimmed only when non-empty; an empty serial stays empty and later keeps
            // SerialNumber off a new controller.
            if (serial != null && serial.length() > 0) {
                serial = serial.trim();
            }
		    String fru = (String)ahl.getAttributeValue("MO.FRU");
            String name = (String) ahl.getAttributeValue("MO.name");

            String host = (String) ahl.getAttributeValue("MO.ComputerName");
		    // An absent or empty MO.ComputerName falls back to getHostnameFromIp; the result
		    // becomes the resource name and Name of a newly built controller.
		    if (host == null || host.length() <= 0) {
		    	host = getHostnameFromIp();
		    }
            String uuid = (String) ahl.getAttributeValue("MO.UUID");
            // Format uuid in expected D118EC11-C423-3F42-8549-9FBB95908B4F
            uuid = formatUUID(uuid);

            String enclMtm = (String) ahl.getAttributeValue("MO.EnclosureMachineTypeModel");
            String machType = null;
            String model = null;
            // The first four characters are the machine type and the rest the model, e.g.
            // "7870AC1" gives "7870" and "AC1". A value shorter than four characters after
            // trimming gives neither.
            if (enclMtm != null && enclMtm.trim().length() >= 4) {
                enclMtm = enclMtm.trim();
                machType = enclMtm.substring(0, 4);
                model = enclMtm.substring(4);
            }
            String enclFru = (String) ahl.getAttributeValue("MO.EnclosureFRU");
            String enclSerial = (String) ahl.getAttributeValue("MO.EnclosureSerialNumber");
            if (enclSerial != null && enclSerial.length() > 0) {
                enclSerial = enclSerial.trim();
            }
            Object enclUuid = ahl.getAttributeValue("MO.EnclosureUUID");
            // Without MO.EnclosureUUID no Server matches, and status 3 is reported below.
            String enclUuidStr = (enclUuid != null) ? enclUuid.toString() : null;

            // Format uuid in expected D118EC11-C423-3F42-8549-9FBB95908B4F
            enclUuidStr = formatUUID(enclUuidStr);

            String URL = (String) ahl.getAttributeValue("MO.URL");
            if (URL == null || URL.equals("")) {
                URL = "http://" + ipAddress;
            }

            String macAddress = (String) ahl.getAttributeValue("MO.MACAddress");
            // Each port stays null when its attribute is absent, and a null port makes the loop
            // below skip that access type entirely.
            Integer portSNMP = (Integer) ahl.getAttributeValue("MO.SNMPPort");
            Integer portTELNETLegacy = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_TELNET_PORT_LEGACY);

            Integer portSSH = (Integer) ahl.getAttributeValue("MO.SSHPort");
            Integer portTELNETSmash = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_TELNET_PORT_SMASH);

            Integer portHTTP = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_HTTP_PORT);
            Integer portHTTPS = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_HTTP_SECURE_PORT);
            Integer portCIM = (Integer) ahl.getAttributeValue("MO.CIM_PORT");
            Integer portSecureCIM = (Integer) ahl.getAttributeValue("MO.CIM_SECURE_PORT");
            // A missing value counts as false, so plain CIM is the active one.
            Boolean secureEnabled = Boolean.TRUE.equals(ahl.getAttributeValue("MO.SecureCIMPortEnabled"));
            Integer portRMCP = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_RMCP_PORT);

            Integer remotePresence = (Integer) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_REMOTE_PRESENCE);
            String usbMacAddress = (String) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_USB_MAC_ADDRESS);
            String usbIPAddress = (String) ahl.getAttributeValue(SLPQueryProtocol.ATTRIB_USB_IP_ADDR);
            String[] firmwareInfo = (String[]) ahl.getAttributeValue("MO.FirmwareImageInfo");

            String manufacturer = (String) ahl.getAttributeValue("MO.Mfg");

            if (manufacturer != null && manufacturer.length() > 0) {
                manufacturer = manufacturer.trim();
            }
            else {
                // No mfg attribute, then default to IBM
                manufacturer = "IBM";
            }

            // Get chassis info
            String chassisMTMS = null;
            // Only when the split above was made. Example:
            // "7870AC1" with serial "KQ12345" gives "7870-AC1-KQ12345"; without a serial it is
            // "7870-AC1".
            if (machType != null) {
                chassisMTMS = machType.concat("-").concat(model);
                if (enclSerial != null && enclSerial.length() > 0) {
                    chassisMTMS = chassisMTMS.concat("-").concat(enclSerial);
                }
			}

            // Null when the cache query fails; then no Server is found and status 3 is reported.
            ResourceCollection current = getServerResourceCollection(mep);
            // A ResourceCollection that we construct to be written to RCS.
            // This will represent the updated resource collection.
            ResourceCollection updateCollection = new ResourceCollection();

            logger.log(Level.FINER, "SLPQUERY: Current Collection = \n" + current + "\n");
            // The Server and Mgmt Controller instances are looked up by their system board UUID.
            // Both must exist before a SAP can be created, or we won't create it.
            ResourceInstance serverInstance = null;
            ResourceInstance mcInstance = null;

            if (current != null) {
                // Both lookups use the enclosure UUID, so the controller record is matched by the
                // server's board UUID, not by its own address.
                serverInstance = getResourceInstance(current, "Server",
                        "SystemBoardUUID", enclUuidStr);
                mcInstance = getResourceInstance(current, "ManagementController",
                        "SystemBoardUUID", enclUuidStr);
            }

            if (serverInstance != null) {
                // The Server is put into the update collection next to the relationships that will
                // point at it.
                updateCollection.addResourceInstance("Server", serverInstance);
            }

            // Holds the controller's stored PrimaryHostName, the Name under which its old IP and
            // LAN endpoints are looked up below. It stays null for a newly built controller, so
            // those lookups find nothing.
            String oldIpAddress = null;

            // The MC is created only under a Server; without one, status 3 is reported below.
            if (mcInstance == null && serverInstance != null) {
                logger.log(Level.FINER, "SLPQUERY:mcInstance not found");
                // Returns null when any of the required values is missing; no MC is added then,
                // and status 3 is reported below.
                mcInstance = createAndAddMCInstance(ipAddress, type, serial, host, machType, model, enclUuidStr, URL, macAddress,
                        portSNMP, portSSH, manufacturer);
                if (mcInstance != null) {
                    // The new controller goes into the in-memory current collection, not into
                    // updateCollection. Its controls relationship, controller to Server as in the
                    // controls filter of getServerResourceCollection, goes into updateCollection.
                    current.addResourceInstance("ManagementController", mcInstance);
                    // Since we just added the mcInstance, add controls relationship
                    RelationshipInstance relInst = createRelationship(mcInstance.getResourceReference(),
                            "controls", serverInstance.getResourceReference());
                    updateCollection.addRelationshipInstance("controls", relInst);
                }
            }
            else if (mcInstance != null) {
                Property phnP = mcInstance.getProperty("PrimaryHostName");
                oldIpAddress = (phnP != null ? phnP.getValue() : null);
                if (oldIpAddress != null && !ipAddress.equals(oldIpAddress)) {
                    try {
                        phnP.setValue(ipAddress);
                        mcInstance.setProperty(phnP);
                        updateCollection.addResourceInstance("ManagementController", mcInstance);
                    } catch (ResourceCollectionException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Process any new or changed RSAPs
            if (serverInstance != null && mcInstance != null) {
                // HashMap key order is unspecified, so the types are visited in no fixed order.
                // cimRsaps may hold CIM and Secure CIM either way round, which
                // updateSecurityEnabled handles by reading each AccessType.
                Set<String> accessTypes = sapNamesByAccessType.keySet();
                List<ResourceInstance> cimRsaps = new ArrayList<ResourceInstance>();

                for (String accessType : accessTypes) {
                    Integer port = null;
                    boolean isNotApplicable = false;

                    // Of the two CIM types, the one not selected by secureEnabled is marked
                    // NotApplicable; CONSOLE is always marked NotApplicable and uses the HTTP
                    // port.
                    if (accessType.equals("CIM")) {
                        port = portCIM;
                        if (secureEnabled) {
                            isNotApplicable = true;
                        }
                    }
                    else if (accessType.equals("IPMI")) {
                        port = portRMCP;
                    }
                    else if (accessType.equals("Secure CIM")) {
                        port = portSecureCIM;
                        if (!secureEnabled) {
                            isNotApplicable = true;
                        }
                    }
                    else if (accessType.equals("SNMP")) {
                        port = portSNMP;
                    }
                    else if (accessType.equals("SSH")) {
                        port = portSSH;
                    }
                    else if (accessType.equals("TELNET")) {
                        port = portTELNETLegacy;
                    }
                    else if (accessType.equals("TELNET SMASH")) {
                        port = portTELNETSmash;
                    }
                    else if (accessType.equals("CONSOLE")) {
                        port = portHTTP;
                        isNotApplicable = true;
                    }

                    // Searches every RSAP in the collection by AccessType and takes the first
                    // match.
                    ResourceInstance currentRsap = getResourceInstance(current,
                            "RemoteServiceAccessPoint", "AccessType", accessType);
                    URI accessInfo = null;
                    String scheme = schemesByAccessType.get(accessType);

                    // AccessInfo is built only for an existing RSAP, to compare with what that
                    // RSAP stores.
                    if (port != null && currentRsap != null && scheme != null && ipAddress != null) {
                        accessInfo = createAccessInfo(scheme, ipAddress, port);
                    }

                    // ipAddress and port must exist to create a RSAP

                    if (port != null && currentRsap != null && accessInfo != null
                            && hasAccessInfoChanged(currentRsap, accessInfo)) {
                        // Reached only when the stored AccessInfo differs in scheme, host or port;
                        // updateRSAP writes the replacement itself. A replaced RSAP is not added
                        // to cimRsaps, so it takes no part in the CIM swap on this pass.
                        updateRSAP(mcInstance, currentRsap, accessInfo, isNotApplicable);
                    }
                    else if (port != null && currentRsap == null) {
                        // A type with a port but no RSAP gets a new one. It is written at once
                        // together with whatever updateCollection holds so far, such as the
                        // Server, a changed controller or a new controls relationship.
                        logger.log(Level.FINEST, "creating RSAP for accessType=" + accessType);
                        ResourceInstance newRsap = createRSAP(ipAddress, accessType, port, isNotApplicable);

                        // Now that we have created a RSAP, a MC and a Server, add "hosts" and "AccessedVia"
                        // relationship.

                        updateCollection.addResourceInstance("RemoteServiceAccessPoint", newRsap);
                        // Three relationships tie the new RSAP in: the controller hosts it, and
                        // both the controller and the Server reach it through AccessedVia.
                        ResourceReference src = mcInstance.getResourceReference();
                        ResourceReference tgt = newRsap.getResourceReference();
                        RelationshipInstance relationship = createRelationship(src, "hosts", tgt);
                        updateCollection.addRelationshipInstance("hosts", relationship);

                        relationship = createRelationship(src, "AccessedVia", tgt);
                        updateCollection.addRelationshipInstance("AccessedVia", relationship);

                        src = serverInstance.getResourceReference();
                        relationship = createRelationship(src, "AccessedVia", tgt);
                        updateCollection.addRelationshipInstance("AccessedVia", relationship);

                        // Write to RCS and reset updateCollection.
                        try {
                            // Each new RSAP is its own write. A failure is only logged, and the
                            // loop goes on with the next type.
                            rcs.updateResourceCollection(updateCollection);
                        }
                        catch (ResourceCachingException rce) {
                            logger.throwing(CLASSNAME, "createManageableElements",rce);
                        }
                        // A fresh collection keeps the next write from sending again what was just
                        // written.
                        updateCollection = new ResourceCollection();
                    }
                    else if (port != null && currentRsap != null) {
                        // Existing CIM RSAPs whose AccessInfo is unchanged, or could not be built,
                        // are gathered for the primary swap below.
                        if (accessType.equals("CIM") || accessType.equals("Secure CIM")) {
                            cimRsaps.add(currentRsap);
                        }
                    }
                }	// End for() loop thru all valid access types.

                // Update IPPE
                ResourceInstance ippe = getResourceInstance(current, "IPProtocolEndpoint",
                        "Name", oldIpAddress);

                // ippe might be null.
                Property ipAddrP = null;
                String ipAddrValue = null;
                // The address property is chosen by the family of the new address, where a colon
                // means IPv6. If the stored endpoint lacks that property, ipAddrValue stays null
                // and no replacement happens.
                if (ippe != null) {
                    if (ipAddress.contains(":")) {
                        ipAddrP = ippe.getProperty("IPv6Address");
                    }
                    else {
                        ipAddrP = ippe.getProperty("IPv4Address");
                    }
                    ipAddrValue = (ipAddrP != null ? ipAddrP.getValue() : null);
                }

                if (ippe == null || (ipAddrValue != null && !ipAddrValue.equals(ipAddress))) {
                    updateIPProtocolEndpoint(mcInstance, ippe != null ? ippe.getResourceReference() : null,
                            ipAddress);
                }

                // Update LANE
                ResourceInstance lanpe = getResourceInstance(current, "LANEndpoint",
                        "Name", oldIpAddress);
                // lanpe might be null
                ipAddrP = null;
                ipAddrValue = null;
                // Same address-family choice as for the IP protocol endpoint above.
                if (lanpe != null) {
                    if (ipAddress.contains(":")) {
                        ipAddrP = lanpe.getProperty("IPv6Address");
                    }
                    else {
                        ipAddrP = lanpe.getProperty("IPv4Address");
                    }
                    ipAddrValue = (ipAddrP != null ? ipAddrP.getValue() : null);
                }

                // Replaces the LAN endpoint found under the old address when its address changed.
                if (lanpe != null && ipAddrValue != null && !ipAddrValue.equals(ipAddress)) {
                    // The MAC passed is the discovered one and may be null.
                    updateLANEndpoint(mcInstance, lanpe.getResourceReference(), ipAddress, macAddress);
                }

                // update security enabled
                if (cimRsaps.size() == 2) {
                    // Only enter this block if both CIM RSAPs (one http and one https) are found
                    ResourceInstance[] rsaps = cimRsaps.toArray(new ResourceInstance[2]);
                    // Each entry is the AccessedVia link from the Server to the RSAP at the same
                    // index of rsaps; getRelationship gives null when no such link exists.
                    RelationshipInstance[] rels = new RelationshipInstance[2];
                    rels[0] = getRelationship(current, "AccessedVia", serverInstance
                            .getResourceReference(), rsaps[0].getResourceReference());
                    rels[1] = getRelationship(current, "AccessedVia", serverInstance
                            .getResourceReference(), rsaps[1].getResourceReference());
                    // updateSecurityEnabled writes its own change to the cache; the RSAPs are then
                    // also put into updateCollection.
                    if (updateSecurityEnabled(secureEnabled, rsaps, rels)) {

                        updateCollection.addResources("RemoteServiceAccessPoint",
                                cimRsaps.toArray(new ResourceInstance[cimRsaps.size()]));
                    }
                }

                // Status 5 is reported whenever both Server and controller were present, whatever
                // the individual writes did.
                ResourceCollectionStatus status = new ResourceCollectionStatus(5,
                        100, new Date());
                // The ID is the class name followed directly by the current time in milliseconds,
                // with no separator.
                String discoveryID = this.getClass().getName() + System.currentTimeMillis();
                listener.discoveryComplete(discoveryID, status);
                logger.exiting(CLASSNAME, sourceMethod);
                return;
            }
            else {
                // Reached when no Server matched the enclosure UUID, or when the controller could
                // be neither found nor built.
                ResourceCollectionStatus status = new ResourceCollectionStatus(3, 100,
                        new Date());
                String discoveryID = this.getClass().getName() + System.currentTimeMillis();
                listener.discoveryComplete(discoveryID, status);
                logger.exiting(CLASSNAME, sourceMethod);
                return;
            }
        }

        // Reached when discoveredAttributes is null or empty.
        ResourceCollectionStatus status = new ResourceCollectionStatus(3, 100,
                new Date());
        String discoveryID = this.getClass().getName() + System.currentTimeMillis();
        listener.discoveryComplete(discoveryID, status);
        logger.exiting(CLASSNAME, sourceMethod);
        return;
    }

    /**
     * Builds a ManagementController named after host without storing it; the caller adds it to a
     * collection. Returns null if any of the seven identifying values is null or a property cannot
     * be set, so a partly built instance is never returned.
     */
    private ResourceInstance createAndAddMCInstance(String ipAddress, String type, String serial, String host,
            String machType, String model, String enclUuidStr, String URL, String macAddress, Integer portSNMP,
            Integer portSSH, String manufacturer ) {
        String[] RSAPFields = {"0", "0", "0", "0", "0", "0", "0", "0"};

		 // Empty strings pass this check, and the guarded setters below then leave the matching
		 // property out. For example, an empty serial gives no SerialNumber.
		 if ( ipAddress == null || type == null || serial == null ||
			  host == null || machType == null || model == null || enclUuidStr == null )
				return null;

        ResourceInstance mcInstance = new ResourceInstance(host, null, "ManagementController");
        try {
            mcInstance.setProperty(new Property("Name", host, 1));
            // ControllerType is fixed at BMC for every controller built here.
            mcInstance.setProperty(new Property("ControllerType", "BMC",
                    Constants.PROPTYPE_CONTROLLER_TYPE));

            if (macAddress != null) {
                mcInstance.setProperty(new Property("MACAddress", macAddress, Constants.PROPTYPE_MACAddress));
            }
            if (manufacturer != null && manufacturer.length() > 0) {
                mcInstance.setProperty(new Property("Manufacturer", manufacturer, Constants.PROPTYPE_MANUFACTURER));
            }

            if (model != null && model.length() > 0) {
                mcInstance.setProperty(new Property("Model", model, Constants.PROPTYPE_MACHINE_MODEL));
            }
		   if (machType != null && machType.length() > 0) {
                mcInstance.setProperty(new Property("MachineType", machType, Constants.PROPTYPE_MACHINE_TYPE));
            }
            if (serial != null && serial.length() > 0) {
                mcInstance.setProperty(new Property("SerialNumber", serial, Constants.PROPTYPE_SERIAL_NUMBER));
            }
		    if (enclUuidStr != null && enclUuidStr.length() > 0) {
                mcInstance.setProperty(new Property("SystemBoardUUID", enclUuidStr, Constants.PROPTYPE_UUID));
            }
		    if (type != null && type.length() > 0) {
                mcInstance.setProperty(new Property("SystemID", type, 1));
            }

            if (ipAddress != null && ipAddress.length() > 0) {
                mcInstance.setProperty(new Property("PrimaryHostName", ipAddress,
                        1));
            }

            // A zero or negative port leaves its slot at "0".
            if (portSNMP != null && portSNMP.intValue() > 0) {
                RSAPFields[0] = portSNMP.toString();
            }
            if (portSSH != null && portSSH.intValue() > 0) {
                RSAPFields[1] = portSSH.toString();
            }
            if (URL != null) {
                RSAPFields[5] = URL;
            }

            if (RSAPFields != null && RSAPFields.length > 0) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "RSAPFields:" + RSAPFields.toString());
                }
                // The whole array is stored as one property.
                mcInstance.setProperty(new Property("RSAPFields", RSAPFields, 20));
            }
        } catch (ResourceCollectionException rce) {
            return null;
        }
        return mcInstance;
    }

    /**
     * Inserts hyphens into a 32-character UUID in groups of 8, 4, 4, 4 and 12, e.g.
     * D118EC11C4233F4285499FBB95908B4F becomes D118EC11-C423-3F42-8549-9FBB95908B4F. Null, a value
     * of any other trimmed length, or one that already holds a hyphen is returned unchanged.
     */
    private String formatUUID(String uuid) {
        if (uuid != null && uuid.trim().length() == 32 && uuid.indexOf('-') < 0) {
            uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
                    + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);
        }
        return uuid;
    }

    /**
     * Expects two CIM RSAPs and their Server AccessedVia relationships at matching indexes. When
     * the NotApplicable state sits on the access point that secureEnabled selects, it exchanges
     * the two AccessState properties and Primary flags. It then writes both RSAPs and both
     * relationships if a cache service exists and returns true. Otherwise, or when the write
     * fails, it returns false.
     */
    boolean updateSecurityEnabled(boolean secureEnabled, ResourceInstance[] rsaps, RelationshipInstance[] rels) {
        boolean result = false;
        Property[] at = new Property[2];
        ResourceCollection collection = new ResourceCollection();
        at[0] = rsaps[0].getProperty("AccessType");
        at[1] = rsaps[1].getProperty("AccessType");
        Property[] as = new Property[2];
        as[0] = rsaps[0].getProperty("AccessState");
        as[1] = rsaps[1].getProperty("AccessState");

        // Each index stays -1 unless an RSAP has the matching AccessType. Two RSAPs of the same
        // type leave one index at -1, and nothing is swapped.
        int cimIdx = -1;
        int secureCimIdx = -1;
        // First check 0th object for access types
        String accessType = (at[0] != null ? at[0].getValue() : null);
        if (accessType != null && accessType.equals("CIM")) {
            cimIdx = 0;
        }
        else if (accessType != null && accessType.equals("Secure CIM")) {
            secureCimIdx = 0;
        }

        // Check 1st object for access types
        accessType = (at[1] != null ? at[1].getValue() : null);
        if (accessType != null && accessType.equals("CIM")) {
            cimIdx = 1;
        }
        else if (accessType != null && accessType.equals("Secure CIM")) {
            secureCimIdx = 1;
        }

        Property priProp = null;
        Property notPriProp = null;
        try {
            // Builds the Primary properties for the relationships; failing to build them ends the
            // method with false before anything changes.
            priProp = new Property("Primary", Boolean.valueOf(true), 15);
            notPriProp = new Property("Primary", Boolean.valueOf(false), 15);
            // An RSAP without an AccessState is applicable: an empty one stands for it in the swap.
            for (int i = 0; i < as.length; i++) {
                if (as[i] == null) {
                    as[i] = new Property("AccessState", null, 1);
                }
            }
        } catch (ResourceCollectionException rce) {
            logger.throwing(CLASSNAME, "updateSecurityEnabled", rce);
            return false;
        }

        // Example: secureEnabled is true, Secure CIM is NotApplicable and CIM has no state. After
        // the swap Secure CIM holds the empty state, CIM holds NotApplicable, the Secure CIM link
        // is primary and the CIM link is not.
        if (secureEnabled && cimIdx != -1 && secureCimIdx != -1) {
            // May need to check the secureCIM RSAPs. If secureEnabled, and Secure not notapplicable, exit
            String accessState = (as[secureCimIdx] != null ? as[secureCimIdx].getValue() : null);
            if ("NotApplicable".equals(accessState)) {
                // Switch the accessStates of HTTP and HTTPS.
                try {
                    // Exchanges the Property objects themselves.
                    rsaps[secureCimIdx].setProperty(as[cimIdx]);
                    rsaps[cimIdx].setProperty(as[secureCimIdx]);

                    rels[secureCimIdx].setProperty(priProp);
                    rels[cimIdx].setProperty(notPriProp);
                } catch (ResourceCollectionException rce) {
                    rce.printStackTrace();
                }

                // The credential copy needs both AccessInfo values; when either is missing, the
                // swap still counts as done.
                Property secAccInfoP = rsaps[secureCimIdx].getProperty("AccessInfo");
                Property cimAccInfoP = rsaps[cimIdx].getProperty("AccessInfo");

                String secAccInfo = (secAccInfoP != null ? secAccInfoP.getValue() : null);
                String cimAccInfo = (cimAccInfoP != null ? cimAccInfoP.getValue() : null);
                if (secAccInfo != null && cimAccInfo != null) {
                    // Copy the credential of the CIM RSAP to the Secure CIM RSAP.
                    PlatformSecurityClient secClient = PlatformSecurityClient.getInstance();
                    secClient.copyCredential(cimAccInfo, secAccInfo);
                }
                // Set even when setProperty threw above, since that failure is only printed.
                result = true;
            }
        }
        else if (secureEnabled == false && cimIdx != -1 && secureCimIdx != -1) {
            // Mirror case: with secure off and plain CIM marked NotApplicable, CIM becomes
            // primary. No credential is copied in this direction.
            String accessState = (as[cimIdx] != null ? as[cimIdx].getValue() : null);
            if ("NotApplicable".equals(accessState)) {
                // Switch the accessStates of HTTPS and HTTP.
                try {
                    rsaps[secureCimIdx].setProperty(as[cimIdx]);
                    rsaps[cimIdx].setProperty(as[secureCimIdx]);

                    rels[cimIdx].setProperty(priProp);
                    rels[secureCimIdx].setProperty(notPriProp);
                } catch (ResourceCollectionException rce) {
                    rce.printStackTrace();
                }
                result = true;
            }
        }
        // Only if you were successful, should you write the collections to RCS.
        if (result) {
            collection.addResources("RemoteServiceAccessPoint", rsaps);
            collection.addRelationships("AccessedVia", rels);
            ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();
            // Without a cache service, result stays true although nothing was written.
            if (rcs != null) {
                try {
                    logger.log(Level.FINEST, "collection=" + collection);
                    rcs.updateResourceCollection(collection);
                } catch (ResourceCachingException rce) {
                    logger.throwing(CLASSNAME, "updateSecurityEnabled", rce);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first relationship of the given type whose source and target references both
     * equal the ones passed, or null when none matches.
     */
    RelationshipInstance getRelationship(ResourceCollection collection, String relationship,
            ResourceReference srcReference, ResourceReference tgtReference) {
        RelationshipInstance[] instances = collection.getRelationships(relationship);
        for (RelationshipInstance instance : instances) {
            ResourceReference src = instance.getSourceReference();
            if (src.equals(srcReference)) {
                ResourceReference tgt = instance.getTargetReference();
                if (tgt.equals(tgtReference)) {
                    return instance;
                }
            }
        }
        return null;
    }

    /**
     * Builds a relationship with no name, sets its two ends and uses the object's identity hash
     * code, as decimal text, as its id. Nothing is written to the cache here.
     */
    RelationshipInstance createRelationship(ResourceReference src, String relationship, ResourceReference tgt) {
        RelationshipInstance rel = new RelationshipInstance(null, relationship);
        rel.setSourceReference(src);
        rel.setTargetReference(tgt);
        rel.setRelationshipId(String.valueOf(System.identityHashCode(rel)));
        return rel;
    }

    /**
     * Replaces the IP protocol endpoint by storing a new one hosted by the controller and then
     * removing the old one. Returns without action if any argument is null, so a missing old
     * endpoint never gets a new one.
     */
    private void updateIPProtocolEndpoint(ResourceInstance hwCtrlPt, ResourceReference oldIpResRef,
            String newip) {
        if (hwCtrlPt == null || oldIpResRef == null || newip == null) {
            return;
        }
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();

        ResourceCollection collection = new ResourceCollection();
        // Must add the hwCntrlPt instance since we are replacing the ipProtocolEndpoint
        collection.addResourceInstance(hwCtrlPt.getResourceType(), hwCtrlPt);

        // Create a new IP Protocol Endpoint for the new IP we found...
        ResourceInstance newIpInstance = new ResourceInstance(newip, null, "IPProtocolEndpoint");
        // A failed property set is only logged; the endpoint is still written with whatever
        // properties it got.
        try {
            newIpInstance.setProperty(new Property("Name", newip, 1));
            newIpInstance.setProperty(new Property("DisplayName", newip, 1));
            if (newip.contains(":")) {
                newIpInstance.setProperty(new Property("IPv6Address", newip, 1));
            }
            else {
                newIpInstance.setProperty(new Property("IPv4Address", newip, 1));
            }
        } catch (ResourceCollectionException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", rce);
        }

        collection.addResourceInstance(newIpInstance.getResourceType(), newIpInstance);
        // Add the relationship i.e. controller hosts IPProtocol Endpoint.
        RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
        hostsRel.setSourceReference(hwCtrlPt);
        hostsRel.setTargetReference(newIpInstance.getResourceReference());
        hostsRel.setRelationshipId(String.valueOf(System.identityHashCode(hostsRel)));
        collection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);
        // Now add the new IP address instance to RCS.

        try {
            // A null cache service throws NullPointerException here.
            rcs.updateResourceCollection(collection);
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEnpoint", rce);
            // Returning here leaves the old endpoint in place when the new one could not be
            // written.
            return;
        }
        // Remove old ippe from RCS, once the new one is written.
        try {
            rcs.removeResource(oldIpResRef);
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", rce);
        }
    }

    /**
     * Runs the same write-then-remove sequence as updateIPProtocolEndpoint for a LANEndpoint and
     * adds a MACAddress property from macAddr. Returns without action when the controller, the old
     * reference or the new address is null, and keeps the old endpoint if the write fails.
     */
    private void updateLANEndpoint(ResourceInstance hwCtrlPt, ResourceReference oldLANResRef,
            String newip, String macAddr) {
        if (hwCtrlPt == null || oldLANResRef == null || newip == null) {
            return;
        }
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();

        ResourceCollection collection = new ResourceCollection();
        // Must add the hwCntrlPt instance since we are replacing the LAN endpoint
        collection.addResourceInstance(hwCtrlPt.getResourceType(), hwCtrlPt);

        // Create a new LAN Endpoint for the new IP we found...
        ResourceInstance newIpInstance = new ResourceInstance(newip, null, "LANEndpoint");
        try {
            newIpInstance.setProperty(new Property("Name", newip, 1));
            newIpInstance.setProperty(new Property("DisplayName", newip, 1));
            if (newip.contains(":")) {
                newIpInstance.setProperty(new Property("IPv6Address", newip, 1));
            }
            else {
                newIpInstance.setProperty(new Property("IPv4Address", newip, 1));
            }
            // A null macAddr is passed on as the property value.
            newIpInstance.setProperty(new Property("MACAddress", macAddr, Constants.PROPTYPE_MACAddress));
        } catch (ResourceCollectionException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", rce);
        }
        collection.addResourceInstance(newIpInstance.getResourceType(), newIpInstance);

        // Add the relationship i.e. controller hosts LAN Endpoint.
        RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
        hostsRel.setSourceReference(hwCtrlPt);
        hostsRel.setTargetReference(newIpInstance.getResourceReference());
        hostsRel.setRelationshipId(String.valueOf(System.identityHashCode(hostsRel)));
        collection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);
        try {
            logger.log(Level.FINEST, "collection=" + collection);
            rcs.updateResourceCollection(collection);
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEnpoint", rce);
            return;
        }
        // Remove old LAN endpoint from RCS, once the new one is written.
        try {
            rcs.removeResource(oldLANResRef);
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateIPProtocolEndpoint", rce);
        }
    }

    /**
     * Builds an IPProtocolEndpoint named after the address without storing it, with IPv6Address
     * when the address holds a colon and IPv4Address otherwise. A property failure is printed, and
     * the partial instance is returned.
     */
    ResourceInstance createIPPE(String ipAddress) {
        ResourceInstance ipInstance = new ResourceInstance(ipAddress, null, "IPProtocolEndpoint");
        try {
            ipInstance.setProperty(new Property("Name", ipAddress, 1));
            ipInstance.setProperty(new Property("DisplayName", ipAddress, 1));
            if (ipAddress.contains(":")) {
                ipInstance.setProperty(new Property("IPv6Address", ipAddress, 1));
            }
            else {
                ipInstance.setProperty(new Property("IPv4Address", ipAddress, 1));
            }
        } catch (ResourceCollectionException rce) {
            rce.printStackTrace();
        }
        return ipInstance;
    }

    /**
     * Builds a LANEndpoint the same way as createIPPE does, adding a MacAddress property that
     * holds macAddr.
     */
    ResourceInstance createLANPE(String ipAddress, String macAddr) {
        ResourceInstance lanpeInstance = new ResourceInstance(ipAddress, null, "LANEndpoint");
        try {
            lanpeInstance.setProperty(new Property("Name", ipAddress, 1));
            lanpeInstance.setProperty(new Property("DisplayName", ipAddress, 1));
            if (ipAddress.contains(":")) {
                lanpeInstance.setProperty(new Property("IPv6Address", ipAddress,
                        1));
            }
            else {
                lanpeInstance.setProperty(new Property("IPv4Address", ipAddress,
                        1));
            }
            lanpeInstance.setProperty(new Property("MacAddress", macAddr, 1));
        } catch (ResourceCollectionException rce) {
            rce.printStackTrace();
        }
        return lanpeInstance;
    }

    /**
     * Updates a RSAP to reflect the values of the passed URI. We use the passed URI
     * instead of getting AccessInfo from the RSAP parameter because the RSAP parameter
     * may already contain the old value.
     */
    private boolean updateRSAP(ResourceInstance mcInstance, ResourceInstance oldRSAP, URI accessInfo,
            boolean isNotApplicable) {
        // Returns true if update succeeds.
        boolean update = false;

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, "updateRSAP", new Object[] {accessInfo, Boolean.valueOf(isNotApplicable)});
        }

        // Builds a replacement RSAP, carries over its hosts and accessedVia links with their
        // Primary flags, writes it, moves the stored credential to the new AccessInfo and finally
        // removes the old RSAP. Returns true when the cache write succeeded; otherwise the old
        // RSAP and its credential stay as they are.
        ResourceCollection collection = new ResourceCollection();
        // Must always add the hwCntrlPt instance, as we're going to replace the RSAP
        collection.addResourceInstance(mcInstance.getResourceType(), mcInstance);
        // The replacement reuses the old RSAP's resource name.
        String display = oldRSAP.getResourceName();
        ResourceInstance newRSAP = new ResourceInstance(display, null, "RemoteServiceAccessPoint");
        Property[] props = oldRSAP.getProperties();

        try {
            // Copies every property except the RCS_PROPERTIES names, so cache bookkeeping such as
            // Id and Guid is not carried to the new instance.
            for (int i = 0; i < props.length; i++) {
                String propName = props[i].getName();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finest("setProperty " + propName);
                }
                if (!RCS_PROPERTIES.contains(propName)) {
                    newRSAP.setProperty(props[i]);
                }
            }

            int port = accessInfo.getPort();
            Object portVal = null;
            if (port > 0) {
                portVal = Integer.valueOf(port);
            }
            else {
                Property p = oldRSAP.getProperty("Port");
                if (p != null) {
                    portVal = p.getValueObject();
                }
            }

            newRSAP.setProperty(new Property("AccessInfo", accessInfo.toString(), Constants.PROPTYPE_ACCESS_INFO));
            newRSAP.setProperty(new Property("Port", portVal, 7));
            // Name, display name, state and type are taken from the old RSAP and survive the
            // replacement.
            newRSAP.setProperty(oldRSAP.getProperty("Name"));
            newRSAP.setProperty(oldRSAP.getProperty("DisplayName"));
            newRSAP.setProperty(oldRSAP.getProperty("AccessState"));
            newRSAP.setProperty(oldRSAP.getProperty("AccessType"));
        } catch (ResourceCollectionException rce) {
            // A property failure is only printed; the replacement is still written.
            rce.printStackTrace();
        }

        collection.addResourceInstance(newRSAP.getResourceType(), newRSAP);
        // Add the relationship i.e. MC hosts RSAP.
        RelationshipInstance rel = new RelationshipInstance(null, "hosts");
        rel.setSourceReference(mcInstance);
        rel.setTargetReference(newRSAP);
        rel.setRelationshipId(String.valueOf(System.identityHashCode(rel)));
        collection.addRelationshipInstance(rel.getRelationshipType(), rel);

        // Finds the existing accessedVia links from System resources to the old RSAP; they are
        // moved to the new one below.
        RelationshipListCriteria relLC = new RelationshipListCriteria();
        RelationshipFilter relF = new RelationshipFilter("accessedVia");
        relF.setSourceResourceFilter(new ResourceFilter("System"));
        relF.setTargetResourceFilter(new ResourceFilter(oldRSAP.getResourceId(), oldRSAP.getResourceType()));
        relLC.addRelationshipFilter(relF);
        RelationshipInstance[] accessedViaRels = null;
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();
        try {
            if (rcs != null) {
                accessedViaRels = rcs.getRelationships(relLC);
            }
        } catch (ResourceCachingException rce) {
            rce.printStackTrace();
            // A failed lookup stops the method before any write, leaving the old RSAP untouched.
            return false;
        }

        if (accessedViaRels != null) {
            for (int i = 0; i < accessedViaRels.length; i++) {
                rel = new RelationshipInstance(null, "accessedVia");
                rel.setSourceReference(accessedViaRels[i].getSourceReference());
                rel.setTargetReference(newRSAP);

                // The Primary flag is carried over, so the choice made by updateSecurityEnabled
                // survives the replacement.
                Property p = accessedViaRels[i].getProperty("Primary");
                if (p != null) {
                    try {
                        rel.setProperty(p);
                    } catch (ResourceCollectionException rce) {
                        rce.printStackTrace();
                    }
                }
                rel.setRelationshipId(String.valueOf(System.identityHashCode(rel)));
                collection.addRelationshipInstance(rel.getRelationshipType(), rel);
            }
        }

        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Collection is " + collection.toString());
            }
            if (rcs != null) {
                rcs.updateResourceCollection(collection);
            }
            // Reached only when the write did not throw; with no cache service, update stays
            // false.
            update = rcs != null;
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateRSAP", rce);
        }
        if (!update) {
            return false;
        }

        Property prop = oldRSAP.getProperty("AccessInfo");
        String oldAccessInfo = (prop != null ? prop.getValue() : null);
        prop = oldRSAP.getProperty("AccessType");
        String oldAccessType = (prop != null ? prop.getValue() : null);

        // Move entry in credential map of security plug-in
        PlatformSecurityClient secClient = PlatformSecurityClient.getInstance();
        // Moved only after a successful write, from the old AccessInfo to the new URI text;
        // oldAccessInfo may be null.
        secClient.moveCredential(oldAccessInfo, accessInfo.toString());

        try {
            // Removed only after the replacement was written, so the old RSAP's links could be
            // read first.
            rcs.removeResource(oldRSAP.getResourceReference());
        } catch (ResourceCachingException rce) {
            logger.throwing(CLASSNAME, "updateRSAP", rce);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, "updateRSAP", Boolean.valueOf(update));
        }

        return update;
    }

    ResourceInstance createRSAP(String ipAddress, String accessType, int port, boolean isNotApplicable) {
        logger.entering(CLASSNAME, "createRSAP", new Object[] {ipAddress, accessType, new Integer(port),
                new Boolean(isNotApplicable)});

        ResourceInstance instance = null;
        URI accessInfo = null;

        if (accessType != null && ipAddress != null && port != -1) {
            String scheme = schemesByAccessType.get(accessType);
            accessInfo = createAccessInfo(scheme, ipAddress, port);
        }

        if (accessInfo != null) {
            String name = sapNamesByAccessType.get(accessType);
            instance = new ResourceInstance(name, null, "RemoteServiceAccessPoint");
            try {
                instance.setProperty(new Property("Name", name, 1));
                instance.setProperty(new Property("DisplayName", name, 1));
                instance.setProperty(new Property("AccessInfo", accessInfo.toString(), Constants.PROPTYPE_ACCESS_INFO));
                instance.setProperty(new Property("AccessType", accessType, 1));

                String accessClass = classByAccessType.get(accessType);
                if (accessClass != null) {
                    instance.setProperty(new Property("AccessClass", accessClass, 1));
                }

                // Without this property the RSAP has no AccessState, which updateSecurityEnabled
                // treats as an empty state in its swap.
                if (isNotApplicable) {
                    instance.setProperty(new Property("AccessState",
                            "NotApplicable", 1));
                }

                instance.setProperty(new Property("Port", port, 7));
            } catch (ResourceCollectionException rce) {
                return null;
            }
        }

        logger.exiting(CLASSNAME, "createRSAP", instance);

        return instance;
    }

    boolean hasAccessInfoChanged(ResourceInstance instance, URI accessInfo) {
        Property property = instance.getProperty("AccessInfo");
        String currentAI = (property != null ? property.getValue() : null);
        logger.log(Level.FINER, "SLPQUERY:new accessInfo=" + accessInfo + " old accessIfno=" + currentAI);
        if (currentAI != null) {

            URI current;
            try {
                current = new URI(currentAI);
            } catch (URISyntaxException uex) {
                logger.throwing(CLASSNAME, "hasAccessInfoChanged", uex);
                return false;
            }
            // String comparison is case-sensitive, so HTTP and http count as different schemes.
            if (current.getScheme().equals(accessInfo.getScheme())) {
                if (current.getHost().equals(accessInfo.getHost())) {
                    if (current.getPort() == accessInfo.getPort()) {
                        logger.exiting(CLASSNAME, "hasAccessInfoChanged", Boolean.valueOf(false));
                        return false;
                    }
                }
            }
            logger.exiting(CLASSNAME, "hasAccessInfoChanged", Boolean.valueOf(true));
            return true;
        }
        return false;
    }

    /**
     * Returns the first ResourceInstance of collection of resType for which the property identifed by
     * propertyName equals propertyValue.
     *
     * @param collection
     * @param resType
     * @param propertyName
     * @param propertyValue
     * @return the first resource of resType that matches the passed criteria. If multiple
     *         resources match the criteria, the result is indeterminate.
     */
    ResourceInstance getResourceInstance(ResourceCollection collection, String resType, String propertyName,
            String propertyValue) {
        ResourceInstance[] instances = collection.getResources(resType);
        logger.log(Level.FINEST, "SLPQUERY:looking for " + resType + " with " + propertyName + "=" + propertyValue);
        for (ResourceInstance instance : instances) {
            Property property = instance.getProperty(propertyName);
            String value = (property != null ? property.getValue() : null);
            // A null propertyValue never matches, because equals(null) is false; a null UUID or
            // old address therefore yields null.
            if (value != null && value.equals(propertyValue)) {
                logger.log(Level.FINEST, "SLPQUERY:found it instance=" + instance);
                return instance;
            }
        }
        logger.log(Level.FINEST, "SLPQUERY:Could not find " + resType + " with " + propertyName + "=" + propertyValue);
        return null;
    }

    /**
     * Returns the list of ResourceInstances of collection of resType for which the property identifed by
     * propertyName equals propertyValue.
     *
     * @param collection
     * @param resType
     * @param propertyName
     * @param propertyValue
     * @return the list of resource of resType that matches the passed criteria.
     */
    List<ResourceInstance> getResourceInstances(ResourceCollection collection, String resType, String propertyName,
            String propertyValue) {
        ResourceInstance[] instances = collection.getResources(resType);
        // The result is never null; an empty list means no match, and a null propertyValue matches
        // nothing.
        ArrayList<ResourceInstance> resList = new ArrayList<ResourceInstance>();

        logger.log(Level.FINEST, "SLPQUERY:looking for " + resType + " with " + propertyName + "=" + propertyValue);
        for (ResourceInstance instance : instances) {
            Property property = instance.getProperty(propertyName);
            String value = (property != null ? property.getValue() : null);
            if (value != null && value.equals(propertyValue)) {
                logger.log(Level.FINEST, "SLPQUERY:found it instance=" + instance);
                resList.add(instance);
            }
        }
        if(resList.isEmpty()) {
            logger.log(Level.FINEST, "SLPQUERY:Could not find " + resType + " with " + propertyName + "=" + propertyValue);
        }else{
            logger.log(Level.FINEST, "SLPQUERY:Resources Found");
        }
        return resList;
    }

    /**
     * Get a ResourceCollection with the Server of the given endpoint, its Management Controllers
     * and their RSAPs, IP protocol endpoints and LAN endpoints.
     *
     * @param mep
     * @return
     */
    ResourceCollection getServerResourceCollection(IManageableEndpoint mep) {

        String sourceMethod = "getServerResourceCollection";
        logger.entering(CLASSNAME, sourceMethod);
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();
        ResourceCollectionCriteria criteria = new ResourceCollectionCriteria();

        // Create a criteria for the Server instance in question.
        ResourceListCriteria serverListCrit = new ResourceListCriteria(mep.getGUID(), "Server");
        criteria.addResourceListCriteria(serverListCrit);

        // We also need the MC(s) that control the server, so we can determine the "old" IP address.
        // Create the skeletal criteria for the ManagementController hierarchy

        ResourceListCriteria mcListCrit = new ResourceListCriteria();

        // The same Server filter anchors the controls link for controllers and the accessedVia
        // relationships fetched at the end.
        ResourceFilter serverResourceFilter = new ResourceFilter(
                mep.getGUID(), "Server");
        // mcResourceFilter is reused as the source filter of the RSAP, IP endpoint and LAN
        // endpoint queries, so each of those is limited to resources of the controllers that
        // control this Server.
        ResourceFilter mcResourceFilter = new ResourceFilter(
                "ManagementController");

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
        RelationshipFilter mcAccessedViaRsapFilter = new RelationshipFilter("accessedVia");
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

        // Also fetches the accessedVia relationships from the Server to those RSAPs.
        RelationshipListCriteria serverAccessedViaRsapCrit = new RelationshipListCriteria();
        RelationshipFilter accessedViaFilter = new RelationshipFilter("accessedVia");
        accessedViaFilter.setSourceResourceFilter(serverResourceFilter);
        accessedViaFilter.setTargetResourceFilter(rsapResourceFilter);
        serverAccessedViaRsapCrit.addRelationshipFilter(accessedViaFilter);
        criteria.addRelationshipListCriteria(serverAccessedViaRsapCrit);

        criteria.addResourceListCriteria(serverListCrit);

        ResourceCollection collection = null;

        try {
            // On a caching failure the exception is logged and null is returned, which
            // createManageableElements treats as no Server found.
            collection = rcs.getResourceCollection(criteria);
        } catch (ResourceCachingException e) {
            logger.throwing(CLASSNAME, sourceMethod, e);
        }

        logger.exiting(CLASSNAME, sourceMethod);
        return collection;
    }

    URI createAccessInfo(String scheme, String host, int port) {
        logger.entering(CLASSNAME, "createAccessInfo", new Object[] {scheme, host, new Integer(port)});
        try {
            URI uri = new URI(scheme, null, host, port, null, null, null);
            logger.exiting(CLASSNAME, "createAccessInfo", uri);
            return uri;
        } catch (URISyntaxException e) {
            logger.exiting(CLASSNAME, "createAccessInfo", null);
            return null;
        }
    }

}
