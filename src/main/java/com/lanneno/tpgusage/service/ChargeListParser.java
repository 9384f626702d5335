/*
 * Turns a page of charge links into Charge objects. Each anchor whose href contains "chg_id"
 * supplies an id, taken from the text after "chg_id=". Its link text must also hold "the period
 * YYYY-MM-DD ... to ... YYYY-MM-DD", which gives the start and end dates. Links lacking either
 * part are skipped, so the result can be empty but is never null. Dates become Calendars at local
 * midnight, and calendarToString formats them as "dd MMM yyyy" for the log.
 */
package com.lanneno.tpgusage.service;

import android.util.Log;

import com.lanneno.tpgusage.model.Charge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChargeListParser {
	static final String TAG = "ChargeListParser";
	public static List<Charge> parse(String html) {
		Document doc = Jsoup.parse(html);
		List<Charge> chargeList = getChargeIdList(doc);
		return chargeList;
	}
	
	static List<Charge> getChargeIdList(Document doc) {
		// Substring match on the href, so any link whose href contains "chg_id" anywhere is a
		// candidate.
		Elements chargeElements = doc.select("a[href*=chg_id]");
		String chgId = null;
		List<Charge> chargeIdList = new ArrayList<Charge>();
		
		for(Element e : chargeElements) {
			String link = e.attr("href");
			if(link == null)
				continue;
			chgId = getChargeId(link);
			if(chgId == null)
				continue;
			String text = e.text();
			if(text == null)
				continue;
			List<Calendar> period = getChargePeriod(text);
			if(period == null)
				continue;
			
			Log.d(TAG, "id=" + chgId + ", start=" + calendarToString(period.get(0)) + ", end=" + calendarToString(period.get(1)));
			
			Charge charge = new Charge();
			charge.setId(chgId);
			charge.setStartDate(period.get(0));
			charge.setEndDate(period.get(1));
			chargeIdList.add(charge);
		}
		
		return chargeIdList;
	}
	
	static String getChargeId(String url) {
		String chargeId = null;
		// Example: "bill?chg_id=123" splits into "bill?" and "123", giving "123". With no
		// "chg_id=", or with nothing after it, split yields one element and null is returned.
		String [] array = url.split("chg_id=");
		if(array.length == 2) {
			chargeId = array[1].trim();
		}
		
		return chargeId;
	}
	
	public static Calendar stringToCalendar(String str) {
		// 2011-09-01
		String [] dateStr = str.split("-");
		int year = Integer.parseInt(dateStr[0]);
		int month = Integer.parseInt(dateStr[1]) - 1;
		int day = Integer.parseInt(dateStr[2]);
		Calendar target = Calendar.getInstance();
		target.set(year, month, day, 0, 0, 0);
		// Clearing milliseconds as well gives an exact midnight, so two Calendars for the same day
		// compare equal.
		target.set(Calendar.MILLISECOND, 0);
		
		return target;
	}
	
	public static String calendarToString(Calendar date) {
		SimpleDateFormat df = 
			      new SimpleDateFormat("dd MMM yyyy");
		return df.format(date.getTime());
	}
	
	static List<Calendar> getChargePeriod(String text) {
		List<Calendar> target = null;
		// The lazy ".+?" groups take the first date after "the period" and the first date after
		// the next "to". Callers read the result by position: index 0 is the start and index 1 is
		// the end.
		Pattern pattern = Pattern.compile("the period (\\d{4}-\\d{2}-\\d{2}).+?to.+?(\\d{4}-\\d{2}-\\d{2})", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if(matcher.find()) {
			String startStr = matcher.group(1);
			String endStr = matcher.group(2);
			
			target = new ArrayList<Calendar>();
			target.add(stringToCalendar(startStr));
			target.add(stringToCalendar(endStr));
			
		}
		
		return target;
		
	}
	
	static void getChargePeriod(Document doc, String id) {
		String selectstr = "a[href$=" + id + "]";
		Elements elements = doc.select(selectstr);
		Element element = elements.get(0);
		String text = element.text();
		Pattern pattern = Pattern.compile("the period (\\d{4}-\\d{2}-\\d{2}).+?to.+?(\\d{4}-\\d{2}-\\d{2})", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		String startStr = null;
		String endStr = null;
		if(matcher.find()) {
			startStr = matcher.group(1);
			endStr = matcher.group(2);
		}
	}

}
