package com.fendenor.hidrms.rmsservices;

import org.json.JSONObject;

/**
 * Maps a raw risk score to the band of a score map: a JSON object whose keys are the bands and
 * whose values hold lowerLimit (inclusive) and upperLimit (exclusive). The map is the standard one
 * or, when isCustomMap is true, one configured for the bank; both are read the same way.
 */
public class RMSScoreMapper {

	private final boolean isCustomMap;
	private final JSONObject scoreMap;

	public RMSScoreMapper(boolean isCustomMap, String scoreMapJson) {
		this.isCustomMap = isCustomMap;
		this.scoreMap = new JSONObject(scoreMapJson);
	}

	/**
	 * Returns the band holding rawScore, or -1 when no band holds it.
	 */
	public Integer getMappedScore(int rawScore) {
		for (String band : scoreMap.keySet()) {
			JSONObject limits = scoreMap.getJSONObject(band);
			if (rawScore >= limits.getInt("lowerLimit") && rawScore < limits.getInt("upperLimit")) {
				return Integer.valueOf(band);
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return "RMSScoreMapper [isCustomMap=" + isCustomMap + ", bands=" + scoreMap.length() + "]";
	}
}
