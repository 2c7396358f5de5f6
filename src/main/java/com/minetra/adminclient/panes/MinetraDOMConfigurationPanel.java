/*
 * Builds a form of check boxes that edit a live DOMConfiguration. It keeps only Boolean parameters
 * that can be set both true and false, sorts them by name, and pairs each with a label in a
 * FormLayout. Each box writes its new state straight back to the configuration when toggled, so
 * there is no separate apply step.
 */
package com.minetra.adminclient.panes;

import com.minetra.adminclient.layouts.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMStringList;

/**
 * A panel that edits the boolean parameters of a DOM configuration: one check box per parameter
 * the configuration can switch, set to its current value. Toggling a box sets the parameter.
 */
public final class MinetraDOMConfigurationPanel {

    private MinetraDOMConfigurationPanel() {
    }

    /**
     * Builds the panel for the configuration of a DOM builder (LSParser).
     */
    public static JPanel getBuilderPanel(final DOMConfiguration config) {
        JPanel panel = new JPanel(new FormLayout());
        List<String> names = new ArrayList<String>();
        DOMStringList parameterNames = config.getParameterNames();
        for (int i = 0; i < parameterNames.getLength(); i++) {
            String name = parameterNames.item(i);
            Object value = config.getParameter(name);
            // only the switches: parameters whose value is a Boolean that may be set either way
            if (value instanceof Boolean && config.canSetParameter(name, Boolean.TRUE)
                    && config.canSetParameter(name, Boolean.FALSE)) {
                names.add(name);
            }
        }
        // Sorted so the rows appear in alphabetical order whatever order the implementation lists
        // its parameters in.
        Collections.sort(names);
        for (final String name : names) {
            final JCheckBox box = new JCheckBox();
            // The value is read again rather than kept from the scan. The scan has already made
            // sure it is a Boolean, so the cast holds.
            box.setSelected(((Boolean) config.getParameter(name)).booleanValue());
            box.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The parameter is set immediately on each click, not when an enclosing dialog
                    // is confirmed.
                    config.setParameter(name, Boolean.valueOf(box.isSelected()));
                }
            });
            panel.add(new JLabel(name + ":"));
            panel.add(box);
        }
        return panel;
    }
}
