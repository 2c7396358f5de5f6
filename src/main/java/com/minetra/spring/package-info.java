/**
 * Package-level annotations apply to every type in com.minetra.spring.
 */
@MinetraMarker
@SchemaHint(validate = false)
package com.minetra.spring;

import com.minetra.xDB_10_5_11.MinetraMarker;
import com.minetra.xDB_10_5_11.SchemaHint;
