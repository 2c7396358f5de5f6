package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * A federation set holds federations and nested federation sets.
 */
public interface MinetraFederationSetIf {

    /**
     * create a new federation set
     *
     * @param location the location of the new federation set
     * @throws java.io.IOException if the federation set was not created
     */
    public void createFederationSet(String location) throws IOException;

    /**
     * delete an existing federation set
     *
     * @param location the location of the federation set
     * @throws java.io.IOException if the file could not be deleted
     */
    public void deleteFederationSet(String location) throws IOException;

    /**
     * create a new federation with the given name and parameters
     *
     * @param location the location of the new federation
     * @param filename the filename of the underlying file
     * @param pageSize the page size to be used
     * @param name     name of the database
     * @throws java.io.IOException if the database could not be created
     */
    public void createFederation(String location, String filename, int pageSize, String name)
            throws IOException;

    /**
     * create a new federation with the given name and parameters
     *
     * @param location the location of the new federation
     * @param logCfg   The log configuration
     * @param pageSize the page size to be used
     * @param name     name of the database
     * @throws java.io.IOException if the database could not be created
     */
    public void createFederationWithLogConfig(String location, MinetraLogConfigurationIf logCfg, int pageSize, String name)
            throws IOException;

    /**
     * delete an existing federation
     *
     * @param database the location relative to the MinetraFederationSet
     * @throws java.io.IOException if the file could not be deleted
     */
    public void deleteFederation(String database) throws IOException;

    /**
     * restore a backup file from the given channel
     *
     * @param source        a channel from which to read the data to restore
     * @param target        the name of the target database
     * @param pathConverter the mapper used to convert the paths in the backup file
     * @throws IOException if the backup file cannot be read or the database cannot be created.
     */
    public void restoreFederation(ReadableByteChannel source, String target, MinetraFederationFactoryIf.PathMapper pathConverter)
            throws IOException;

    /**
     * get a map of all known federations with their filenames
     *
     * @return the name-value pairs of all federations
     */
    public Map<String, String> getFederationMap();

    /**
     * get a driver instance for the given file of this federation set
     *
     * @param location the path relative to the MinetraFederationSetIf
     * @return the driver instance
     */
    public MinetraDriverIf getFederation(String location);

    /**
     * get the nested federation sets of this MinetraFederationSetIf
     *
     * @return the name-value pairs of the nested federation sets
     */
    public Map<String, String> getFederationSetMap();

    /**
     * get a nested MinetraFederationSetIf
     *
     * @param location the location of the MinetraFederationSetIf relative to this
     *                 MinetraFederationSetIf
     * @return the MinetraFederationSetIf
     * @throws IOException if the MinetraFederationSetIf could not be opened
     */
    public MinetraFederationSetIf getFederationSet(String location) throws IOException;

    /**
     * Set the socket factory that is to be used for creating sockets.
     *
     * @param factory the socket factory to use.
     */
    public void setSocketFactory(SocketFactory factory);

    /**
     * Accept a new connection on the given socket.
     *
     * @param socket the new socket
     */
    public void acceptConnection(Socket socket);

    /**
     * start a new listener thread with the given server socket
     *
     * @param serverSocket the serverSocket to listen to
     */
    public void startListenerThread(ServerSocket serverSocket);

    /**
     * close this federation set
     */
    public void close() throws IOException;

    /**
     * Get the path mapper for this federation.
     *
     * @return the path mapper for this federation.
     */
    public MinetraFederationFactoryIf.PathMapper getPathMapper();

    /**
     * Set a different path mapper for this federation.
     *
     * @param mapper the new path mapper for this federation.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper mapper);

    /**
     * Configure the replicator with the given locations.
     */
    public void configureReplicator(String xmlPropertySetLocation, String docStoreLocation);


}
