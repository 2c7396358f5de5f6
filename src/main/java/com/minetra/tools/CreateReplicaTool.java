/*
 * Manages the replica ids registered on the federation and can build a full replica at a new
 * bootstrap location. The options are first reduced to one mode: listing ignores everything else,
 * a replica id acts like an add request, and otherwise add and remove may both apply. A single
 * pass over the current replicators then records whether the add and remove ids already exist,
 * which decides whether to register, unregister or skip. Replication runs last, and only when a
 * bootstrap path is given, with an optional path mapper for the copied paths.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintStream;
import java.util.Iterator;

public class CreateReplicaTool extends SessionTool {

    /**
     * Shown in the help text, and also logged when listing is combined with the id, add or remove
     * options.
     */
    protected static final String IGNORED_WITH_LIST_NOTE =
            "when using option '--" + OptionDeclaration.REPLICA_LIST_OPTION
                    + "', all other options ignored";
    protected static final String IGNORED_WITH_ID_NOTE =
            "when using option '--" + OptionDeclaration.REPLICA_ID_OPTION
                    + "', options '--" + OptionDeclaration.REPLICA_ADD_OPTION
                    + "' and '--" + OptionDeclaration.REPLICA_REM_OPTION
                    + "' are ignored";

    protected CreateReplicaTool() {
        // Passing false makes the transaction read-only by default, so SessionTool offers the
        // read/write flag for this command.
        super("create a replica", false, SUPERUSER);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OptionDeclaration.REPLICA_ID_OPTION,
                "replica id to register on master");
        addTypedOptionWithClass(OptionDeclaration.REPLICA_BOOTSTRAP_OPTION,
                "full bootstrap path of new target replica\n(--federation is the master bootstrap URL)",
                String.class);
        addValueOption(OptionDeclaration.REPLICA_ADD_OPTION,
                "add replica id to federation");
        addValueOption(OptionDeclaration.REPLICA_REM_OPTION,
                "remove replica id from federation");
        addFlagOption(OptionDeclaration.REPLICA_LIST_OPTION,
                "list all replica ids of federation");
        addFlagOption(OptionDeclaration.RELATIVE_MAPPER_OPTION,
                "Ignore original paths. Use basenames only");
        addValueOption(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION,
                "Use paths from mapper file. For unmapped paths, use basenames only");
    }

    @Override
    protected void printDescription(PrintStream ps) {
        ps.println("    " + IGNORED_WITH_LIST_NOTE);
        ps.println("    " + IGNORED_WITH_ID_NOTE);
        ps.println();
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {

        MinetraFederationIf fed = session.getFederation();
        String id, add, rem;
        boolean list;

        id = context.getOptionValue(OptionDeclaration.REPLICA_ID_OPTION);
        add = context.getOptionValue(OptionDeclaration.REPLICA_ADD_OPTION);
        rem = context.getOptionValue(OptionDeclaration.REPLICA_REM_OPTION);
        list = context.getBooleanOption(OptionDeclaration.REPLICA_LIST_OPTION);
        String configurableMapperPath = context.getOptionValue(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION);
        boolean relativeMapper = context.getBooleanOption(OptionDeclaration.RELATIVE_MAPPER_OPTION);

        // The two mappers exclude each other. An empty mapper path counts as not given, so the
        // relative flag together with an empty mapper path is accepted.
        if (relativeMapper && configurableMapperPath != null && !configurableMapperPath.isEmpty()) {
            throw new MinetraToolException("Cannot restore federation using both a relative and configurable mapper");
        }

        if (list) {
            // ignore id, add and remove options
            if ((id != null) || (add != null) || (rem != null)) {
                context.log(IGNORED_WITH_LIST_NOTE);
            }
            // id is left set here, which does no harm because listing returns before add or rem is
            // used.
            rem = null;
            add = null;
        } else if (id != null) {
            // ignore both add and remove options
            if ((add != null) || (rem != null)) {
                context.log(IGNORED_WITH_ID_NOTE);
            }
            // simulate use of add option
            add = id;
            // Example: an id r3 given together with a removal of r1 ends up as an add of r3 with
            // no removal.
            rem = null;
        }

        // Membership is checked in this one pass for both requests. equals is called on the
        // registered id, so a null add or rem never matches.
        Iterator<String> current = fed.getReplicators();
        boolean currentRemove = false;
        boolean currentAdd = false;

        if (list && !current.hasNext()) {
            context.getOut().println("no replicators to list");
        }

        while (current.hasNext()) {
            String next = current.next();
            if (next.equals(add)) {
                currentAdd = true;
            }
            if (next.equals(rem)) {
                currentRemove = true;
            }
            if (list) {
                context.getOut().println("replicaId: '" + next + "'");
            }
        }

        if (list) {
            // only list all replica ids registered, skip further processing
            return;
        }

        // Example: with registered ids r1 and r2, adding r2 prints that it already exists and
        // removing r5 prints that it does not exist. Neither case changes the federation.
        if (add != null) {
            if (currentAdd) {
                context.getOut().println("replicaId: '" + add + "' already exists, skipped");
            } else {
                fed.registerReplicator(add);
                context.getOut().println("replicaId: '" + add + "' added");
            }
        }

        if (rem != null) {
            if (!currentRemove) {
                context.getOut().println("replicaId: '" + rem + "' not exists, skipped");
            } else {
                fed.unregisterReplicator(rem);
                context.getOut().println("replicaId: '" + rem + "' removed");
            }
        }

        // mapper stays null when neither mapping option is set. The earlier check ensures that at
        // most one of the two branches below assigns it.
        MinetraFederationFactoryIf.PathMapper mapper = null;
        final MinetraFederationFactoryIf ffmf = MinetraDriverFactory.getFederationFactory();

        if (relativeMapper) {
            mapper = ffmf.getRelativePathMapper();
        }

        if (configurableMapperPath != null && !configurableMapperPath.isEmpty()) {
            mapper = ffmf.getConfigurablePathMapper(configurableMapperPath);
        }

        String newBootstrapLocation = context.getOptionValue(OptionDeclaration.REPLICA_BOOTSTRAP_OPTION);
        // The registration changes above happen whether or not a bootstrap path is given; only the
        // full replication depends on it.
        if (newBootstrapLocation != null) {
            context.getOut().println("Creating replica at: " + newBootstrapLocation);
            fed.replicateFully(newBootstrapLocation, mapper);
            context.getOut().println("Replica successfully created");
        }

    }

    @Override
    String getCommandName() {
        return "create-replica";
    }
}
