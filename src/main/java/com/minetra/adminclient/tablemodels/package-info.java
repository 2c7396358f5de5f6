/**
 * Marks the tablemodels package with a SchemaHint whose validation is off.
 */
@SchemaHint(validate = false)
package com.minetra.adminclient.tablemodels;

import com.minetra.xDB_10_5_11.SchemaHint;
