package com.minetra.events;

/**
 * Base class to derive event arguments from.
 *
 */
public class MinetraEventArgs
{
}
