/*
 * Callback for dispatched events; anything it throws is logged by EventDispatcher.
 */
package com.minetra.events;

public abstract class MinetraEventListener<T extends MinetraEventArgs> {

	public abstract void onEvent(T event) throws Exception;

}
