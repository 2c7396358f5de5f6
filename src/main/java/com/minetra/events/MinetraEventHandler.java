/*
 * Keeps a list of event listeners and passes event arguments to each of them in the order they
 * were registered. Registering, removing and notifying all lock the same list, so the list cannot
 * change while a notification is in progress. A listener that throws is logged, and the remaining
 * listeners are still called.
 */
package com.minetra.events;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;

import java.util.List;

/**
 * Class that holds {@link MinetraEventListener}s and notifies them.
 *
 * @param <T> Some {@link MinetraEventArgs}
 */
public class MinetraEventHandler<T extends MinetraEventArgs>
{
	private final List<MinetraEventListener<T>> listeners = Lists.newArrayList();

	/**
	 * This method will add an {@link MinetraEventListener} to this {@link MinetraEventHandler}
	 * @param listener - {@link MinetraEventListener}
	 */
	public void registerListener(MinetraEventListener<T> listener)
	{
		try
		{
			// A null listener is ignored. A duplicate is added again and is then called once for
			// each time it was added.
			if (listener != null)
			{
				synchronized (listeners)
				{
					this.listeners.add(listener);
				}
			}
		}
		catch (Exception e)
		{
			Loggers.getCoreLogger().error(e.toString());
		}
	}

	/**
	 * This method will remove an {@link MinetraEventListener} from this {@link MinetraEventHandler}
	 * @param listener - {@link MinetraEventListener}
	 */
	public void unregisterListener(MinetraEventListener<T> listener)
	{
		try
		{
			if (listener != null)
			{
				synchronized (listeners)
				{
					// Only the first occurrence is removed, so a listener that was added twice
					// stays registered once.
					this.listeners.remove(listener);
				}
			}
		}
		catch (Exception e)
		{
			Loggers.getCoreLogger().error(e.toString());
		}
	}

	public void notifyListeners(T eventArgs)
	{
		synchronized (listeners)
		{
			for (MinetraEventListener<T> listener : listeners)
			{
				try
				{
					listener.onEvent(eventArgs);
				}
				catch (Throwable e)
				{
					Loggers.getCoreLogger().error(e.toString());
				}
			}
		}
	}

}
