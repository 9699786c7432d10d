package com.sybase.base.beans;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common abstract base class Response object.
 *
 * This class is the base for other common responses that handle the common XML parsing aspects.
 * Handles the generation of the extraMap, errorDesc and errorCode variables
 * but allows derived classes to handle the response XML root and other response parsing.
 *
 **/
public abstract class CommonResponse
{
	/** An error code indicating an undefined error state in the response. **/
    public static final int ERROR_UNDEFINED = -1;
    
    /** An error code indicating that the response was an error that could not be parsed - a generic error code **/
    public static final int ERROR_INVALID_RESPONSE = -2;
    
    /** An error code indicating that the error code was a SOAP fault on the server side **/
    public static final int ERROR_SOAP_FAULT = -3;
    
    /** An error code indicating that the error code was not an integer **/
    public static final int ERROR_CODE_IS_STRING = -4;

    /** An error code indicating that the response was fully parsed without encountering an error **/
    public static final int ERROR_SUCCESS = 0;
    
    /** The SOAP fault tag to search for **/
    public static final String TAG_SOAP_FAULT = "Fault";
    
    /**
     * The String-typed error code returned in common response.
     **/
    public String errorCodeString;

    /**
     * The parsed error code attained from common response. By default an undefined error
     * code.
     **/
    public int errorCode = ERROR_UNDEFINED;

    /**
     * The parsed error description attained from common response, or the parse state error description. By
     * default just a string of (undefined).
     **/
    public String errorDesc = "(undefined)";

    /**
     * The extra map parsed from common response
     **/
    public HashMap extraMap = new HashMap();
    
    /**
     * The response root that's derived class specific
     **/
    protected String mResponseTag;
    
    /**
     * Constructor for a common response
     * 
     * @param responseTag The response tag root specific to the derived class
     **/
    protected CommonResponse (String responseTag)
    {
    	errorCodeString = "";
    	mResponseTag = responseTag; 
    }

    /**
     * Parse the results from the call.
     * 
     * Assuming XML has some - root
     *                      - response (success/failure)
     *                      - ExtraMap (errors and extra headers)
     *                      - Objects
     **/
    public boolean parse(Document document) {

    	boolean bResult = false;
    	Element rootElement;
        try {
            // A null document throws here; the Throwable catch turns it into
            // ERROR_INVALID_RESPONSE with the exception message as errorDesc.
            rootElement = document.getDocumentElement();
            
            // Check it for the elements in it.
            bResult = (rootElement != null);
            if (bResult)
            {
                // There should be a <XXX>Response element somewhere in here.
                Element responseRoot = getFirstMatch(rootElement, mResponseTag);
                
                bResult = (responseRoot != null);
                if (bResult)
                {
                	// Step one. Get the error and extraMap elements
                	bResult = parseCommonElements(responseRoot);
                	
                	// Step two. Parse the derived class specific response.
                	if (bResult)
                	{
                		bResult = parseResponse(responseRoot);
                	}
                }
                else
                {
                	// We didn't find a row, hopefully we find a soap Fault.
                	Element soapFaultRoot = getFirstMatch(rootElement, TAG_SOAP_FAULT);
                	if (soapFaultRoot != null)
                	{
                		// It's a soap fault parsing/recording implementation.
                		errorCode = ERROR_SOAP_FAULT;
                		parseSoapFault(soapFaultRoot);
                	}
                	else
                	{
                		// No it's not. It's just invalid.
                		errorCode = ERROR_INVALID_RESPONSE;
                	}
                }
            }
        } catch (Throwable e) {
            errorCode = ERROR_INVALID_RESPONSE;
        	errorDesc = e.getMessage();
        	bResult = false;
        }
        
        return bResult;
        
    } // parse()

