package com.minelix.externalclass;

public class MathParserTest {
	public static double processEquation(String s) { return 0; }
}
