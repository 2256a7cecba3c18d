/*
 * Describes an SLP discovery protocol for integrated management modules: a constructor registers
 * it under its package name with the type "SLP", and builds the list of advertised attributes to
 * request. getServiceType and getServiceAttributes then hand the service type and that list to
 * callers. The attribute list sits in a static field, so every instance shares the most recently
 * built copy.
 */
package com.ibm.seriesx.query.slp;

import com.ibm.sysmgmt.utils.PropertyHintList;
import com.ibm.usmi.services.discovery.slp.SLPDiscoveryProtocol;

/**
 * SLP discovery protocol used to query integrated management module services
 * and the attributes they advertise via SLP.
 */
@SuppressWarnings("serial")
public class SLPQueryProtocol extends SLPDiscoveryProtocol {
        
    /**
     * Taken from this class's package name, so moving the class to another package changes the
     * protocol identifier.
     */
    private static final String protocolId = SLPQueryProtocol.class.getPackage().getName();
    private static final String protocolType = "SLP";
    private static String defaultServiceType = "service:management-hardware.IBM:integrated-management-module";
    
    // IMM specific SLP attributes
    public static String ATTRIB_SLP_TYPE = "IMM.SLP_TYPE";
    public static String ATTRIB_SLP_LEVEL = "IMM.SLP_LEVEL";
    public static String ATTRIB_TELNET_PORT_LEGACY = "IMM.TELNET_PORT_LEGACY";
    public static String ATTRIB_TELNET_PORT_SMASH = "IMM.TELNET_PORT_SMASH";
    public static String ATTRIB_HTTP_PORT = "IMM.HTTP_PORT";
    public static String ATTRIB_HTTP_SECURE_PORT = "IMM.HTTP_SECURE_PORT";
    public static String ATTRIB_USB_IP_ADDR = "IMM.USB_IP_ADDR";
    public static String ATTRIB_RMCP_PORT = "IMM.RMCP_PORT";
    public static String ATTRIB_USB_MAC_ADDRESS = "IMM.USB_MAC_ADDRESS";
    public static String ATTRIB_REMOTE_PRESENCE = "IMM.REMOTE_PRESENCE";
    public static final String ATTRIB_CIM_PORT_ENABLED = "MO.CIMPortEnabled";
    public static final String ATTRIB_SECURE_CIM_PORT_ENABLED = "MO.SecureCIMPortEnabled";
    
    /**
     * Null until the first constructor runs, so getServiceAttributes returns null before then.
     */
    private static PropertyHintList defaultAttributes = null;
    
    public SLPQueryProtocol() {
        super(protocolId);
        setProtocolType(protocolType);  // SLP
        // Each construction rebuilds the list and replaces the shared static copy that earlier
        // instances also return.
        defaultAttributes = buildPropertyHintList();
    }
    
    public String getServiceType() {
        return defaultServiceType;
    }

    /**
     * Returns the shared list itself, so a change made through it is seen by every instance.
     */
    public PropertyHintList getServiceAttributes() {
        return defaultAttributes;
    }

    /**
     * The three arrays are parallel, with 26 entries each, and index i of each describes one
     * attribute: index 2 pairs "MO.SerialNumber" with type 1 and hint "serial-number". Non-final
     * ATTRIB fields are read only when this runs, so reassigning one before construction changes
     * the list.
     */
    private static PropertyHintList buildPropertyHintList() {
        String[] attrIds = {
            ATTRIB_SLP_TYPE,
            ATTRIB_SLP_LEVEL,
            "MO.SerialNumber",
            "MO.FRU",
            "MO.name",
            "MO.ComputerName",
            "MO.IPaddrs",
            "MO.MACAddress",
            ATTRIB_TELNET_PORT_LEGACY,
            ATTRIB_TELNET_PORT_SMASH,
            "MO.EnclosureSerialNumber",
            "MO.EnclosureMachineTypeModel",
            "MO.EnclosureUUID",
            "MO.EnclosureFRU",
            ATTRIB_HTTP_PORT,
            ATTRIB_HTTP_SECURE_PORT,
            "MO.CIM_PORT",
            "MO.CIM_SECURE_PORT",
            "MO.SecureCIMPortEnabled",
            "MO.SNMPPort",
            ATTRIB_RMCP_PORT,
            "MO.URL",
            ATTRIB_USB_IP_ADDR,
            ATTRIB_USB_MAC_ADDRESS,
            ATTRIB_REMOTE_PRESENCE,
            "MO.FirmwareImageInfo"
        };
        // Must stay the same length and order as attrIds and hintStrings; inserting an attribute
        // means inserting at the same index in all three.
        int[] attrTypes = {
            1, 7, 1, 1, 1, 1, 20, 1, 7, 7, 1, 1, 23, 1, 7, 7, 
            7, 7, 15, 7, 7, 1, 1, 1, 7, 20
        };
        String[] hintStrings = {
            "type",
            "level",
            "serial-number",
            "fru",
            "name",
            "hostname",
            "ip-address",
            "mac-address",
            "telnet-port-legacy",
            "telnet-port-smash",
            "enclosure-serial-number",
            "enclosure-machinetype-model",
            "enclosure-uuid",
            "enclosure-fru",
            "http-port",
            "https-port",
            "cimxml-port-http",
            "cimxml-port-https",
            "ssl-enabled",
            "snmp-port",
            "rmcp-port",
            "web-url",
            "usb-ip-address",
            "usb-mac-address",
            "remote-presence",
            "firmware_image_info"
        };
        
        return new PropertyHintList(attrIds, attrTypes, hintStrings);
    }
}
