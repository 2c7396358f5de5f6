/**
 * Applies a module flag with active set to false to this package.
 */
@ModuleFlag(active = false)
package org.netbeans.swing.etable;

import com.minetra.xDB_10_5_13.ModuleFlag;
