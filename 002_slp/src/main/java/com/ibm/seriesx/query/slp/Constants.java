package com.ibm.seriesx.query.slp;

/**
 * The constants for the SLP query.
 */
public class Constants
{
    /*************************************************************
         RSA INDICATIONS
    *************************************************************/    

    /** The controller type of the Remote Supervisor Adapter. */
    static final String RSA_CONTROLLER_TYPE              = "remote-supervisor-adapter";
    
    /** The management hw type of BMC. */
    static final String BMC_TYPE                         = "Integrated Systems Management Processor II";
    
    /** The controller type of BMC. */
    static final String BMC_CONTROLLER_TYPE              = "BMC";
    
    /** The service type string. */
    public static final String IMM_SERVICE_TYPE                = "service:management-hardware.IBM:integrated-management-module";
    
    /** The BladeServer constants. */
    static final String BLADE_SERVER                     = "BladeServer";
    
    /** The RemoteSupervisorAdapter constants. */
    static final String RSA                              = "RemoteSupervisorAdapter";
    
    /** The default username. */
    static final String DEFAULT_USERNAME                 = "USERID";
    
    /** The default password. */
    static final String DEFAULT_PASSWORD                 = "PASSW0RD";    

    /** The relationship between the service access point and management hw. */
    static final String CONTROLS_RELATIONSHIP            = "controls";

    /** The relationship between the operating system and management hw. */
    static final String HOSTS_RELATIONSHIP               = "hosts";

    /** The relationship between the service access point and managed endpoint. */
    static final String ACCESSEDVIA_RELATIONSHIP         = "accessedVia";
    
    /** The relationship between the management hw and managed endpoint. */
    static final String CONTAINS_RELATIONSHIP            = "contains";
    
    /** The relationship between the host OS and its managed endpoint. */
    static final String RUNSON_RELATIONSHIP              = "runsOn";

    /** the default port number for IPMI requests. */
    static final int DEFAULT_PORT_IPMI                   = 623;
    
    /** The default HTTP port used for display remote console supported devices. */
    static final int DEFAULT_PORT_CONSOLE                = 80;

    /******************************************************************************************
        ACCESS POINT SCHEME STRINGS FOR DYNAMIC DISCOVERY
    ******************************************************************************************/
    
    /** The service protocol. */
    static final String IPMI_SCHEME  = "ipmi";

    /** The service protocol. */
    static final String TCM_SCHEME   = "tcm";
    
    /** The service protocol. */
    static final String HTTP_SCHEME  = "http";
    
    /** The service protocol. */
    static final String SSH_SCHEME   = "ssh";

    /** The service protocol. */
    static final String TELNET_SCHEME= "telnet";

    /** The service protocol. */
    static final String SNMP_SCHEME  = "snmp";
    
    /** The CIM protocol scheme */
    static final String CIM_SCHEME   = "http";
    
    /** The CIM secure access point protocol scheme */
    static final String SECURE_CIM_SCHEME = "https";
    
    /**************************************************************
      RESOURCE INSTANCE CONSTANTS : RESOURCETYPE
     *************************************************************/
   
    /**--------------------- Managed Endpoint ---------------------*/
    
    /** The resource type - "Server" */
    static final String RESOURCETYPE_SERVER="Server";
    
    /**--------------------- Container for Remote Access Point ---------------------*/
    
    /** The resource type - "OperatingSystem" */
    static final String RESOURCETYPE_OS="OperatingSystem";
    
    /** The resource type - "ManagementController" */
    static final String RESOURCETYPE_MGMTCTRL="ManagementController";
    
    
    /**--------------------- Remote Service Access Point ---------------------*/
    
    /** The resource type - "RemoteServiceAccessPoint" */
    static final String RESOURCETYPE_RSAP="RemoteServiceAccessPoint";
    
    /** The resource type - "Card" */
    static final String RESOURCETYPE_CARD="Card";

    /** The resource type - "Chassis" */
    static final String RESOURCETYPE_CHASSIS="Chassis";
    
    /** The resource type - "IPProtocolEndpoint" */
    static final String RESOURCETYPE_IP_PROTOCOL_ENDPOINT="IPProtocolEndpoint";
    
    /** The resource type - "LANEndpoint" */
    static final String RESOURCETYPE_LAN_ENDPOINT="LANEndpoint";
    
    /**************************************************************
      RESOURCE INSTANCE CONSTANTS : SAP ACCESS INFO
     *************************************************************/
    
    /** The RSA Management Access Point class. */
    static final String ACCESS_CLASS_RSA             = "com.ibm.seriesx.accesspoint.rsa.tcmsap";
    
    /** The BMC Management Access Point class. */
    static final String ACCESS_CLASS_BMC             = "com.ibm.seriesx.accesspoint.bmc.ipmisap";
    
    /** The CIM Management Access Point class */
    static final String ACCESS_CLASS_CIM             = "com.ibm.usmi.systems.accesspoint.cim.cimprofilesap";

