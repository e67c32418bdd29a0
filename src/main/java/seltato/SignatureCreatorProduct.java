package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension Signature Creator Product Name (OID =
 * ObjectIdentifier.SIGNATURE_CREATOR_PRODUCT).
 *
 */
public class SignatureCreatorProduct extends Asn1Wrapper {
    private String productName;
    private String productVersion;

    public SignatureCreatorProduct(final String productName, final String productVersion) throws ParseException,
            UnsupportedEncodingException {
        super(new ObjectIdentifier(ObjectIdentifier.SIGNATURE_CREATOR_PRODUCT));
        AsnSequence value = getAttrValues();

        AsnSequence attr;

        attr = new AsnSequence(true);
        attr.addElement(new ObjectIdentifier(ObjectIdentifier.PRODUCT_NAME));
        attr.addElement(new Utf8String(productName));
        value.addElement(attr);

        attr = new AsnSequence(true);
        attr.addElement(new ObjectIdentifier(ObjectIdentifier.PRODUCT_VERSION));
        attr.addElement(new Utf8String(productVersion));
        value.addElement(attr);
    }

    public SignatureCreatorProduct(final AsnSequence asnSequence) throws ParseException {
        super(new ObjectIdentifier(ObjectIdentifier.SIGNATURE_CREATOR_PRODUCT), asnSequence);
        if (asnSequence.elementCount() != 2) {
            throw new ParseException("SigCreatorProduct size " + asnSequence.elementCount(), 0);
        }
        for (int i = 0; i < asnSequence.elementCount(); i++) {
            AsnSequence element = (AsnSequence) asnSequence.getElement(i);
            if (element.elementCount() != 2) {
                throw new ParseException("SigCreatorProduct attribute " + i + " size " + element.elementCount(), 0);
            }
            ObjectIdentifier oid = (ObjectIdentifier) element.getElement(0);
            String value = element.getElement(1).toString();
            if (oid.matches(ObjectIdentifier.PRODUCT_NAME)) {
                productName = value;
            } else if (oid.matches(ObjectIdentifier.PRODUCT_VERSION)) {
                productVersion = value;
            } else {
                throw new ParseException("SigCreatorProduct attribute " + i + " OID " + oid, 0);
            }
        }
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }


    @Override
    public String format(final String indent, final boolean eliminateId) {
        final String subIndent = indent + "    ";
        final StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        result.append("{\n");
        result.append(getAttrValues().format(subIndent, true) + '\n');
        result.append(subIndent + new ObjectIdentifier(ObjectIdentifier.PRODUCT_NAME) + " = " + productName + '\n');
        result.append(subIndent + new ObjectIdentifier(ObjectIdentifier.PRODUCT_VERSION) + " = " + productVersion + '\n');
        result.append(indent + "}");
        return result.toString();
    }
}
