/**
 * Marks this package with a schema marker and an enabled schema hint.
 */
@SchemaMarker
@SchemaHint(enabled = true)
package org.w3c.dom.as;

import com.minetra.xDB_10_5_11.SchemaHint;
import com.minetra.xDB_10_5_11.SchemaMarker;
