package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class containing the value of a subject directory attributes extension.
 *
 */
public class SubjectDirectoryAttributes2 extends Extension {
    /** Mapping from attribute object ID to attribute data sequence */
    private Hashtable<ObjectIdentifier, AsnSequence> attributeMap;

    /** The date of birth */
    private Date dateOfBirth;

    /** The place of birth */
    private String placeOfBirth;

    /** The gender */
    private String gender;

    /** The country of citizenship */
    private String countryOfCitizenship;


    public SubjectDirectoryAttributes2(ObjectIdentifier objectId, boolean critical, Asn1Object value)
            throws ParseException {

        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        attributeMap = new Hashtable<ObjectIdentifier, AsnSequence>();

        // Each element must be an (OID, values) pair; a repeated OID replaces the earlier map
        // entry and field.
        AsnSequence sequence = (AsnSequence) value;
        for (int i = 0; i < sequence.elementCount(); i++) {
            AsnSequence pair = (AsnSequence) sequence.getElement(i);
            ObjectIdentifier oid = (ObjectIdentifier) pair.getElement(0);
            AsnSequence attrValues = (AsnSequence) pair.getElement(1);
            attributeMap.put(oid, attrValues);

            // Only the first value of each attribute fills a typed field; all values stay in
            // attributeMap for format.
            Asn1Object firstValue = attrValues.getElement(0);
            // Attributes with other OIDs are kept only in attributeMap.
            if (oid.matches(ObjectIdentifier.DATE_OF_BIRTH)) {
                // The date of birth value must be an AsnTime.
                dateOfBirth = ((AsnTime) firstValue).getTime();
            } else if (oid.matches(ObjectIdentifier.PLACE_OF_BIRTH)) {
                placeOfBirth = firstValue.toString();
            } else if (oid.matches(ObjectIdentifier.GENDER)) {
                gender = firstValue.toString();
            } else if (oid.matches(ObjectIdentifier.COUNTRY_OF_CITIZENSHIP)) {
                countryOfCitizenship = firstValue.toString();
            }
        }
    }

    /**
     * Returns the date of birth.
     * 
     * @return The date of birth
     */
    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Returns the place of birth.
     * 
     * @return The place of birth
     */
    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    /**
     * Returns the gender.
     * 
     * @return The gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * Returns the country of citizenship.
     * 
     * @return The countr of citizenship
     */
    public String getCountryOfCitizenship() {
        return countryOfCitizenship;
    }


    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {

        String subindent = indent + "    ";

        StringBuffer result = new StringBuffer();
        // When eliminateId is true the first line is indented.
        if (eliminateId) {
            result.append(indent);
        }
        result.append("{\n");
        // Hashtable enumeration order is unspecified, so attributes need not appear in their
        // encoded order.
        for (Enumeration en = attributeMap.keys(); en.hasMoreElements();) {
            ObjectIdentifier oid = (ObjectIdentifier) en.nextElement();
            result.append(oid.format(subindent, true));

            result.append(" = ");

            AsnSequence values = attributeMap.get(oid);
            // Multiple values of one attribute are appended with no separator.
            for (int i = 0; i < values.elementCount(); i++) {
                Object str = null;
                Asn1Object element = values.getElement(i);
                // Date of birth values use formatDate; all others use their generic format.
                if (oid.matches(ObjectIdentifier.DATE_OF_BIRTH)) {
                    str = ((AsnTime) element).formatDate(subindent, false);
                } else {
                    str = element.format(subindent, false);
                }
                result.append(str);
            }

            result.append('\n');
        }
        // Unlike the other format methods here, the closing brace is followed by a newline.
        result.append(indent + "}\n");

        return result.toString();
    }
}
