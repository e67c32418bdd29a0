package seltato;

import java.io.IOException;
import java.text.ParseException;

public class GetChallengeRequest extends SecRouterMsg {

    private byte[] certificate;
    private String clientName;

    public GetChallengeRequest(String clientName, byte[] certificate) {
        this.clientName = clientName;
        this.certificate = certificate;
    }

    public GetChallengeRequest(AsnSequence seq) throws ParseException {
        int i = 0;
        try {
            certificate = ((AsnOctetString) seq.getElement(i++)).getContent();
        } catch (IOException ex) {
            throw new ParseException("Parsing of the authentication certificate in "
                                     + "SRGetChallengeRequest failed: "
                                     + ex.getMessage(), 0);
        }
        while (i < seq.elementCount()) {
            final Asn1Tagged thisTagged = (Asn1Tagged) seq.getElement(i);
            Asn1Encodable thisObj = thisTagged.getObject();
            switch (thisTagged.getTagNo()) {
            case 3:
                clientName = ((Utf8String) thisObj).toString();
                i++;
                break;
            default:
                throw new ParseException("Optional parameter SRGetChallengeRequest has the illegal tag "
                                         + thisTagged.getTagNo() + ".", 0);
            }
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new AsnOctetString(certificate));
        if (null != clientName) {
            Asn1Tagged clientNameTag = new Asn1Tagged(new Utf8String(clientName), 3, false);
            seq.addElement(clientNameTag);
        }
        return new Asn1Tagged(seq, 11, false);
    }

    @Override
    public String getName() {
        return "SRGetChallengeRequest";
    }
}
