package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

/**
 * The <b>&lt;deleteUser&gt;</b> task deletes one or more users from the
 * database<br />
 * <dl>
 * <dt><b>Note</b></dt>
 * <dd>Adding (or removing) users while the database is open may cause
 * inconsistency</dd>
 * </dl>
 *
 * <p>
 * This task is an element of the <b>&lt;minetraTask&gt;</b>.<br />
 * A user can be deleted in two ways:
 * <ol>
 * <li>By specifying the <i>name</i> attribute:
 * <code>&lt;deleteUser name="userName"</code></li>
 * <li>By using nested <b>&lt;user&gt;</b> elements that contain the
 * <i>name</i> attribute.</li>
 * </ol>
 * <p>
 * If multiple users are specified, all users must exist.
 * </p>
 * <p>
 * A <i>failonerror=""</i> attribute can be specified, defaulting to
 * <i>true</i>. Possible values are yes/true or no/false. When set, an error
 * will be returned when a user does not exist. (when <i>true</i>).
 * </p>
 *
 * <h4>Parameters</h4>
 * <table border="1">
 * <thead>
 * <tr align="left">
 * <th>Attribute</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * </thead> <tr align="left">
 * <td>name</td>
 * <td>The name of the user to delete</td>
 * <td>Yes, if no nested <b>&lt;user&gt;</b> elements are specified.</td>
 * </tr> <tr align="left">
 * <td>failonerror</td>
 * <td>determines where the build file is to continue or abort if the task
 * fails</td>
 * <td>No. Defaults to <i>yes</i></td>
 * </tr>
 * </table>
 *
 * @ant.element name="deleteUser" category="usermanagement"
 */
public class DeleteUser extends UserTask {

    /**
     * Same pattern as DeleteGroup, but on the user list with the USER resource in the message.
     * Message numbers 20006 and 20004 are shared with the group task.
     */
    private void deleteUser(String userName) {
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraUserIf user = db.getUserList().getUser(userName);
        String[] text = new String[]{getResource("USER"), userName, getResource("DATABASE"), db.getName()};

        if (user == null) {
            handleError(20006, text);

        } else {
            session.getDatabase().getUserList().removeUser(user);
            log(20004, text);

        }
    }

    @Override
    public void minetraExecute(Database db) {
        String grp;
        // With no nested users, only the name attribute is used.
        if (getUserGroups().isEmpty()) {
            grp = getName();
            deleteUser(grp);
        } else {

            User grps;
            // The update clause runs after the body, so each user name is read before deleteUser
            // is called. Users are deleted one at a time, in declaration order.
            for (Enumeration<User> enum1 = getUserGroups().elements(); enum1.hasMoreElements(); deleteUser(grp)) {
                grps = enum1.nextElement();
                grp = grps.getName();
            }
        }
    }
}
