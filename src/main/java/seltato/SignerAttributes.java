package seltato;

import java.text.ParseException;
import java.util.LinkedList;

public class SignerAttributes extends Asn1Wrapper {
	private AttributeCertificate[] signerAttributes;
	private String claimedRole;

    protected SignerAttributes(AsnSequence seq1) throws ParseException {
    	super(new ObjectIdentifier(ObjectIdentifier.SIGNER_ATTRIBUTES), seq1);

        LinkedList acs = new LinkedList();
        for(int i=0; i<seq1.elementCount(); i++) {
            AsnSequence attrCertSeq = (AsnSequence) seq1.getElement(i);
            for(int ii=0; ii<attrCertSeq.elementCount(); ii++) {
                Asn1Tagged asn1Tag = (Asn1Tagged) attrCertSeq.getElement(ii);
                int tagNo = asn1Tag.getTagNo();
                AsnSequence tagged = (AsnSequence) asn1Tag.getObject();
                switch (tagNo) {
                	case 0: {
                        this.claimedRole = AttributeCertificate.extractRole(AttributeCertificate.parseAttributes(tagged));
                		break;
                        }
                	case 1: {
                        AttributeCertificate attributeCertificates = new AttributeCertificate(tagged);
                        acs.add(attributeCertificates);
                		break;
                        }
                	default: throw new ParseException("Unknown tag "+tagNo+" in SignerAttributes", 0);
                }
            }
        }

        this.signerAttributes = (AttributeCertificate[]) acs.toArray(new AttributeCertificate[acs.size()]);
    }

    public AttributeCertificate[] getAttributes() {
    	return this.signerAttributes;
    }

    public String getClaimedRole() {
    	return this.claimedRole;
    }

	@Override
	public String format(String indent, boolean expand) throws ParseException {
		String sindent = indent + "    ";
		String ssindent = indent + "        ";
		String sssindent = indent + "            ";
		StringBuffer result = new StringBuffer();

		if (expand) {
			result.append(indent);
		}

		result.append("{\n");
		result.append(this.getWrapped().format(sindent, true) + '\n');

		for(int i=0; i<this.signerAttributes.length; i++) {

			result.append(sindent + "{\n");

			result.append(ssindent + "attribute certificate = " + '\n');

			result.append(ssindent + "issuer =\n");
			result.append(ssindent + "{\n");
			result.append(this.signerAttributes[i].format(sssindent, true) + "\n");
			result.append(ssindent + "}\n");

			result.append(sindent + "}\n");

		}

		result.append(indent + "}");

		return(result.toString());
	}
}
