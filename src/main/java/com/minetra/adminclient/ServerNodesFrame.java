/*
 * Shows a modal dialog that lists the federation's server nodes with an on/off status, host and
 * port, and lets the user refresh, add, update, remove, start, shut down and check them. Every
 * federation call goes through FederationAction4NodeServer, which borrows the superuser session,
 * runs one piece of work and then tears the session down. The shared nodes array is the table's
 * only data. refreshTableContents replaces it as a whole and always puts a synthetic "primary" row
 * at index 0, and the actions read it by selected row index. Controls are disabled around work and
 * re-enabled by the refresh, and re-enabling restarts the optional auto-refresh timer.
 */
package com.minetra.adminclient;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.EFileChooser;
import com.minetra.adminclient.dialogs.MinetraBasicFederationCheckerDialog;
import com.minetra.adminclient.dialogs.MinetraDialog;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.dialogs.MinetraServerNodeDialog;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.adminclient.services.MinetraSuperuserSessionServiceIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * ServerNodesFrame for managing server nodes in federation
 */
final class ServerNodesFrame extends JDialog {
	private static final long serialVersionUID = 4292102080045092563L;
	/**
	 * The column order here must match COLUMN_CLASSES and the switch in the table model's
	 * getValueAt; column 0 is also the one given the icon renderer.
	 */
	private static final String[] COLUMN_NAMES = new String[] {"Status", "Server Node Name", "Host", "Port"};
	/**
	 * Boolean for the status column lets the renderer see a Boolean value, and Number matches the
	 * int port returned for column 3.
	 */
	private static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {Boolean.class, String.class, String.class, Number.class};
	private final MinetraDriverIf driver;
	private final AdminUtils.URLInfo urlInfo;
	/**
	 * Runs after the dialog is disposed, whether by Escape, the Close button or the window's close
	 * box, and undoes the constructor's registration and any running timer.
	 */
	private final WindowListener listener = new WindowAdapter() {
		public void windowClosed(WindowEvent e) {
			stopAutoRefresh();
			DriverRegistry.unregisterDriverUser(driver, ServerNodesFrame.this);
		}
	};

	ServerNodesFrame(MinetraDriverIf driver) {
		// The owner is the main admin frame, while the dialog is later positioned relative to the
		// parent passed to showServerNodes.
		super(AdminMainFrame.getInstance(), "Server Nodes Management - " + driver.getFederationBootFileName());
		this.driver = driver;
		// The parsed URL may be null, and the refresh then shows the primary node with host "n/a"
		// and port 0.
		this.urlInfo = AdminUtils.parseURL(driver.getFederationBootFileName());
		// This pairs with unregisterDriverUser in the window listener, so each frame must end
		// either by being closed or through disposeFrameOnExit.
		DriverRegistry.registerDriverUser(driver, this);
		this.addWindowListener(this.listener);
		// Because the dialog is modal, setVisible(true) in showServerNodes blocks until the dialog
		// is closed.
		this.setModal(true);
	}

	/**
	 * Builds the UI, loads the first node list and then shows the dialog; the call returns only
	 * after the modal dialog is closed.
	 */
	void showServerNodes(Component parent) {
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final JComponent contentPane = (JComponent) this.getContentPane();
		// The close action's NAME value is the shared key that links the Escape keystroke in the
		// input map to the action in the action map.
		final Object key = this.closeAction.getValue(Action.NAME);
		final InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);

		final ActionMap actionMap = contentPane.getActionMap();
		actionMap.put(key, this.closeAction);
		this.setIconImage(MinetraResourceFactory.getImageXSmall());
		// The table must exist before createButtonbar runs, because that method ends with
		// enableTableAndButton, which touches nodesTable.
		this.nodesTable = this.createTable();
		JScrollPane scrollpane = new JScrollPane(this.nodesTable);
		contentPane.add(scrollpane, BorderLayout.CENTER);
		contentPane.add(this.createButtonbar(), BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(parent);
		// Loads the nodes before the dialog becomes visible; the refresh's performAction
		// re-enables the controls that createButtonbar left disabled.
		this.refreshTableContents();
		this.setVisible(true);
	}

