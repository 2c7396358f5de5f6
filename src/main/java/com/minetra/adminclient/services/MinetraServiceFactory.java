/*
 * Registers service implementations under their interface's class name and hands out instances on
 * request. Each registration gets a cache, which on first use creates the service through its
 * no-argument constructor and calls init. Later requests get that first instance for Singelton
 * services and a new, initialized instance for Multiton ones. Unregistering disposes every
 * instance the cache created. getService returns null for an unregistered interface or when
 * instantiation fails.
 */
package com.minetra.adminclient.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory class for managing and creating services.
 */
public final class MinetraServiceFactory {

    /**
     * Keyed by the interface's fully qualified class name, not by the implementation class.
     */
    private final Map<String, MinetraServiceCache> servicesCache;

    /**
     * Created lazily by the first getInstance call.
     */
    private static MinetraServiceFactory instace;

    private MinetraServiceFactory() {
        servicesCache = new HashMap<String, MinetraServiceCache>();
    }

    public static MinetraServiceFactory getInstance() {
        if (instace == null) {
            instace = new MinetraServiceFactory();
        }
        return instace;
    }

    public MinetraServiceIf getService(Class<? extends MinetraServiceIf> service) {
        String serviceName = service.getName();
        MinetraServiceIf intiailizedService = null;
        if (servicesCache.containsKey(serviceName)) {
            try {
                intiailizedService = servicesCache.get(serviceName).getService();
            } catch (InstantiationException e) {
                // Instantiation failures are only printed, so the caller receives null.
                handleException(e);
            } catch (IllegalAccessException e) {
                handleException(e);
            }
        }
        return intiailizedService;
    }

    /**
     * A second registration for the same interface is ignored; the first implementation stays
     * until unregisterService removes it.
     */
    public void registerService(Class<? extends MinetraServiceIf> serviceInterface, Class<? extends MinetraService> service) {
        String serviceName = serviceInterface.getName();
        if (!servicesCache.containsKey(serviceName)) {
            servicesCache.put(serviceName, new MinetraServiceCache(service));
        }
    }

    public void unregisterService(Class<? extends MinetraServiceIf> serviceInterface) {
        String serviceName = serviceInterface.getName();
        if (servicesCache.containsKey(serviceName)) {
            // Removing the entry first means a later getService for this interface returns null
            // even while the instances are being disposed.
            MinetraServiceCache cache = servicesCache.remove(serviceName);
            cache.dispose();
        }
    }

    /**
     * Holds the instances created for one interface; the multiplicity is unknown until the first
     * instance reports it.
     */
    private class MinetraServiceCache {

        private final List<MinetraServiceIf> services;

        private final MinetraServiceInitializer serviceInitilializer;

        private MinetraServiceIf.ServiceMultiplicity serviceMultiplicity;

        MinetraServiceCache(Class<? extends MinetraService> service) {
            services = new ArrayList<MinetraServiceIf>();
            serviceInitilializer = new MinetraServiceInitializer(service);
        }

        MinetraServiceIf getService() throws InstantiationException, IllegalAccessException {
            MinetraServiceIf service;
            // For a Multiton service, three calls create three instances, all kept in the list so
            // dispose reaches each one.
            if (this.services.isEmpty()) {
                service = serviceInitilializer.initiateService();
                serviceMultiplicity = service.getServiceMultiplicity();
                this.services.add(service);
            } else if (serviceMultiplicity == MinetraServiceIf.ServiceMultiplicity.Singelton) {
                service = this.services.get(0);
            } else {
                service = serviceInitilializer.initiateService();
                this.services.add(service);
            }
            return service;
        }

        /**
         * Disposes every instance handed out, including Multiton copies still in use by callers.
         */
        void dispose() {
            for (MinetraServiceIf service : services) {
                service.dispose();
            }
        }
    }

    private void handleException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Utility class for lazy class initialization
     */
    private class MinetraServiceInitializer {
        private final Class<? extends MinetraService> serviceClass;

        MinetraServiceInitializer(Class<? extends MinetraService> serviceClass) {
            this.serviceClass = serviceClass;
        }

        /**
         * init runs here, so every instance the factory returns has already been initialized.
         */
        MinetraServiceIf initiateService() throws InstantiationException, IllegalAccessException {
            MinetraServiceIf service;
            service = serviceClass.newInstance();
            service.init();
            return service;
        }
    }
}
