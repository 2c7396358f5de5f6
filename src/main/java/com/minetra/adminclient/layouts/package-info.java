/**
 * Marks the layouts package with a SchemaHint whose validation is turned off.
 */
@SchemaHint(validate = false)
package com.minetra.adminclient.layouts;

import com.minetra.xDB_10_5_11.SchemaHint;
