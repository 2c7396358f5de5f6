/*
 * Answers the connector's metadata queries with fixed values, except the adapter version, which
 * comes from MinetraVersion at run time.
 */
package com.minetra.j2ee.connector;

import com.minetra.core.MinetraVersion;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Describes the resource adapter: its name and version, and what it supports (local
 * transactions; no interactions).
 */
public class MinetraResourceAdapterMetaData implements ResourceAdapterMetaData {

	public String getAdapterVersion() {
		return MinetraVersion.getMinetraVersionNumber();
	}

	public String getAdapterVendorName() {
		return "Minetra";
	}

	public String getAdapterName() {
		return "Minetra resource adapter";
	}

	public String getAdapterShortDescription() {
		return "Connects J2EE applications to a Minetra federation";
	}

	/**
	 * The connector specification version the adapter reports, which is separate from the
	 * adapter's own version.
	 */
	public String getSpecVersion() {
		return "1.5";
	}

	/**
	 * No interaction specs: the adapter has no interactions.
	 */
	public String[] getInteractionSpecsSupported() {
		// An empty array rather than null, so callers can loop over it directly.
		return new String[0];
	}

	/**
	 * Both execute variants are unsupported, in line with having no interaction specs.
	 */
	public boolean supportsExecuteWithInputAndOutputRecord() {
		return false;
	}

	public boolean supportsExecuteWithInputRecordOnly() {
		return false;
	}

	public boolean supportsLocalTransactionDemarcation() {
		return true;
	}
}
