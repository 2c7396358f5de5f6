/*
 * Stacks components top to bottom in child order, each at its preferred height and the full inner
 * width, with no gap between them. Constraints passed when adding are ignored.
 */
package com.minetra.adminclient.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components of a container from top to bottom in the order they were added, each at
 * its preferred height and the full width of the container.
 */
public class StackLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = 0;
            int height = 0;
            for (Component c : parent.getComponents()) {
                Dimension d = c.getPreferredSize();
                width = Math.max(width, d.width);
                height += d.height;
            }
            // The preferred width is that of the widest child and the height is the sum of the
            // children's heights. For example, children 30 and 50 high with top and bottom insets
            // of 5 give 90.
            return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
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
            // The width comes from the container, not the children, so narrower children are
            // stretched. Children that do not fit are still placed, below the container's bottom
            // edge.
            int width = parent.getWidth() - insets.left - insets.right;
            int y = insets.top;
            for (Component c : parent.getComponents()) {
                int h = c.getPreferredSize().height;
                c.setBounds(insets.left, y, width, h);
                y += h;
            }
        }
    }
}
