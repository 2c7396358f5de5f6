package com.minetra.xquery.parser;

/** Marker interface without members. */
interface Marker {

}
