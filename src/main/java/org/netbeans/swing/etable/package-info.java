/**
 * Annotates this package with a schema hint whose validate flag is false.
 */
@SchemaHint(validate = false)
package org.netbeans.swing.etable;

import com.minetra.xDB_10_5_11.SchemaHint;
