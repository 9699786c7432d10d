package com.sybase.base.beans;

import com.sybase.base.common.LogCat;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The MFAMap is a map containing info relating to MultiFactor Authentication info. Basically, a challenge question and a response.
 */
public class MFAMap implements Cloneable
{
	public static final String  TYPE_ID_ChallengeQuestion = "C";			// Type identifier for ChallengeQuestion
	public static final String  TYPE_ID_SecretIdentifier  = "S";			// Type identifier for SecretIdentifier

	static final String         TYPE_TEXT_ChallengeQuestion = "ChallengeQuestion";
	static final String         TYPE_TEXT_SecretIdentifier  = "SecretIdentifier";
	
	public static final Integer IDX_TYPE 		= 0;					// Index in the MFAMap.mfaMap[] String[] for the type of entry (ChallengeQuestion or SecretIdentifier)
	public static final Integer IDX_CHALLENGE 	= 1;					// Index in the MFAMap.mfaMap[] String[] for the Challenge text or question 
	public static final Integer IDX_RESPONSE 	= 2;					// Index in the MFAMap.mfaMap[] String[] for the Response
	
	HashMap<Integer,String[]> 	mfaMap = new HashMap<Integer,String[]>();

	@Override
	public Object clone() throws CloneNotSupportedException
	{
	    MFAMap newMFAMap = (MFAMap)super.clone();
	    // Copy the map itself; the String[] entries are shared
	    newMFAMap.mfaMap = (HashMap<Integer, String []>) mfaMap.clone();
	    return newMFAMap;
	}
	
	/**
	 * Constructor
	 */
	public MFAMap()
	{
	}

	/**
	 * Allows caller to put challengeId (key), and type, challenge and response in string array
	 * 
	 * @param key
	 * @param type
	 * @param challenge
	 * @param response
	 */
	public void put(Integer key, String type, String challenge, String response)
	{
		// For a known key, all three slots of the existing array are overwritten.
		String[] val = mfaMap.get(key);
		if(val == null)
		{
			val = new String[3];
			val[IDX_TYPE.intValue()] = type;
			val[IDX_CHALLENGE.intValue()] = challenge;
			val[IDX_RESPONSE.intValue()] = response;
		}
		else
		{
			val[IDX_TYPE.intValue()] = type;
			val[IDX_CHALLENGE.intValue()] = challenge;
			val[IDX_RESPONSE.intValue()] = response;
		}
		mfaMap.put(key, val);
	}
	/**
	 * Allows caller to put challengeId (key) and response in string array
	 * 
	 * @param key
	 * @param response
	 */
	public void putResponse(Integer key, String response)
	{
		// For a new key, the entry defaults to a ChallengeQuestion with an empty challenge. For a
		// known key, only the response changes.
		String[] val = mfaMap.get(key);
		if(val == null)
		{
			val = new String[3];
			val[IDX_TYPE.intValue()] = TYPE_ID_ChallengeQuestion;
			val[IDX_CHALLENGE.intValue()] = "";	//Do not assign a challenge!!
			val[IDX_RESPONSE.intValue()] = response;
		}
		else
		{
			val[IDX_RESPONSE.intValue()] = response;
		}
		mfaMap.put(key, val);
	}
	
	/**
	 * Allows caller to get String[] entry, given a key
	 * 
	 * @param key
	 * @return String[]
	 */
	public String[] get(Integer key)
	{
		return mfaMap.get(key);
	}
	
	/**
	 * Returns the number of entries in the mfaMap
	 * 
	 * @return
	 */
	public int size()
	{
		return mfaMap.size();
	}

