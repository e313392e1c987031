/*
 * Builds an FWExport from an export-definition XML document through SAX callbacks. The root
 * FWExport element creates the result in md, and ElmtType and ListFormat fill it directly. Each
 * SearchField element creates a SearchField; its SFElmtType, Attribute, Condition and Direction
 * children fill it, and it is appended to md.LSearchFields when it closes. Any other element name
 * throws SAXException at start or end and stops the parse. Child elements write into md or sf, so
 * their parent must have opened first.
 */
package com.minelix.structural;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralFWExport extends DefaultHandler {


	public FWExport md;
	private SearchField sf;
 
    private boolean inFWExport = false;

    private boolean inElmtType = false;
    private boolean inListFormat = false;

    private boolean inSearchField = false;

    private boolean inSFElmtType = false;
    private boolean inAttribute = false;
    private boolean inCondition = false;
    private boolean inDirection = false;
     
  private StringBuffer buffer;
    
    public void startDocument()
    	      throws SAXException
    	  {
    	    // startDocument and endDocument only print progress messages to the console.
    	    System.out.println("D\u00E9but du parsing");
    	  }
  
    
  public void endDocument()
      throws SAXException
  {
    System.out.println("Fin du parsing");
    
    System.out.println("Resultats du parsing");
  }
    public void startElement(String namespaceURI,
            String localName,
            String qName, 
            Attributes attrs)
    	 throws SAXException
    
     {
    // Each start clears the text buffer, so endElement reads only text from this element.
    buffer = new StringBuffer();
    if ( qName.equals("FWExport") ) {
    	md = new FWExport();
        inFWExport = true;
    }
    else if ( qName.equals("ElmtType") ) {
        inElmtType = true;
    }
    else if ( qName.equals("ListFormat") ) {
        inListFormat = true;
    }
    else if ( qName.equals("SearchField") ) {
        sf = new SearchField();
        inSearchField = true;
    }
    else {
    	buffer = new StringBuffer();
    	if ( qName.equals("SFElmtType") ) {
            inSFElmtType = true;
        }

        else if ( qName.equals("Attribute") ) {
            inAttribute = true;
        }
        else if ( qName.equals("Condition") ) {
            inCondition = true;
        }
        else if ( qName.equals("Direction") ) {
            inDirection = true;
        }
        else {
            // Unknown names abort parsing instead of being skipped, so a misspelled tag stops the
            // whole document.
            throw new SAXException("Balise "+ qName +" inconnue.");
            }
    }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    	    throws SAXException
    {
    	
       
    	if ( qName.equals("FWExport") ) {
            inFWExport = false;
        }
        else if ( qName.equals("ElmtType") ) {
            md.ElmtType =   buffer.toString();
            // Nulling the buffer after a leaf element closes keeps whitespace between elements out
            // of it until the next start.
            buffer = null;
            inElmtType = false;
        } else if ( qName.equals("ListFormat") ) {
            md.ListFormat =   buffer.toString();
            buffer = null;
            inListFormat = false;
        }
        else if ( qName.equals("SearchField") ) {
        	// The SearchField is appended only when it closes, after its children have set its
        	// fields; each SearchField element adds one entry.
        	md.LSearchFields.add(sf);
            inSearchField = false;
        } 
        
        else if ( qName.equals("SFElmtType") ) {
        	sf.ElmtType =   buffer.toString();
            buffer = null;
            inSFElmtType = false;
        }
        
        else if ( qName.equals("Attribute") ) {
        	sf.Attribute =   buffer.toString();
            buffer = null;
            inAttribute = false;
        }
        else if ( qName.equals("Condition") ) {
        	sf.Condition =   buffer.toString();
            buffer = null;
            inCondition = false;
        }
        else if ( qName.equals("Direction") ) {
        	sf.Direction =   buffer.toString();
            buffer = null;
            inDirection = false;
        }
        else {
            throw new SAXException("Balise "+ qName +" inconnue.");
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
