/*
 * Fills the attribute values of one Elmt from an XML document, using the DataValue tags of the
 * ElmtType given to the constructor. An ElementDefinition start creates the Elmt. Each later
 * element whose name equals a DataValue tag has its text stored, when it closes, on that Elmt's
 * data value with the same tag.
 */
package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralElmt extends DefaultHandler {

	public Elmt e;
	
  private StringBuffer buffer;
	private ElmtType eT;
    private boolean inElementDefinition = false;
  public StructuralElmt(ElmtType elmtType)
  {
	  eT = elmtType;
  }
    public void startDocument()
    	      throws SAXException
    	  {
    	  }
  
    
  public void endDocument()
      throws SAXException
  {
  }
    public void startElement(String namespaceURI,
            String localName,
            String qName, 
            Attributes attrs)
    	 throws SAXException
    
     {
    	// The buffer restarts at each element, so only that element's text is stored.
    	buffer = new StringBuffer();
    if ( qName.equals("ElementDefinition") ) {
    	e = new Elmt(eT);
        inElementDefinition = true;
    }
    else {
    	for (DataValue dV : eT.lDV) {
    		buffer = new StringBuffer();
    		if(qName.equals(dV.Tag)) {
    			
    		}
    		
    	}
    }
    }
   
    public void endElement(String namespaceURI, String localName, String qName)
    	    throws SAXException
    {
    	if ( qName.equals("ElementDefinition") ) {
            inElementDefinition = false;
        }
    	else {
    		for (DataValue dV : eT.lDV) {
    			if (qName.equals(dV.Tag)) {
    	            if (buffer!=null) {
    	            	// Text "null" or empty leaves the element's value unchanged.
    	            	if (!buffer.toString().equals("null") && !buffer.toString().equals("")) {
    	            		e.getDataValueofElement(dV.Tag).Value=buffer.toString();
    	            	}
    	            }
    	            
    	            buffer = null;
    			}
    		}
    	}
	}
    

    public void characters(char[] ch, int start, int length)
      throws SAXException
  	  {

   String lecture = new String(ch, start, length);
   if(null != buffer) {
       buffer.append(lecture);
   }
   }
    

  

}
