/**
 * Annotates the package with a schema hint whose validate flag is false.
 */
@SchemaHint(validate = false)
package com.minetra.adminclient.services;

import com.minetra.xDB_10_5_11.SchemaHint;
