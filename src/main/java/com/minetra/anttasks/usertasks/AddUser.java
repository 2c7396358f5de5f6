package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;

import java.util.Enumeration;

import org.apache.tools.ant.BuildException;

/**
 * The <b>&lt;addUser&gt;</b> task adds one or more new users to the database.
 * Use the <b>&lt;addUserToGroup&gt;</b> task to add users to groups afterwards.
 * <dl>
 * <dt><b>Note</b></dt>
 * <dd>Adding (or removing) users while the database is open may cause
 * inconsistency</dd>
 * </dl>
 *
 * This task is an element of the <b>&lt;minetraTask&gt;</b>.<br />
 * <p>
 * A user can be added in two ways:
 * <ol>
 * <li>By specifying the <i>name</i> and <i>password</i> attributes, for
 * example: <code>&lt;addUser name="displayname" password="password"/&gt;</code>
 * </li>
 * <li>By using nested <b>&lt;user&gt;</b> elements, for example:<br />
 * <code>
 * &lt;addUser&gt;<br />
 *   &nbsp;&nbsp;&lt;user name="xxx" password="yyy"/&gt;<br />
 *   &lt;/addUser>
 *   </code></li>
 * </ol>
 * </p>
 * <p>
 * A <i>failonerror=""</i> attribute can be specified, defaulting to
 * <i>true</i>. Possible values are yes/true or no/false. When set, an error
 * will be returned when the user already exists. (when <i>true</i>).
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
 * <td>The name of the user to add</td>
 * <td>Yes, if no nested <b>&lt;user&gt;</b> elements are specified.</td>
 * </tr> <tr align="left">
 * <td>password</td>
 * <td>The password of the user to add</td>
 * <td>Yes, if no nested <b>&lt;user&gt;</b> elements are specified.</td>
 * </tr> <tr align="left">
 * <td>failonerror</td>
 * <td>determines where the build file is to continue or abort if the task
 * fails</td>
 * <td>No. Defaults to <i>yes</i></td>
 * </tr>
 * </table>
 *
 * @ant.element name="addUser" category="usermanagement"
 */
public class AddUser extends UserTask {

    private String password;

    public String getPassword() {
        return password;
    }

    /**
     * Rejected once nested user elements have been added. A password given before any nested
     * element is accepted.
     */
    public void setPassword(String string) {
        if (!getUserGroups().isEmpty()) {
            throw new BuildException("Don't use password attribute in combination with nested types");
        }
        password = string;
    }

    @Override
    public void minetraExecute(Database db) {
        // Attribute form. Name and password both pass through addDatabaseUser, which requires
        // both.
        if (getUserGroups().isEmpty()) {
            addDatabaseUser(getName(), getPassword());
        } else {
            // Nested users are added in declaration order. An existing user is handled according
            // to failonerror, and the loop only stops if handleError throws.
            for (Enumeration<User> enum1 = getUserGroups().elements(); enum1.hasMoreElements();) {
                User usr = enum1.nextElement();
                String usrName = usr.getName();
                addDatabaseUser(usrName, usr.getPassword());
            }

        }
    }

}
