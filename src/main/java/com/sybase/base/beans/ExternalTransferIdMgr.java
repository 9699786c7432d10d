package com.sybase.base.beans;

/**
 * Keeps the external transfer ids of the session.
 */
public class ExternalTransferIdMgr {
	
	protected static ExternalTransferIdMgr _myInstance = new ExternalTransferIdMgr();
	
	public static ExternalTransferIdMgr getInstance()
	{
		return _myInstance;	
	}

	/**
	 * The list is kept in the session.
	 * The format of the list is "transaction id, event type,..."
	 * Commas are not allowed to be part of either string
	 */
	
	public static void store(String Id, String eventType) {

		// Null or empty ids are dropped, so every stored entry is a complete id,event pair.
		if ((Id==null)||(Id.length()<=0))
			return;

		String ids = (String)Session.getVal("external_transfer_transaction_ids");
		if (ids!=null && ids.length()>0)
		{
			// Appends to a flat list of alternating values, e.g. "A,E1" becomes "A,E1,B,E2".
			ids += "," + Id + "," + eventType;
		}
		else
		{
			ids = Id + "," + eventType;
		}
		Session.setVal("external_transfer_transaction_ids", ids);
	}

	public static void store(String Id) {

		// Single-argument form records the id under the schedule-transfer creation event.
		ExternalTransferIdMgr.store(Id,"EVENT_CREATE_SCHEDULE_TRANSFER");
	}

	/**
	 * String is of the format:
	 *
	 *	<ns1:ExternalSessionTransfer xmlns:ns1="http://services.mbanking.sybase.com/schema" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	 *		<ns1:transactionId>transactionId</ns1:transactionId>
	 *		<ns1:eventName>eventName</ns1:eventName>
	 *		...
	 *	</ns1:ExternalSessionTransfer>
	 *
	 * or an empty string if no ids are stored.
	 */
	
	
	public static String getXML() {
		
		String xml = "";
		
		String ids = (String)Session.getVal("external_transfer_transaction_ids");
		String[] aIds = null;

		if (ids != null)
			aIds = ids.split(",");
		
		// At least two elements are needed to form one pair. A lone trailing element without its
		// event is never emitted.
		if ((aIds != null) && (aIds.length > 1))
		{
			StringBuffer sb = new StringBuffer("<ns1:ExternalSessionTransfer xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
			int length = aIds.length;
			// idx advances twice per pass, once inside the body and once in the header.
			// "A,E1,B,E2" yields A/E1 then B/E2; with five elements the fifth is skipped.
			for (int idx = 0; idx < (length-1); idx++)
			{
				sb.append("<ns1:transactionId>"+aIds[idx++]+"</ns1:transactionId>");
				sb.append("<ns1:eventName>"+aIds[idx]+"</ns1:eventName>");
			}
			sb.append("</ns1:ExternalSessionTransfer>\r");
			xml = sb.toString();
		}
		
		return xml;
	}
}
