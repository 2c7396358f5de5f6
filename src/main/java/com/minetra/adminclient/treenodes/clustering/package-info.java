/**
 * Marks the clustering package with a SchemaHint whose validate flag is set to false.
 */
@SchemaHint(validate = false)
package com.minetra.adminclient.treenodes.clustering;

import com.minetra.xDB_10_5_11.SchemaHint;
