/*
 * Wraps one Swing progress bar behind the progress bar service interface. init builds the bar with
 * range 0 to 100 and value 0, start and stop switch indeterminate mode on and off, and dispose
 * drops the bar, so init must run before the other calls.
 */
package com.minetra.adminclient.services;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

public class MinetraProgressBarService extends MinetraService implements MinetraProgressBarServiceIf {
    private JProgressBar progressBar;

    MinetraProgressBarService() {

    }

    @Override
    public void init() {
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(false);
        progressBar.setBorderPainted(false);
        progressBar.setValue(0);

    }

    @Override
    public void start() {
        progressBar.setIndeterminate(true);
    }

    @Override
    public void stop() {
        progressBar.setIndeterminate(false);
    }

    @Override
    public JComponent getProgressBar() {
        return progressBar;
    }

    @Override
    public ServiceMultiplicity getServiceMultiplicity() {
        // Multiton, so each factory request creates a separate service with its own bar.
        return ServiceMultiplicity.Multiton;
    }

    @Override
    public void dispose() {
        progressBar = null;
    }

}
