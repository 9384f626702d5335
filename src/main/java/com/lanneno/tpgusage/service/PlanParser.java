/*
 * Builds Plan objects from a form page in which each label cell ("Plan ID", "Phone Number",
 * "Service Type", "Status") is followed by its value cell. The four value lists are selected
 * separately and paired by index, so the i-th match of each label forms one plan. The loop runs
 * once per Plan ID match.
 */
package com.lanneno.tpgusage.service;

import android.util.Log;

import com.lanneno.tpgusage.model.Plan;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PlanParser {
	static final String TAG = "PlanParser";
	public static List<Plan> parse(String html) {
		Document doc = Jsoup.parse(html);
		
		//parse for plan id
		Elements planids = doc.select("form td:contains(Plan ID) + td");
		Elements phonenumbers = doc.select("form td:contains(Phone Number) + td");
		Elements servicetypes = doc.select("form td:contains(Service Type) + td");
		Elements statuses = doc.select("form td:contains(Status) + td");
		
		List<Plan> list = new ArrayList<Plan>();
		
		for(int i = 0; i < planids.size(); i++) {
			Plan plan = new Plan();
			String id = planids.get(i).text();
			String phonenumber = phonenumbers.get(i).text();
			String servicetype = servicetypes.get(i).text();
			String status = statuses.get(i).text();
			if(id == null || phonenumber == null || servicetype == null || status == null) {
				Log.e(TAG, "got an invalid item");
				continue;
			}
			plan.setId(id);
			plan.setPhoneNumber(phonenumber);
			plan.setType(getSimpleType(servicetype));
			plan.setStatus(status);
			String data = plan.dump();
			Log.d(TAG, "index=" + i + ", data=" + data);
			list.add(plan);
		}
		return list;
	}
	
	 static String getSimpleType(String type) {
		// "Mobile: Prepaid" yields "Prepaid", and text without a colon is returned unchanged. If
		// there are several colons, only the segment after the first one is kept.
		String [] typestr = type.split(":");
		if(typestr.length > 1) {
			return typestr[1].trim();
		} else {
			return type;
		}
	}
}
