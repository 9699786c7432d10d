/*
 * Holds the IDV reference values and up to two questions, each with six answer slots, all copied
 * from a Transfer's extra map, and turns the chosen answers into XML reply text. The constructor
 * fills the fields once. setAnswer1 and setAnswer2 then pick an answer index for each question,
 * and the getAnswer ID and text methods resolve that index to a stored slot. getIDVReferencesXML
 * uses those getters to write an answered reply with status 0. getHoldReqIDVReferencesXML writes a
 * status 3 reply that uses only the four reference values.
 */
package com.sybase.base.beans;

import com.sybase.base.common.Util;

public class CE_TransferVerification {
	
	/**
	 * The four reference values are written unescaped into both XML builders; any that stays null
	 * is written as the text null by string concatenation.
	 */
	public String IDVRiskReferenceId = null;
	public String IDVReferenceId = null;
	public String IDVSequenceId = null;
	public String IDVMessageId = null;
	
	/**
	 * Null when the key is absent; getIDVReferencesXML writes the second question only when this
	 * equals 2.
	 */
	public Integer CENumberOfQuestions = null;
	public Integer CENumberOfAnswers = null;
	
	/**
	 * Question 0 has an ID, a text and six answer ID/text pairs, and slot n comes from the keys
	 * ANSWER.ID.0.n and ANSWER.TEXT.0.n.
	 */
	public String QUESTION_ID_0 = null;
	public String QUESTION_TEXT_0 = null;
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

	/**
	 * Question 1 uses the same layout; its fields are only written when a second question is
	 * present.
	 */
	public String QUESTION_ID_1 = null;
	public String QUESTION_TEXT_1 = null;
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
	 * These are the chosen answer indexes for questions 0 and 1; the setters keep them in 0..5,
	 * and the default 5 selects the last slot.
	 */
	public int answer1 = 5;
	public int answer2 = 5;
	
	public CE_TransferVerification(Transfer transfer)
	{
		// With a null transfer or a null extra map, every field keeps its initial value.
		if (transfer != null && transfer.extra != null) {
			IDVRiskReferenceId = transfer.extra.get("IDVRiskReferenceId");
			IDVReferenceId = transfer.extra.get("IDVReferenceId");
			IDVSequenceId = transfer.extra.get("IDVSequenceId");
			IDVMessageId = transfer.extra.get("IDVMessageId");
			
			// An absent key gives null, but a value that fails to parse falls back to 1; for
			// example "2" gives 2, "two" gives 1, and a missing key gives null.
			try {
				CENumberOfQuestions = transfer.extra.get("CENumberOfQuestions") != null ? 
					Integer.parseInt(transfer.extra.get("CENumberOfQuestions")) : null;
			} catch (Exception e) {
				CENumberOfQuestions = 1;
			}
			// The same pattern applies here: an absent key gives null, and a value that fails to
			// parse gives 6.
			try {
				CENumberOfAnswers = transfer.extra.get("CENumberOfAnswers") != null ? 
					Integer.parseInt(transfer.extra.get("CENumberOfAnswers")) : null;
			} catch (Exception e) {
				CENumberOfAnswers = 6;	// default of 6
			}
			
			QUESTION_ID_0 = transfer.extra.get("QUESTION.ID.0");
			QUESTION_TEXT_0 = transfer.extra.get("QUESTION.TEXT.0");
			ANSWER_ID_0_0 = transfer.extra.get("ANSWER.ID.0.0");
			ANSWER_TEXT_0_0 = transfer.extra.get("ANSWER.TEXT.0.0");
			ANSWER_ID_0_1 = transfer.extra.get("ANSWER.ID.0.1");
			ANSWER_TEXT_0_1 = transfer.extra.get("ANSWER.TEXT.0.1");
			ANSWER_ID_0_2 = transfer.extra.get("ANSWER.ID.0.2");
			ANSWER_TEXT_0_2 = transfer.extra.get("ANSWER.TEXT.0.2");
			ANSWER_ID_0_3 = transfer.extra.get("ANSWER.ID.0.3");
			ANSWER_TEXT_0_3 = transfer.extra.get("ANSWER.TEXT.0.3");
			ANSWER_ID_0_4 = transfer.extra.get("ANSWER.ID.0.4");
			ANSWER_TEXT_0_4 = transfer.extra.get("ANSWER.TEXT.0.4");
			ANSWER_ID_0_5 = transfer.extra.get("ANSWER.ID.0.5");
			ANSWER_TEXT_0_5 = transfer.extra.get("ANSWER.TEXT.0.5");
			
			QUESTION_ID_1 = transfer.extra.get("QUESTION.ID.1");
			QUESTION_TEXT_1 = transfer.extra.get("QUESTION.TEXT.1");
			ANSWER_ID_1_0 = transfer.extra.get("ANSWER.ID.1.0");
			ANSWER_TEXT_1_0 = transfer.extra.get("ANSWER.TEXT.1.0");
			ANSWER_ID_1_1 = transfer.extra.get("ANSWER.ID.1.1");
			ANSWER_TEXT_1_1 = transfer.extra.get("ANSWER.TEXT.1.1");
			ANSWER_ID_1_2 = transfer.extra.get("ANSWER.ID.1.2");
			ANSWER_TEXT_1_2 = transfer.extra.get("ANSWER.TEXT.1.2");
			ANSWER_ID_1_3 = transfer.extra.get("ANSWER.ID.1.3");
			ANSWER_TEXT_1_3 = transfer.extra.get("ANSWER.TEXT.1.3");
			ANSWER_ID_1_4 = transfer.extra.get("ANSWER.ID.1.4");
			ANSWER_TEXT_1_4 = transfer.extra.get("ANSWER.TEXT.1.4");
			ANSWER_ID_1_5 = transfer.extra.get("ANSWER.ID.1.5");
			ANSWER_TEXT_1_5 = transfer.extra.get("ANSWER.TEXT.1.5");
		}
	}
	
