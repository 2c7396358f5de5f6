package com.minetra.jmx;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * MBean interface for xDB server instances.
 * <p>Attributes:</p>
 * <ul>
 * <li><code>bootstrapFileName</code>, the full path of the bootstrap file for the
 *     federation or remote server name</li>
 * <li><code>statistics</code>, the server statistics, when the server is not
 *     running this table holds a single row named "Server not running"</li>
 * </ul>
 * <p>Operations:</p>
 * <ul>
 * <li><code>reset</code>, resets the server statistics</li>
 * <li><code>start(int <i>cachePages</i>)</code>, starts the server using the
 *     supplied amount of cache pages</li>
 * <li><code>stop</code>, stops the server</li>
 * <li><code>startListener(Integer <i>port</i>)</code>, starts a TCP/IP listener
 *     thread current instance; the port may be null, in which case an arbitrary
 *     available port is used, the return value is the TCP port of the listener
 *     that was started</li>
 * </ul>
 * <p>Notifications:</p>
 * <ul>
 * <li>A notification of type <code>FATAL_ERROR_NOTIFICATION_TYPE</code> carries the
 *     stack trace of a fatal error that occurred in the server</li>
 * </ul>
 */
public class MinetraFederationMBean implements DynamicMBean, NotificationEmitter
{
	/**
	 * Name of the statistics attribute.
	 */
	private static final String STATISTICS_ATTRIBUTE="statistics";
	
	/**
	 * Name of the bootstrap filename attribute
	 */
	private static final String BOOTSTRAP_FILE_NAME="bootstrapFileName";
	
	/**
	 * Name of the start listener method.
	 */
	private static final String START_LISTENER_OPERATION="startListener";

	/**
	 * Name of the stop operation.
	 */	
	private static final String STOP_OPERATION="stop";
	
	/**
	 * Name of the start operation.
	 */
	private static final String START_OPERATION="start";
	
	/**
	 * Name of the reset operation.
	 */
	private static final String RESET="reset";

	/**
	 * Name for the notification type that occurs when an error fatal to the installation occurs and
	 * the installation will start the process of shutting down. 
	 */
	private static final String FATAL_ERROR_NOTIFICATION_TYPE="com.minetra.kernel.fatalerror";

	/**
	 * The name of this class.
	 */
	private static final String CLASS_NAME=MinetraFederationMBean.class.getName();
	
	/**
	 * The name of the index.
	 */
	private static final String INDEX_NAME="Index";
	
	/**
	 * The item names of a row in the server's statistics.
	 */
	private static final String[] ROW_FIELD_NAMES={INDEX_NAME,"Name","Value"};
    
	/**
	 * The type for one row in the statistics table.
	 */
	private static final CompositeType STATISTICS_ROW_TYPE=MinetraFederationMBean.createStatisticsRowType();

    /**
     * The table type of the statistics.
     */
    private static final TabularType STATISTICS_TABLE_TYPE=MinetraFederationMBean.createStatisticsTableType();

	/**
	 * The MBean information.
	 */
	private static final MBeanInfo MBEAN_INFO=MinetraFederationMBean.createMBeanInfo();
	
