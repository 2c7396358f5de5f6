package com.minetra.adminclient.services;

import javax.swing.JComponent;

/**
 * Represents the interface to manage a progress bar.
 * 
 * <p>
 * Responsibilities:
 * <ul>
 * <li>starts a progress bar</li>
 * <li>stops a progress bar</li>
 * </ul>
 * </p>
 */
public interface MinetraProgressBarServiceIf extends MinetraServiceIf {

    /**
     * Starts the progress bar.
     */
    void start();

    /**
     * Stops the progress bar.
     */
    void stop();

    /**
     * Returns the progress bar component.
     * 
     * @return progress bar component
     */
    JComponent getProgressBar();
}
