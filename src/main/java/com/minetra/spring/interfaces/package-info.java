/**
 * Annotates this package with PackageMarker and with SchemaHint, passing validate as false.
 */
@PackageMarker
@SchemaHint(validate = false)
package com.minetra.spring.interfaces;

import com.minetra.xDB_10_5_11.PackageMarker;
import com.minetra.xDB_10_5_11.SchemaHint;
