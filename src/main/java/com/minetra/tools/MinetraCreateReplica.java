/*
 * Superuser command that lists, registers or unregisters replicator ids on the federation, and can
 * copy the federation to a new bootstrap location. performAction first settles conflicting
 * options: listing overrides everything, and a replica id replaces both add and remove. It then
 * walks the federation's replicator ids once, printing them and recording whether the add and
 * remove targets already exist. Those flags decide whether registration and removal run or are
 * skipped with a message, and a full replication follows when a bootstrap path is given.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * create a replica, add replica
 */
public class MinetraCreateReplica extends MinetraDBTool
{
    /**
     * Shared by printHelp and by the warning logged when listing is combined with other replica
     * options.
     */
    protected static final String REPLICA_LIST_MESSAGE = "when using option '--" + OptionDeclaration.REPLICA_LIST_OPTION + "', all other options ignored";
    protected static final String REPLICA_ID_MESSAGE = "when using option '--" + OptionDeclaration.REPLICA_ID_OPTION +
            "', options '--" + OptionDeclaration.REPLICA_ADD_OPTION + "' and '--" + OptionDeclaration.REPLICA_REM_OPTION + "' are ignored";

    protected MinetraCreateReplica()
    {
        // Passing false makes the base class declare the read/write option, so the session is
        // read-only unless that option is given.
        super("create a replica", false, "superuser");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addValueOption(OptionDeclaration.REPLICA_ID_OPTION, "replica id to register on master");
        addValueOption(OptionDeclaration.REPLICA_BOOTSTRAP_OPTION,
            "full bootstrap path of new target replica\n(--federation is the master bootstrap URL)",
            String.class);
        addValueOption(OptionDeclaration.REPLICA_ADD_OPTION, "add replica id to federation");
        addValueOption(OptionDeclaration.REPLICA_REM_OPTION, "remove replica id from federation");
        addBooleanOption(OptionDeclaration.REPLICA_LIST_OPTION, "list all replica ids of federation");
    }

    @Override
    protected void printHelp(PrintStream ps)
    {
        ps.println("    " + REPLICA_LIST_MESSAGE);
        ps.println("    " + REPLICA_ID_MESSAGE);
        ps.println();
    }

    @Override
    protected void performAction(CommandContext context, MinetraSessionIf session)
    {
        MinetraFederationIf federation = session.getFederation();
        String replicaId = context.get(OptionDeclaration.REPLICA_ID_OPTION);
        String toAdd = context.get(OptionDeclaration.REPLICA_ADD_OPTION);
        String toRemove = context.get(OptionDeclaration.REPLICA_REM_OPTION);
        boolean listAll = context.isEnabled(OptionDeclaration.REPLICA_LIST_OPTION);
        // Listing wins: any id options given with it are dropped after a warning, so nothing is
        // added or removed.
        if (listAll) {
            if (replicaId != null || toAdd != null || toRemove != null)
                context.log(REPLICA_LIST_MESSAGE);
            toRemove = null;
            toAdd = null;
            replicaId = null;
        } else if (replicaId != null) {
            if (toAdd != null || toRemove != null)
                context.log(REPLICA_ID_MESSAGE);
            toAdd = replicaId;
            toRemove = null;
        }
        Iterator<String> r = federation.getReplicators();
        boolean toRemoveExists = false;
        boolean toAddExists = false;
        // hasNext does not consume an element, so the same iterator still serves the loop below.
        if (listAll) {
            if (!r.hasNext())
                System.out.println("no replicators to list");
        }

        // equals is called on the federation's id, so a null toAdd or toRemove never matches and
        // its flag stays false.
        while (r.hasNext()) {
            final String currentId = r.next();
            if (currentId.equals(toAdd)) {
                toAddExists = true;
            }
            if (currentId.equals(toRemove)) {
                toRemoveExists = true;
            }
            if (listAll) {
                System.out.println("replicaId: '" + currentId + "'");
            }
        }
        if (listAll) {
            return;
        }
        // A duplicate id is skipped rather than registered twice, based on the flag gathered in
        // the loop.
        if (toAdd != null) {
            if (toAddExists) {
                System.out.println("replicaId: '" + toAdd + "' already exists, skipped");
            } else {
                federation.registerReplicator(toAdd);
                System.out.println("replicaId: '" + toAdd + "' added");
            }
        }
        if (toRemove != null) {
            if (!toRemoveExists) {
                System.out.println("replicaId: '" + toRemove + "' not exists, skipped");
            } else {
                federation.unregisterReplicator(toRemove);
                System.out.println("replicaId: '" + toRemove + "' removed");
            }
        }
        // Replication runs whenever a bootstrap path is given and listing is off, whether or not
        // an add or remove happened.
        String newBootstrapLocation = context.get(OptionDeclaration.REPLICA_BOOTSTRAP_OPTION);
        if (newBootstrapLocation != null) {
            System.out.println("Creating replica at: " + newBootstrapLocation);
            federation.replicateFully(newBootstrapLocation, null);
            System.out.println("Replica successfully created");
        }
    }

    @Override
    String getCommandName()
    {
        return "create-replica";
    }
}
