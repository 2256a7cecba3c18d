package com.ibm.seriesx.query.slp;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.utils.PropertyHintList;
import com.ibm.usmi.kernel.manageableelement.USMSManageableElementService;
import com.ibm.usmi.services.accesspoint.ServiceAccessPointStatus;
import com.ibm.usmi.services.accesspoint.ServiceAccessPointStatusListener;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.slp.SLPConfigurationData;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PlatformSLPQuery object is the ManageableEndpointQuery implementation.
 * It runs SLP queries against the primary host name of a managed endpoint.
 */
public class PlatformSLPQuery implements IManageableEndpointQuery
{
    /** The logger instance */
    static Logger logger = Logger.getLogger(PlatformSLPQuery.class.getPackage().getName());
    
    /** The name of the class, for use with the Logger */
    private static final String CLASSNAME = PlatformSLPQuery.class.getName();
    
    /*************************************************************
      Construction.
     *************************************************************/    

    /**
     * Constructor. Does nothing.
     */
    public PlatformSLPQuery()
    {

    }
  
    /*************************************************************
       IManageableEndpointQuery Methods.
     *************************************************************/    

    /**
     *  Looks up the MEP with the given oid and runs an SLP query against its primary
     *  host name on the plugin's query queue, retrying a few times if no status arrives.
     *  The first status received, or a failure status, is passed to the listener.
     *  @param oid The OID of the MEP.
     *  @param listener The listener to which the results are sent.
     */
    public void mepQuery(long oid, IExtendedDiscoveryStatusListener listener)
    {    
        logger.entering(CLASSNAME, "PlatformSLPQuery");
        //get the target MEP
        
        IManageableEndpoint mep = getTargetMEP(oid);
        // With no endpoint for the oid, the listener still gets a completion, with the same
        // failure status used when every retry comes back empty, so a caller never waits forever.
        if(mep == null){
            ResourceCollectionStatus status = new ResourceCollectionStatus(
                    3, 100, new Date());
            // Discovery IDs are the class name plus the current millisecond, so two reports in the
            // same millisecond share an ID.
            String discoveryID = this.getClass().getName() + System.currentTimeMillis();
            listener.discoveryComplete(discoveryID, status);
            return;
        }
        // The query asks for exactly one service type, so the type array and the attribute array
        // each hold one entry and are kept in step.
        SLPQueryProtocol protocol = new SLPQueryProtocol();
        String[] serviceTypes = new String[1];
        serviceTypes[0] = protocol.getServiceType();
        PropertyHintList serviceAttributes[] = new PropertyHintList[1];
        serviceAttributes[0] = protocol.getServiceAttributes();
        SLPConfigurationData config = new SLPConfigurationData(serviceTypes, serviceAttributes);
        
        //get primary host name
        ResourceInstance serverInstance = getServerResourceInstance(mep);
        // Without a Server resource instance no query runs, and the failure is reported below.
        if(serverInstance != null){
            final int maxRetries = 3;
            Property prop = serverInstance.getProperty("PrimaryHostName");
            String ipAddr = (prop!=null)?prop.getValue():null;
            // The loop runs only while the cached instance has a PrimaryHostName, and at most
            // maxRetries (3) times.
            for(int i = 0; prop!=null && i<maxRetries; i++){               
                //create a user agent listener with timeout of 10sec
                ServiceAccessPointStatusListener myListener = new ServiceAccessPointStatusListener(1,10000);
                // The host name is read again from the endpoint on each attempt, so a change
                // between attempts is picked up. If it is gone, the failure is reported below.
                prop = mep.getProperty("PrimaryHostName", Locale.ENGLISH);
                ipAddr = (prop!=null)? prop.getValue():null;
                if(ipAddr == null){
                    break;
                }
                Runnable query = new QuerySLPQE(mep, ipAddr, config, myListener);
                ExecutorService queue = PlatformSLPQueryPlugin.getMepQueryQueue();
                // If the queue is missing or stopped, the attempt is skipped without waiting.
                if(queue != null && (!queue.isShutdown()) && (!queue.isTerminated())){
                    logger.log(Level.FINER, "Execute Query"+i+"at "+System.currentTimeMillis());
                    queue.execute(query);
                    logger.log(Level.FINER, "Waiting for Completion"+i);
                    // This blocks the caller until the listener gets its single response or its
                    // 10-second timeout runs out. With 3 attempts a call can block for about 30
                    // seconds.
                    myListener.waitForAllResponses();
                    logger.log(Level.FINER, "Completion Arrived"+i+" at "+System.currentTimeMillis());
                    List<ServiceAccessPointStatus> statusList = myListener.getResults();
                    if(!statusList.isEmpty()){
                        // Only the first status is reported. Later entries are ignored.
                        ServiceAccessPointStatus sapstatus = statusList.get(0);
                        ResourceCollectionStatus rcStatus = sapstatus.getStatus();
                        String discoveryID = this.getClass().getName() + System.currentTimeMillis();
                        listener.discoveryComplete(discoveryID, rcStatus);
                        return;
                    }
                }
            }
               
        }
        // no status from any attempt: report failure
        String discoveryID = this.getClass().getName() + System.currentTimeMillis();
        listener.discoveryComplete(discoveryID, new ResourceCollectionStatus(
                3, 100, new Date(System.currentTimeMillis())));
    }

    /**
     * Get MEP from OID
     * @param oid
     * @return IManageableEndpoint
     */
    IManageableEndpoint getTargetMEP(long oid) {
        // Exactly one oid is looked up, so exactly one element is expected back.
        List<Long> oids = new ArrayList<Long>(1); //single entry
        oids.add(new Long(oid));
        USMSManageableElementService usmsMESvc = USMSManageableElementService.getInstance();
        List<IManageableElement> meList = usmsMESvc.getByID(oids);
        // Anything other than a single, non-null manageable endpoint counts as not found.
        if(meList!=null && meList.size()==1 && meList.get(0)!=null && meList.get(0) instanceof IManageableEndpoint){
            return (IManageableEndpoint) meList.get(0);
        }
        return null;
    }


    /**
     * Returns the first "Server" resource instance of the MEP, or null.
     * @param mep
     */
    ResourceInstance getServerResourceInstance(IManageableEndpoint mep) {
        ResourceInstance instance = null;
        ResourceCachingService rcs = PlatformSLPQueryPlugin.getResourceCachingService();
        // If the caching service is not bound yet, or a lookup fails, this returns null, and
        // mepQuery then reports failure without a query.
        if(rcs!= null){
            ResourceListCriteria serverCrit = new ResourceListCriteria(mep.getGUID(), "Server");
            try {
                ResourceInstance[] servers = rcs.getResources(serverCrit);
                // When several Server instances exist, the first one the cache returns is used.
                if(servers.length>0){
                    instance = servers[0];
                }               
            } catch (ResourceCachingException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

}