    /** The default Management Access Point class. */
    static final String ACCESS_CLASS_SNMP            = null;
    
    /** The default Management Access Point class. */
    static final String ACCESS_CLASS_CONSOLE         = null;
    
    /** The default Management Access Point class. */
    static final String ACCESS_CLASS_SSH             = null;
    
    /** The default Management Access Point class. */
    static final String ACCESS_CLASS_TELNET          = null;
    
    /** The default Management Access Point class. */
    static final String ACCESS_CLASS_TELNET_SMASH    = null;
    
    /** The CIM ACCSESS TYPE. */
    static final String ACCESS_TYPE_CIM              = "CIM";
    
    /** The Secure CIM ACCSESS TYPE. */
    static final String ACCESS_TYPE_SECURE_CIM       = "Secure CIM";
    
    /** The IPMI ACCSESS TYPE. */
    static final String ACCESS_TYPE_IPMI             = "IPMI";
    
    /** The TCM ACCSESS TYPE. */
    static final String ACCESS_TYPE_TCM              = "TCP Command Mode";
    
    /** THE SNMP ACCSESS TYPE. */
    static final String ACCESS_TYPE_SNMP             = "SNMP";
    
    /** The telnet access type. */
    static final String ACCESS_TYPE_TELNET           = "TELNET";
    
    /** The Telnet Access type for SMASH access points. */
    static final String ACCESS_TYPE_TELNET_SMASH     = "TELNET SMASH";
    
    /** The SSH access type. */
    static final String ACCESS_TYPE_SSH              = "SSH";

    /** The Console ACCSESS TYPE. */
    static final String ACCESS_TYPE_CONSOLE          = "CONSOLE";
    
    /** The Console ACCSESS STATE. */
    static final String ACCESS_STATE_CONSOLE         = "NotApplicable";

    /** The IS_PRIMARY_CONSOLE constants. */
    static final boolean IS_PRIMARY_CONSOLE            = true;
    
    /** The IS_PRIMARY_SNMP constants. */
    static final boolean IS_PRIMARY_SNMP               = false;
    
    /** The IS_PRIMARY_SSH constants. */
    static final boolean IS_PRIMARY_SSH                = false;
    
    /** The IS_PRIMARY_TELNET constants. */
    static final boolean IS_PRIMARY_TELNET             = false;

    /** The IS_PRIMARY_IPMI constants. */
    static final boolean IS_PRIMARY_IPMI               = true;
    
    /** The IS_PRIMARY_TELNET_SMASH constant. */
    static final boolean IS_PRIMARY_TELNET_SMASH       = false;
    
    /** The IS_PRIMARY_CIM constants. */
    static final boolean IS_PRIMARY_CIM                = true;
    
    /**************************************************************
      PROPERTY NAMES
     *************************************************************/
    
    /** The UUID property name/id. */
    static final String PROPID_UUID                      = "SystemBoardUUID";

    /** The Manufacturer id. */
    static final String PROPID_MANUFACTURER              = "Manufacturer";

    /** The MACHINE TYPE and MODEL id. */
    static final String PROPID_MACHINE_TYPE_MODEL        = "MachineTypeModel";

    /** The MACHINE TYPE id. */
    static final String PROPID_MACHINE_TYPE              = "MachineType";
    
    /** The MACHINE MODEL id. */
    static final String PROPID_MACHINE_MODEL             = "Model";
    
    /** The SERIAL NUMBER property name/id. */
    static final String PROPID_SERIAL_NUMBER             = "SerialNumber";
    
    /** The MGMTHW IP ADDR property name/id. */
    static final String PROPID_MGMTHW_IP_ADDR            = "MgmtCtrlIPv4Address";
    
    /** The MGMT type id. */
    static final String PROPID_MGMTHW_TYPE               = "MgmtHwType";

    /** The SERVER TYPE property name/id. */
    static final String PROPID_SERVER_TYPE               = "ServerType";
    
    /** The PACKAGE TYPE property name/id. */
    static final String PROPID_PACKAGE_TYPE              = "PackageType";
    
    /**--------------------- Access Info Properties ---------------------*/
    
    /** The http access point port id. */
    static final String PROPID_HTTP_PORT                 = "HTTPPort";
    
    /** The tcp access point port id. */
    static final String PROPID_TCP_PORT                  = "TCPPort";

    /** The telnet access point port id. */
    static final String PROPID_TELNET_PORT               = "TelnetPort";
    
    /** The ssh access point port id. */
    static final String PROPID_SSH_PORT                  = "SSHPort";
    
    /** The snmpagent access point port id. */
    static final String PROPID_SNMP_PORT                 = "SNMPAgentPort";

    /** The PHYSICAL PLATFORM TYPE property name/id. */
    static final String PROPID_PHYSICAL_PLATFORM_TYPE    = "PHYSICAL_PLATFORM_TYPE";
    
    /** The PLATFORM MANAGED property name/id. */
    static final String PROPID_PLATFORM_MANAGED          = "PlatformManaged";
    
