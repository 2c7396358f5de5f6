package com.minetra.federationset;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

final class FederationSetServer extends Thread
{
	private static int nextRestoreId = 0;

	// Data sockets of pending restores, keyed by restore ID.
	private static final HashMap<Integer, Socket> RESTORE_SOCKETS = new HashMap<Integer, Socket>();

	private final FederationSet federationSet;
	private final Socket socket;

	// Set in getOutputStream()
	//
	private ObjectOutputStream out;

	public FederationSetServer(FederationSet federationSet, Socket socket)
	{
		super("Federation set server on " + socket);
		this.federationSet = federationSet;
		this.socket = socket;
	}

	@Override
    public void run()
	{
		try
		{
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);

			ObjectInputStream in;
			in = getInputStream();
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;!*"));
			getOutputStream();

			boolean closeSocket = true;
			try
			{
				closeSocket = handleRequest(in);
			}
			catch (Throwable throwable)
			{
				out.writeObject(throwable);
			}
			finally
			{
				if (closeSocket)
				{
					out.close();
					socket.close();
				}
			}
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Get the stream from which socket requests should be read,
	 * and which is ready to be used to read objects from.
	 * 
	 * @return The stream from which requests should be read.
	 */
	ObjectInputStream getInputStream() throws IOException
	{
		InputStream inputStream = socket.getInputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		return new ObjectInputStream(bufferedInputStream);
	}

	/**
	 * Get the stream to which federation set output should
	 * be written.
	 * 
	 * @return The stream to which output should be written.
	 */
	ObjectOutputStream getOutputStream() throws IOException
	{
		// The wrapped stream ignores close(), so closing the object stream flushes it
		// without closing the socket.
		OutputStream outputStream = socket.getOutputStream();
		FilterOutputStream filterOutputStream = new FilterOutputStream(outputStream)
		{
			@Override
			public void close()
			{
				// Do nothing
			}
		};
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(filterOutputStream);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
		out = objectOutputStream; // assign out
		return objectOutputStream;
	}

	private Map<String, String> getFederationMap(Object typeByte) throws IOException
	{
		Map<String, String> map;
		switch ((Byte)typeByte)
		{
			case FSProtocol.MAPTYPE_FEDERATION:
				map = federationSet.getFederationMap();
                break;
			case FSProtocol.MAPTYPE_FEDERATIONSET:
				map = federationSet.getFederationSetMap();
                break;
			default:
				throw new IOException("Unknown map type " + typeByte);
		}
		return map;
	}

	/**
	 * Handle a request from the client, read from 'in'. The response is written to 'out'.
	 * 
	 * @return       <tt>true</tt> if the socket should be closed, <tt>false</tt> if channel handoff has taken place
	 *               and therefore the socket and output stream should not be closed.
	 */
	private boolean handleRequest(ObjectInputStream in) throws IOException
	{
		// Read version
		int version = in.readInt();
		if (version != FSProtocol.PROTOCOL_VERSION)
			throw new IllegalArgumentException("Incorrect protocol version");

		// Read request type
		int type = in.readByte();

		// Read args
		int nargs = in.readInt();
		Object[] args = new Object[nargs];
		Object result = null;
		for (int i = 0; i < nargs; i++)
		{
			try
			{
				args[i] = in.readObject();
			}
			catch (ClassNotFoundException e)
			{
				InvalidClassException ice = new InvalidClassException(e.getMessage());
				ice.initCause(e);
				throw ice;
			}
		}

		// Dispatch request
		switch (type)
		{
			case FSProtocol.REQUEST_CREATE_FEDERATION_SET:
			{	
				String bootstrapFilename = (String)args[0];
				federationSet.createFederationSet(bootstrapFilename);
				break;
			}
			case FSProtocol.REQUEST_DELETE_FEDERATION_SET:
			{	
				String bootstrapFilename = (String)args[0];
				federationSet.deleteFederationSet(bootstrapFilename);
				break;
			}
			case FSProtocol.REQUEST_CREATE_FEDERATION:
			{	
				String bootstrapFilename = (String)args[0];
				String logDirectory = (String)args[1];
				int pagesize = (Integer)args[2];
				String superUserPassword = (String)args[3];
				federationSet.createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
				break;
			}
			case FSProtocol.REQUEST_GET_READONLY_MAP:
			{
				Map<String, String> map = getFederationMap(args[0]);
				result = new HashMap<String, String>(map);
				break;
			}
			case FSProtocol.REQUEST_SET_IN_MAP:
			{	
				Map<String, String> map = getFederationMap(args[0]);
				map.put((String)args[1], (String)args[2]);
				break;
			}
            
			case FSProtocol.REQUEST_DELETE_FEDERATION:
            {
                String bootstrapFilename = (String)args[0];
                federationSet.deleteFederation(bootstrapFilename);
                break;
            }

			case FSProtocol.REQUEST_DRIVER:
			{
				// Fetch the driver
                //   
                String name = getSocketFactoryProxyArgs(args);
                MinetraDriverIf driver = federationSet.getFederation(name);

				// Make sure the client receives a response before proceeding
                //   
				out.writeObject(null);
				out.close();

				//Hand off socket to the driver
                //   
				driver.acceptConnection(socket);
				return false; //Observe that we don't close the socket
			}

			case FSProtocol.REQUEST_FEDERATION_SET:
			{
				String name = getSocketFactoryProxyArgs(args);
				MinetraFederationSetIf fs = federationSet.getFederationSet(name);

				// Make sure the client receives a response before proceeding
                // 
				out.writeObject(null);
				out.close();
                 
				// Hand off socket to the federation set
                // 
				fs.acceptConnection(socket);
				return false; // Observe that we don't close the socket
			}

			case FSProtocol.REQUEST_RESTORE_FEDERATION:
			{
				// The client will send the data on a second connection. Create a restore ID to
				// refer to that connection later
				String bootstrapFilename = (String)args[0];
				boolean hasMapper = (Boolean)args[1];
				Integer id;
				synchronized (FederationSetServer.RESTORE_SOCKETS)
				{
					id = FederationSetServer.nextRestoreId++;
				}
				out.writeObject(id);
				out.close();
				
				// Restore the database; the response is written after it is done.
				restore(id, bootstrapFilename, hasMapper);
				
				// Open a fresh output stream for the final response
                //   
				getOutputStream();
				break;
			}

			case FSProtocol.REQUEST_RESTORE_DATACHANNEL:
			{
                int id = (Integer) args[0];
                out.writeObject(null);
				out.close();
				handoffRestoreDataSocket(id, socket);
				return false; // Observe that we don't close the socket
			}

			default:
				throw new IllegalArgumentException("Unknown request type " + type);
		}
		out.writeObject(result);
		return true;
	}

	private String getSocketFactoryProxyArgs(Object[] args)
	{			
		String name = (String)args[0];
		MinetraFederationFactoryIf.PathMapper pathMapper = (MinetraFederationFactoryIf.PathMapper)args[1];
		String replicationMaster = (String)args[2];
		String replicationId = (String)args[3];
		federationSet.setPathMapper(pathMapper);
		federationSet.configureReplicator(replicationMaster, replicationId);
		return name;
	}

	private void restore(Integer id, String bootstrapFilename, boolean hasMapper) throws IOException
    {
		// Get the readable byte channel
		Socket dataSocket = waitForDataSocket(id);
		ReadableByteChannel channel = dataSocket.getChannel();
		if (channel == null)
		{
			InputStream stream = dataSocket.getInputStream();
			channel = Channels.newChannel(stream);
		}

		// Mapper proxy, only passed on if the client has a mapper
		MinetraFederationFactoryIf.PathMapper mapper = new PathMapperProxy(this);

		// Restore the data
		federationSet.restoreFederation(channel, bootstrapFilename, hasMapper? mapper : null);
	}

	private static Socket waitForDataSocket(Integer id) throws IOException
	{
		// Wait for socket with given ID
		Socket socket;
		synchronized (FederationSetServer.RESTORE_SOCKETS)
		{
			while ((socket = FederationSetServer.RESTORE_SOCKETS.remove(id)) == null)
			{
				try
				{
					FederationSetServer.RESTORE_SOCKETS.wait();
				}
				catch (InterruptedException ie)
				{
					InterruptedIOException iioe = new InterruptedIOException(ie.getMessage());
					iioe.initCause(ie);
					throw iioe;
				}
			}
		}
		return socket;
	}

	private static void handoffRestoreDataSocket(Integer id, Socket socket)
	{
		synchronized (FederationSetServer.RESTORE_SOCKETS)
		{
			FederationSetServer.RESTORE_SOCKETS.put(id, socket);
			FederationSetServer.RESTORE_SOCKETS.notifyAll();
		}
	}
}
