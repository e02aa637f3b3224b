package com.fendenor.hidrms.rmsservices;

import org.json.JSONObject;

/**
 * Maps a raw risk score to the band of a score map: a JSON object whose keys are the bands and
 * whose values hold lowerLimit (inclusive) and upperLimit (exclusive). The standard map and one
 * configured for the bank (isCustomMap) are read the same way.
 */
public class RMSScoreMapper {

	private final JSONObject scoreMap;

	public RMSScoreMapper(boolean isCustomMap, String scoreMapJson) {
		this.scoreMap = new JSONObject(scoreMapJson);
	}

	/**
	 * Returns the band holding rawScore, or -1 when no band holds it.
	 */
	public Integer getMappedScore(int rawScore) {
		// Keys come in no set order, so a score that falls in two overlapping bands may map to
		// either. Bands should not overlap.
		for (String band : scoreMap.keySet()) {
			JSONObject limits = scoreMap.getJSONObject(band);
			// lowerLimit is inclusive and upperLimit exclusive. With
			// {"1":{"lowerLimit":0,"upperLimit":300}}, 299 maps to 1 but 300 does not. A band
			// missing either limit throws JSONException.
			if (rawScore >= limits.getInt("lowerLimit") && rawScore < limits.getInt("upperLimit")) {
				// Band keys must be integer strings; any other key throws NumberFormatException
				// here.
				return Integer.valueOf(band);
			}
		}
		return -1;
	}
}
