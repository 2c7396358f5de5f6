/*
 * Two-column form layout: components at even indexes are labels and those at odd indexes are their
 * fields, one pair a row. The label column is as wide as the widest label, and each row is as tall
 * as the taller of its pair. The fields share one width that fills the rest of the container.
 * Constraints passed when adding are ignored, because placement goes by index only.
 */
package com.minetra.adminclient.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a form in two columns, in the order they were added: a label, then
 * its field, one pair a row. The labels keep their preferred width; the fields take the rest of
 * the width.
 */
public class FormLayout implements LayoutManager {

    /**
     * Gap between the columns, below each row and at the right edge. The preferred height counts
     * it after every row, the last one included.
     */
    private static final int GAP = 5;

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    private int labelWidth(Container parent) {
        int width = 0;
        // Steps by two, so only the label slots are measured.
        for (int i = 0; i < parent.getComponentCount(); i += 2) {
            width = Math.max(width, parent.getComponent(i).getPreferredSize().width);
        }
        return width;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int fieldWidth = 0;
            int height = 0;
            int n = parent.getComponentCount();
            for (int i = 0; i < n; i += 2) {
                int rowHeight = parent.getComponent(i).getPreferredSize().height;
                // With an odd component count, the last label has no field, but its row still
                // counts.
                if (i + 1 < n) {
                    Dimension field = parent.getComponent(i + 1).getPreferredSize();
                    fieldWidth = Math.max(fieldWidth, field.width);
                    rowHeight = Math.max(rowHeight, field.height);
                }
                height += rowHeight + GAP;
            }
            // Example: with zero insets, labels 60 and 80 wide and fields 200 and 150 wide, the
            // width is 80 + 5 + 200 + 5 = 290. Two rows 20 high give a height of 2 × (20 + 5) =
            // 50.
            return new Dimension(insets.left + labelWidth(parent) + GAP + fieldWidth + insets.right + GAP,
                    insets.top + height + insets.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int labelWidth = labelWidth(parent);
            int fieldX = insets.left + labelWidth + GAP;
            // Fields stretch to whatever width the container has. A container too narrow clamps
            // the field width at 0 rather than letting it go negative.
            int fieldWidth = Math.max(0, parent.getWidth() - fieldX - insets.right - GAP);
            int y = insets.top;
            int n = parent.getComponentCount();
            for (int i = 0; i < n; i += 2) {
                Component label = parent.getComponent(i);
                int rowHeight = label.getPreferredSize().height;
                Component field = i + 1 < n ? parent.getComponent(i + 1) : null;
                if (field != null) {
                    rowHeight = Math.max(rowHeight, field.getPreferredSize().height);
                    field.setBounds(fieldX, y, fieldWidth, rowHeight);
                }
                label.setBounds(insets.left, y, labelWidth, rowHeight);
                y += rowHeight + GAP;
            }
        }
    }
}
