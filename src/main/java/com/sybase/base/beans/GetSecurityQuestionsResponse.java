package com.sybase.base.beans;

import com.sybase.base.common.Util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Basic parsing of the getSecurityQuestionsResponse xml
 */
public class GetSecurityQuestionsResponse extends CommonResponse
{
    public static final String TAG_RESPONSE = "getSecurityQuestionsResponse";
    public static final String TAG_AMBIGUOUS_USER = "stepUpAmbiguousUser";

    public String      questionSetId = null;
    public String      transactionId = null;
    public ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();

    public boolean     bAmbiguousUser = false;

    /**
     * Basic constructor
     */
    public GetSecurityQuestionsResponse()
    {
        super(TAG_RESPONSE);
    }

    /**
     * Constructor for subclasses 
     */
    protected GetSecurityQuestionsResponse(String responseTag)
    {
        // Lets a subclass reuse this parsing under a different response root tag.
        super(responseTag);
    }

    /**
     * Parses the get security questions response
     * 
     * @param responseRoot - the top level element of the response
     * 
     * @return always true
     */
    @Override
    public boolean parseResponse(Element responseRoot)
    {
        questionSetId = getFirstStringValue(responseRoot, "stepUpQuestionSetId");
        transactionId = getFirstStringValue(responseRoot, "stepUpTransactionId");

        String s = getFirstStringValue(responseRoot, TAG_AMBIGUOUS_USER);

        bAmbiguousUser = Util.parseBooleanString(s);

        // The "*" namespace matches securityQuestion in any namespace, at any depth under the
        // root, in document order, so the list keeps the server's order.
        NodeList questionList = responseRoot.getElementsByTagNameNS("*", "securityQuestion");
        if(questionList != null && questionList.getLength() > 0)
        {
            for (int i=0, len=questionList.getLength(); i<len; i++)
            {
                // Entries are appended and never cleared, so a second parse on the same instance
                // adds to the questions already held.
                questions.add(processQuestion( (Element) questionList.item(i) ));
            }
        }
        
        // Missing elements never turn into false. The caller always gets true.
        return true;
    }

    /**
     * Builds a SecurityQuestion instance from a question node
     * 
     * @param rootElement - the entry XML node
     * 
     * @return - the SecurityQuestion built for this question
     */
    protected SecurityQuestion processQuestion(Element rootElement)
    {
        SecurityQuestion question = new SecurityQuestion();

        question.id     = getFirstLongValue(rootElement, "id");
        question.text   = getFirstStringValue(rootElement, "question");

        // The search covers only this question's descendants, so each answer attaches to the
        // question that contains it.
        NodeList answerList = rootElement.getElementsByTagNameNS("*", "securityAnswer");
        if(answerList != null && answerList.getLength() > 0)
        {
            for (int i=0, len=answerList.getLength(); i<len; i++)
            {
                question.answers.add(processAnswer((Element) answerList.item(i), question));
            }
        }
        return question;
    }

    /**
     * Processes an answer entry
     * 
     * @param rootElement - the dom element for the answer
     * @param question - the question this answer belongs to
     * 
     * @return - the SecurityAnswer instance
     */
    protected SecurityAnswer processAnswer(Element rootElement, SecurityQuestion question)
    {
        // Each answer keeps a reference back to its question.
        SecurityAnswer answer = new SecurityAnswer(question);

        answer.id   = getFirstLongValue(rootElement, "id");
        answer.text = getFirstStringValue(rootElement, "answer");

        return answer;
    }
}
