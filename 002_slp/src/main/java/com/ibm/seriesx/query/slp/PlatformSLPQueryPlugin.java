/*
 * Manages the plugin's lifecycle and shares the services it tracks with the query classes through
 * static fields. start sets the shared instance, opens three service trackers that call back into
 * this class, and creates the queue that runs queries. addingService and removedService store or
 * clear each tracked service according to its type. The static getters may return null before
 * start, after a service goes away or after stop, so callers such as PlatformSLPQuery must check
 * for null. stop closes the trackers and shuts the queue down, waiting a bounded time.
 */
package com.ibm.seriesx.query.slp;

import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.services.slp.service.IUserAgent;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The SLP Query plugin supporting auto-discovery of supported devices and simple endpoint-to-sap matching.
 */
public class PlatformSLPQueryPlugin extends Plugin implements ServiceTrackerCustomizer {
    
	/** The plugin ID */
    public final static String PLUGIN_ID = PlatformSLPQueryPlugin.class.getPackage().getName();
    
	//The shared instance.
    private static PlatformSLPQueryPlugin plugin;
    /**
     * Set in start before any tracker opens, because addingService and removedService use it to
     * get and release services.
     */
    private BundleContext bundleContext = null;
	//Resource bundle.
	private ResourceBundle resourceBundle;
    
    // Service tracking fields
    private ServiceTracker userAgentTracker = null;
    /**
     * The static service fields stay null until the matching tracker delivers a service, and are
     * cleared again when it is removed.
     */
    private static IUserAgent userAgentService = null;
    private ServiceTracker ctsTracker = null;
    private static ICTS ctsService = null;
    
    /** The name of the class, for use with the Logger */
    private static final String CLASSNAME = PlatformSLPQueryPlugin.class.getName();
    
    private static ResourceCachingService rcService = null;
    
    private ServiceTracker rcServiceTracker = null;
    
    /**
     * Created in start; PlatformSLPQuery submits its query tasks here.
     */
    private static ExecutorService mepQueryQueue = null;

    /** The logger instance */
    static Logger logger = Logger.getLogger(PLUGIN_ID);

	/**
	 * The constructor.
	 */
	public PlatformSLPQueryPlugin() {
		super();
		logger.entering(CLASSNAME, "MEPQueryPlugin");
		
		// initialize the resource bundle
		try
        {
            // If the bundle cannot be found, resourceBundle stays null and getResourceString
            // returns each key unchanged.
            resourceBundle = ResourceBundle.getBundle("extensionpointprovider.ExtensionPointProviderPluginResources");
        }
        catch (MissingResourceException x)
        {
            resourceBundle = null;
        }
		
		logger.exiting(CLASSNAME, "MEPQueryPlugin");
	}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        logger.entering(CLASSNAME, "start");  
        super.start(context);
        // Published before the trackers open, so getDefault already works while callbacks run.
        plugin = this;
        bundleContext = context;
        
        // Passing this as the customizer means addingService runs for each matching service,
        // including ones already registered when open() is called.
        userAgentTracker = new ServiceTracker(bundleContext, IUserAgent.class.getName(),
                this);
        userAgentTracker.open();
        
        rcServiceTracker = new ServiceTracker(bundleContext, ResourceCachingService.class.getName(),
                this);
        rcServiceTracker.open();
        
        ctsTracker = new ServiceTracker(bundleContext, ICTS.class.getName(), this);
        ctsTracker.open();
        // a single thread processes the SLP queries
        mepQueryQueue = Executors.newSingleThreadExecutor();
        logger.exiting(CLASSNAME, "start");  
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        logger.entering(CLASSNAME, "stop");  
        // getDefault returns null from here on, so getResourceString must not be called once stop
        // has begun.
        plugin = null;
        super.stop(context);
        
        // Closing a tracker calls removedService for each service it still holds, which sets the
        // static fields back to null.
        userAgentTracker.close();
        rcServiceTracker.close();
        ctsTracker.close();
        stopQueue(mepQueryQueue);
        
