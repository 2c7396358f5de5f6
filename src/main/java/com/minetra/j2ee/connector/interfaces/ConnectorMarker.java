/*
 * Declares an empty package-private interface with no members.
 */
package com.minetra.j2ee.connector.interfaces;

interface ConnectorMarker 
{
}