    /** The CONTROLLER TYPE property name/id. */
    static final String PROPID_CONTROLLER_TYPE           = "ControllerType";
    
    /** The ACCESS INFO property name/id. */
    static final String PROPID_ACCESS_INFO               = "AccessInfo";
    
    /** The ACCESS TYPE property name/id. */
    static final String PROPID_ACCESS_TYPE               = "AccessType";
    
    /** The property id Tag */
    static final String PROPID_TAG                       = "Tag";
    
    /** The MAC address property name/id. */
    static final String PROPID_MACAddress                = "MACAddress";
    
    /**************************************************************
      PROPERTY TYPES 
     *************************************************************/   
   
    /** The UUID property type */
    static final int PROPTYPE_UUID                    = 1;
    
    /** The Manufacturer property type */
    static final int PROPTYPE_MANUFACTURER            = 1;

    /** The MachineTypeModel property type */
    static final int PROPTYPE_MACHINE_TYPE_MODEL      = 1;
    
    /** The MachineType property type */
    static final int PROPTYPE_MACHINE_TYPE            = 1;
    
    /** The Model property type */
    static final int PROPTYPE_MACHINE_MODEL           = 1;
    
    /** The SERIAL NUMBER property type */
    static final int PROPTYPE_SERIAL_NUMBER           = 1;
    
    /** The MGMHW IP ADDRESS property type */
    static final int PROPTYPE_MGMTHW_IP_ADDR          = 1;
    
    /** The MGMHW TYPE property type */
    static final int PROPTYPE_MGMTHW_TYPE             = 1;
    
    /** The ServerType property type */
    static final int PROPTYPE_SERVER_TYPE             = 1;
    
    /** The PackageType property type */
    static final int PROPTYPE_PACKAGE_TYPE            = 10;
    
    /** The port property type */
    static final int PROPTYPE_HTTP_PORT               = 11;
    
    /** The port property type */
    static final int PROPTYPE_TCP_PORT                = 11;
    
    /** The port property type */
    static final int PROPTYPE_TELNET_PORT             = 11;
    
    /** The port property type */
    static final int PROPTYPE_SSH_PORT                = 11;
    
    /** The port property type */
    static final int PROPTYPE_SNMP_PORT               = 11;

    /** The PHYSICAL_PLATFORM_TYPE property type */
    static final int PROPTYPE_PHYSICAL_PLATFORM_TYPE  = 1;
    
    /** The PlatformManaged property type */
    static final int PROPTYPE_PLATFORM_MANAGED        = 15;
    
    /** The ControllerType property type */
    static final int PROPTYPE_CONTROLLER_TYPE         = 1;
    
    /** The AccessInfo property type */
    static final int PROPTYPE_ACCESS_INFO             = 1;
    
    /** The Tag property type */
    static final int PROPTYPE_TAG                     = 1;
    
    /** The MACAddress property type */
    static final int PROPTYPE_MACAddress              = 1;
    
    /**************************************************************
      HINT LIST 
     *************************************************************/   

    /** The HINT_LIST_IDS defines the set of PROPERTY IDs for a given device . */
    static final String[] HINT_LIST_IDS = 
    {   
        PROPID_UUID, PROPID_MANUFACTURER, PROPID_MACHINE_TYPE_MODEL, PROPID_MACHINE_TYPE, PROPID_MACHINE_MODEL,
        PROPID_SERIAL_NUMBER, PROPID_MGMTHW_IP_ADDR, PROPID_MGMTHW_TYPE, PROPID_SERVER_TYPE, PROPID_PACKAGE_TYPE, 
        PROPID_HTTP_PORT, PROPID_TCP_PORT, PROPID_TELNET_PORT, PROPID_SSH_PORT, PROPID_SNMP_PORT, 
        PROPID_PHYSICAL_PLATFORM_TYPE, PROPID_PLATFORM_MANAGED, "isAIX", "isBlade"
    };
    
    /**
     * The property types matching HINT_LIST_IDS, one per entry.
     */
    static final int[] HINT_LIST_TYPES = 
    {   
        PROPTYPE_UUID, PROPTYPE_MANUFACTURER, PROPTYPE_MACHINE_TYPE_MODEL, PROPTYPE_MACHINE_TYPE, PROPTYPE_MACHINE_MODEL,
        PROPTYPE_SERIAL_NUMBER, PROPTYPE_MGMTHW_IP_ADDR, PROPTYPE_MGMTHW_TYPE, PROPTYPE_SERVER_TYPE, PROPTYPE_PACKAGE_TYPE, 
        PROPTYPE_HTTP_PORT, PROPTYPE_TCP_PORT, PROPTYPE_TELNET_PORT, PROPTYPE_SSH_PORT, PROPTYPE_SNMP_PORT, 
        PROPTYPE_PHYSICAL_PLATFORM_TYPE, PROPTYPE_PLATFORM_MANAGED, 15, 15 
    };
}