        logger.exiting(CLASSNAME, "stop");  
    }

    public void stopQueue(ExecutorService queue)
    {
        final String METHODNAME = "stopQueue"; //$NON-NLS-1$
        
        try
        {
            if (queue != null)
            {
                // After shutdown, queries already queued still finish but new ones are refused.
                // PlatformSLPQuery checks isShutdown and skips its attempt.
                queue.shutdown();
                try
                {
                    // The result is ignored, so stop continues after at most 300 seconds even if a
                    // query is still running.
                    queue.awaitTermination(WAITFORTERMINATION_TIME, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    logger.throwing(CLASSNAME, METHODNAME, e);
                }
                queue = null;
            }
        }
        catch (Exception e)
        {
            logger.throwing(CLASSNAME, METHODNAME, e);
        }
    }

    /**
     * The time in seconds that stopQueue waits for queued queries, i.e. five minutes.
     */
    private final static int WAITFORTERMINATION_TIME = 300;

    /**
	 * Returns the shared instance.
	 */
	public static PlatformSLPQueryPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Needs a started plugin, since getDefault must not be null here.
		ResourceBundle bundle = getDefault().getResourceBundle();
		try {
			// For example, a key "x" that is not in the bundle raises MissingResourceException and
			// "x" is returned.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
    
    public static ExecutorService getMepQueryQueue(){
        return mepQueryQueue;
    }

    public Object addingService(ServiceReference servRef)
    {
        logger.entering(CLASSNAME, "addingService");
        // This getService call is paired with the ungetService in removedService.
        Object service = bundleContext.getService(servRef);
        // Services are matched by type in this order, so an object that implements several
        // interfaces fills only the first matching field.
        if (service instanceof IUserAgent)
        {
            logger.log(Level.FINE, "Adding service: " + IUserAgent.class.getName());
            userAgentService = (IUserAgent)service;
        }
        else if (service instanceof ResourceCachingService)
        {
            logger.log(Level.FINE, "Adding service: " + ResourceCachingService.class.getName());
            rcService = (ResourceCachingService)service;
        }
        else if (service instanceof ICTS)
        {
            logger.log(Level.FINE, "Adding service: " + ICTS.class.getName());
            ctsService = (ICTS)service;
        }
        logger.exiting(CLASSNAME, "addingService");
        // Returning the non-null service tells the tracker to keep tracking it and to pass it back
        // to removedService later.
        return service;
    }

    public void modifiedService(ServiceReference servRef, Object service)
    {}

    public void removedService(ServiceReference servRef, Object service)
    {
        logger.entering(CLASSNAME, "removedService");
        if (service instanceof IUserAgent)
        {
            logger.log(Level.FINE, "Removing service: " + IUserAgent.class.getName());
            userAgentService = null;
        }
        else if (service instanceof ResourceCachingService)
        {
            logger.log(Level.FINE, "Removing service: " + ResourceCachingService.class.getName());
            rcService = null;
        }
        else if (service instanceof ICTS)
        {
            logger.log(Level.FINE, "Removing service: " + ICTS.class.getName());
            ctsService = null;
        }
        // Releases the reference taken in addingService.
        bundleContext.ungetService(servRef);
        logger.exiting(CLASSNAME, "removedService");
    }
    
    public static IUserAgent getUserAgentService()
    {
        logger.entering(CLASSNAME, "getUserAgentService");
        logger.exiting(CLASSNAME, "getUserAgentService");
        return userAgentService;
    }
    
    /**
     * PlatformSLPQuery.getServerResourceInstance treats a null result as no Server instance.
     */
    public static ResourceCachingService getResourceCachingService()
    {
        logger.entering(CLASSNAME, "getResourceCachingService");
        logger.exiting(CLASSNAME, "getResourceCachingService");
        return rcService;
    }

    public static ICTS getCTSService()
    {
        logger.entering(CLASSNAME, "getCTSService");
        logger.exiting(CLASSNAME, "getCTSService");
        return ctsService;
    }

    public static Logger getLogger()
    {
        return logger;
    }
}
