package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/** processing-instruction test on the namespace axis; always empty
*/
public class NameSpacePIAxis extends NameAxis 
{
        
        public NameSpacePIAxis(String aString) 
        {
                super(aString);
        }
        
        /** return the smallest value in the set
        */
        public DomLocation getMin() 
        {
                return getFirst();
        }
        
        /** gets the first value in this set
        */
        public DomLocation getFirst() 
        {
                currentIndex = 0;
                currentNode = null;
                return currentNode;
        }
        
        /** gets the next value in this set - this should be used in conjunction with 
        *   getIndex() and getFirst()
        */
        public DomLocation getNext() 
        {
                currentNode = null;
                return currentNode;
        }
        
        
        /** gets the size of the nodeset 
        */
        public int getSize() 
        {
                size = 0;
                return size;
        }
        
        /** copy syntactic sugar
        */
        public NodeSet copy() 
        {
                return new NameSpacePIAxis(mString);
        }
}
