package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

/**
 * The <b>&lt;addGroup&gt;</b> task adds a new group (or a list of groups) to
 * the database.
 * <dl>
 * <dt><b>Note</b></dt>
 * <dd>Adding (or removing) groups while the database is open may cause
 * inconsistency</dd>
 * </dl>
 *
 * This task is an element of the <b>&lt;minetraTask&gt;</b>.<br />
 * <p>
 * A group can be added in two ways:
 * <ol>
 * <li>Specify the group name as the <i>name</i> attribute:
 * <code>&lt;addGroup name="displayname"</code></li>
 * <li>Define one more (nested) groups by using the nested
 * <b>&lt;group&gt;</b> elements, for example:<br />
 * <code>
 * &lt;addGroup&gt;<br />
 *   &nbsp;&nbsp;&lt;group name="xxx"&gt;<br />
 *   &nbsp;&nbsp;...<br />
 *   &lt;/addGroup&gt;
 * </code></li>
 * </ol>
 * </p>
 * <p>
 * A <i>failonerror=""</i> attribute can be specified, defaulting to
 * <i>true</i>. Possible values are yes/true or no/false. When set, an error
 * will be returned when the group already exists. (when <i>true</i>).
 * </p>
 * <p>
 * The <b>&lt;addGroup&gt;</b> element is capable of adding one or more users at
 * the same time. These users must be specified as nested <b>&lt;user&gt;</b>
 * elements. See the <b>&lt;nestedUser&gt;</b> part for information about the
 * <b>&lt;user&gt;</b> element. For information on an example, see "Useage".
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
 * <td>The name of the group to add</td>
 * <td>Yes, if no nested <b>&lt;group&gt;</b> elements are specified.</td>
 * </tr> <tr align="left">
 * <td>failonerror</td>
 * <td>determines where the build file is to continue or abort if the task
 * fails</td>
 * <td>No. Defaults to <i>yes</i></td>
 * </tr>
 * </table>
 *
 * @ant.element name="addGroup" category="usermanagement"
 */
public class AddGroup extends GroupTask {

    /**
     * Skips the call when the user is already a member, so running the task again does not add the
     * user twice. Only actual additions are logged.
     */
    protected void addUserGroup(MinetraUserIf aUser, MinetraGroupIf aGroup) {
        if (!aGroup.isMember(aUser)) {
            aUser.addGroup(aGroup);
            log("Added user " + aUser.getName() + " to group " + aGroup.getName());
        }
    }

    /**
     * Creates the named group unless it already exists. An existing name is reported through
     * handleError with message 20008. If handleError returns instead of throwing, the existing
     * group is still fetched and returned, so nested users can be put into it.
     */
    protected MinetraGroupIf addDatabaseGroup(String name) {
        require(name, "name");
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraGroupListIf list = db.getGroupList();
        String[] text = new String[]{getResource("GROUP"), name, getResource("DATABASE"), db.getName()};

        if (list.hasGroup(name)) {
            handleError(20008, text);
        } else {

            list.addGroup(name);
            log(20002, text);
        }
        return list.getGroup(name);
    }

    @Override
    public void minetraExecute(Database db) {
        String grpName;
        // Without nested groups, the name attribute is the only group. setName refuses a name once
        // nested groups have been added.
        if (getUserGroups().isEmpty()) {
            addDatabaseGroup(getName());
        } else {
            Group grp;
            for (Enumeration<Group> enum1 = getUserGroups().elements(); enum1.hasMoreElements();) {
                grp = enum1.nextElement();
                grpName = grp.getName();
                // Each nested group is created or fetched before its users, because the users are
                // added to the group returned here.
                MinetraGroupIf g = addDatabaseGroup(grpName);
                if (!grp.getUsers().isEmpty()) {
                    User usr;
                    for (Enumeration<User> enum2 = grp.getUsers().elements(); enum2.hasMoreElements();) {
                        usr = enum2.nextElement();

                        // Creates the user if the name is free, otherwise returns the existing
                        // one. This lets existing users join a new group.
                        MinetraUserIf u = addDatabaseUser(usr.getName(), usr.getPassword());
                        addUserGroup(u, g);

                    }

                }
            }
        }
    }

}
