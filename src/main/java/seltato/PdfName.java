package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class represents a name PDF object. The only information in instances
 * of this class is the name.
 */
public class PdfName extends PdfObject {
	private String name;

	/**
	 * The leading slash is required and stripped, so "/Type" is stored as "Type".
	 */
	public PdfName(String name) throws ParseException {
		if (name == null) {
			throw new ParseException("Name must not be null", 0);
		}
		if (!name.startsWith("/")) {
			throw new ParseException("Name \"" + name + "\" does not start with /", 0);
		}
		this.name = name.substring(1);
	}

	/**
	 * Private default constructor - this object must not be created without
	 * providing any data.
	 */
	private PdfName() {
	}

	public String getName() {
		return name;
	}

	public boolean nameStartsWith(String prefix) {
		if (name == null) {
			return false;
		}
		return name.startsWith(prefix);
	}

	@Override
	public boolean equals(Object o) {
		// equality for names: either same instance, or the names are equal
		if (this == o) {
			return true;
		} else if (name == null) {
			return false;
		} else {
			if (o instanceof PdfName) {
				return name.equals(((PdfName) o).getName());
			} else if (o instanceof String) {
				return name.equals((String) o);
			} else {
				return false;
			}
		}
	}

	@Override
	public int hashCode() {
		// Same hash as the bare name, consistent with equals.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equalsString(String s) {
		if (name == null) {
			return false;
		} else {
			return name.equals(s);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void writeTo(OutputStream out, boolean cryptMode) throws IOException {
		// Restores the slash that the constructor removed.
		out.write(("/" + name).getBytes("UTF-8"));
	}

	@Override
	public PdfName copy() {
		// Uses the private constructor so the already stripped name skips the slash check.
		PdfName n = new PdfName();
		n.name = name;
		n.setObjectId(objectNumber, generation);
		return n;
	}

}
