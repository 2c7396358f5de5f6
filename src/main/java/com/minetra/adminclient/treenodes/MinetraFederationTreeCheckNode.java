/*
 * Builds a checkbox tree of a federation's databases. The constructor only wraps the federation in
 * a user object; constructTree must then be called to fill in children, and it walks the database
 * names, building and recursively constructing one database check node per name.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * An {@link MinetraTreeCheckNode} for a federation.
 *
 */
public class MinetraFederationTreeCheckNode extends MinetraTreeCheckNode {

    public MinetraFederationTreeCheckNode(MinetraFederationIf federation) {
        super(new MinetraFederationTreeUserObject(federation), true, false);
    }

    /**
     * Recursively adds all children to this node.
     */
    public void constructTree() {
        // This cast holds because the constructor always stores a MinetraFederationTreeUserObject.
        MinetraFederationIf f = ((MinetraFederationTreeUserObject) getUserObject()).federation;
        IterableIterator<String> databaseNames = f.getDatabaseNames();
        while (databaseNames.hasNext()) {
            String dbName = databaseNames.next();
            MinetraDatabaseIf db = f.getDatabase(dbName);
            MinetraDatabaseTreeCheckNode dbNode = new MinetraDatabaseTreeCheckNode(db);
            // Each database subtree is filled in before being attached here.
            dbNode.constructTree();
            add(dbNode);
        }
    }

    public boolean isSelected() {
        // The federation node reports itself unselected whatever its children hold.
        return false;
    }

    static class MinetraFederationTreeUserObject implements MinetraTreeUserObjectIf {

        private final MinetraFederationIf federation;

        MinetraFederationTreeUserObject(MinetraFederationIf federation) {
            this.federation = federation;
        }

        public String getName() {
            return "federation";
        }

        public boolean isDetachable() {
            return false;
        }
    }
}
