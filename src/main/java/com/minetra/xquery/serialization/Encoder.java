/*
 * Public name for the CharOutput contract that serializers hand to their pipelines.
 */
package com.minetra.xquery.serialization;

public interface Encoder extends CharOutput {}
