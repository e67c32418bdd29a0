package seltato;

/**
 * Statement with an empty value, by default an ASN.1 NULL.
 *
 */
public class EmptyStatement extends Extension {

    public EmptyStatement() {
        extnId = new ObjectIdentifier(ObjectIdentifier.EMPTY_STATEMENT);
        critical = false;
        value = new Asn1Null();
    }

    public EmptyStatement(ObjectIdentifier objectId, boolean critical, Asn1Object value) {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
    }
 
    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) {
        StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        // the value is empty, so nothing else is printed
        return result.toString();
    }
}
