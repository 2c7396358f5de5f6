package com.minetra.adminclient;

import javax.swing.Action;

/**
 * MinetraCommand represent the structure of primary and submenu action items
 * 
 */
public class MinetraCommand implements Comparable<MinetraCommand> {
	/** The action for a menu item. */
	private final Action action;
	/** Contains the order in which a menu item must be displayed. */
	private final int order;
	/** Indicates if this action starts a new group. */
	private final boolean firstInGroup;

	public MinetraCommand(Action action, int order, boolean firstInGroup) {
		this.action = action;
		this.order = order;
		this.firstInGroup = firstInGroup;
	}

	public Action getAction() {
		return this.action;
	}

	public int getOrder() {
		return this.order;
	}

	public boolean isFirstInGroup() {
		return this.firstInGroup;
	}

	/**
	 * Sorts by ascending order. For example, order 2 against order 5 gives -3, so the command with
	 * order 2 is displayed first.
	 */
	@Override
	public int compareTo(MinetraCommand otherCommand) {
		return this.getOrder() - otherCommand.getOrder();
	}
}
