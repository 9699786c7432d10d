/*
 * Holds one identity-verification challenge read from a response buffer: the constructor runs
 * parse, which copies session, status and reference values plus up to two questions with up to six
 * options each into public fields and counts them. Callers then pick an option per question with
 * setAnswer1 and setAnswer2, set the risk reference with setRiskReferenceId, and call
 * getIDVReferencesXML, which writes the chosen answers back out through the getAnswer getters. The
 * answer index fields are the only state linking the selection to that output.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

public class CE_PPRiskVerification
{
	public String SessionId = null;
	public String StatusCode = null;
	public String StatusMessage = null;
	public String title = null;
	public String IDVMessageId = null;
	public String IDVReferenceId = null;
	public String RiskReferenceId = null;
	public String IDVSequenceId = null;
	public Integer CENumberOfQuestions = null;
	public Integer CENumberOfAnswers = null;
	public String QUESTION_ID_0 = null;
	public String QUESTION_TEXT_0 = null;
	public String QUESTION_TYPE_0 = null;
	public String ANSWER_ID_0_0 = null;
	public String ANSWER_TEXT_0_0 = null;
	public String ANSWER_ID_0_1 = null;
	public String ANSWER_TEXT_0_1 = null;
	public String ANSWER_ID_0_2 = null;
	public String ANSWER_TEXT_0_2 = null;
	public String ANSWER_ID_0_3 = null;
	public String ANSWER_TEXT_0_3 = null;
	public String ANSWER_ID_0_4 = null;
	public String ANSWER_TEXT_0_4 = null;
	public String ANSWER_ID_0_5 = null;
	public String ANSWER_TEXT_0_5 = null;
	
	public String QUESTION_ID_1 = null;
	public String QUESTION_TEXT_1 = null;
	public String QUESTION_TYPE_1 = null;
	public String ANSWER_ID_1_0 = null;
	public String ANSWER_TEXT_1_0 = null;
	public String ANSWER_ID_1_1 = null;
	public String ANSWER_TEXT_1_1 = null;
	public String ANSWER_ID_1_2 = null;
	public String ANSWER_TEXT_1_2 = null;
	public String ANSWER_ID_1_3 = null;
	public String ANSWER_TEXT_1_3 = null;
	public String ANSWER_ID_1_4 = null;
	public String ANSWER_TEXT_1_4 = null;
	public String ANSWER_ID_1_5 = null;
	public String ANSWER_TEXT_1_5 = null;
	/**
	 * Selected option index for question 0; getAnswer1ID and getAnswer1Text map 0 to 4 to the
	 * matching option and every other value, including this default of 5, to option 5.
	 */
	public int answer1 = 5;
	/**
	 * Selected option index for question 1, read the same way by getAnswer2ID and getAnswer2Text.
	 */
	public int answer2 = 5;
	
	public CE_PPRiskVerification (StringBuffer xml)
	{
		parse(xml);
	}
	
	public void parse(StringBuffer sb)
	{
		// Any exception is logged and swallowed, so fields read before the failure keep their
		// values and later ones stay null.
		try
		{
			SessionId = Common.useTag("sessionId", sb);
			StatusCode= Common.useTag("statusCode", sb);
			StatusMessage= Common.useTag("statusMessage", sb);
			title= Common.useTag("title", sb);
			
			IDVMessageId= Common.useTag("messageId", sb);
			IDVReferenceId= Common.useTag("idvReferenceId", sb);
			IDVSequenceId= Common.useTag("sequenceId", sb);
			
			QUESTION_ID_0= Common.useTag("query0Id", sb);
			QUESTION_TEXT_0= Common.useTag("query0Text", sb);
			QUESTION_TYPE_0= Common.useTag("query0Type", sb);
			ANSWER_ID_0_0= Common.useTag("query0Option0Id", sb);
			ANSWER_TEXT_0_0= Common.useTag("query0Option0Text", sb);
			ANSWER_ID_0_1= Common.useTag("query0Option1Id", sb);
			ANSWER_TEXT_0_1= Common.useTag("query0Option1Text", sb);
			ANSWER_ID_0_2= Common.useTag("query0Option2Id", sb);
			ANSWER_TEXT_0_2= Common.useTag("query0Option2Text", sb);
			ANSWER_ID_0_3= Common.useTag("query0Option3Id", sb);
			ANSWER_TEXT_0_3= Common.useTag("query0Option3Text", sb);
			ANSWER_ID_0_4= Common.useTag("query0Option4Id", sb);
			ANSWER_TEXT_0_4= Common.useTag("query0Option4Text", sb);
			ANSWER_ID_0_5= Common.useTag("query0Option5Id", sb);
			ANSWER_TEXT_0_5= Common.useTag("query0Option5Text", sb);
			
			QUESTION_ID_1= Common.useTag("query1Id", sb);
			QUESTION_TEXT_1= Common.useTag("query1Text", sb);
			QUESTION_TYPE_1= Common.useTag("query1Type", sb);
			ANSWER_ID_1_0= Common.useTag("query1Option0Id", sb);
			ANSWER_TEXT_1_0= Common.useTag("query1Option0Text", sb);
			ANSWER_ID_1_1= Common.useTag("query1Option1Id", sb);
			ANSWER_TEXT_1_1= Common.useTag("query1Option1Text", sb);
			ANSWER_ID_1_2= Common.useTag("query1Option2Id", sb);
			ANSWER_TEXT_1_2= Common.useTag("query1Option2Text", sb);
			ANSWER_ID_1_3= Common.useTag("query1Option3Id", sb);
			ANSWER_TEXT_1_3= Common.useTag("query1Option3Text", sb);
			ANSWER_ID_1_4= Common.useTag("query1Option4Id", sb);
			ANSWER_TEXT_1_4= Common.useTag("query1Option4Text", sb);
			ANSWER_ID_1_5= Common.useTag("query1Option5Id", sb);
			ANSWER_TEXT_1_5= Common.useTag("query1Option5Text", sb);
			
			// Counts questions by which ID tags came back: query1Id present gives 2 even if
			// query0Id is absent, only query0Id gives 1, neither gives 0.
			CENumberOfQuestions = QUESTION_ID_1 != null ? 2 :QUESTION_ID_0 != null ? 1 : 0;
			if ( CENumberOfQuestions > 0 )
			{
				// The option count for question 0 is the highest present option index plus one, so
				// IDs at 0 and 5 alone give 6, not 2; it stays null when no question was found.
				CENumberOfAnswers = ANSWER_ID_0_5 != null ? 6 : ANSWER_ID_0_4 != null ? 5 : ANSWER_ID_0_3 != null ? 4 : ANSWER_ID_0_2 != null ? 3 : ANSWER_ID_0_1 != null ? 2 : ANSWER_ID_0_0 != null ? 1 : 0;
			}
		}
		catch ( Exception e )
		{
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
	
	public void setAnswer1( int a ) 
	{
		// Out-of-range indexes are ignored and the previous selection is kept; with 3 options, 3
		// is dropped and 2 is accepted. Needs parse to have found a question, because
		// CENumberOfAnswers is otherwise null and unboxing it for the comparison throws.
		if ( a >= 0 && a < CENumberOfAnswers ) answer1 = a;
	}

	/**
	 * Bounded by the number of options present for question 1, counted like CENumberOfAnswers.
	 */
	public void setAnswer2( int a ) 
	{
		// Example: option IDs 0 to 2 present gives n = 3, so only indexes 0, 1 and 2 are accepted.
		int n = ANSWER_ID_1_5 != null ? 6 : ANSWER_ID_1_4 != null ? 5 : ANSWER_ID_1_3 != null ? 4 : ANSWER_ID_1_2 != null ? 3 : ANSWER_ID_1_1 != null ? 2 : ANSWER_ID_1_0 != null ? 1 : 0;
		if ( a >= 0 && a < n ) answer2 = a;
	}

	public String getAnswer1ID() 
	{
		return answer1 == 0 ? ANSWER_ID_0_0 : answer1 == 1 ? ANSWER_ID_0_1 : answer1 == 2 ? ANSWER_ID_0_2 : answer1 == 3 ? ANSWER_ID_0_3 : answer1 == 4 ? ANSWER_ID_0_4 : ANSWER_ID_0_5;
	}
	
	public String getAnswer1Text() 
	{
		return answer1 == 0 ? ANSWER_TEXT_0_0 : answer1 == 1 ? ANSWER_TEXT_0_1 : answer1 == 2 ? ANSWER_TEXT_0_2 : answer1 == 3 ? ANSWER_TEXT_0_3 : answer1 == 4 ? ANSWER_TEXT_0_4 : ANSWER_TEXT_0_5;
	}

	public String getAnswer2ID() 
	{
		return answer2 == 0 ? ANSWER_ID_1_0 : answer2 == 1 ? ANSWER_ID_1_1 : answer2 == 2 ? ANSWER_ID_1_2 : answer2 == 3 ? ANSWER_ID_1_3 : answer2 == 4 ? ANSWER_ID_1_4 : ANSWER_ID_1_5;
	}
	
	public String getAnswer2Text() 
	{
		return answer2 == 0 ? ANSWER_TEXT_1_0 : answer2 == 1 ? ANSWER_TEXT_1_1 : answer2 == 2 ? ANSWER_TEXT_1_2 : answer2 == 3 ? ANSWER_TEXT_1_3 : answer2 == 4 ? ANSWER_TEXT_1_4 : ANSWER_TEXT_1_5;
	}

	public void setRiskReferenceId(String riskReferenceId) 
	{
		// parse never sets this field; if it is not set before getIDVReferencesXML, string
		// concatenation writes the text null into riskReferenceId.
		RiskReferenceId = riskReferenceId;
	}
	
	public String getIDVReferencesXML()
	{
		StringBuffer sb = new StringBuffer("<ns1:idvReferences xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
		sb.append("<ns1:messageId>"+IDVMessageId+"</ns1:messageId>\r");
		sb.append("<ns1:idvReferenceId>"+IDVReferenceId+"</ns1:idvReferenceId>\r");
		sb.append("<ns1:riskReferenceId>"+RiskReferenceId+"</ns1:riskReferenceId>\r");
		sb.append("<ns1:sequenceId>"+IDVSequenceId+"</ns1:sequenceId>\r");
		sb.append("<ns1:status>0</ns1:status>\r");
		sb.append("<ns1:idvData>\r");
		sb.append("<ns0:idvData xmlns:ns0=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
		// Ampersands become &amp; before Util.escapeHtml runs; QUESTION_TEXT_0 and the selected
		// option text must be non-null or replaceAll throws, so at least one question with a
		// selected option is required.
		sb.append("<ns0:questionText>"+Util.escapeHtml(QUESTION_TEXT_0.replaceAll("&", "&amp;"))+"</ns0:questionText>\r");
		sb.append("<ns0:questionAnswerText>"+Util.escapeHtml(getAnswer1Text().replaceAll("&", "&amp;"))+"</ns0:questionAnswerText>\r");
		sb.append("<ns0:questionId>"+QUESTION_ID_0+"</ns0:questionId>\r");
		sb.append("<ns0:questionAnswerId>"+getAnswer1ID()+"</ns0:questionAnswerId>\r");
		sb.append("</ns0:idvData>\r");
		// The null check keeps the unboxing from throwing when parse failed before counting; a
		// second idvData block is written only when two questions were parsed.
		if ( CENumberOfQuestions != null && CENumberOfQuestions == 2 )
		{
			sb.append("<ns0:idvData xmlns:ns0=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
			sb.append("<ns0:questionText>"+Util.escapeHtml(QUESTION_TEXT_1.replaceAll("&", "&amp;"))+"</ns0:questionText>\r");
			sb.append("<ns0:questionAnswerText>"+Util.escapeHtml(getAnswer2Text().replaceAll("&", "&amp;"))+"</ns0:questionAnswerText>\r");
			sb.append("<ns0:questionId>"+QUESTION_ID_1+"</ns0:questionId>\r");
			sb.append("<ns0:questionAnswerId>"+getAnswer2ID()+"</ns0:questionAnswerId>\r");
			sb.append("</ns0:idvData>\r");
		}
		sb.append("</ns1:idvData>\r");
		sb.append("</ns1:idvReferences>\r");
		return sb.toString();
	}
}