	/**
	 * Values outside 0..5, such as 6 or -1, are ignored, so the previous choice stays.
	 */
	public void setAnswer1 (int answer1) {
		if (answer1 >= 0 && answer1 <= 5) {
			this.answer1 = answer1;
		}
	}
	
	public void setAnswer2 (int answer2) {
		if (answer2 >= 0 && answer2 <= 5) {
			this.answer2 = answer2;
		}
	}
	
	/**
	 * The chained comparisons map 0 to 4 onto their slots, and any other value falls through to
	 * slot 5; with answer1 at 5 this returns ANSWER_ID_0_5.
	 */
	public String getAnswer1ID () {
		return answer1 == 0 ? ANSWER_ID_0_0 : answer1 == 1 ? ANSWER_ID_0_1 : answer1 == 2 ? ANSWER_ID_0_2 : answer1 == 3 ? ANSWER_ID_0_3 : answer1 == 4 ? ANSWER_ID_0_4 : ANSWER_ID_0_5;
	}
	
	public String getAnswer1Text () {
		return answer1 == 0 ? ANSWER_TEXT_0_0 : answer1 == 1 ? ANSWER_TEXT_0_1 : answer1 == 2 ? ANSWER_TEXT_0_2 : answer1 == 3 ? ANSWER_TEXT_0_3 : answer1 == 4 ? ANSWER_TEXT_0_4 : ANSWER_TEXT_0_5;
	}
	
	/**
	 * Same mapping as for question 0, but driven by answer2 over question 1's slots.
	 */
	public String getAnswer2ID () {
		return answer2 == 0 ? ANSWER_ID_1_0 : answer2 == 1 ? ANSWER_ID_1_1 : answer2 == 2 ? ANSWER_ID_1_2 : answer2 == 3 ? ANSWER_ID_1_3 : answer2 == 4 ? ANSWER_ID_1_4 : ANSWER_ID_1_5;
	}
	
	public String getAnswer2Text () {
		return answer2 == 0 ? ANSWER_TEXT_1_0 : answer2 == 1 ? ANSWER_TEXT_1_1 : answer2 == 2 ? ANSWER_TEXT_1_2 : answer2 == 3 ? ANSWER_TEXT_1_3 : answer2 == 4 ? ANSWER_TEXT_1_4 : ANSWER_TEXT_1_5;
	}
	
