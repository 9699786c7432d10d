/*
 * Holds a check's front and back images, its image type and its extra values, filled from an XML
 * response buffer. parse calls Common.cutSequence with the account tags, reads each tag with
 * Common.useTag, and passes the buffer on to ExtraMap.parse.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

public class CheckImage {
	
	public String backImage;
	public String frontImage;
	public String imageType;
	public ExtraMap extra = new ExtraMap();
	
	public CheckImage() {
	}

	public CheckImage(StringBuffer xml) {
		parse(xml);
	}

	public void parse(StringBuffer sb) {
		// Any exception is logged, and the fields set before it keep their values.
		try {
			// get at the content
			Common.cutSequence(new String[] { "<ns1:account>" },"</ns1:account>", sb);
			String val;
			
			val = Common.useTag("frontImage", sb);
			// Only the lengths are logged, never the image data.
			LogCat.Log(LogCat.d, this, ".frontImage val length: " + (val != null ? val.length() : 0));
			// A missing tag leaves the earlier value untouched.
			if (val != null) {
				frontImage = val;
			}
			
			val = Common.useTag("backImage", sb);
			LogCat.Log(LogCat.d, this, ".backImage val length: " + (val != null ? val.length() : 0));
			if (val != null) {
				backImage = val;
			}

			val = Common.useTag("imageType", sb);
			if (val != null) {
				imageType = val;
			}
			
			extra.parse(sb);
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this,".parse", e);
		}
		
	}
	
	public void setFrontImage(String frontImageString)
	{
		frontImage = frontImageString;
	}
	
	public void setBackImage(String backImageString)
	{
		backImage = backImageString;
	}
}
