package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class CreateSecSignIdAuthSessionResponse extends SecRouterMsg {

    private int terminalStatus;
    private byte[] passIconData;

    public CreateSecSignIdAuthSessionResponse(AsnSequence seq) throws ParseException {
        terminalStatus = ((Asn1Integer2) seq.getElement(0)).getValue().intValue();
        try {
            passIconData = ((AsnOctetString) seq.getElement(1)).getContent();
        } catch (IOException ex) {
            throw new ParseException("Parsing of the passIconData in EpaTerminalAuthResponse failed: "
                                     + ex.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Asn1Integer2(BigInteger.valueOf(terminalStatus)));
        seq.addElement(new AsnOctetString(passIconData));
        return new Asn1Tagged(seq, 14, false);
    }

    public int getTerminalStatus() {
        return terminalStatus;
    }

    public byte[] getPassIconData() {
        return passIconData;
    }

    @Override
    public String getName() {
        return "SRCreateSecSignIdAuthSessionResponse";
    }

}
