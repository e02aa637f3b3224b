/*
 * Runs testMapper's main with standard output captured and checks the exact text it prints.
 */
package com.fendenor.hidrms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenor.hidrms.postprocessor.testMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** R2: score mapping, started from testMapper's main. */
class ScoreMapperTest {

	@Test
	void mainMapsTheRawScoreToItsBand() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream is swapped before the call and restored in finally, so a main that throws
		// still leaves System.out working for later tests.
		System.setOut(new PrintStream(printed));
		try {
			testMapper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The exact match on "0" allows no line separator after the value.
		assertEquals("0", printed.toString());
	}
}
