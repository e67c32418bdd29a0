/*
 * Parses a QcStatements value, a SEQUENCE of pairs that each hold an object identifier and an
 * optional value, into a list of two-slot entries. Each value is turned into an Extension subclass
 * by Extension.createExtension, chosen by the pair's identifier. Monetary-amount and QC-type
 * results are also kept in their own fields. format walks the same entries in order and prints
 * each identifier, plus its formatted value when there is one, inside braces.
 */
package seltato;

import java.text.ParseException;
import java.util.Vector;

/**
 * Class containing the value of the X.509 extension QcStatements (OID = ObjectIdentifier.QC_STATEMENTS)
 *
 */
public class QcStatements extends Extension {

    /**
     * Each element is a two-slot array: slot 0 is the statement ObjectIdentifier, slot 1 the
     * parsed Extension, or null when the pair carried only an identifier.
     */
    private Vector<Object[]> statementEntries;
    /**
     * Null until a statement parses to a MonetaryAmount.
     */
    private MonetaryAmount limitStatement;
    /**
     * Null until a statement parses to a QcTypeStatement.
     */
    private QcTypeStatement typeStatement;
    
    public QcStatements(final ObjectIdentifier objectIdentifier, final boolean critical, final Asn1Object asn1Object)
            throws ParseException {

        this.statementEntries = new Vector<Object[]>();
        this.extnId = objectIdentifier;
        this.critical = critical;
        this.value = asn1Object;
        AsnSequence sequence = (AsnSequence) asn1Object;
        for (int i = 0; i < sequence.elementCount(); i++) {
            Object[] entry = new Object[2];
            // The entry is added before it is filled, so a statement without a value still appears
            // in order with slot 1 left null.
            statementEntries.add(entry);
            AsnSequence pair = (AsnSequence) sequence.getElement(i);
            ObjectIdentifier identifier = (ObjectIdentifier) pair.getElement(0);
            entry[0] = identifier;
            if (pair.elementCount() > 1) {
                final Asn1Object statementValue = pair.getElement(1);
                try {
                    // The outer critical flag is passed on to every nested statement.
                    Extension extension = Extension.createExtension(statementValue, identifier, critical, false);
                    entry[1] = extension;
                    if (extension instanceof MonetaryAmount) {
                    	// If several statements yield a MonetaryAmount, the later one overwrites
                    	// the earlier, so the getter returns the last.
                    	limitStatement = (MonetaryAmount) extension;
                    }
                    if (extension instanceof QcTypeStatement) {
                        typeStatement = (QcTypeStatement) extension;
                    }
                } catch (Exception e) {
                    // Any exception from the nested parse is rewrapped as a ParseException at
                    // offset 0 with the exception's text; cast failures on the pair itself happen
                    // outside this try and are not rewrapped.
                    throw new ParseException("qcs " + e, 0);
                }
            }
        }
    }

    @Override
    public ObjectIdentifier getExtnId() {
        // Returns a fresh identifier built from the constant rather than the stored extnId.
        return new ObjectIdentifier(ObjectIdentifier.QC_STATEMENTS);
    }
    
    public MonetaryAmount getLimitStatement() {
    	return limitStatement;
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(final String indent, final boolean eliminateId) throws ParseException {
    	
        final StringBuffer result = new StringBuffer();
        final String subindent = indent + "    ";
        // With indent "  ", entry lines start at six spaces and nested values are formatted with
        // ten.
        final String subDataIndent = subindent + "    ";
        if (eliminateId) {
            result.append(indent);
        }
        result.append("{\n");
        for (int i = 0; i < statementEntries.size(); i++) {
        	Object[] entry = statementEntries.get(i);
        	result.append(subindent);
        	result.append(((ObjectIdentifier) entry[0]).toString());
        	Asn1Object obj = (Asn1Object) entry[1];
        	if (obj != null) {
                result.append(" = ");
                // The value is formatted with eliminateId false, so its first line continues after
                // " = " without extra indentation.
                result.append((obj).format(subDataIndent, false));
        	}
        	result.append("\n");
        }
        result.append(indent + "}");
        return result.toString();
    }
}