	/**
	 * Returns the multifactorInfo XML, or an empty string if the map is empty.
	 * 
	 * @return mfaMap xml
	 */
	public String getXML()
	{
		int size = mfaMap.size();
		if(size != 0)
		{
			StringBuffer sb = new StringBuffer();
			// The size attribute equals the entry count. Entries follow HashMap iteration order,
			// not insertion order.
			sb.append("<ns1:multifactorInfo ns1:size=\"" + size + "\">\n");
			Iterator<Integer> iter = mfaMap.keySet().iterator();
			Integer key;
			String[] val;
			while(iter.hasNext())
			{
				key = iter.next();
				val = mfaMap.get(key);
				
				sb.append("<ns0:multifactorInfo id=\"" + key.toString() + "\">");
				// Only type "C" writes a challenge. Any other type, including the empty type that
				// parse stores, is written as SecretIdentifier. A null type throws here.
				if(val[IDX_TYPE.intValue()].equals(TYPE_ID_ChallengeQuestion))
				{
					sb.append("<ns0:type>" + TYPE_TEXT_ChallengeQuestion + "</ns0:type>");
					sb.append("<ns0:challenge>" + val[IDX_CHALLENGE.intValue()] + "</ns0:challenge>");
				}
				else
				{
					sb.append("<ns0:type>" + TYPE_TEXT_SecretIdentifier + "</ns0:type>");
				}
				sb.append("<ns0:response>" + escapeXml(val[IDX_RESPONSE.intValue()]) + "</ns0:response>");
				sb.append("</ns0:multifactorInfo>");
			}
			sb.append("</ns1:multifactorInfo>\n");
			return sb.toString();
		}
		else
			return "";
	}
	
	/**
	 * Escapes the XML special characters of a text value
	 * 
	 * @param s
	 * @return the escaped text, or null if s is null
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
		{
			return null;
		}
		// Replaces the five predefined XML entities. For example, a<b&c becomes a&lt;b&amp;c.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':  out.append("&amp;");  break;
				case '<':  out.append("&lt;");   break;
				case '>':  out.append("&gt;");   break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default:   out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Parse the mfaMap entries from sb and put them in the map
	 * 
	 * @param	sb
	 */
	public void parse(StringBuffer sb)
	{
		parse(sb, 0, sb.length());
	}
	
	public void parse(StringBuffer sb, int startIdx, int endIdx)
	{
		String     sToken;
		int        i,j,k,n,k1;
		int        ii;
		Integer    key;
		String[]   val;
		String     sKey;
		String     sEnd;
		
		try
		{
			//<ns1:multifactorInfo ns1:size="2">
			sToken = "<ns1:multifactorInfo";
			i = sb.indexOf(sToken, startIdx);
			if ((i == -1) || (i >= endIdx))
			{
				return;
			}
			i += sToken.length();
			int iSize = 0;
			k = sb.indexOf("\"", i);
			if (k != -1)
			{
				i = k + 1;
				k = sb.indexOf("\"", i);
				iSize = Integer.parseInt(sb.substring(i, k));
			}

			if (iSize > 0)
			{
				// Entries are read only when a closing ns1:mfaMap tag appears before endIdx.
				sEnd = "</ns1:mfaMap>";
				j = sb.indexOf(sEnd, i);
				if ((j == -1) || (j >= endIdx))
				{
					return;
				}

				// Read mfaMap entries
					
				for (ii=0; ii<iSize; ii++)
				{
					if (i >= endIdx)
					{
						break;
					}
					
					// 12 is the length of "</ns1:entry>", so i resumes just past the entry.
					k1 = 12;
					
					//<ns1:entry ns1:key="700" xsi:type="xsd:string">TestQuestion</ns1:entry>
					sToken = "<ns1:entry ns1:key=\"";
					k = sb.indexOf(sToken, i);
					if (k != -1)
					{
						n = sb.indexOf("\" xsi:type=\"xsd:string\">", k);
						if (n != -1)
						{
							// 20 is the length of the "<ns1:entry ns1:key=\"" token, so the
							// substring is the key text alone.
							sKey = sb.substring(k + 20, n);
							key = 0;
							if (sKey != null)
							{
								key = Integer.parseInt(sKey);
							}
							k = sb.indexOf("</ns1:entry>", n + 23);
							if (k != -1)
							{
								val = new String[3];
								// Parsed entries have an empty type and response.
								val[IDX_TYPE.intValue()] 		= "";
								// 24 is the length of "\" xsi:type=\"xsd:string\">", so the
								// challenge starts right after the opening tag.
								val[IDX_CHALLENGE.intValue()] 	= sb.substring(n + 24, k);
								val[IDX_RESPONSE.intValue()]	= "";
								// A repeated key replaces the earlier entry.
								mfaMap.put(key, val);
								i = k + k1;
							}
							else
							{
								break;
							}
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
				
		} catch (Exception e)
		{
			// Any failure, such as a non-numeric key, is logged and swallowed. Entries added
			// before it stay in the map.
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
	
}
