package com.minetra.adminclient.services;

/**
 * Represents a service.
 * 
 * <p>
 * Responsibilities:
 * <ul>
 * <li>initializes a service</li>
 * <li>disposes a service</li>
 * <li>returns service multiplicity</li>
 * </ul>
 * </p>
 */
public interface MinetraServiceIf {

    /**
     * Singelton makes the factory reuse one instance, while Multiton makes it create one per
     * lookup.
     */
    public enum ServiceMultiplicity {
        Singelton, Multiton
    }

    public void init();

    public void dispose();

    public ServiceMultiplicity getServiceMultiplicity();

}