	/**
	 * Builds the answered reply with the four references, status 0, and then one idvData entry per
	 * question. Every line ends with a carriage return only.
	 */
	public String getIDVReferencesXML()
	{
		StringBuffer sb = new StringBuffer("<ns1:idvReferences xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
		
		sb.append("<ns1:messageId>" + IDVMessageId + "</ns1:messageId>\r");		
		sb.append("<ns1:idvReferenceId>" + IDVReferenceId + "</ns1:idvReferenceId>\r");
		sb.append("<ns1:riskReferenceId>" + IDVRiskReferenceId + "</ns1:riskReferenceId>\r");
		sb.append("<ns1:sequenceId>" + IDVSequenceId + "</ns1:sequenceId>\r");
		
		sb.append("<ns1:status>0</ns1:status>\r");
				
		sb.append("<ns1:idvData>\r");
		
		//first question
		sb.append("<ns0:idvData xmlns:ns0=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");		
		// Ampersands become &amp; before Util.escapeHtml runs on the text.
		sb.append("<ns1:questionText>" + Util.escapeHtml(QUESTION_TEXT_0.replaceAll("&", "&amp;")) + "</ns1:questionText>\r");
		sb.append("<ns1:questionAnswerText>" + Util.escapeHtml(getAnswer1Text().replaceAll("&", "&amp;")) + "</ns1:questionAnswerText>\r");
		// The IDs are written as they are, while the two text values go through the ampersand
		// replacement and Util.escapeHtml.
		sb.append("<ns1:questionId>" + QUESTION_ID_0 + "</ns1:questionId>\r");
		sb.append("<ns1:questionAnswerId>" + getAnswer1ID() + "</ns1:questionAnswerId>\r");
		sb.append("</ns0:idvData>\r");		
		
		//second question, if present
		if (CENumberOfQuestions != null && CENumberOfQuestions == 2) {
			sb.append("<ns0:idvData xmlns:ns0=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");		
			sb.append("<ns1:questionText>" + Util.escapeHtml(QUESTION_TEXT_1.replaceAll("&", "&amp;")) + "</ns1:questionText>\r");
			sb.append("<ns1:questionAnswerText>" + Util.escapeHtml(getAnswer2Text().replaceAll("&", "&amp;")) + "</ns1:questionAnswerText>\r");
			sb.append("<ns1:questionId>" + QUESTION_ID_1 + "</ns1:questionId>\r");
			sb.append("<ns1:questionAnswerId>" + getAnswer2ID() +"</ns1:questionAnswerId>\r");
			sb.append("</ns0:idvData>\r");		
		}

		sb.append("</ns1:idvData>\r");
		sb.append("</ns1:idvReferences>\r");
		
		return sb.toString();		
	}

	/**
	 * Builds the hold reply with the same references and status 3, plus one entry whose four
	 * fields are empty; the questions and chosen answers are not read.
	 */
	public String getHoldReqIDVReferencesXML()
	{
		StringBuffer sb = new StringBuffer("<ns1:idvReferences xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
		
		sb.append("<ns1:messageId>" + IDVMessageId + "</ns1:messageId>\r");		
		sb.append("<ns1:idvReferenceId>" + IDVReferenceId + "</ns1:idvReferenceId>\r");
		sb.append("<ns1:riskReferenceId>" + IDVRiskReferenceId + "</ns1:riskReferenceId>\r");
		sb.append("<ns1:sequenceId>" + IDVSequenceId + "</ns1:sequenceId>\r");
		
		//hold request answer
		sb.append("<ns1:status>3</ns1:status>\r");
				
		sb.append("<ns1:idvData>\r");
		
		//empty question entry
		sb.append("<ns0:idvData xmlns:ns0=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");		
		sb.append("<ns1:questionText></ns1:questionText>\r");
		sb.append("<ns1:questionAnswerText></ns1:questionAnswerText>\r");
		sb.append("<ns1:questionId></ns1:questionId>\r");
		sb.append("<ns1:questionAnswerId></ns1:questionAnswerId>\r");
		sb.append("</ns0:idvData>\r");		
		
		sb.append("</ns1:idvData>\r");
		sb.append("</ns1:idvReferences>\r");
		
		return sb.toString();		
	}

}
