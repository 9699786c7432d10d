/*
 * Keeps string keys mapped to string values and turns them to and from the service's extraMap
 * element, where each entry has its key as an attribute and its value in CDATA. getXML and parse
 * work as a pair: empty values go out as "null" and come back as "". The "memo" entry is
 * URL-encoded as UTF-8 on the way out and decoded on the way in, while other values pass through
 * Util.escapeHtml and Util.unescapeHtml. getPayPeopleXML writes a separate form with fixed keys.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class ExtraMap implements Cloneable {

	HashMap<String,String> extra = new HashMap<String,String>();

	@Override
	public Object clone() throws CloneNotSupportedException {
		ExtraMap newExtraMap = (ExtraMap) super.clone();
		// HashMap.clone copies the table but shares the String keys and values, so put and remove
		// on the clone leave this map untouched.
		newExtraMap.extra = (HashMap<String, String>) extra.clone();
		return newExtraMap;
		
	}
	
	public void put(String key, String val) {
		extra.put(key,val);
	}
	
	public void remove(String key) {
		extra.remove(key);
	}
	
	public String get(String key) {
		return extra.get(key);
	}
	
	public String getXML() {
		int size = extra.size();
		// An empty map yields a self-closing element with size "0", and parse adds no entries for
		// a size of 0.
		if (size==0) return "<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\" />";
		String key;
		StringBuffer sb = new StringBuffer();
		sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"" + size + "\">");
	    // Look at every key/value pair and add it to the list
	    for (Iterator<String> iter = extra.keySet().iterator(); iter.hasNext();) {
	      key = iter.next();
	      String val = extra.get(key);
	      if((val == null) || (val.length() == 0))
	    		val = "null";
	      if (key.equals("memo")){
	    	  String memo ="";
				//the memo is sent URL-encoded as UTF-8
				try 
				{
					// If encoding throws, the failure is only logged and the entry is still
					// written, with memo left as the empty string.
					memo=URLEncoder.encode(val, "utf-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					LogCat.Log(LogCat.d, this, ".getXML memo: "+ Util.getMainExceptionMessage(e));
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.d, this, ".getXML memo: "+ Util.getMainExceptionMessage(e));
				}
	    	  sb.append("<ns1:entry ns1:key=\""+key+ "\" xsi:type=\"xsd:string\"><![CDATA[" + memo + "]]></ns1:entry>");
	      } else {
	    	  sb.append("<ns1:entry ns1:key=\""+key+ "\" xsi:type=\"xsd:string\"><![CDATA[" + Util.escapeHtml(val) + "]]></ns1:entry>");
	      }


	    }
	    sb.append("</ns1:extraMap>");
	    return sb.toString();
	}
	
	/*
	 * Builds the fixed extra map used by the payPeople call
	 */
	public String getPayPeopleXML(){
		int size = extra.size();
		String payPeopleExtra = "";
		if(size == 0){
			payPeopleExtra = "<ns1:extraMap />\n";
		}else{
			StringBuffer sb = new StringBuffer();
			sb.append("<ns1:extraMap>\n");
			// Exactly these five keys are written, in this order, whatever else the map holds. A
			// missing key makes escapeXml return null, which string concatenation writes as the
			// text "null".
			sb.append("<ns1:entry ns1:key=\"userid\">" + escapeXml(extra.get("userid")) +"</ns1:entry>\n");
            sb.append("<ns1:entry ns1:key=\"password\">" + escapeXml(extra.get("password")) +"</ns1:entry>\n");
            sb.append("<ns1:entry ns1:key=\"appName\">" + escapeXml(extra.get("appName")) +"</ns1:entry>\n");
            sb.append("<ns1:entry ns1:key=\"usertype\">" + escapeXml(extra.get("usertype")) +"</ns1:entry>\n");
            sb.append("<ns1:entry ns1:key=\"cashedgestatus\">" + escapeXml(extra.get("cashedgestatus")) +"</ns1:entry>\n");
            sb.append("</ns1:extraMap>\n");
            payPeopleExtra = sb.toString(); 
		}
		return payPeopleExtra;
	}

	/**
	 * Ampersands are replaced first so the entities added later are not escaped twice; for example
	 * a<&b becomes a&lt;&amp;b.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	

	public void parse(StringBuffer sb) {

		this.parse(sb, 0, sb.length());
		
	}
	
	public void parse(StringBuffer sb, int startIdx, int endIdx) {
		
		try
		{
			String sNS = "";
			String sToken = "";
			
			// Will parse namespaces up to ns8 at this point
			for (int ns=0; ns<9; ns++)
			{
				sNS = "ns"+ns;
				sToken = "<"+sNS+":extraMap xmlns:xsi=\"http://www.w3." +
					     "org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www." +
					     "w3.org/2001/XMLSchema\" "+ sNS + ":size=\"";

				if(sb.indexOf(sToken, startIdx) >= 0)
					break;
			}
			
			int    sizeEnd   = -1;
			int    mapEnd   = -1;			
			int    valueTagPos   = -1;
			int    emptyTagPos  = -1;
			String key    = "";
			String val    = "";
			int size      = 0;
			int compareIt = 0;
			// The size attribute is read up to the next quote; a size that is not a number throws
			// and ends parsing through the outer catch.
			int    pos = sb.indexOf(sToken, startIdx);
			if(pos != -1 && pos < endIdx)
            {
                pos = pos + sToken.length();                 
                sizeEnd = sb.indexOf("\"", pos);
                if(sizeEnd != -1)
                    size = Integer.parseInt(sb.substring(pos, sizeEnd));
                
                if(size > 0)
                    mapEnd = sb.indexOf("</" + sNS + ":extraMap>", pos);
                
                // Entries are read only when size is positive and a closing tag with the same
                // prefix lies before endIdx; the entry searches themselves are not bounded by that
                // closing tag.
                if(mapEnd != -1 && mapEnd < endIdx)
                {
                    for(int entry = 0; entry < size && pos < endIdx; entry++)
                    {       
                        pos = sb.indexOf("<" + sNS + ":entry " + sNS + ":key=\"", pos);
                        if(pos == -1)
                            break;
                        
                        // An entry either carries a value: type="xsd:string">
                        // or is empty: type="xsd:string"/>
                        // whichever comes first is used.
                        valueTagPos = sb.indexOf("\" xsi:type=\"xsd:string\">", pos);
                        emptyTagPos = sb.indexOf("\" xsi:type=\"xsd:string\"/>", pos);
                        
                        if(valueTagPos == -1 && emptyTagPos == -1)
                            break;
                        
                        // Whichever type marker is closer to the entry start wins. The offsets
                        // assume a three-character prefix: 20 is the length of <ns1:entry
                        // ns1:key=", 24 of the value marker and 25 of the empty marker.
                        if(emptyTagPos != -1 && (valueTagPos == -1 || emptyTagPos < valueTagPos))
                        {
                            compareIt = emptyTagPos;
                            key = sb.substring(pos + 20, compareIt); 
                            val = "";
                        	pos = emptyTagPos + 25;
                        }
                        else  // use normal key/val value
                        {
                        	compareIt = valueTagPos;
                            key = sb.substring(pos + 20, compareIt);
                            pos  = sb.indexOf("</" + sNS + ":entry>", valueTagPos+24);
                            if(pos == -1)
                               break;                           
                            val = sb.substring(valueTagPos + 24, pos);
                            // The texts null and (null), in any case, count as empty, which undoes
                            // getXML writing empty values as "null".
                            if((val == null) || (val.length() == 0) || (val.equalsIgnoreCase("null")) || (val.equalsIgnoreCase("(null)")))
                                val = "";
                            // 12 is the length of </ns1:entry>, so pos lands just past the closing
                            // tag.
                            pos = pos + 12;
                        }
                        
        				//the memo is received URL-encoded as UTF-8, decode it
        				if(key.equals("memo"))
        					{
        						String memo ="";
        						try 
        						{
        							// URLDecoder turns '+' into a space; if decoding fails, the
        							// memo is stored as "".
        							memo=URLDecoder.decode(val, "utf-8");
        						} 
        						catch (UnsupportedEncodingException e) 
        						{
        							LogCat.Log(LogCat.d, this, ".parse memo: "+ Util.getMainExceptionMessage(e));
        						}
        						catch (Exception e)
        						{
        							LogCat.Log(LogCat.d, this, ".parse memo: "+ Util.getMainExceptionMessage(e));
        						}	
        						extra.put(key, memo);
                            }
                        else
                        {
                            extra.put(key, Util.unescapeHtml(val));
                        }
                    }
                }
            }
		}
		catch (Exception e)
		{
			// Errors are only logged; entries put before the failure stay in the map.
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

}
