package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Class containing the value of the X.509 extension with subject name attributes.
 *
 */
public class SubjectNameAttributes extends Extension {
    /** The surname of the subject */
    private String surname;

    /** The given name of the subject */
    private String givenName;

    /** The common name of the subject */
    private String commonName;

    /** The organization of the subject */
    private String organization;

    /** Additional subject values */
    private String[] additionalValues;

    /** Additional subject values, in original argument form (names) */
    private Vector<GeneralName> attributeList;


    public SubjectNameAttributes(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        attributeList = new Vector<GeneralName>();

        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        LinkedList<String> temp = new LinkedList<String>();

        AsnSequence sequence = (AsnSequence) value;
        for (int i = 0; i < sequence.elementCount(); i++) {
            GeneralName gn = new GeneralName((Asn1Tagged) sequence.getElement(i));
            attributeList.add(gn);
            String str = gn.getSurname();
            if (null != str) {
                surname = str;
            }
            str = gn.getGivenName();
            if (null != str) {
                givenName = str;
            }
            str = gn.getTitle();
            if (null != str) {
                commonName = str;
            }
            str = gn.getEmail();
            if (null != str) {
                organization = str;
            }
            str = gn.getDns();
            if (null != str) {
                temp.add(str);
            }
        }

        additionalValues = (String[]) temp.toArray(new String[temp.size()]);
    }

    public String[] getAdditionalValues() {
        return additionalValues;
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {
        StringBuffer result = new StringBuffer();
        String subindent = indent + "    ";

        if (eliminateId) {
            result.append(indent);
        }
        result.append("{\n");
        for (int i = 0; i < attributeList.size(); i++) {
            result.append(attributeList.elementAt(i).format(subindent, true) + '\n');
        }
        result.append(indent + "}");
        return result.toString();
    }
}
