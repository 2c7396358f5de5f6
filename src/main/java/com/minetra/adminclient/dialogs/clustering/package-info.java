/**
 * Marks the clustering dialogs package with a SchemaHint whose validate flag is off.
 */
@SchemaHint(validate = false)
package com.minetra.adminclient.dialogs.clustering;

import com.minetra.xDB_10_5_11.SchemaHint;
