/*
 * Extracts account figures from a usage page's HTML into a Usage object. It finds elements with
 * jsoup selectors, then runs regexes over their text. The deposit balance comes from the first
 * table cell containing its label. Both caps come from the first paragraph that directly follows
 * another paragraph and contains "remaining:". Any figure that is not found is not set on the
 * returned Usage.
 */
package com.lanneno.tpgusage.service;

import android.util.Log;

import com.lanneno.tpgusage.model.Usage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CapSaverUsageParser {
	static final String TAG = "CapSaverUsageParser";
	
	public static Usage parse(String html) {
		Document doc = Jsoup.parse(html);
		Usage usage = new Usage();
		
		// deposit balance
		Elements select = doc.select("table td:contains(Current deposit balance:)");
		int size = select.size();
		if(size > 0) {
			Element element = select.get(0);
			// Commas are stripped first so that a balance such as "$1,234.56" becomes "$1234.56"
			// and matches the digits-dot-digits group.
			String balance = element.text().replaceAll(",", "");
			Log.d(TAG, "balance str:" + balance);
			String money = null;
			// A dollar sign and a decimal point are both required: "$12.50" matches, but "$12"
			// does not, and the balance is then left unset.
			Pattern pattern = Pattern.compile("Current deposit balance:\\s+\\$(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(balance);
			if(matcher.find()) {
				money = matcher.group(1);
				usage.setDepositBalance(Float.parseFloat(money));
				Log.d(TAG, "Current deposit balance:" + money);
			}
		}
		
		// usage detail
		select = doc.select("p + p:contains(remaining:)");
		size = select.size();
		if(size > 0) {
			Element element = select.get(0);
			
			// any card cap
			String anyCaps = element.text().replaceAll(",", "");
			Pattern pattern = Pattern.compile("Cap remaining:\\s+\\$(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(anyCaps);
			if(matcher.find()) {
				String anyCap = matcher.group(1);
				usage.setAnyNetworkCap(Float.parseFloat(anyCap));
				Log.d(TAG, "Cap remaing cap:" + anyCap);
			}
			
			// free data cap
			Pattern patternfree = Pattern.compile("Free Data remaining:\\s+(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher matcherFree = patternfree.matcher(anyCaps);
			if(matcherFree.find()) {
				String freedataCap = matcherFree.group(1);
				usage.setFreeDataCap(Float.parseFloat(freedataCap));
				Log.d(TAG, "Free data cap:" + freedataCap);
			}
		}
		
		return usage;
	}
	
}
