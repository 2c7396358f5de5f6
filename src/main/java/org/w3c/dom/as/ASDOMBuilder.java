/*
 * Declares a builder that parses abstract schemas into ASModel objects from a URI or an LSInput,
 * each with a hint, and holds a current schema and a DOM configuration.
 */
package org.w3c.dom.as;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.LSInput;

public interface ASDOMBuilder
{
    public static final String DTD_SCHEMA_TYPE = 
      "http://www.w3.org/TR/REC-xml";

    public static final String XML_SCHEMA_SCHEMA_TYPE = 
      "http://www.w3.org/2001/XMLSchema";

    public DOMConfiguration getDomConfig();

    public ASModel getAbstractSchema();
    public void setAbstractSchema(ASModel ab);

    public ASModel parseASURI(String uri, String hint) throws Exception;
    public ASModel parseASInputSource(LSInput source, String hint)
                                                   throws Exception;
}
