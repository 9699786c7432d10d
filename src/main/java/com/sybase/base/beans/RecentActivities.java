/*
 * Turns a response buffer into status text, an extra map and two arrays of RecentActivity, one for
 * scheduled and one for completed activities. Status fields and extra are read first in one try
 * block. Each activity section is then cut out by tag and split into fragments between the
 * namespaced activity start and end markers, and each fragment goes to the RecentActivity
 * constructor. The two counts copy the sizes of the lists that fill the arrays.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;

/**
 *
 * Scheduled and completed activities parsed from a service response.
 *
 */
public class RecentActivities {
	public String userStatus = "";
	public String statusCode = "";
	public String statusMessage = "";

	public int scheduledActivitiesCount = 0;
	public int completedActivitiesCount = 0;
	public ExtraMap extra = new ExtraMap();

	/**
	 * Null until parse runs; after any parse both arrays are non-null, possibly empty.
	 */
	public RecentActivity[] scheduledActivities = null;
	public RecentActivity[] completedActivities = null;

	public RecentActivities() {}

	/**
	 * Parses at once; parse failures are logged, not thrown, so a bad buffer still yields an
	 * object with default fields.
	 */
	public RecentActivities(StringBuffer xml) {
		parse(xml);
	}

	public String getXML() {
		return "this needs to be coded up";
	}

	public void parse(StringBuffer sb) {
		try {
			Common.useTag("userStatus", sb);

			String val = Common.useTag("userStatus", sb);
			if (val != null)
				this.userStatus = val;

			val = Common.useTag("statusCode", sb);
			if (val != null)
				this.statusCode = val;

			val = Common.useTag("statusMessage", sb);
			if (val != null)
				this.statusMessage = Util.unescapeHtml(val);
			// extra reads the same buffer after the status tags.
			this.extra.parse(sb);
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}

		ArrayList<RecentActivity> scheduledActivities =  new ArrayList<RecentActivity>();
		try {
			String scheduledActivitiesStr = Common.getTagInStr("scheduledActivities", sb.toString());
			if (scheduledActivitiesStr != null) {
				StringBuffer sb2 = new StringBuffer(scheduledActivitiesStr);
				final String[] start = { "<ns0:activity xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">" };
				final String[] end = { "</ns0:activity>" };

				int lastPos = 0;
				int j;
				int idx;
				// Each search resumes at lastPos, the end-marker position found last time, so each
				// fragment is read once; the loop stops when no further start marker is found.
				while ((idx = Common.findSequence(start, sb2, lastPos)) != -1) {
					j = Common.findSequence(end, sb2, idx);

					// The fragment runs from the start marker up to the position returned for the
					// end marker and is parsed by RecentActivity.
					RecentActivity recentActivity = new RecentActivity(new StringBuffer(sb2.substring(idx, j)));
					scheduledActivities.add(recentActivity);

					lastPos = j;
				}
			}
		} catch (Throwable t) {
			LogCat.Log(LogCat.e, this, ".parse (scheduledActivities)", t);
		}

		ArrayList<RecentActivity> completedActivities = new ArrayList<RecentActivity>();
		// Separate try from the scheduled block, so a failure in one section leaves the other
		// section's activities intact.
		try {
			String completedActivitiesStr = Common.getTagInStr("completedActivities", sb.toString());
			if (completedActivitiesStr != null) {
				StringBuffer sb2 = new StringBuffer(completedActivitiesStr);
				final String[] start = { "<ns0:activity xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">" };
				final String[] end = { "</ns0:activity>" };

				int lastPos = 0;
				int j;
				int idx;
				while ((idx = Common.findSequence(start, sb2, lastPos)) != -1) {
					j = Common.findSequence(end, sb2, idx);

					RecentActivity recentActivity = new RecentActivity(new StringBuffer(sb2.substring(idx, j)));
					completedActivities.add(recentActivity);

					lastPos = j;
				}
			}
		} catch (Throwable t) {
			LogCat.Log(LogCat.e, this, ".parse (completedActivities)", t);
		}

		// Sized copies of the lists; an empty section gives a zero-length array.
		this.scheduledActivities = scheduledActivities.toArray(new RecentActivity[scheduledActivities.size()]);
		this.completedActivities = completedActivities.toArray(new RecentActivity[completedActivities.size()]);

		scheduledActivitiesCount = scheduledActivities == null ? 0 : scheduledActivities.size();
		completedActivitiesCount = completedActivities == null ? 0 : completedActivities.size();
	}
}
