/*
 * Declares whether an index's keys and positions can be checked.
 */
package com.minetra.core.index;

interface IndexCheckable {

    boolean canCheckKeys();
    
    boolean canCheckPositions();

}
