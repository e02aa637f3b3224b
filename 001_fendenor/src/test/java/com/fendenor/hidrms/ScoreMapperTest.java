package com.fendenor.hidrms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenor.hidrms.postprocessor.testMapper;
import com.fendenor.hidrms.rmsservices.RMSScoreMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** R2: score mapping, started from testMapper's main. */
class ScoreMapperTest {

	@Test
	void mainMapsTheRawScoreToItsBand() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			testMapper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0", printed.toString());
	}

	@Test
	void limitsBelongToTheUpperBandAndScoresOutsideGiveMinusOne() {
		RMSScoreMapper mapper = new RMSScoreMapper(true,
				"{\"2\":{\"lowerLimit\":\"200\",\"upperLimit\":\"300\"},\"3\":{\"lowerLimit\":\"300\",\"upperLimit\":\"400\"}}");
		assertEquals(3, mapper.getMappedScore(350));
		assertEquals(3, mapper.getMappedScore(300));
		assertEquals(-1, mapper.getMappedScore(400));
	}
}
