/*
 * Lets the user edit two admin client settings: the maximum number of library children shown in
 * the tree and the idle query-results timeout in minutes. buildFieldsPanel fills the fields from
 * the stored property and the results panel service. fieldsAreValid requires both to be positive
 * integers. performAction writes the first back to admin properties and passes the second to the
 * service.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.adminclient.services.MinetraResultsPanelManagementServiceIf;
import com.minetra.adminclient.services.MinetraServiceFactory;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class MinetraOptionsDialog extends MinetraDialog {

    /**
     * Private, so the dialog is only opened through showOptionsDialog.
     */
    @SuppressWarnings("serial")
    private MinetraOptionsDialog() {
        super("Admin client options");
    }
    
    public static void showOptionsDialog() {
        new MinetraOptionsDialog().execute();
    }

    @Override
    protected JPanel buildFieldsPanel() {
        JPanel panel = new JPanel(new FormLayout());

        JLabel lcShownLabel = new JLabel("Library children shown:");
        lcShownLabel.setToolTipText("Maximum number of children of a library to show at once in the tree");
        panel.add(lcShownLabel);
        String lcShown = AdminProperties.getProperty("com.minetra.adminclient.lcShown");
        lcShownField = new JTextField(lcShown, 5);
        panel.add(lcShownField);
        
        JLabel queryResultsTimeoutLabel = new JLabel("Idle query results timeout:");
        queryResultsTimeoutLabel.setToolTipText("The timeout of the query results in minutes, after which the results tree will be disabled");
        panel.add(queryResultsTimeoutLabel);
        final MinetraResultsPanelManagementServiceIf resultsPanelManagementService = (MinetraResultsPanelManagementServiceIf) MinetraServiceFactory
                .getInstance().getService(MinetraResultsPanelManagementServiceIf.class);
        // The current timeout comes from the live results-panel service, not from admin
        // properties.
        String queryResultsTimeout = String.valueOf(resultsPanelManagementService.getTimeout());
        queryResultsTimeoutField = new JTextField(queryResultsTimeout, 5);
        panel.add(queryResultsTimeoutField);

        return panel;
    }

    @Override
    protected boolean fieldsAreValid() {
        // Within each field the integer check runs first, so positivity is only tested on numeric
        // text; the two fields are evaluated separately, so both can report errors in one pass.
        boolean libChildrenIsInteger = checkFieldIsInteger(lcShownField, "Library children shown must be an integer")
                && checkFieldIsPositiveNumeral(lcShownField, "Library children shown must be postive");
        boolean queryResultTimeoutIsInteger = checkFieldIsInteger(queryResultsTimeoutField, "Query results timeout must be an integer")
                && checkFieldIsPositiveNumeral(queryResultsTimeoutField, "Query results timeout must be postive");
        return libChildrenIsInteger && queryResultTimeoutIsInteger;
    }

    @Override
    protected boolean performAction() throws Exception {
        String lcShownText = lcShownField.getText();
        // Integer.parseInt throws NumberFormatException on non-integer text, which fieldsAreValid
        // rejects.
        int lcShown = Integer.parseInt(lcShownText);
        AdminProperties.setProperty("com.minetra.adminclient.lcShown", lcShown);
        
        String queryResultsTimeoutText = queryResultsTimeoutField.getText();
        int queryResultsTimeout = Integer.parseInt(queryResultsTimeoutText);
        final MinetraResultsPanelManagementServiceIf resultsPanelManagementService = (MinetraResultsPanelManagementServiceIf) MinetraServiceFactory
                .getInstance().getService(MinetraResultsPanelManagementServiceIf.class);
        // The timeout is applied to the shared service instance rather than stored in admin
        // properties.
        resultsPanelManagementService.setTimeout(queryResultsTimeout);
        
        return true;
    }
    
    /**
     * Assigned in buildFieldsPanel and read by validation and performAction, so the panel must be
     * built before either runs.
     */
    private JTextField lcShownField;
    private JTextField queryResultsTimeoutField;
}
