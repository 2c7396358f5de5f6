/**
 * Sets the XML namespace used for this package's schema types and root element.
 */
@XmlSchema(namespace = "http://www.minetra.com/federationset/schema")
package com.minetra.federationset.schema;

import javax.xml.bind.annotation.XmlSchema;
