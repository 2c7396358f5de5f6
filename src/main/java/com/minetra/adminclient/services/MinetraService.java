package com.minetra.adminclient.services;

/**
 * Base type for concrete services; the factory registers and instantiates only subclasses of it.
 */
abstract class MinetraService implements MinetraServiceIf {

    public abstract void init();

    public abstract void dispose();

    public abstract ServiceMultiplicity getServiceMultiplicity();

}
