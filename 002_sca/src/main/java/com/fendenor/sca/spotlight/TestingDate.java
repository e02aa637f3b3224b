/*
 * A stand-alone main parses a fixed date string, reformats it and builds a small JSONObject.
 * Nothing is printed or returned.
 */
package com.fendenor.sca.spotlight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TestingDate {
	public static void main(String[] args) throws ParseException {
        // Input pattern instance.
        SimpleDateFormat inputFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        // Output pattern instance.
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd-MM-yyyy hh:mm:ss a");
        String input = "Fri Sep 17 15:48:18 IST 2021";
        Date parsed = null;
        // Both formats use the JVM's default locale and zone. The English day and month names may
        // fail to parse under other locales, and the output hour shifts with the zone.
        parsed = inputFormat.parse(input);
        String output = outputFormat.format(parsed);
        String flagText="true";
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("k", "llll");
        JSONObject data = new JSONObject(jsonObject);
        
    }
}
