package org.w3c.dom.as;

import java.io.OutputStream;

import org.w3c.dom.ls.LSSerializer;

/**
 * Serializer that also writes abstract schema models.
 */
public interface DOMASWriter extends LSSerializer
{
    /** The encoding in which models are written. */
    public String getEncoding();
    public void setEncoding(String encoding);

    public void writeASModel(OutputStream destination, ASModel model) throws Exception;
}