    /**
     * Runs during static initialization, so ROW_FIELD_NAMES must already be set. Static fields
     * initialize in textual order: the row type must precede the table type, and both must precede
     * MBEAN_INFO, or they would be built from null.
     */
    private static CompositeType createStatisticsRowType() {
        try 
        {
            // The three arrays pair up by position: Index is INTEGER, Name is STRING, Value is
            // LONG. Every row put into the table must match these types exactly.
            return new CompositeType("Statistics row", "Type of row of statistics table", MinetraFederationMBean.ROW_FIELD_NAMES,
								new String[]{"Index of statistics counter", "Name of statistics counter", "Value of statistics counter"},
								new OpenType[]{SimpleType.INTEGER, SimpleType.STRING, SimpleType.LONG});
        } 
        catch (OpenDataException e) 
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    private static TabularType createStatisticsTableType() {
        try 
        {
            // Index is the only key column, so each row needs a distinct index; a repeated index
            // makes TabularDataSupport.put reject the row.
            return new TabularType("Statistics", "Type of statistics table", MinetraFederationMBean.STATISTICS_ROW_TYPE, 
            						new String[]{INDEX_NAME});
        } 
        catch (OpenDataException e) 
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    private static MBeanInfo createMBeanInfo() {
        final String description="xDB JMX Management Interface";

        // Read-only and not an "is" getter; setAttribute relies on no attribute being writable.
        OpenMBeanAttributeInfo attributeBootstrap=
        			new OpenMBeanAttributeInfoSupport(BOOTSTRAP_FILE_NAME,
        							  "Full path of bootstrap file or remote URL", SimpleType.STRING,
        							  true,false,false);
        OpenMBeanAttributeInfo attributeStats= 
        			new OpenMBeanAttributeInfoSupport(STATISTICS_ATTRIBUTE, 
        							  "Performance statistics", STATISTICS_TABLE_TYPE,
        							  true, false, false);
        OpenMBeanAttributeInfo[] attributes={attributeBootstrap,attributeStats};
        
        // A null parameter array describes the no-argument constructor.
        OpenMBeanConstructorInfo constructorDefault=
        			new OpenMBeanConstructorInfoSupport("Default constructor", 
        							"Uses default bootstrap file", null);
        OpenMBeanConstructorInfo constructorFilename=
        			new OpenMBeanConstructorInfoSupport("Constructor with bootstrap file", 
									"Uses specified bootstrap file", 
									new OpenMBeanParameterInfo[]{new OpenMBeanParameterInfoSupport(BOOTSTRAP_FILE_NAME, 
																							 	"Full path of bootstrap file or remote URL", 
																							 	SimpleType.STRING)});
        OpenMBeanConstructorInfo[] constructors={constructorDefault,constructorFilename};
        
        OpenMBeanOperationInfo operationResetStats=
        			new OpenMBeanOperationInfoSupport(RESET, 
        							"Reset all performance statistics", null, SimpleType.VOID, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationInitDriver= 
        			new OpenMBeanOperationInfoSupport(START_OPERATION, 
        							"Initialize the xDB subsystem",
        							new OpenMBeanParameterInfo[]{new OpenMBeanParameterInfoSupport("cachePages", 
        																						"The number of cache pages of the server", 
        																						SimpleType.INTEGER)}, 
        							SimpleType.VOID,
        							MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationCloseDriver=
        			new OpenMBeanOperationInfoSupport(STOP_OPERATION, 
        							"Stop the xDB subsystem", null, SimpleType.VOID, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationStartListener= 
        			new OpenMBeanOperationInfoSupport(START_LISTENER_OPERATION,
        							"Start a listener thread for remote connections, returns listen TCP port number",
        							new OpenMBeanParameterInfo[] { new OpenMBeanParameterInfoSupport("port",
        																							 "The TCP port to listen on",
        																							 SimpleType.INTEGER) },
        							SimpleType.INTEGER,
        							MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo[] operations={operationResetStats,operationInitDriver,operationCloseDriver,operationStartListener};
        
        // Subscribers can filter on FATAL_ERROR_NOTIFICATION_TYPE; the same string is used when
        // MyDriverObserver sends the notification.
        MBeanNotificationInfo haltInfo=
        			new MBeanNotificationInfo(new String[] { FATAL_ERROR_NOTIFICATION_TYPE }, Notification.class.getName(), 
        							  "xDB server halt on fatal error");
        MBeanNotificationInfo[] notifications={haltInfo};
        
        return new OpenMBeanInfoSupport(CLASS_NAME,description, attributes, constructors, operations, notifications);
    }

	/**
	 * The driver for which the MBean methods are called.
	 */
	private final MinetraDriverIf driver;
	
	/**
	 * The broadcaster for the notifications.
	 */
	private final NotificationBroadcasterSupport notificationBroadcaster= new NotificationBroadcasterSupport();
	
	/**
	 * The observer for the driver events.
	 */
	private final MinetraDriverIf.MinetraDriverObserverIf driverObserver=new MyDriverObserver();

	/**
	 * Constructs an MBean for the supplied driver.
	 * @param driver The driver for which the MBeans methods act.
	 */
	private MinetraFederationMBean(MinetraDriverIf driver) {
		this.driver=driver;
		
		// Field initializers have already run here, so driverObserver and notificationBroadcaster
		// exist before the driver can call back.
		driver.addObserver(this.driverObserver);
	}
	/**
	 * Default constructor, an instance based on the default boot file is created.
	 */
	public MinetraFederationMBean() {
		// The MBean server uses this constructor when no bootstrap file is supplied.
		this(DriverFactory.getInstance().getDriver());
	}
	
	/**
	 * Constructor for an instance based on the supplied boot file.
	 * @param bootFileName The bootstrap file or remote URL of the federation.
	 */
	public MinetraFederationMBean(String bootFileName) {
		this(DriverFactory.getInstance().getDriver(bootFileName));
	}

	public Object getAttribute(String name)
		throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Following JMX convention, a null name is reported as a RuntimeOperationsException
		// wrapping IllegalArgumentException.
		if (name==null) 
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"), 
												 "Cannot invoke a getter of " + CLASS_NAME + " with" +
												 " null attribute name");
		
		if (name.equals(BOOTSTRAP_FILE_NAME)) 
			return this.driver.getFederationBootFileName();
		
		if (name.equals(STATISTICS_ATTRIBUTE)) 
		{
			Map<String, Number> statsMap;
			// A driver that is not initialized still yields a table of the declared type. It has
			// one row: index 0, "Server not running", value 0L. An initialized driver with no
			// counters yields an empty table.
			if (this.driver.isInitialized())
				statsMap=this.driver.getStatistics();
			else
				//Generate a statistics table with a single placeholder row
				statsMap=Collections.singletonMap("Server not running", 0L);
		
        	TabularData statsTable=new TabularDataSupport(STATISTICS_TABLE_TYPE);
        
        	// Indices follow the map's iteration order, starting at 0. An index is therefore
        	// unique within one result but does not identify the same counter across calls.
        	int n=0;  // Row number
          for (Map.Entry<String, Number> entry:statsMap.entrySet())
          {
            try {
					// The Value item is declared LONG, so a counter whose Number is not a Long
					// fails the type check and ends in an MinetraException.
					CompositeData data = new CompositeDataSupport(STATISTICS_ROW_TYPE, ROW_FIELD_NAMES,
						     							 new Object[] { Integer.valueOf(n++), entry.getKey(), entry.getValue()});
		            statsTable.put(data);
                } 
            catch (OpenDataException e) 
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            }
          }
          return statsTable;
        }    
        else
            throw new AttributeNotFoundException("Cannot find "+name+" attribute in "+CLASS_NAME);
	}

	public void setAttribute(Attribute attr)
		throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		if (attr==null)
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute cannot be null"), 
												 "Cannot invoke a setter of "+CLASS_NAME+" with"+
												 " null attribute");
		
		final String name=attr.getName();
		
		if (name==null)
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"), 
												 "Cannot invoke the setter of "+CLASS_NAME+" with"+
												 " null attribute name");
		
		//None of the attributes are writeable
		throw new AttributeNotFoundException("Attribute "+name+" not found in "+CLASS_NAME);
	}

