package org.w3c.dom.as;

import org.w3c.dom.Document;

/**
 * Document that holds several bound schema models, an internal subset, and one active model.
 */
public interface DocumentAS extends Document
{
    public ASModel getActiveASModel();
    public void setActiveASModel(ASModel ab);

    // The list of ASModels that this document uses.
    public ASObjectList getBoundASModels();
    public void setBoundASModels(ASObjectList list);

    // This is the internal AS subset of the document.
    public ASModel getInternalAS();
    public void setInternalAS(ASModel as);

    public void addAS(ASModel ab);
    public void removeAS(ASModel ab);

    public void validate();
}
