package seltato;

import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension
 * SignerRestrictions (OID = ObjectIdentifier.SIGNER_RESTRICTIONS)
 *
 */
public class SignerRestrictions extends Extension {
    /** The X500Name */
    private X500Name restrictions;


    public SignerRestrictions(X500Name restrictions) throws ParseException {

        this.restrictions = restrictions;

        extnId = new ObjectIdentifier(ObjectIdentifier.SIGNER_RESTRICTIONS);
        critical = false;
        AsnSequence seq = new AsnSequence(true);
        seq.addElement(restrictions);
        value = seq;
    }


    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {
        return value.format(indent, eliminateId);
    }
}
