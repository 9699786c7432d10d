/*
 * Holds one location parsed from tags without a namespace: address parts, distance, phone, type,
 * opening hours for each day and coordinates. Anything else in the buffer goes to an ExtraMap.
 * Every value is kept as the text read, with no conversion to numbers.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

/**
 * BranchLocation bean class
 */
public class BranchLocation
{
//	Data
//	----
  public String           title;
  public String           address;
  public String           city;
  public String           state;
  public String           zip;
  public String           distance;
  /**
   * Starts as an empty string rather than null, so a missing phone, or one reported as NA, still
   * leaves a usable value.
   */
  public String           phone = "";
  public String           type;
  public String           lat;
  public String           lon;
  
  public String           mon_hours;
  public String           tues_hours;
  public String           wed_hours;
  public String           thurs_hours;
  public String           fri_hours;
  public String           sat_hours;
  public String           sun_hours;
  
	public ExtraMap         extra   // extra bean
	  = new ExtraMap();

//	Constructors
//	------------
	public BranchLocation()
	{
	}

	/**
	 * Parsing errors are logged inside parse, so this constructor never fails because of bad XML.
	 */
	public BranchLocation(StringBuffer xml)
	{
	  parse(xml);
	}

// Implementation
//	--------------

	public void parse(StringBuffer sb)
	{
		try {
			String val;

			// Each field is assigned only when its tag is present, so an absent tag leaves the
			// existing value, which is null for every field except phone.
			if ((val = Common.useTagNoNS("title", sb)) != null)
			  title = val;
      if ((val = Common.useTagNoNS("address", sb)) != null)
        address = val;
      if ((val = Common.useTagNoNS("city", sb)) != null)
        city = val;
      if ((val = Common.useTagNoNS("state", sb)) != null)
        state = val;
      if ((val = Common.useTagNoNS("zip", sb)) != null)
        zip = val;
      // The distance is read from the dist tag.
      if ((val = Common.useTagNoNS("dist", sb)) != null)
        distance = val;
      // A phone of NA in any letter case is ignored and the previous value kept.
      if ((val = Common.useTagNoNS("phone", sb)) != null && ! val.equalsIgnoreCase("NA"))
        phone = val;
      if ((val = Common.useTagNoNS("type", sb)) != null)
        type = val;
      if ((val = Common.useTagNoNS("mon_hours", sb)) != null)
        mon_hours = val;
      if ((val = Common.useTagNoNS("tues_hours", sb)) != null)
        tues_hours = val;
      if ((val = Common.useTagNoNS("wed_hours", sb)) != null)
        wed_hours = val;
      if ((val = Common.useTagNoNS("thurs_hours", sb)) != null)
        thurs_hours = val;
      if ((val = Common.useTagNoNS("fri_hours", sb)) != null)
        fri_hours = val;
      if ((val = Common.useTagNoNS("sat_hours", sb)) != null)
        sat_hours = val;
      if ((val = Common.useTagNoNS("sun_hours", sb)) != null)
        sun_hours = val;
      // Latitude and longitude stay as strings exactly as received.
      if ((val = Common.useTagNoNS("lat", sb)) != null)
        lat = val;
      if ((val = Common.useTagNoNS("lon", sb)) != null)
        lon = val;
			// extra.parse receives the same buffer after all the named tags have been read.
			extra.parse(sb);
		}
		catch (Exception e)
		{
			// A failure is only logged: fields assigned before it keep their new values, and the
			// rest stay as they were.
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
}
