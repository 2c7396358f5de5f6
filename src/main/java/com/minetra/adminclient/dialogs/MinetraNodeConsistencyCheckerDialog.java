/*
 * Consistency checker dialog that runs the node-level check once for each node name given at
 * construction, passing the same option set to every call in list order.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;

import java.util.List;
import java.util.Set;

import javax.swing.JDialog;

/**
 * A dialog that checks the consistency of the selected nodes.
 *
 */
@SuppressWarnings("serial")
public class MinetraNodeConsistencyCheckerDialog extends
		MinetraBasicFederationCheckerDialog {
	private static final long serialVersionUID = 4779620283437130515L;
	private final List<String> nodeNames;

	MinetraNodeConsistencyCheckerDialog(final JDialog owner, final String title, final List<String> nodeNames) {
		super(owner, title, false);
		this.nodeNames = nodeNames;
	}

	@Override
	protected void checkConsistency(MinetraFederationConsistencyCheckerIf checker,
			Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options) {
		// Each node is checked separately; an empty list makes no checker calls.
		for (String nodeName: nodeNames) {
			checker.checkNodeConsistency(nodeName, options);
		}
	}
}
