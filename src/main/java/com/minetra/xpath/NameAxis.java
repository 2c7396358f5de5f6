/*
 * Base for axis steps that test a node name, held either as a QName or as a plain string; the
 * name's local part and namespace URI are turned into integer codes from a Namebase to compare
 * with nodes' codes.
 */
package com.minetra.xpath;

import com.minetra.dom.namebase.Namebase;

public abstract class NameAxis extends NodeSet
{
        protected QName name;
        protected String mString;
        
        protected transient int nameBasePostfixCode;
        protected transient int nameBaseNamespaceURICode;

        
        public NameAxis(QName aName) 
        {
                name = aName;
        }
        
        public NameAxis(String aString) 
        {
                mString = aString;
        }
        
        /**
         * Caches both codes in the transient fields; this and the two getters need the QName
         * constructor, because the string constructor leaves name null.
         */
        public void setCodes(Namebase namebase) 
        {
                nameBasePostfixCode = namebase.get(name.getLocalPart());
                nameBaseNamespaceURICode = namebase.get(name.getNamespaceUri());                
        }

        public int getNameBasePostFixCode(Namebase namebase) 
        {
                return namebase.get(name.getLocalPart());
        }

        public int getNameBaseNamespaceURICode(Namebase namebase) 
        {
                return namebase.get(name.getNamespaceUri());                
        }

}