	public AttributeList getAttributes(String[] attributeNames) 
	{
		if (attributeNames==null) 
			throw new RuntimeOperationsException(new IllegalArgumentException("attributeNames[] cannot be null"), 
												 "Cannot invoke a getter of "+CLASS_NAME);

        final AttributeList resultList=new AttributeList();

        // One failing name aborts the whole call instead of being skipped. A null name inside the
        // array throws RuntimeOperationsException, which is not a JMException and passes through
        // uncaught.
        for (String name: attributeNames)
        {
	        try 
	        {
	            Object value=this.getAttribute(name);
	            resultList.add(new Attribute(name,value));
	        } 
	        catch(JMException jme) 
	        {
	            throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
	        }
        }

		return resultList;
	}

	public AttributeList setAttributes(AttributeList attributes) 
	{
		if (attributes==null) 
			throw new RuntimeOperationsException(new IllegalArgumentException("AttributeList attributes cannot be null"), 
												 "Cannot invoke a setter of "+CLASS_NAME);

		AttributeList resultList=new AttributeList();

        for (Object obj: attributes)
        {
            // An element that is not an Attribute fails this cast with ClassCastException.
            final Attribute attr=(Attribute) obj;
            final String name=attr.getName(); 

            try 
            {
                // setAttribute rejects every name, so any non-empty list ends in an
                // MinetraException; an empty list returns an empty result.
                this.setAttribute(attr);
                Object value=this.getAttribute(name);
                resultList.add(new Attribute(name,value));
            } 
            catch(JMException jme) 
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
            }
        }

