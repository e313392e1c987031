package com.minelix.externalclass;

/**
 * Evaluates an arithmetic formula: decimal numbers, + - * / with the usual precedence,
 * parentheses and unary signs ("5*-1", "5--1", "+5"). Spaces are skipped. Anything else, and a
 * division by zero, throws an exception whose message ends with ": ".
 */
public class MathParserTest {
	private final String s;
	private int pos;

	private MathParserTest(String s) {
		this.s = s;
	}

	public static double processEquation(String equation) {
		MathParserTest p = new MathParserTest(equation);
		double result = p.expression();
		// Anything left over is a syntax error, e.g. the ')' of "2)" or the "3" of "2 3".
		if (p.peek() != 0)
			throw new IllegalArgumentException("Syntax error: ");
		return result;
	}

	// the next character that is not a space, 0 at the end
	private char peek() {
		while (pos < s.length() && s.charAt(pos) == ' ')
			pos++;
		return pos < s.length() ? s.charAt(pos) : 0;
	}

	private double expression() {
		double result = term();
		// Left to right, so "8-3-2" is (8-3)-2 = 3.
		for (char c = peek(); c == '+' || c == '-'; c = peek()) {
			pos++;
			result = c == '+' ? result + term() : result - term();
		}
		return result;
	}

	private double term() {
		double result = factor();
		for (char c = peek(); c == '*' || c == '/'; c = peek()) {
			pos++;
			double f = factor();
			// The check is on the divisor's value, so "1/(2-2)" fails as well.
			if (c == '/' && f == 0)
				throw new ArithmeticException("Division by zero: ");
			result = c == '*' ? result * f : result / f;
		}
		return result;
	}

	private double factor() {
		char c = peek();
		if (c == '+' || c == '-') {
			pos++;
			// The recursion lets signs stack: "--5" is 5 and "-+5" is -5.
			return c == '+' ? factor() : -factor();
		}
		if (c == '(') {
			pos++;
			double result = expression();
			if (peek() != ')')
				throw new IllegalArgumentException("Syntax error: ");
			pos++;
			return result;
		}
		int start = pos;
		// A number ends at the first other character, space included; an empty run, "." or "1.2.3"
		// fails in parseDouble.
		while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
			pos++;
		try {
			return Double.parseDouble(s.substring(start, pos));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Syntax error: ");
		}
	}
}
