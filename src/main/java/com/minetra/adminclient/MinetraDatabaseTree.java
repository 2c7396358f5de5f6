/*
 * Builds a lazily filled Swing tree. The root reads the database names through a superuser
 * MinetraFederationAction. Each database node logs in through two dialogs and keeps that session
 * with a transaction open, and the library and user nodes below it are made from that session. The
 * will-expand listener calls loadChildren, and it turns a cancellation or a failure into a veto,
 * so the node stays collapsed. Database nodes own their sessions, which must end before the nodes
 * are discarded; setFederation and the root's loadChildren end them first.
 */
package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraAttachLibraryDialog;
import com.minetra.adminclient.dialogs.MinetraBaseCleanDialog;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.dialogs.MinetraTextInputDialog;
import com.minetra.adminclient.dialogs.MinetraUnusableLibrariesIndexesDialog;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.adminclient.treenodes.MinetraAdminUserTreeNode;
import com.minetra.adminclient.treenodes.MinetraExtendedTreeNode;
import com.minetra.adminclient.treenodes.MinetraLibraryTreeNode;
import com.minetra.adminclient.treenodes.MinetraUserTreeNode;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The federation tree of the main window: the federation the admin client is connected to, its
 * databases below it (read as superuser when the federation is expanded), and below a database
 * (read in a session of a user of that database, asked for when the database is first expanded)
 * its root library with the libraries and documents in it, and its users. A node's children are
 * read each time it is expanded; right-clicking a node opens its popup menu.
 */
public class MinetraDatabaseTree extends JTree {
    private static final long serialVersionUID = 1L;

    /**
     * Root node of the model; its user object is the label that is shown.
     */
    private final FederationTreeNode root = new FederationTreeNode();
    /**
     * True once the databases of the root have been read; from then on, expanding the root no
     * longer rereads them, and only refresh does.
     */
    private boolean loaded;

