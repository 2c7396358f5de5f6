package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Enumeration;

/**
 * The <b>&lt;deleteGroup&gt;</b> task deletes a group (or a list of groups)
 * from the database<br />
 * <dl>
 * <dt><b>Note</b></dt>
 * <dd>Adding (or removing) groups while the database is open may cause
 * inconsistency</dd>
 * </dl>
 *
 * <p>
 * This task is an element of the <b>&lt;minetraTask&gt;</b>.<br />
 * A group can be deleted in two ways:
 * <ol>
 * <li>By specifying the <i>name</i> attribute:
 * <code>&lt;deleteGroup name="displayname"</code></li>
 * <li>By using nested <b>&lt;group&gt;</b> elements that contain the
 * <i>name</i> attribute.</li>
 * </ol>
 * <p>
 * If multiple groups are specified, all groups must exist.
 * </p>
 * <p>
 * A <i>failonerror=""</i> attribute can be specified, defaulting to
 * <i>true</i>. Possible values are yes/true or no/false. When set, an error
 * will be returned when the group does not exists. (when <i>true</i>).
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
 * <td>The name of the group to delete</td>
 * <td>Yes, if no nested <b>&lt;group&gt;</b> elements are specified.</td>
 * </tr> <tr align="left">
 * <td>failonerror</td>
 * <td>determines where the build file is to continue or abort if the task
 * fails</td>
 * <td>No. Defaults to <i>yes</i></td>
 * </tr>
 * </table>
 *
 * @ant.element name="deleteGroup" category="usermanagement"
 */
public class DeleteGroup extends GroupTask {

    /**
     * Looks the group up by name. A missing group is reported through handleError with message
     * 20006 instead of being removed. The same text array feeds both the error and the success
     * message 20004.
     */
    private void deleteGroup(String name) {
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraGroupIf group = db.getGroupList().getGroup(name);
        String[] text = new String[]{getResource("GROUP"), name, getResource("DATABASE"), db.getName()};

        if (group == null) {
            handleError(20006, text);

        } else {
            session.getDatabase().getGroupList().removeGroup(group);
            log(20004, text);

        }
    }

    @Override
    public void minetraExecute(Database db) {
        String grp;
        // With no nested groups, only the name attribute is used.
        if (getUserGroups().isEmpty()) {
            grp = getName();
            deleteGroup(grp);
        } else {

            Group grps;
            // The update clause runs after the body, so each name is read first and then deleted.
            // Groups are deleted one at a time, in declaration order.
            for (Enumeration<Group> enum1 = getUserGroups().elements(); enum1.hasMoreElements(); deleteGroup(grp)) {
                grps = enum1.nextElement();
                grp = grps.getName();
            }
        }
    }
}
