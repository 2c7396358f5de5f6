/*
 * Builds a checkable tree for one database. The node wraps the database in a non-detachable user
 * object. constructTree adds a root library node and passes it each usable detachable root segment
 * that has a library path. The database node itself reports itself as never selected and shows
 * database icons.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;

import javax.swing.ImageIcon;

public class MinetraDatabaseTreeCheckNode extends MinetraTreeCheckNode {

    static class MinetraDatabaseTreeUserObject implements MinetraTreeUserObjectIf {

        private final MinetraDatabaseIf database;

        private final String name;

        MinetraDatabaseTreeUserObject(MinetraDatabaseIf database) {
            this.database = database;
            // The name is read once here, so getName returns the name as it was when the node was
            // built.
            this.name = database.getName();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isDetachable() {
            return false;
        }

    }

    public MinetraDatabaseTreeCheckNode(MinetraDatabaseIf database) {
        super(new MinetraDatabaseTreeUserObject(database), true, false);
    }

    /**
     * Constructs the tree of detachable root segments below a root library node.
     */
    public void constructTree() {
        final MinetraSegmentTreeCheckNode rootLibNode = new MinetraSegmentTreeCheckNode("root-library");
        add(rootLibNode);
        // The cast holds because the constructor installs this user object type.
        MinetraDatabaseIf database = ((MinetraDatabaseTreeUserObject) getUserObject()).database;
        for (MinetraSegmentIf segment : database.getSegments()) {
            if (segment.isUsable() && MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT == segment.getUsage()
                    && segment.getLibraryPath() != null) {
                // For example, a library path of "a/b/c" gives ["a", "b", "c"], and the recursion
                // starts at element 0.
                String[] pathElements = segment.getLibraryPath().split("/");
                rootLibNode.constructTree(segment, pathElements, 0);
            }
        }
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public ImageIcon getIcon() {
        return MinetraResourceFactory.getImageIcon("database16.png");
    }

    @Override
    public ImageIcon getExpandedIcon() {
        return MinetraResourceFactory.getImageIcon("expandeddatabase.png");
    }

}
