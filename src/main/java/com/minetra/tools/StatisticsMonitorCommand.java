/*
 * Streams statistics snapshots from a node's statistics MBean over JMX to a file or standard
 * output. execute opens the output, validates the category and maps it to a statistics path,
 * connects with the given URL and credentials, then schedules StatisticsPoller and an optional
 * stop timer on one daemon thread. The main thread waits on the shared stopRequested flag, which
 * the timer or a poll failure sets; cleanup then cancels polling, flushes, closes the connection
 * and rethrows any poll failure.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.MinetraDriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.error.MinetraException;
import com.minetra.jmx.MinetraStatisticsMonitoringMBean;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSnapshotIf;
import com.minetra.xDB_10_5_11.ConfigProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * command line client for starting collecting monitored statistics
 *
 */
public class StatisticsMonitorCommand extends CommandLineClient implements ThreadFactory {

	/**
	 * Config property read when the interval option is absent or zero.
	 */
	private static final String STATS_INTERVAL_PROPERTY = "MINETRA_STATS_MONITOR_INTERVAL";

	private static final String XDB = "xdb"; //$NON-NLS-1$
	private static final String SERVER = "server"; //$NON-NLS-1$
	private static final String TRANSACTION = "transaction"; //$NON-NLS-1$
	private static final String SESSION = "session"; //$NON-NLS-1$
	private static final String REPLICATOR = "replicator"; //$NON-NLS-1$
	private static final String QUERY = "query"; //$NON-NLS-1$
	private static final String BUFFERPOOL = "bufferpool"; //$NON-NLS-1$
	private static final String PAGE = "page"; //$NON-NLS-1$

