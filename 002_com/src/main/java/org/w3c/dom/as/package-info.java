/**
 * Marks this package with a marker annotation and a module flag with exposed set to true.
 */
@MarkerAnnotation
@ModuleFlag(exposed = true)
package org.w3c.dom.as;

import com.minetra.xDB_10_5_13.MarkerAnnotation;
import com.minetra.xDB_10_5_13.ModuleFlag;
