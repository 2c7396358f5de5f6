package com.minetra.events;

/**
 * This is an empty base type. It only bounds the event types accepted by EventDispatcher and
 * MinetraEventListener.
 */
public class MinetraEventArgs {

}
