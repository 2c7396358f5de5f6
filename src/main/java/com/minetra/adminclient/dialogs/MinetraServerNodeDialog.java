/*
 * Dialog with node-name, host and port fields for adding or updating a server node in a
 * federation. The two static factories each build an anonymous subclass whose performAction runs a
 * FederationAction, which obtains the superuser session, begins a transaction, calls addNode or
 * updateNode on the federation with the trimmed field values, commits, and always releases the
 * session. For updates, setFieldValues must be called before execute() so that setFields can
 * prefill the fields from the stored node info. fieldsAreValid requires all three fields to be
 * filled and the port to be an integer from 1 to 65535.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.adminclient.services.MinetraSuperuserSessionServiceIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for creating and updating a server node in the federation
 */
public abstract class MinetraServerNodeDialog extends MinetraDialog {

  private JTextField nodeNameField;
  private JTextField hostField;
  private JTextField portField;
  /**
   * Node being edited; stays null for the add dialog, in which case setFields leaves the fields
   * empty and the name editable.
   */
  private MinetraNodeServerInfoIf nodeInfo;

  /**
   * Shows a 'add server node' dialog.
   * @param component the owner of this dialog
   * @param driver The driver whose federation is named in the title
   * @return true if the dialog was accepted, false if canceled.
   */
  public static boolean createServerNode(final JDialog component, final MinetraDriverIf driver) {
    String title = "Add server node in federation " + driver.getFederationBootFileName();
    MinetraServerNodeDialog dialog = new MinetraServerNodeDialog(component, title) {
      @Override
      protected boolean performAction() throws Exception {
        FederationAction action = new FederationAction(true, false) {
          @Override
          void performAction(final MinetraFederationIf federation) throws Exception {
            // A port that fails to parse throws NumberFormatException, which
            // FederationAction.execute catches and shows as an error.
            federation.addNode(getNodeNameField().getText().trim(), getHostField().getText().trim(), Integer.parseInt(getPortField().getText().trim()), null);
          }
        };
        return action.execute();
      }
    };
    // Only a result of 0 counts as accepted; any other value is treated as canceled.
    return dialog.execute() == 0;
  }

  /**
   * Shows an 'update server node' dialog.
   * @param component Parent component.
   * @param nodeInfo Server node info
   * @param driver The driver whose federation is named in the title
   * @return true if the dialog was accepted, false if canceled.
   */
  public static boolean updateServerNode(final JDialog component, final MinetraNodeServerInfoIf nodeInfo, final MinetraDriverIf driver) {
    String title = String.format("Update server node %s in federation %s", nodeInfo.getNodeName(),
        driver.getFederationBootFileName());
    MinetraServerNodeDialog dialog = new MinetraServerNodeDialog(component, title) {
      @Override
      protected boolean performAction() throws Exception {
        FederationAction action = new FederationAction(true, false) {
          @Override
          void performAction(final MinetraFederationIf federation) throws Exception {
            // The node name cannot be edited in this dialog, so updateNode receives the same name
            // the node was loaded with.
            federation.updateNode(getNodeNameField().getText().trim(), getHostField().getText().trim(), Integer.parseInt(getPortField().getText().trim()), null);
          }
        };
        return action.execute();
      }
    };
    // Stores the node info so that setFields can copy it into the fields.
    dialog.setFieldValues(nodeInfo);
    return dialog.execute() == 0;
  }

  protected JTextField getNodeNameField() {
    return nodeNameField;
  }

  protected JTextField getHostField() {
    return hostField;
  }

  protected JTextField getPortField() {
    return portField;
  }

  private MinetraServerNodeDialog(final JDialog component, final String title) {
    super(component, title);
  }

  @Override
  protected JPanel buildFieldsPanel() {
    JPanel fieldsPanel = new JPanel();
    setGridPanel(fieldsPanel);

    nodeNameField = new JTextField();
    hostField = new JTextField();
    portField = new JTextField();

    setPreferredWidthOf(nodeNameField, 200);
    setPreferredWidthOf(hostField, 200);
    setPreferredWidthOf(portField, 200);

    addToGrid(true, new JLabel("Node name:"));
    addToGrid(false, nodeNameField);
    addToGrid(true, new JLabel("Host:"));
    addToGrid(false, hostField);
    addToGrid(true, new JLabel("Port:"));
    addToGrid(false, portField);

    return fieldsPanel;
  }

  void setFieldValues(final MinetraNodeServerInfoIf info) {
    nodeInfo = info;
  }

  @Override
  protected void setFields() {
    if (nodeInfo != null) {
      nodeNameField.setText(nodeInfo.getNodeName());
      hostField.setText(nodeInfo.getHost());
      portField.setText(String.valueOf(nodeInfo.getPort()));
      // Locking the name keeps an update from being sent under a different node name.
      nodeNameField.setEditable(false);
    }
  }

  @Override
  protected boolean fieldsAreValid() {
    // The && chain stops at the first failing check, so only that field's message is reported.
    return super.fieldsAreValid() && checkFieldNotEmpty(nodeNameField, "Node name should be filled in!") && 
           checkFieldNotEmpty(hostField, "Host should be filled in!") && 
           checkFieldNotEmpty(portField, "Port should be filled in!") && 
           checkPort(portField);
  }

  private boolean checkPort(final JTextField textField) {
    int port;
    try {
      port = Integer.parseInt(textField.getText().trim());
    } catch (NumberFormatException e) {
      port = -1;
    }
    // 0x10000 is 65536, so valid ports are 1 to 65535; for example "8080" passes, while "0",
    // "70000" or "abc" (parsed as -1) fall through to checkField with false and the range message.
    return port > 0 && port < 0x10000 ? true 
                        : checkField(textField, false, 
                                           "Port should be a positive integer in range 1~65535");
  }

  /**
   * Wraps one federation operation in a superuser session, giving the operation a transaction and
   * cleanup; subclasses supply only performAction.
   */
  abstract class FederationAction {
    private final boolean transacted;
    private final boolean readOnly;

    FederationAction(final boolean transacted, final boolean readOnly) {
      this.transacted = transacted;
      this.readOnly = readOnly;
    }

    boolean execute() {

      final MinetraSuperuserSessionServiceIf service = 
                  (MinetraSuperuserSessionServiceIf) MinetraServiceFactory.getInstance().
                  getService(MinetraSuperuserSessionServiceIf.class);

      MinetraSessionIf session = service.getSuperUserSession();

      try {
        if (readOnly) {
          // Read-only mode is only switched on, never explicitly off; both callers pass false.
          session.setReadOnlyMode(readOnly);
        }

        if (transacted) {
          session.begin();
        }

        final MinetraFederationIf federation = session.getFederation();

        performAction(federation);

        // Commits only while the session is still open, so a session that performAction closed is
        // not committed.
        if (session.isOpen()) {
          session.commit();
        }
      } catch (Exception ex) {
        MinetraMessageDialog.showException(MinetraServerNodeDialog.this, ex);
        // Returning false tells the dialog's performAction that the operation failed.
        return false;
      } finally {
        // Runs on success and on failure: a still-open transaction is rolled back, then the
        // session is disconnected and terminated, each only if still needed.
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

      return true;
    }

    abstract void performAction(MinetraFederationIf federation) throws Exception;
  }
}
