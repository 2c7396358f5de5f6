/*
 * Implements "stop-server", which asks the session's federation to shut down a named server node.
 * It passes along the replicator ids the shutdown is to wait for. Without the wait option, every
 * replicator the federation reports is included; with it, only the listed ids that the federation
 * also reports.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.Strings;

import java.util.Iterator;
import java.util.Vector;

class StopServerCommand extends SessionTool {

    public StopServerCommand() {
        super("stop a running xDB server", false, "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addTypedOptionWithClass(OptionDeclaration.WAIT_OPTION, "only wait for the given replicators (ids separated by comma)", String.class);
        addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to stop");
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        session.rollback();
        String wait = context.getOptionValue(OptionDeclaration.WAIT_OPTION);
        String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // A node name is optional and falls back to "primary".
        nodeName = (nodeName == null) ? "primary" : nodeName;
        MinetraFederationIf federation = session.getFederation();
        final String[] replicatorIds;
        if (wait == null) {
            replicatorIds = collectReplicatorIds(federation.getReplicators(), null);
        } else {
            // For a wait value of "r1, r9" with replicators r1 and r2, the result is just r1,
            // because ids the federation does not report are dropped.
            String[] toKeep = Strings.splitTrim(wait);
            replicatorIds = collectReplicatorIds(federation.getReplicators(), toKeep);
        }
        for (String element : replicatorIds) {
            context.log("waiting for replicator: " + element);
        }
        federation.shutdown(nodeName, replicatorIds);
    }

    private static boolean containsString(String[] myStrings, String myString) {
        for (String candidate : myStrings) {
            // The comparison is exact and case-sensitive.
            if (candidate.equals(myString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the ids in the order the federation reports them, keeping all of them when toKeep is
     * null; an empty iterator gives an empty array. count always equals the vector size, so the
     * copy fills the array exactly.
     */
    private static String[] collectReplicatorIds(Iterator<String> iter, String[] toKeep) {
        Vector<String> vector = new Vector<String>();
        int count = 0;
        while (iter.hasNext()) {
            String replicaId = iter.next();
            if ((toKeep == null) || containsString(toKeep, replicaId)) {
                vector.add(replicaId);
                count++;
            }
        }
        String[] replicatorIds = new String[count];
        for (int i = 0; i < count; i++) {
            replicatorIds[i] = vector.get(i);
        }
        return replicatorIds;
    }

    @Override
    String getCommandName() {
        return "stop-server";
    }

}
