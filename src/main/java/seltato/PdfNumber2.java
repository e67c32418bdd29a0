package seltato;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This base class represents a generic number that can be an integer number
 * or a floating point number.
 */
public abstract class PdfNumber2 extends PdfObject {

	public static PdfNumber2 parse(String s) {
		if (s.length() < 1) {
			return null;
		}

		// check whether s could be a number: a sequence of digits with
		// optional plus or minus sign, or sequences such as
		// "+.2", "-.002", "34.5" and "4."

		boolean real = false;
		int dotPos = s.indexOf('.');
		if (dotPos >= 0) {
			real = true;
			if (s.length() > dotPos + 1 && s.indexOf('.', dotPos + 1) > 0) {
				// only one dot allowed
				return null;
			}
		}

		char firstChar = s.charAt(0);
		if (!Character.isDigit(firstChar)
			&& firstChar != '+' && firstChar != '-'
			&& firstChar != '.') {
			return null;
		}

		for (int i = 1; i < s.length(); i ++) {
			if (real && i == dotPos) {
				continue;
			}
			if (!Character.isDigit(s.charAt(i))) {
				return null;
			}
		}

		// if real number, create an instance of RealNumber
		if (real) {
			return new RealNumber(new BigDecimal(s));
		} else {
			// otherwise create an instance of PdfNumber
			return new PdfNumber(new BigInteger(s));
		}
	}

	public abstract int intValue();

	public abstract double doubleValue();

	@Override
	public boolean needsSpace() {
		return true;
	}
}