	private JTable createTable() {
		final JTable table = new JTable(this.tableModel);
		table.setFocusable(false);
		// Replaces the checkbox look of the Boolean status column with an on or off icon and a
		// matching tooltip.
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable tab, Object value, boolean isSelected, boolean hasFocus, int row,
			        int column) {
				super.getTableCellRendererComponent(tab, value, isSelected, hasFocus, row, column);
				if (column == 0 && value instanceof Boolean) {
					boolean isOn = ((Boolean) value).booleanValue();
					if (isOn) {
						this.setIcon(MinetraResourceFactory.getImageIcon("on.png"));
						this.setToolTipText("On");
					} else {
						this.setIcon(MinetraResourceFactory.getImageIcon("off.png"));
						this.setToolTipText("Off");
					}
					this.setIconTextGap(0);
					// The text is cleared so only the icon shows in the status cell.
					this.setText(null);
					this.setHorizontalTextPosition(SwingConstants.LEFT);
				}
				return this;
			}
		});

		return table;
	}

	private JPanel createButtonbar() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JLabel autolabel = new JLabel("Auto refresh (seconds): ");
		panel.add(autolabel);
		this.autoSpinner = new JSpinner(this.spinnerModel);
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) this.autoSpinner.getEditor();
		JFormattedTextField autotext = editor.getTextField();
		autotext.setColumns(5);
		// Every spinner change restarts the timer with the new period, including the reset to 0
		// after a failed refresh; a value of 0 stops it.
		this.autoSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				int value = ServerNodesFrame.this.spinnerModel.getNumber().intValue();
				ServerNodesFrame.this.setAutoRefreshTime(value);
			}
		});

		panel.add(this.autoSpinner);

		this.refreshButton = new JButton(this.refreshAction);
		panel.add(this.refreshButton);
		// Pressing Enter in the dialog triggers Refresh, because it is the default button.
		this.getRootPane().setDefaultButton(this.refreshButton);
		this.addButton = new JButton(this.addAction);
		panel.add(this.addButton);
		this.updateButton = new JButton(this.updateAction);
		panel.add(this.updateButton);
		this.removeButton = new JButton(this.removeAction);
		panel.add(this.removeButton);
		this.startButton = new JButton(this.startAction);
		panel.add(this.startButton);
		this.shutdownButton = new JButton(this.shutdownAction);
		panel.add(this.shutdownButton);
		this.checkButton = new JButton(this.checkAction);
		panel.add(this.checkButton);
		this.closebutton = new JButton(this.closeAction);
		panel.add(this.closebutton);
		// The dialog starts with all controls disabled and no timer, and the first refresh turns
		// them on.
		this.enableTableAndButton(false);
		return panel;
	}

	/**
	 * Disabling also stops the timer, so no auto refresh fires during work. Enabling restarts the
	 * timer from the spinner's current value, so repeated calls with true still leave at most one
	 * timer.
	 */
	private void enableTableAndButton(boolean enabled) {
		if (!enabled) {
			this.stopAutoRefresh();
		} else {
			this.setAutoRefreshTime(this.spinnerModel.getNumber().intValue());
		}
		this.nodesTable.setEnabled(enabled);
		this.autoSpinner.setEnabled(enabled);
		this.refreshButton.setEnabled(enabled);
		this.addButton.setEnabled(enabled);
		this.updateButton.setEnabled(enabled);
		this.removeButton.setEnabled(enabled);
		this.startButton.setEnabled(enabled);
		this.shutdownButton.setEnabled(enabled);
		this.checkButton.setEnabled(enabled);
		this.closebutton.setEnabled(enabled);
	}


	/**
	 * Returns the absolute path of the chosen file, or null if the user cancels, in which case the
	 * start action does nothing.
	 */
	private String chooseBootstrapPath(final String nodeName) {
		// Create a file chooser
		final EFileChooser fileChooser = new EFileChooser("Choose a bootstrap file to start server node " + nodeName);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f) {
				// Directories stay visible so the user can navigate into them, and only files
				// ending in .bootstrap are offered for selection.
				return f.isDirectory() || (f.isFile() && f.getName().endsWith(".bootstrap"));
			}

			public String getDescription() {
				return "*.bootstrap";
			}
		});
		fileChooser.setFileFilter(fileChooser.getChoosableFileFilters()[1]);

		// if bootstrap file is selected, continue...
		if (fileChooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Runs performAction on the superuser session and, on every path, rolls back, disconnects and
	 * terminates that session as far as its state still requires. execute returns true only if
	 * performAction and any commit succeed. An MinetraCancellation yields false silently; any other
	 * Exception is shown to the user and also yields false.
	 */
	abstract class FederationAction4NodeServer {
		/**
		 * When true, execute opens a transaction before performAction and commits it afterwards if
		 * the session is still open.
		 */
		private final boolean transacted;
		/**
		 * Only a true value is pushed to the session; false leaves the session's mode as it is.
		 */
		private final boolean readOnly;

		FederationAction4NodeServer(boolean transacted, boolean readOnly) {
			this.transacted = transacted;
			this.readOnly = readOnly;
		}

		boolean execute() {
			// get the super user session
			final MinetraSuperuserSessionServiceIf service = (MinetraSuperuserSessionServiceIf) MinetraServiceFactory.getInstance().getService(
			        MinetraSuperuserSessionServiceIf.class);
			final MinetraSessionIf session = service.getSuperUserSession();

			try {
				if (this.readOnly) {
					session.setReadOnlyMode(this.readOnly);
				}

				if (this.transacted) {
					session.begin();
				}

				final MinetraFederationIf federation = session.getFederation();
				// performAction may throw MinetraCancellation to abandon the work without an error
				// dialog; the finally block still cleans up the session.
				this.performAction(federation);
				if (session.isOpen()) {
					session.commit();
				}
				// The finally block still runs after this return, so the session is torn down on
				// success too.
				return true;

			} catch (MinetraCancellation cancellation) {
				// nothing to do
			} catch (Exception ex) {
				MinetraMessageDialog.showException(ServerNodesFrame.this, ex);
			} finally {
				// cleanup
				if (session.isOpen()) {
					session.rollback();
				}
				if (session.isConnected()) {
					session.disconnect();
				}
				if (!session.isTerminated()) {
					session.terminate();
				}
			}
			return false;
		}

		abstract void performAction(MinetraFederationIf federation) throws Exception;

	}

	/**
	 * Wraps execute with UI handling: controls are disabled while the federation work runs, the
	 * table is reloaded afterwards, and the controls are turned back on in every case.
	 */
	abstract class FederationAction4NodeServerWithRefresh extends FederationAction4NodeServer {

		FederationAction4NodeServerWithRefresh(boolean transacted, boolean readOnly) {
			super(transacted, readOnly);
		}

		@Override
		boolean execute() {
			boolean result;
			try {
				ServerNodesFrame.this.enableTableAndButton(false);
				result = super.execute();
				// Runs whether execute returned true or false, so a partly applied removal or
				// shutdown still shows in the table.
				ServerNodesFrame.this.refreshTableContents();
			} finally {
				ServerNodesFrame.this.enableTableAndButton(true);
			}
			return result;
		}

	}

	private final Action refreshAction = new MinetraAction("Refresh") {
		protected void minetraActionPerformed(ActionEvent e) {
			ServerNodesFrame.this.refreshTableContents();
		}
	};

	private final Action addAction = new MinetraAction("Add", KeyEvent.VK_A) {
		protected void minetraActionPerformed(ActionEvent e) {
			// The node dialog does the creation itself, and only a true result triggers the
			// reload.
			if (MinetraServerNodeDialog.createServerNode(ServerNodesFrame.this, ServerNodesFrame.this.driver)) {
				// Disabling first stops the timer and locks the controls; the refresh's
				// performAction re-enables them.
				ServerNodesFrame.this.enableTableAndButton(false);
				ServerNodesFrame.this.refreshTableContents();
			}
		}
	};

	private final Action updateAction = new MinetraAction("Update", KeyEvent.VK_U) {
		protected void minetraActionPerformed(ActionEvent e) {
			final int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			// Exactly one row is required, because the dialog edits a single node's info.
			if (selectedRows.length != 1) {
				MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this, "Please select one row to proceed!");
				return;
			}
			if (MinetraServerNodeDialog.updateServerNode(ServerNodesFrame.this, ServerNodesFrame.this.nodes[selectedRows[0]].nodeInfo,
			        ServerNodesFrame.this.driver)) {
				ServerNodesFrame.this.enableTableAndButton(false);
				ServerNodesFrame.this.refreshTableContents();
			}
		}
	};

	private final Action removeAction = new MinetraAction("Remove", KeyEvent.VK_R) {
		protected void minetraActionPerformed(ActionEvent e) {
			final int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			if (selectedRows.length == 0) {
				MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this, "Please select at least one row to proceed!");
				return;
			}
			if (MinetraDialog.showConfirmation(ServerNodesFrame.this, "Are you sure you want to remove the node(s)?")) {
				// Transacted, so all removals commit together, or are rolled back together if one
				// of them throws.
				final FederationAction4NodeServer action = new FederationAction4NodeServerWithRefresh(true, false) {
					@Override
					void performAction(final MinetraFederationIf federation) throws Exception {
						final NodeServerInfoWithStatus[] tempNodes = ServerNodesFrame.this.nodes;
						// selectedRows was captured before the confirmation, but the array read
						// here is the one current when the work runs, so indices past its end are
						// skipped.
						for (int i: selectedRows) {
							if (i < tempNodes.length) {
								federation.removeNode(tempNodes[i].nodeInfo.getNodeName());
							}
						}
					}
				};
				action.execute();
			}
		}
	};

	private final Action startAction = new MinetraAction("Start") {
		protected void minetraActionPerformed(ActionEvent e) throws Exception {
			final int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			// Starting needs exactly one selected row whose node is currently shown as off;
			// anything else falls through to the error at the end.
			if (selectedRows.length == 1 && !ServerNodesFrame.this.nodes[selectedRows[0]].isAlive) {
				final MinetraNodeServerInfoIf nodeInfo = ServerNodesFrame.this.nodes[selectedRows[0]].nodeInfo;
				final InetAddress inetAddress = InetAddress.getByName(nodeInfo.getHost());
				// A node can be started from here only if its host resolves to one of this
				// machine's interface addresses, because the listening socket is bound locally.
				if (!MinetraInetAddress.onSameHost(inetAddress)) {
					MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this,
					        String.format("You must start server node %s on host %s!", nodeInfo.getNodeName(), nodeInfo.getHost()));
					return;
				}
				final String bootstrapPath = ServerNodesFrame.this.chooseBootstrapPath(nodeInfo.getNodeName());
				if (bootstrapPath != null) {
					// open the port of the node and listen to connections from user applications
					final ServerSocketFactory factory = ServerSocketFactory.getDefault();
					// A backlog of 0 lets the socket use the implementation's default queue
					// length. The socket is bound to the node's own address and port, so an
					// occupied port fails here before any driver is created.
					final ServerSocket socket = factory.createServerSocket(nodeInfo.getPort(), 0, inetAddress);

					// create a driver which is bound to the node
					final MinetraDriverIf nodeDriver;
					// If the driver cannot be created or initialised, the socket is closed before
					// the exception is rethrown, so the port does not stay bound.
					try {
						nodeDriver = MinetraDriverFactory.getDriver(bootstrapPath, nodeInfo.getNodeName());
						nodeDriver.init();
					} catch (Exception ex) {
						socket.close();
						throw ex;
					}
					// From here on, the socket is used by the node driver's listener thread, and
					// this frame does not close it.
					nodeDriver.startListenerThread(socket);
					ServerNodesFrame.this.enableTableAndButton(false);
					ServerNodesFrame.this.refreshTableContents();
				}
			} else {
				MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this, "Please select one off server node!");
			}

		}
	};

	private final Action shutdownAction = new MinetraAction("Shutdown") {
		protected void minetraActionPerformed(ActionEvent e) {
			final int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			if (selectedRows.length == 0) {
				MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this, "Please select at least one row to proceed!");
				return;
			}
			if (MinetraDialog.showConfirmation(ServerNodesFrame.this, "Are you sure you want to shutdown the node(s)?")) {
				// Not transacted, so each shutdown call takes effect on its own, and earlier ones
				// are not undone if a later one fails.
				final FederationAction4NodeServer action = new FederationAction4NodeServerWithRefresh(false, false) {
					@Override
					void performAction(final MinetraFederationIf federation) throws Exception {
						final NodeServerInfoWithStatus[] tempNodes = ServerNodesFrame.this.nodes;
						for (int i = 0; i < selectedRows.length; i++) {
							int selectedRow = selectedRows[i];
							// getSelectedRows returns ascending indices and the primary row is at
							// index 0. Selecting rows 0 and 2 therefore meets primary first, shows
							// the message and shuts down nothing, because the loop stops at the
							// first primary row.
							if ("primary".equals(tempNodes[selectedRow].nodeInfo.getNodeName())) {
								MinetraMessageDialog.showErrorMessage("You can only shutdown non-primary nodes here!");
								break;
							} else if (selectedRow < tempNodes.length && tempNodes[selectedRow].isAlive) {
								federation.shutdown(tempNodes[selectedRow].nodeInfo.getNodeName(), new String[0]);
							}
						}
					}
				};
				action.execute();
			}
		}
	};

	private final Action closeAction = new MinetraAction("Close", KeyEvent.VK_C) {
		protected void minetraActionPerformed(ActionEvent e) {
			dispose();
		}
	};

	private final Action checkAction = new MinetraAction("Check") {
		protected void minetraActionPerformed(ActionEvent e) throws Exception {
			// Check opens no federation session; it only gathers the names of the selected nodes,
			// primary included, and hands them to the checker dialog.
			final int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			if (selectedRows.length == 0) {
				MinetraMessageDialog.showErrorMessage(ServerNodesFrame.this, "Please select at least one row to proceed!");
				return;
			}
			final NodeServerInfoWithStatus[] tempNodes = ServerNodesFrame.this.nodes;
			final List<String> nodeNames = new ArrayList<String>();
			for (int i = 0; i < selectedRows.length; i++) {
				int selectedRow = selectedRows[i];
				final String nodeName = tempNodes[selectedRow].nodeInfo.getNodeName();
				nodeNames.add(nodeName);
			}
			MinetraBasicFederationCheckerDialog.showNodeChecker(ServerNodesFrame.this, nodeNames);

		}
	};

	/**
	 * Holds the seconds between auto refreshes, where 0 means off. The upper bound 2147483 keeps
	 * seconds * 1000 at 2,147,483,000, which is below Integer.MAX_VALUE, so the timer delay cannot
	 * overflow.
	 */
	private final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0, 2147483, 1);
	/**
	 * Starts empty, so the table shows zero rows until the first refresh. It is only ever replaced
	 * as a whole, so a local reference to it gives a stable snapshot.
	 */
	private NodeServerInfoWithStatus[] nodes = new NodeServerInfoWithStatus[0];
	/**
	 * Null whenever auto refresh is off; only setAutoRefreshTime creates it and only
	 * stopAutoRefresh clears it.
	 */
	private Timer refreshTimer;
	private final AbstractTableModel tableModel = new AbstractTableModel() {
		public int getRowCount() {
			return ServerNodesFrame.this.nodes.length;
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public Class<?> getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				// Rows index straight into nodes, so after a refresh row 0 is always the primary
				// entry.
				return ServerNodesFrame.this.nodes[row].isAlive;
			case 1:
				return ServerNodesFrame.this.nodes[row].nodeInfo.getNodeName();
			case 2:
				return ServerNodesFrame.this.nodes[row].nodeInfo.getHost();
			case 3:
				return ServerNodesFrame.this.nodes[row].nodeInfo.getPort();
			}
			return null;
		}
	};
	private JSpinner autoSpinner;
	private JButton refreshButton;
	private JButton addButton;
	private JButton updateButton;
	private JButton removeButton;
	private JButton startButton;
	private JButton shutdownButton;
	private JButton checkButton;
	private JTable nodesTable;
	private JButton closebutton;

	/**
	 * Refresh the table contents by first retrieving the status and info of
	 * all attached nodes and then building a list of NodeServerInfoWithStatus.
	 */
	private void refreshTableContents() {
		// The outer finally restores the normal cursor even if the session work fails.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			final FederationAction4NodeServer action = new FederationAction4NodeServer(true, false) {
				@Override
				void performAction(final MinetraFederationIf federation) throws Exception {
					try {
						// retrieve specific info for all attached nodes and the status of each node
						final List<MinetraNodeServerInfoIf> nodeList = federation.getAllNodeServerInfo();
						final int count = nodeList.size();
						// One extra slot holds the primary node. With 3 attached nodes the array
						// has 4 entries, and the attached ones sit at indices 1 to 3.
						final NodeServerInfoWithStatus[] tempNodes = new NodeServerInfoWithStatus[count + 1];

						NodeServerInfoWithStatus nodeserver;
						// The primary entry is always reported alive, since its status is not
						// queried; its host and port come from the parsed boot URL when parsing
						// succeeded.
						if (ServerNodesFrame.this.urlInfo != null) {
							nodeserver = new NodeServerInfoWithStatus(true, new MinetraNodeServerInfoIf() {
								public String getNodeName() {
									return "primary";
								}

								public String getHost() {
									return ServerNodesFrame.this.urlInfo.getHost();
								}

								public int getPort() {
									return ServerNodesFrame.this.urlInfo.getPort();
								}

								public String getLogPath() {
									return null;
								}
							});
						} else {
							nodeserver = new NodeServerInfoWithStatus(true, new MinetraNodeServerInfoIf() {
								public String getNodeName() {
									return "primary";
								}

								public String getHost() {
									return "n/a";
								}

								public int getPort() {
									return 0;
								}

								public String getLogPath() {
									return null;
								}
							});
						}
						tempNodes[0] = nodeserver; // the first is always the
						// primary
						for (int i = 0; i < count; i++) {
							final MinetraNodeServerInfoIf nodeInfo = nodeList.get(i);
							final boolean isAlive = federation.isNodeAlive(nodeInfo.getNodeName());
							tempNodes[i + 1] = new NodeServerInfoWithStatus(isAlive, nodeInfo);
						}
						// The array is swapped in only after every status has been fetched, so a
						// failure part-way through leaves the previous rows on screen.
						ServerNodesFrame.this.nodes = tempNodes;
						ServerNodesFrame.this.tableModel.fireTableDataChanged();
					} catch (Exception ex) {
						// Setting the spinner to 0 fires its change listener, which stops the
						// timer, so a failing refresh does not keep repeating.
						ServerNodesFrame.this.spinnerModel.setValue(Integer.valueOf(0));
						throw ex;
					} finally {
						// Re-enabling here restarts the timer from the spinner, which is 0 after a
						// failure, and unlocks the controls that actions disabled before calling
						// the refresh.
						ServerNodesFrame.this.enableTableAndButton(true);
					}
				}

			};
			// The selection is remembered by node name rather than row index, because the reload
			// may add, remove or move rows.
			int[] selectedRows = ServerNodesFrame.this.nodesTable.getSelectedRows();
			final NodeServerInfoWithStatus[] tempNodes = ServerNodesFrame.this.nodes;
			final Collection<String> selectedNodes = new HashSet<String>();
			for (int i = 0; i < selectedRows.length; i++) {
				int selectedRow = selectedRows[i];
				final String nodeName = tempNodes[selectedRow].nodeInfo.getNodeName();
				selectedNodes.add(nodeName);
			}
			// Clearing before the reload means the reselection below starts with no rows selected.
			this.nodesTable.clearSelection();
			action.execute();
			// For example, if "n2" was selected at row 2 and now sits at row 1, row 1 is
			// reselected; names that are no longer present are dropped.
			for (int rowIndex = 0; rowIndex < ServerNodesFrame.this.nodes.length; rowIndex++) {
				if (selectedNodes.contains(ServerNodesFrame.this.nodes[rowIndex].nodeInfo.getNodeName())) {
					this.nodesTable.addRowSelectionInterval(rowIndex, rowIndex);
				}
			}
		} finally {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private void stopAutoRefresh() {
		if (this.refreshTimer != null) {
			this.refreshTimer.stop();
			this.refreshTimer = null;
		}
	}

	private void setAutoRefreshTime(int seconds) {
		// Any old timer is stopped first, so at most one timer fires refreshAction.
		this.stopAutoRefresh();
		if (seconds != 0) {
			// start a new autorefresh timer.
			this.refreshTimer = new Timer(seconds * 1000, this.refreshAction);
			// The Swing Timer fires refreshAction on the event dispatch thread, repeating every
			// period until it is stopped.
			this.refreshTimer.start();
		}
	}

	/**
	 * The listener is removed before dispose so Swing does not call windowClosed, and it is then
	 * called directly, so the cleanup runs once; the null event is never read.
	 */
	void disposeFrameOnExit() {
		this.removeWindowListener(this.listener);
		this.dispose();
		this.listener.windowClosed(null);
	}

	/**
	 * Pairs a node's info with the alive flag fetched during the same refresh, and neither field
	 * changes after construction.
	 */
	private static final class NodeServerInfoWithStatus {
		private final boolean isAlive;
		private final MinetraNodeServerInfoIf nodeInfo;

		NodeServerInfoWithStatus(boolean status, MinetraNodeServerInfoIf nodeInfo) {
			this.isAlive = status;
			this.nodeInfo = nodeInfo;
		}
	}

}
