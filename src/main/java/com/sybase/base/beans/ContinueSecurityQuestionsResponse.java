package com.sybase.base.beans;

/**
 * Class for parsing and storing the ContinueSecurityQuestionsResponse from the server.
 *
 * Contains general container of security questions and error code and desc.
 **/
public class ContinueSecurityQuestionsResponse extends GetSecurityQuestionsResponse
{
    /** The returned tag on the XML **/
    public static final String TAG_RESPONSE = "continueSecurityQuestionsResponse";
    
    /**
     * Create a new ContinueSecurityQuestionsResponse object with default constructor.
     **/
    public ContinueSecurityQuestionsResponse() {
    	// Reuses the parent's parsing but roots it at continueSecurityQuestionsResponse, so parse
    	// fails if only the parent's tag is present.
    	super(TAG_RESPONSE);
    }
   
}
