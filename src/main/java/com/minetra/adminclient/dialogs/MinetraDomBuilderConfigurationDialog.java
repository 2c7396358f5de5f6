package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.panes.MinetraDOMConfigurationPanel;

import javax.swing.JPanel;

import org.w3c.dom.ls.LSParser;

/**
 * Edit the configuration of the given LSParser.
 */
public class MinetraDomBuilderConfigurationDialog extends MinetraDialog {

    private LSParser parser;

    /**
     * Creates an instance of the <code>MinetraDomBuilderConfigurationDialog</code> dialog with a given LSParser.
     *
     * @param builder DOM Builder
     */
    public MinetraDomBuilderConfigurationDialog(LSParser builder) {
        super("Configure DOM Builder");
        this.parser = builder;
    }

    @Override protected JPanel buildFieldsPanel() {
        // The panel receives the parser's own DOMConfiguration, so the parser must be non-null
        // when the fields are built.
        return MinetraDOMConfigurationPanel.getBuilderPanel(parser.getDomConfig());
    }
}
