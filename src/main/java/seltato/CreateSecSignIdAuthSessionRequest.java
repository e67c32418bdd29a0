package seltato;

import java.math.BigInteger;

public class CreateSecSignIdAuthSessionRequest extends SecRouterMsg {

    private String context;
    private String label;
    private String reference;
    private int flags;

    public CreateSecSignIdAuthSessionRequest(String context, String label, String reference,
            int flags) {
        this.context = context;
        this.label = label;
        this.reference = reference;
        this.flags = flags;
    }

    public CreateSecSignIdAuthSessionRequest(AsnSequence seq) {
        context = ((Utf8String) seq.getElement(0)).toString();
        label = ((Utf8String) seq.getElement(1)).toString();
        reference = ((Utf8String) seq.getElement(2)).toString();
        flags = ((Asn1Integer2) seq.getElement(3)).getValue()
            .intValue();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(context));
        seq.addElement(new Utf8String(label));
        seq.addElement(new Utf8String(reference));
        seq.addElement(new Asn1Integer2(BigInteger.valueOf(flags)));
        return new Asn1Tagged(seq, 13, false);
    }

    @Override
    public String getName() {
        return "SRCreateSecSignIdAuthSessionRequest";
    }
}
