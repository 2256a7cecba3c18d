/*
 * Tracks four OSGi services for the bundle and exposes each through a static getter. start opens
 * one ServiceTracker per service type, each with this object as its customizer. addingService
 * stores the arriving service in the matching static field, and removedService clears it. The
 * fields are static and filled only by these callbacks, so every getter returns null before start,
 * after stop, or while its service is unregistered, and callers must allow for that.
 */
package com.ibm.seriesx.imm.statusmgr;

import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.usmi.client.services.IUsmiClientService;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpointService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends Plugin implements ServiceTrackerCustomizer {
	
	public static final String PLUGIN_ID = "com.ibm.director.imm.statusmgr"; //$NON-NLS-1$
	/**
	 * Named after the package, and handed to other classes through getLogger.
	 */
	static Logger logger = Logger.getLogger(Activator.class.getPackage().getName());
    /**
     * Set in start and cleared in stop, so getDefault gives null outside that span.
     */
    private static Activator plugin;
    
    private static String CLASSNAME = Activator.class.getName();
    
    private ServiceTracker meServiceTracker = null;
    /**
     * Written only by addingService and removedService; read through getMEPService.
     */
    private static IManageableEndpointService mepService = null;

    private ServiceTracker rcsServiceTracker = null;
    private static ResourceCachingService resourceCachingService = null;

    // USMI Client Service
    private ServiceTracker clientServiceTracker = null;
    private static IUsmiClientService clientService = null;

    private ServiceTracker ctsTracker = null;
    private static ICTS ctsService = null;

	// Bundle Context references
	private BundleContext bundleContext = null;

    
    /**
     * Only logs entry and exit, under the method name MEPQueryPlugin.
     */
    public Activator() {   
    	
    	logger.entering(CLASSNAME, "MEPQueryPlugin");
   
    	logger.exiting( CLASSNAME, "MEPQueryPlugin" );
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bContext) throws Exception {
        super.start(bContext);

		plugin = this;

		// Must be assigned before any tracker opens: open can call addingService at once for
		// services already registered, and addingService calls bundleContext.getService.
		bundleContext = bContext;
    	
		// Every tracker uses this object as its customizer, so all four service types arrive at
		// the same addingService and are told apart there by instanceof.
		meServiceTracker = new ServiceTracker(bundleContext,
				       IManageableEndpointService.class.getName(), this);
	    meServiceTracker.open(); 

		rcsServiceTracker = new ServiceTracker(bundleContext, 
					ResourceCachingService.class.getName(), this);
		rcsServiceTracker.open();
   	
	    // Open Client Service
	    clientServiceTracker = new ServiceTracker(bundleContext, IUsmiClientService.class
				.getName(), this);
		clientServiceTracker.open();

		ctsTracker = new ServiceTracker(bundleContext, 
					ICTS.class.getName(), this);
		ctsTracker.open();

    }

	public void stop(BundleContext bContext) throws Exception {
		plugin = null;
		super.stop(bContext);
	    // Closing a tracker calls removedService for each service it still holds, which clears the
	    // static field and releases the service.
	    meServiceTracker.close();
	    rcsServiceTracker.close();
	    clientServiceTracker.close();
	    ctsTracker.close();
	}

	/**
	 * Returns the one instance of the Activator.
	 * 
	 * @return The plug-in instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}

    public static Logger getLogger() {
        return logger;
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     * 
	 * Method will be invoked when a new service becomes available to the ServiceTracker.
     */
    public Object addingService(ServiceReference servRef) {
        logger.entering( CLASSNAME, "addingService" );
        // The object returned here becomes the tracked object that the tracker later passes to
        // removedService; a service matching none of the branches is still tracked but kept in no
        // field.
        Object service = bundleContext.getService(servRef);
        
        // Branches are tried in order, so an object implementing more than one of these interfaces
        // is stored only in the first matching field.
        if (service instanceof IManageableEndpointService) {
        	  logger.log(Level.FINE, "Adding service: " + IManageableEndpointService.class.getName());
    	  mepService = (IManageableEndpointService) service;
    	} else if (service instanceof ResourceCachingService) {
        	  logger.log(Level.FINE, "Adding service: " + ResourceCachingService.class.getName());
        	  resourceCachingService = (ResourceCachingService) service;
        } else if (service instanceof IUsmiClientService) {
        	  logger.log(Level.FINE, "Adding service: " + IUsmiClientService.class.getName());
        	  clientService = (IUsmiClientService) service;
        } else if (service instanceof ICTS) {
      	  logger.log(Level.FINE, "Adding service: " + ICTS.class.getName());
      	  ctsService = (ICTS) service;
      }

        logger.exiting( CLASSNAME, "addingService" );
        return service;
    
    }
    
    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference arg0, Object arg1) {
        //do nothing

    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference servRef, Object service) {
        logger.entering( CLASSNAME, "removedService" );

        if (service instanceof IManageableEndpointService) {
      	logger.log(Level.FINE, "Removing service: " + IManageableEndpointService.class.getName());
	  mepService = null;
	} else if (service instanceof ResourceCachingService) {
      	logger.log(Level.FINE, "Removing service: " + ResourceCachingService.class.getName());
      	resourceCachingService = null;
		} else if (service instanceof IUsmiClientService) {
    	  logger.log(Level.FINE, "Removing service: " + IUsmiClientService.class.getName());
    	  clientService = null;
    } else if (service instanceof ICTS) {
    	  logger.log(Level.FINE, "Removing service: " + ICTS.class.getName());
    	  ctsService = null;
    }

      // Releases the reference taken by getService in addingService, after the field has been
      // cleared.
      bundleContext.ungetService(servRef);
      /*
       * ServiceReference will no longer be valid after this
       * method returns
       */     	
    }

    /**
     * Returns null until the tracker has delivered the service, and again once it is removed.
     */
    public static IManageableEndpointService getMEPService() {
    	return mepService;
    }
    
    public static ResourceCachingService getResourceCachingService() {
    	return resourceCachingService;
    }
    
    
    // USMI Client
    public static IUsmiClientService getClientService() {
    	return clientService;
    }
    
    
    public static ICTS getCTSService() {
    	return ctsService;
    }

   
}
