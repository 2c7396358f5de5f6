/*
 * Loads image icons by name from the class's own package and gives null when the image is not
 * found there.
 */
package com.minetra.adminclient.resources;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The images of the admin client, loaded from this package; an image that is not there gives
 * null (no icon).
 */
public final class MinetraResourceFactory {

    private MinetraResourceFactory() {
    }

    public static ImageIcon getImageIcon(String name) {
        // A relative name is resolved in this class's package, so "xquery16.png" means the file
        // beside this class.
        URL url = MinetraResourceFactory.class.getResource(name);
        // Gives null rather than an icon with no image when the resource is absent.
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * The small application image, for window icons.
     */
    public static Image getImageXSmall() {
        ImageIcon icon = getImageIcon("minetra16.png");
        return icon == null ? null : icon.getImage();
    }
}