		return resultList;
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException 
	{
		if (actionName==null)
			throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"), 
												 "Cannot invoke a null operation in "+CLASS_NAME);
		
		if (actionName.equals(RESET)) 
		{
            // Reset does nothing while the driver is not initialized.
            if (this.driver.isInitialized())
                this.driver.getStatistics().clear();
			return null;
		}
		
		if (actionName.equals(START_OPERATION)) 
		{
            // The signature array is not checked. Missing params throw
            // ArrayIndexOutOfBoundsException, a null entry throws NullPointerException, and a
            // non-Integer entry throws ClassCastException.
            final int cachePages=((Integer) params[0]).intValue();
		    this.driver.init(cachePages);
			return null;
		}
		
		if (actionName.equals(STOP_OPERATION))
		{
			this.driver.close();
			return null;
		}
		
		if (actionName.equals(START_LISTENER_OPERATION)) 
			try 
			{
				// A null port becomes 0, so the socket binds to a free port the system picks;
				// getLocalPort reports the port actually bound.
				final Integer port=(Integer) params[0];
				final ServerSocket socket=new ServerSocket(port==null?0:port.intValue());
				this.driver.startListenerThread(socket);
				return Integer.valueOf(socket.getLocalPort());
			} 
			catch (IOException ioe) 
			{
				// Bind failures, such as a port already in use, reach the caller as an
				// MBeanException.
				throw new MBeanException(ioe);
			}
		
		// Any unrecognised operation name ends here.
		throw new ReflectionException(new NoSuchMethodException(actionName),
									  "Cannot find the operation "+actionName+" in "+CLASS_NAME);
	}

	public MBeanInfo getMBeanInfo() {
		return MBEAN_INFO;
	}

    /*
    (non-Javadoc)
     * @see javax.management.NotificationEmitter#addNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback) {
        this.notificationBroadcaster.addNotificationListener(listener, filter, handback);
    }

    /*
    (non-Javadoc)
     * @see javax.management.NotificationEmitter#removeNotificationListener(javax.management.NotificationListener)
     */
    public void removeNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException {
        this.notificationBroadcaster.removeNotificationListener(listener);
    }

    /*
    (non-Javadoc)
     * @see javax.management.NotificationEmitter#removeNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void removeNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback)
            throws ListenerNotFoundException {
        this.notificationBroadcaster.removeNotificationListener(listener, filter, handback);
    }

    /*
    (non-Javadoc)
     * @see javax.management.NotificationBroadcaster#getNotificationInfo()
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        // Reports the single fatal-error notification declared in MBEAN_INFO.
        return this.getMBeanInfo().getNotifications();
    }
    
    /**
     * Observer for driver events and changes.
     */
    private class MyDriverObserver implements MinetraDriverIf.MinetraDriverObserverIf {
        /**
         * Sequence number of the event.
         */
        private long eventSequence;
        
        /**
         * Only topic 1 is handled; every other topic is ignored. For topic 1 the object must be a
         * Throwable.
         */
        public void notify(int topic, MinetraDriverIf driver, Object object) 
        {
            switch (topic) 
            {
                case 1: // fatal error
                    final Throwable cause=(Throwable) object;
                    
                    //Use a StringWriter/PrintWriter to get the stack trace
                    final StringWriter stringWriter=new StringWriter();
                    // This StringWriter is com.minetra.util.interfaces.StringWriter, not the java.io
                    // class.
                    final PrintWriter printWriter=new PrintWriter(stringWriter);
                    cause.printStackTrace(printWriter);
                    // The flush must come before stringWriter.toString(), so that no text is still
                    // held in the PrintWriter. Each fatal error takes the next sequence number: 0,
                    // then 1, and so on.
                    printWriter.flush();
                    
                    //Send an error notification
                    MinetraFederationMBean.this.notificationBroadcaster.sendNotification(new Notification(FATAL_ERROR_NOTIFICATION_TYPE, 
                                                                                         				MinetraFederationMBean.this, eventSequence++, stringWriter.toString()));
                    break;
                default:
                    break;
            }
        }
    }
}
