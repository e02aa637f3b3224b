/*
 * Builds an RMSScoreMapper from a fixed JSON range table and prints the mapped value for the score
 * 18, run on its own through main.
 */
package com.fendenor.hidrms.postprocessor;

import com.fendenor.hidrms.rmsservices.RMSScoreMapper;

public class testMapper {

	public static void main(String[] args) {
		boolean isCustomMap = false;
		// Eleven ranges keyed "0" to "10", each 100 wide from 0 to 1000, plus a last range from
		// 1000 to 1001.
		String scoreMapString = "{\"0\":{\"lowerLimit\":\"0\",\"upperLimit\":\"100\"},\"1\":{\"lowerLimit\":\"100\",\"upperLimit\":\"200\"},\"2\":{\"lowerLimit\":\"200\",\"upperLimit\":\"300\"},\"3\":{\"lowerLimit\":\"300\",\"upperLimit\":\"400\"},\"4\":{\"lowerLimit\":\"400\",\"upperLimit\":\"500\"},\"5\":{\"lowerLimit\":\"500\",\"upperLimit\":\"600\"},\"6\":{\"lowerLimit\":\"600\",\"upperLimit\":\"700\"},\"7\":{\"lowerLimit\":\"700\",\"upperLimit\":\"800\"},\"8\":{\"lowerLimit\":\"800\",\"upperLimit\":\"900\"},\"9\":{\"lowerLimit\":\"900\",\"upperLimit\":\"1000\"},\"10\":{\"lowerLimit\":\"1000\",\"upperLimit\":\"1001\"}}";
		RMSScoreMapper mapper = new RMSScoreMapper(false, scoreMapString);
		String riskScore = "18";

		// The -2 fallback is only taken for a null score, which the literal here never is.
		Integer infinityScore = riskScore != null ? mapper.getMappedScore(Integer.parseInt(riskScore)) : -2;
		System.out.print(infinityScore);
	}
}
