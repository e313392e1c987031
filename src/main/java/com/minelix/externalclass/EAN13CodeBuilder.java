package com.minelix.externalclass;

/**
 * Turns a 13 digit EAN-13 code into the characters of an EAN-13 barcode font: the first digit as
 * itself, the side guard '+', the six left digits in set A ('A'-'J') or set B ('K'-'T') as the
 * first digit's parity pattern says, the centre guard '*', the six right digits in set C
 * ('a'-'j') and the side guard '+'. The 13 digits are drawn as given, check digit included.
 */
public class EAN13CodeBuilder {
	// EAN-13 parity of the left six digits for each first digit: A (odd) or B (even)
	private static final String[] PARITY = { "AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB",
			"ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA" };
	private String code;

	public EAN13CodeBuilder(String code) {
		this.code = code;
	}

	/**
	 * Returns "" when the code is not exactly 13 digits.
	 */
	public String getCode() {
		if (code == null || !code.matches("[0-9]{13}"))
			return "";
		// The first digit gets no bars of its own; it only picks the left half's parity pattern,
		// e.g. 4 gives "ABAABB".
		String parity = PARITY[code.charAt(0) - '0'];
		StringBuilder sb = new StringBuilder();
		sb.append(code.charAt(0)).append('+');
		// Digit 7 is 'H' in set A and 'R' in set B.
		for (int i = 1; i <= 6; i++)
			sb.append((char) ((parity.charAt(i - 1) == 'A' ? 'A' : 'K') + code.charAt(i) - '0'));
		sb.append('*');
		// The right six digits always use set C, e.g. 5 becomes 'f'.
		for (int i = 7; i <= 12; i++)
			sb.append((char) ('a' + code.charAt(i) - '0'));
		return sb.append('+').toString();
	}
}