	/**
	 * Copied from the iterator into a list once at class load; validateCategory checks membership
	 * against these eight names.
	 */
	private static final List<String> CATEGORIES = Lists.newArrayList(new Iterator<String>() {
		private final String[] CATEGORY_NAMES = new String[] {XDB, SERVER, TRANSACTION, SESSION, REPLICATOR, QUERY,
				BUFFERPOOL, PAGE};
		private int i = 0;

		@Override
		public boolean hasNext() {
			return i < CATEGORY_NAMES.length;
		}

		@Override
		public String next() {
			return CATEGORY_NAMES[i++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	});

	/**
	 * Runs on the scheduler thread. Each run fetches one snapshot of the category subtree and
	 * prints its time and every key : value pair; any exception is stored and the stop flag is
	 * set, which ends the wait loop in execute, where the stored exception is rethrown.
	 */
	private class StatisticsPoller implements Runnable {
		private final MinetraStatisticsMonitoringMBean monitor;
		private final PrintWriter writer;
		private Exception failure;
		private final String category;

		public StatisticsPoller(MinetraStatisticsMonitoringMBean statMonitoring, PrintWriter writer, String category) {
			this.monitor = statMonitoring;
			this.writer = writer;
			this.category = category;
		}

		@Override
		public void run() {
			try {
				MinetraStatisticsSnapshotIf snapshot = monitor.snapshot(category);
				writer.println("Snapshot taken at: " + TIMESTAMP_FORMAT.format(snapshot.getTimeStamp())); //$NON-NLS-1$
				Map<String, MinetraStatisticValueIf> snapshotData = snapshot.getData();
				printSnapshot(snapshotData);
			} catch (Exception t) {
				setFailure(t);
				stopRequested.set(true);
			}
		}

		private void printSnapshot(Map<String, MinetraStatisticValueIf> snapshotData) {
			for (Map.Entry<String, MinetraStatisticValueIf> snapshotValue : snapshotData.entrySet()) {
				writer.println(snapshotValue.getKey() + " : " + snapshotValue.getValue().toString()); //$NON-NLS-1$
			}
		}

		Exception getFailure() {
			return failure;
		}

		void setFailure(Exception thrownException) {
			this.failure = thrownException;
		}

	};

	/**
	 * Shared between the main thread's wait loop and the scheduler thread's tasks; set by a poll
	 * failure or by the duration timer.
	 */
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * pollTask, connector and poller are assigned during a run and read in execute's finally
	 * block.
	 */
	private ScheduledFuture<?> pollTask;
	private final ScheduledExecutorService scheduler;
	private JMXConnector connector;
	private StatisticsPoller poller;
	/**
	 * Short date with long time, used for each snapshot's timestamp line.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.LONG);

	protected StatisticsMonitorCommand() {
		super("collect monitored statistics");
		// One thread carries both the polling task and the stop timer; this class supplies the
		// thread as a daemon.
		scheduler = Executors.newScheduledThreadPool(1, this);
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addRequiredValueOption(OptionDeclaration.FEDERATION_OPTION, "The federation we wish to monitor"); //$NON-NLS-1$
		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The server node we wish to monitor"); //$NON-NLS-1$
		addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write to standard output)"); //$NON-NLS-1$
		addValueOption(OptionDeclaration.INTERVAL_OPTION,
				"Statistic data polling intervals (in seconds), uses " + STATS_INTERVAL_PROPERTY + " if empty"); //$NON-NLS-1$ //$NON-NLS-2$
		addValueOption(OptionDeclaration.DURATION_OPTION, "The amount of time (in seconds) we monitor, infinite if empty"); //$NON-NLS-1$
		addValueOption(OptionDeclaration.CATEGORY_OPTION, "The category we wish to monitor"); //$NON-NLS-1$
		addRequiredValueOption(OptionDeclaration.USERNAME_OPTION, "The username to the local JMX server");
		addRequiredValueOption(OptionDeclaration.PASSWORD_OPTION, "The password to the local JMX server");
		addRequiredValueOption(OptionDeclaration.PATH_OPTION, "The connection URL to the local JMX server");
	}

	@Override
	String getCommandName() {
		return "monitor-statistics"; //$NON-NLS-1$
	}

	@Override
	protected void execute(CommandContext context) throws Exception {
		OutputStream output = openOutput(context.getOptionValue(OptionDeclaration.OUTPUTFILE_OPTION));

		// Auto-flush makes each println push its line through the buffered file stream, so output
		// appears line by line.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
		String category = resolveCategory(context);
		// The command object is shared by every run in the shell, so a stop from the last run is
		// cleared.
		stopRequested.set(false);
		try {
			MinetraStatisticsMonitoringMBean statMonitoring = connectMonitor(context);
			startPolling(statMonitoring, context, writer, category);
			scheduleStop(context);
			// Waits until stopRequested is set; with no duration given, only a polling failure
			// sets it.
			while (!stopRequested.get()) {
				// keep waiting
			}
		} finally {
			if (pollTask != null) {
				// cancel(true) interrupts a poll that is in progress.
				pollTask.cancel(true);
			}

			writer.flush();
			if (connector != null) {
				connector.close();
			}
			// A failure from the polling thread is rethrown here, so it reaches the caller of
			// execute after cleanup.
			if (poller != null && poller.getFailure() != null) {
				throw poller.getFailure();
			}

		}
	}

	private void startPolling(MinetraStatisticsMonitoringMBean statMonitoring, CommandContext context, PrintWriter writer,
			String category) {
		// An interval of zero falls back to STATS_INTERVAL_PROPERTY, parsed as whole seconds.
		int interval = context.getIntOptionOrZero(OptionDeclaration.INTERVAL_OPTION);
		if (interval == 0) {
			String statMonitorIntervalValue = ConfigProperties.getOptional(STATS_INTERVAL_PROPERTY);
			interval = Integer.parseInt(statMonitorIntervalValue);
		}
		poller = new StatisticsPoller(statMonitoring, writer, category);
		// The first snapshot comes one interval after start, and each later one an interval after
		// the previous run ends, since the delay is fixed rather than the rate.
		pollTask = scheduler.scheduleWithFixedDelay(poller, interval, interval, TimeUnit.SECONDS);
	}

	private String resolveCategory(CommandContext context) {
		String category = context.getOptionValue(OptionDeclaration.CATEGORY_OPTION);
		// Validation runs before the switch in statisticsPath, so an unknown category, or null
		// when the option is absent, is rejected with a MinetraException instead of reaching the
		// switch.
		validateCategory(category);
		return statisticsPath(category);
	}

	/**
	 * Every statistic's name starts with "xdb." (StatisticsConstants), and snapshot looks the path
	 * up from the root, so each category names the subtree of its statistics.
	 */
	private static String statisticsPath(String category) {
		// Examples: server maps to xdb.system, session to xdb.system.sessions, query to xdb.xquery
		// and page to xdb.page.
		switch (category) {
		case SERVER:
			return XDB + ".system"; //$NON-NLS-1$
		case SESSION:
			return XDB + ".system.sessions"; //$NON-NLS-1$
		case QUERY:
			return XDB + ".xquery"; //$NON-NLS-1$
		case XDB:
			return XDB;
		default:
			// transaction, replicator, bufferpool, page
			return XDB + "." + category; //$NON-NLS-1$
		}
	}

	private void validateCategory(String category) {
		if (CATEGORIES.contains(category)) {
			return;
		}

		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Invalid monitoring category " + category); //$NON-NLS-1$

	}

	private void scheduleStop(CommandContext context) {
		// Zero, which also covers an absent option, schedules no stop, so monitoring runs until a
		// poll fails.
		int duration = context.getIntOptionOrZero(OptionDeclaration.DURATION_OPTION);

		if (duration != 0) {
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					stopRequested.set(true);
				}
			}, duration, TimeUnit.SECONDS);
		}
	}

	private MinetraStatisticsMonitoringMBean connectMonitor(CommandContext context)
 throws IOException,
			MalformedObjectNameException {
		// PATH_OPTION holds the JMX service URL; username and password go into the standard
		// jmx.remote.credentials environment entry as a two-element array.
		JMXServiceURL url = new JMXServiceURL(context.getOptionValue(OptionDeclaration.PATH_OPTION));
		String[] creds = {context.getOptionValue(OptionDeclaration.USERNAME_OPTION),context.getOptionValue(OptionDeclaration.PASSWORD_OPTION)};
		Map<String,String[]> env = Maps.newHashMap();
		env.put("jmx.remote.credentials", creds);
		// Kept in a field so execute's finally block can close it.
		connector = JMXConnectorFactory.connect(url, env);
		MBeanServerConnection beanServerConnection = connector.getMBeanServerConnection();

		// The MBean name is derived from the driver for the given federation and node, and the
		// proxy is created with notification support.
		ObjectName statBeanName = FederationDriver.createStatisticsBeanName(resolveDriver(context));
		return JMX.newMBeanProxy(beanServerConnection, statBeanName,
				MinetraStatisticsMonitoringMBean.class, true);
	}

	private FederationDriver resolveDriver(CommandContext context) {
		String federation = context.getOptionValue(OptionDeclaration.FEDERATION_OPTION);
		String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		return (FederationDriver) MinetraDriverFactory.getDriver(federation, nodeName);
	}

	private OutputStream openOutput(String output) throws IOException {
		OutputStream oStream;
		// Without a file option output goes to System.out; a named file is created if absent, and
		// FileOutputStream truncates any existing content.
		if (output != null) {
			File outputFile = new File(output);
			if (!outputFile.exists() && !outputFile.createNewFile()) {
				throw new RuntimeException("could not create file " + output); //$NON-NLS-1$
			}
			oStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		} else {
			oStream = System.out;
		}
		return oStream;
	}

	/**
	 * Daemon threads keep the scheduler from holding the JVM open after execute returns.
	 */
	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	}
}
