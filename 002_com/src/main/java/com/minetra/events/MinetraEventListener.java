package com.minetra.events;

/**
 * An abstract class for an event listener to derive from.
 *
 * @param <T> Some {@link MinetraEventArgs}
 */
public abstract class MinetraEventListener<T extends MinetraEventArgs>
{
	/**
	 * This method will be called whenever the listener is notified by an event.
	 * @param eventArgs - Some {@link MinetraEventArgs}
	 * @throws Exception
	 */
	public abstract void notify(T eventArgs) throws Exception;
}