    /**
     * Method for parsing the common elements from the <XXX>Response root
     * 
     * @param responseRoot The <XXX>Response root
     * @return A Boolean indicating success of failure in parsing.
     **/
    protected boolean parseCommonElements(Element responseRoot)
    {
    	// Always returns true here. Server errors show up in errorCode and errorDesc, not in the
    	// return value; with no error element errorCode stays ERROR_UNDEFINED.
    	boolean bResult = true;
    	
    	// The error
    	NodeList nodes = responseRoot.getElementsByTagNameNS("*", "error");
        // getElementsByTagNameNS matches any descendant, so the first "error" element at any depth
        // is used.
        if (nodes != null && nodes.getLength() > 0)
        {
        	// Only the first error element is used.
        	Node errorNode = nodes.item(0);
        	
        	// Note, we really don't care about the actual error type, just the sub elements.
        	NodeList childNodes = errorNode.getChildNodes();
        	int numNodes = childNodes.getLength();
        	
        	for (int ii = 0; ii < numNodes; ii++)
        	{
        		Node childNode = childNodes.item(ii);
        		
        		// Text and whitespace nodes have no local name and fail both equals checks.
        		if ("errorCode".equals(childNode.getLocalName()))
        		{
        			errorCodeString = childNode.getTextContent();
        			try
        			{
        				errorCode = Integer.parseInt(errorCodeString);
        			}
        			catch (NumberFormatException e)
        			{
        				// errorCodeString keeps the raw text, for example "E12" gives errorCode -4
        				// and errorCodeString "E12".
        				errorCode = ERROR_CODE_IS_STRING;
        			}
        		}
        		else if ("errorDesc".equals(childNode.getLocalName()))
        		{
        			errorDesc = childNode.getTextContent();
        		}
        	} // for childNodes
        } // if error Nodes
        
        // The extraMap
        nodes = responseRoot.getElementsByTagNameNS("*", "extraMap");
        if (nodes != null && nodes.getLength() > 0)
        {
        	// Only the first extraMap element is used.
        	Node extraNode = nodes.item(0);
        	
        	// We want to get the key, textValue pairs from the child elements.
        	NodeList childNodes = extraNode.getChildNodes();
        	int numNodes = childNodes.getLength();
        	
        	for (int ii = 0; ii < numNodes; ii++)
        	{
        		// We'll need the Node's for attributes, and the element for text content.
        		// Child non-elements, such as whitespace text nodes, are skipped.
        		if (childNodes.item(ii).getNodeType() != Node.ELEMENT_NODE)
        			continue;
        		Element childElement = (Element) childNodes.item(ii);
        		NamedNodeMap attributes = childElement.getAttributes();
        		int numAttributes = attributes.getLength();
        		
        		for (int jj = 0; jj < numAttributes; jj++)
        		{
        			Node attribute = attributes.item(jj);
        			if ("key".equals(attribute.getLocalName()))
        			{
        				// A repeated key overwrites the earlier value; an entry without a key
        				// attribute is skipped.
        				extraMap.put(attribute.getTextContent(), childElement.getTextContent());
        				break; // Found it, stop looking.
        			}
        		}
        	} // for childNodes
        } // if extraMap Nodes
    	
    	return bResult;
    } // parseCommonElements()
    
    /**
     * Method called internally if message is a SOAP Fault.
     * 
     * By default records the faultstring as the error description.
     * 
     * @param soapFaultRoot Element with the tag equal to TAG_SOAP_FAULT
     **/
    protected void parseSoapFault(Element soapFaultRoot)
    {
    	// errorDesc becomes null when there is no faultstring element.
    	errorDesc = getFirstStringValue(soapFaultRoot,"faultstring");
    }
    
    /**
     * Method for parsing the specific response elements from the <XXX>Response root, derived class specific.
     * 
     * @param responseRoot The <XXX>Response root
     * @return A Boolean indicating success of failure in parsing.
     **/
    protected abstract boolean parseResponse(Element responseRoot);
    
    /**
     * Method for finding a single tag after doing an NS-Agnostic search.
     * 
     * Returns null if no element with the tag is found.
     * 
     * @param rootElement The Element to search.
     * @param tag The String representing the element tag to find.
     * @return A Node with the associated tag name.
     **/
    protected Element getFirstMatch(Element rootElement, String tag)
    {
    	Element match = null;
    	NodeList nodeList = rootElement.getElementsByTagNameNS("*", tag);
    	if(nodeList.getLength() > 0)
    		match = (Element) nodeList.item(0);
    	return match;
    } // getFirstMatch()
    
    /**
     * Method for finding the first occurrence of a node by tag, and returning its string value.
     * 
     * Returns null if the element value is null.
     * 
     * @param rootElement The Element to search.
     * @param tag The String representing the element tag to find.
     * @return The string value for the element of the node with the given tag, or null.
     **/
    protected String getFirstStringValue(Element rootElement, String tag)
    {
    	String value = null;
    	NodeList nodes = rootElement.getElementsByTagNameNS("*", tag);
    	
        if (nodes != null && nodes.getLength() > 0)
        {
            value = nodes.item(0).getTextContent();
        }
        return value;
    } // getFirstStringValue()

    /**
     * Returns -1 when the tag is absent; non-numeric text throws NumberFormatException to the
     * caller.
     */
    protected long getFirstLongValue(Element rootElement, String tag)
    {
    	long value = -1;
    	NodeList nodes = rootElement.getElementsByTagNameNS("*", tag);
    	
        if (nodes != null && nodes.getLength() > 0)
        {
            value = Long.parseLong(nodes.item(0).getTextContent());
        }
        return value;
    } // getFirstLongValue()
    
} // CommonResponse