    public MinetraDatabaseTree() {
        // asksAllowsChildren is true, so a node shows as expandable by its allowsChildren flag
        // rather than by having children, which lets nodes not yet read be expanded.
        setModel(new DefaultTreeModel(root, true));
        setShowsRootHandles(true);
        setCellRenderer(new DefaultTreeCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                // Every node in this tree is a MinetraExtendedTreeNode, so the cast holds; the
                // default icon stays when the resources have no icon of that name.
                MinetraExtendedTreeNode node = (MinetraExtendedTreeNode) value;
                setText(node.getName());
                ImageIcon icon = MinetraResourceFactory.getImageIcon(node.getIconName());
                if (icon != null) {
                    setIcon(icon);
                }
                return this;
            }
        });
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                MinetraExtendedTreeNode node = (MinetraExtendedTreeNode) event.getPath().getLastPathComponent();
                try {
                    // The root is read only on its first expansion; every other node rereads its
                    // children each time it is expanded.
                    if (node != root || !loaded) {
                        node.loadChildren();
                    }
                } catch (MinetraCancellation cancellation) {
                    throw new ExpandVetoException(event);
                } catch (RuntimeException e) {
                    MinetraMessageDialog.showException(e);
                    throw new ExpandVetoException(event);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        addMouseListener(new MinetraMouseListener() {
            @Override
            public void popupRequested(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    setSelectionPath(path);
                    MinetraExtendedTreeNode node = (MinetraExtendedTreeNode) path.getLastPathComponent();
                    // The session is looked up first, which may ask for a login when the node is
                    // inside a database not opened yet; outside a database the session is null and
                    // the node builds its menu without one.
                    JPopupMenu popupMenu = node.getPopupMenu(getSession(node));
                    // An empty menu is not shown, so right-clicking a node with no items does
                    // nothing visible.
                    if (popupMenu.getComponentCount() > 0) {
                        popupMenu.show(MinetraDatabaseTree.this, e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                // Only a left-button double-click on a node triggers the node's double-click
                // action.
                if (path != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    ((MinetraExtendedTreeNode) path.getLastPathComponent()).performDoubleClick();
                }
            }
        });
    }

    /**
     * Shows the federation with the given bootstrap (or none, when null), its databases not read
     * yet.
     */
    public void setFederation(String bootstrapPath) {
        // Sessions are ended before the database nodes that hold them are removed, since a removed
        // node's session could no longer be reached.
        endSessions();
        root.removeAllChildren();
        loaded = false;
        // Without a bootstrap the root cannot be expanded. With one it can, and because loaded is
        // reset, the databases are read on its first expansion.
        if (bootstrapPath == null) {
            root.setUserObject("Not connected");
            root.setAllowsChildren(false);
        } else {
            root.setUserObject("Federation " + bootstrapPath);
            root.setAllowsChildren(true);
        }
        ((DefaultTreeModel) getModel()).nodeStructureChanged(root);
        // JTree marks a changed root that may have children as expanded without telling the
        // expand listener; collapsed, its first expansion reads the databases.
        collapseRow(0);
    }

    /**
     * Reads the databases of the federation again.
     */
    public void refresh() {
        // Does nothing while not connected; otherwise it rereads the databases, which ends their
        // sessions, and expands the root to show them.
        if (root.getAllowsChildren()) {
            root.loadChildren();
            expandRow(0);
        }
    }

    /**
     * Shows the database of the session with the session's user: the database's libraries and
     * users are read, and what its nodes do is done, in that session (in a transaction it begins).
     */
    public void useSession(MinetraSessionIf session) {
        // A transaction is begun at once, so the stored session has one open, which commit later
        // commits and reopens.
        session.begin();
        String name = session.getDatabase().getName();
        // The database node is found by comparing its name with the name of the session's
        // database, and that node's former session is ended before it is replaced.
        for (int i = 0; i < root.getChildCount(); i++) {
            DatabaseTreeNode database = (DatabaseTreeNode) root.getChildAt(i);
            if (database.getUserObject().equals(name)) {
                database.endSession();
                database.session = session;
                return;
            }
        }
        throw new IllegalArgumentException("no database " + name + " in the tree");
    }

    /**
     * Commits what was done in the session of the node's database, begins a new transaction and
     * reads the database's children again.
     */
    public void commit(MinetraExtendedTreeNode node) {
        // The node must lie inside a database node whose session is set, as it is after getSession
        // succeeded. The new transaction keeps that session usable for the next action, and the
        // reload shows what changed.
        DatabaseTreeNode database = getDatabaseNode(node);
        database.session.commit();
        database.session.begin();
        database.loadChildren();
    }

    /**
     * @return the session of the database the node is in (logging in to it first if needed), or
     *         null for a node outside a database or when no login succeeded
     */
    MinetraSessionIf getSession(MinetraExtendedTreeNode node) {
        DatabaseTreeNode database = getDatabaseNode(node);
        return database == null ? null : database.getSession();
    }

    private static DatabaseTreeNode getDatabaseNode(TreeNode node) {
        // Walks up the parents; the root and nodes that are not under a database give null.
        while (node != null && !(node instanceof DatabaseTreeNode)) {
            node = node.getParent();
        }
        return (DatabaseTreeNode) node;
    }

    private void endSessions() {
        for (int i = 0; i < root.getChildCount(); i++) {
            ((DatabaseTreeNode) root.getChildAt(i)).endSession();
        }
    }

    /**
     * The root: the federation.
     */
    private final class FederationTreeNode extends MinetraExtendedTreeNode {
        private static final long serialVersionUID = 1L;

        FederationTreeNode() {
            super(MinetraDatabaseTree.this, "Not connected");
            setDeletable(false);
        }

        @Override
        public String getIconName() {
            return "federation16.png";
        }

        @Override
        public void loadChildren() {
            // The action runs inside its constructor, so names is filled by the time construction
            // returns; when the action failed or was cancelled, names stays empty and the
            // federation shows no databases.
            final List<String> names = new ArrayList<String>();
            new MinetraFederationAction() {
                @Override
                public void performAction(MinetraFederationIf federation) {
                    for (String name : federation.getDatabaseNames()) {
                        names.add(name);
                    }
                }
            };
            // The old database nodes may hold sessions, so those sessions are ended before the
            // nodes are dropped.
            endSessions();
            removeAllChildren();
            for (String name : names) {
                add(new DatabaseTreeNode(name));
            }
            // Set even when nothing was read, so a later expansion does not retry; only refresh
            // reads again.
            loaded = true;
            ((DefaultTreeModel) getModel()).nodeStructureChanged(this);
        }
    }

    /**
     * A database: its root library and its users. Its menu attaches a detached library to the root
     * library, lists the unusable libraries and indexes, and cleans the Lucene index segments.
     */
    private final class DatabaseTreeNode extends MinetraExtendedTreeNode {
        private static final long serialVersionUID = 1L;

        /**
         * Session logged in to this database, with a transaction open while it is set; null before
         * the first login and after endSession.
         */
        private MinetraSessionIf session;

        DatabaseTreeNode(String name) {
            super(MinetraDatabaseTree.this, name);
            setAllowsChildren(true);
            setDeletable(false);
        }

        @Override
        public String getIconName() {
            return "database16.png";
        }

        /**
         * The session of the database; the first time, a user of the database is asked for and
         * logged in. A refused login is shown as an error.
         *
         * @return the session, or null when the login was cancelled or refused
         */
        MinetraSessionIf getSession() {
            if (session == null) {
                // The user dialog is prefilled with Administrator; a result other than 0 from
                // either dialog returns null before any session is created.
                MinetraTextInputDialog userDialog = new MinetraTextInputDialog("User of database " + getUserObject(), "Administrator");
                if (userDialog.execute() != 0) {
                    return null;
                }
                // The password dialog swaps in a JPasswordField, so the typed password is masked.
                MinetraTextInputDialog passwordDialog = new MinetraTextInputDialog("Password of " + userDialog.getTextValue(), "") {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected JTextField initTextField(String value) {
                        return new JPasswordField(value);
                    }
                };
                if (passwordDialog.execute() != 0) {
                    return null;
                }
                // A failed connect terminates the new session so it is not left behind, and the
                // error is shown here; the caller sees only null.
                MinetraSessionIf newSession = AdminMainFrame.getDriver().createSession();
                try {
                    newSession.connect(userDialog.getTextValue(), passwordDialog.getTextValue(), (String) getUserObject());
                } catch (RuntimeException e) {
                    newSession.terminate();
                    MinetraMessageDialog.showException(e);
                    return null;
                }
                // useSession begins a transaction and stores the session on this node, whose name
                // equals the database name.
                useSession(newSession);
            }
            return session;
        }

        @Override
        protected void getMenuItems(final MinetraSessionIf session, JPopupMenu popupMenu, int category) {
            // The database items are offered only for category 0 and only with a session; the base
            // class then adds its own items for every category.
            if (category == 0 && session != null) {
                popupMenu.add(new MinetraAction("Attach library...", 97) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void minetraActionPerformed(ActionEvent e) {
                        String segmentId = MinetraAttachLibraryDialog.showAttachLibrary(session);
                        if (segmentId != null) {
                            MinetraLibraryIf rootLibrary = session.getDatabase().getRoot();
                            // The attached library is appended under the root library and
                            // committed at once, which also reloads the nodes of this database.
                            rootLibrary.appendChild(rootLibrary.attach(segmentId));
                            commit(DatabaseTreeNode.this);
                        }
                    }
                });
                popupMenu.add(new MinetraAction("Unusable libraries and indexes...", 117) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void minetraActionPerformed(ActionEvent e) {
                        MinetraUnusableLibrariesIndexesDialog.showUnusable(session);
                    }
                });
                popupMenu.add(new MinetraAction("Clean...", 99) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void minetraActionPerformed(ActionEvent e) {
                        new MinetraBaseCleanDialog("Clean database " + getUserObject(), session) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            protected Collection<String> performCleanAction() {
                                return session.getDatabase().cleanLuceneIndexesSegments();
                            }
                        }.execute();
                        // Committed after the dialog closes in every case, so the tree is reloaded
                        // with the state of the database after the clean.
                        commit(DatabaseTreeNode.this);
                    }
                });
            }
            super.getMenuItems(session, popupMenu, category);
        }

        @Override
        public void loadChildren() {
            // This may open the login dialogs; a null result becomes MinetraCancellation, so the
            // will-expand listener vetoes the expansion without a message.
            MinetraSessionIf databaseSession = getSession();
            if (databaseSession == null) {
                throw new MinetraCancellation();
            }
            removeAllChildren();
            // The root library comes first, then one node per user, with administrators getting
            // the admin user node type.
            add(new MinetraLibraryTreeNode(MinetraDatabaseTree.this, databaseSession.getDatabase().getRoot()));
            Iterator<MinetraUserIf> users = databaseSession.getDatabase().getUserList().iterator();
            while (users.hasNext()) {
                MinetraUserIf user = users.next();
                add(user.isAdministrator() ? new MinetraAdminUserTreeNode(MinetraDatabaseTree.this, user)
                        : new MinetraUserTreeNode(MinetraDatabaseTree.this, user));
            }
            ((DefaultTreeModel) getModel()).nodeStructureChanged(this);
        }

        void endSession() {
            if (session != null) {
                // Each step is guarded by the session's state, so a session that is already rolled
                // back, disconnected or terminated ends without error. The field is then cleared,
                // so the next getSession asks for a login again.
                if (session.isOpen()) {
                    session.rollback();
                }
                if (session.isConnected()) {
                    session.disconnect();
                }
                if (!session.isTerminated()) {
                    session.terminate();
                }
                session = null;
            }
        }
    }
}
