package com.minelix.externalclass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EAN13CodeBuilderTest {
	@Test
	public void glyphsByParityOfFirstDigit() {
		// first digit 4: left digits in sets A B A A B B, right digits in set C
		assertEquals("4+AKGDSL*dddjdb+", new EAN13CodeBuilder("4006381333931").getCode());
		// Twelve digits instead of thirteen give an empty code.
		assertEquals("", new EAN13CodeBuilder("400638133393").getCode());
	}
}
