package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

/** 
 * Represents an X.500 distinguished name that can be encoded with DER. 
 **/
public class X500Name extends Asn1Object
        implements Comparable, Asn1Encodable {

    /**
     * Set only by parseRdns, so it stays null for a name built with the no-argument constructor.
     */
    private String rfc2253; // RFC 2253 string form of the name
    private TreeMap<ByteArrayKey, Collection<String>> entries =
            new TreeMap<ByteArrayKey, Collection<String>>();
    private Asn1Object commonName;
    private Asn1Object country;
    private Asn1Object locality;
    private Asn1Object state;
    private Asn1Object streetAddress;
    private Asn1Object organization;
    private Vector organizationalUnits = new Vector();
    private Asn1Object emailAddress;
    private Asn1Object userId;
    private Asn1Object serialNumber;
    private Asn1Object dnQualifier;
    private Asn1Object surname;
    private Asn1Object title;
    private Asn1Object givenName;
    private Asn1Object domainComponent;
    private Asn1Object rdnPassthrough;

    /**
     * RDNs in the order of the encoded sequence. Encoding, matching and formatting work from this
     * list, not from the attribute fields.
     */
    private Vector<AsnSequence> rdns;

    /** 
     * Creates an X500Name from the given ASN.1 representation.
     **/
    public X500Name(AsnSequence newName) {
        parseRdns(newName);
    }

    /** 
     * Creates an X500Name to which components are to be added.
     **/
    public X500Name() {
        // Starts with no RDNs, so the encoding is an empty sequence and every getter returns null.
        rdns = new Vector<AsnSequence>();
    }

    /** 
     * Extracts the name parts from the ASN.1 encoded sequence of RDNs.
     * Known attribute types are kept in member variables.
     **/
    private final void parseRdns(AsnSequence rdnSequence) {
        rdns = new Vector<AsnSequence>(rdnSequence.elementCount());
        StringBuffer buf = new StringBuffer();
        AsnSequence rdn;
        AsnSequence attribute;
        ObjectIdentifier o;
        Asn1Object value;
        int sl, n;
        // parse the elements in reverse order
        for (n = rdnSequence.elementCount() - 1; n >= 0; n--) {
            rdn = (AsnSequence) rdnSequence.getElement(n);
            // Inserting at index 0 while walking backwards keeps rdns in encoded order, while the
            // string buffer receives the last RDN first, as RFC 2253 requires. For RDNs A, B, C
            // the list stays A, B, C and the string reads C, B, A.
            rdns.insertElementAt(rdn, 0);
            // attributes of one RDN are joined by '+'
            for (sl = 0; sl < rdn.elementCount(); sl++) {
                if (sl > 0) {
                    buf.append('+');
                }
                attribute = (AsnSequence) rdn.getElement(sl);
                value = attribute.getElement(1);
                // attribute[0] is the OBJECT IDENTIFIER
                o = (ObjectIdentifier) attribute.getElement(0);
                // Attribute types without a short form below, such as email address or user ID,
                // keep the name the OID reports in the string form.
                String rfcName = o.getName();
                addEntry(o.getOidBytes(), value);
                // Fields are overwritten on every match and RDNs are visited last to first. With a
                // repeated attribute type, each field therefore ends up holding the value from the
                // RDN nearest the start of the sequence. Inside one RDN the later attribute wins.
                if (o.matches(ObjectIdentifier.COMMON_NAME)) {
                    commonName = value;
                    rfcName = "CN";
                } else if (o.matches(ObjectIdentifier.COUNTRY)) {
                    country = value;
                    rfcName = "C";
                } else if (o.matches(ObjectIdentifier.LOCALITY)) {
                    locality = value;
                    rfcName = "L";
                } else if (o.matches(ObjectIdentifier.STATE)) {
                    state = value;
                    rfcName = "ST";
                } else if (o.matches(ObjectIdentifier.STREET)) {
                    streetAddress = value;
                    rfcName = "STREET";
                } else if (o.matches(ObjectIdentifier.ORGANIZATION)) {
                    organization = value;
                    rfcName = "O";
                } else if (o.matches(ObjectIdentifier.ORGANIZATIONAL_UNIT)) {
                    // All organizational units are kept, in visiting order. Index 0 is therefore
                    // the unit from the RDN nearest the end of the sequence.
                    organizationalUnits.addElement(value);
                    rfcName = "OU";
                } else if (o.matches(ObjectIdentifier.EMAIL_ADDRESS)) {
                    emailAddress = value;
                } else if (o.matches(ObjectIdentifier.USER_ID)) {
                    userId = value;
                } else if (o.matches(ObjectIdentifier.DN_QUALIFIER)) {
                    dnQualifier = value;
                } else if (o.matches(ObjectIdentifier.SERIAL_NUMBER)) {
                    serialNumber = value;
                } else if (o.matches(ObjectIdentifier.SURNAME)) {
                    surname = value;
                } else if (o.matches(ObjectIdentifier.TITLE)) {
                    title = value;
                } else if (o.matches(ObjectIdentifier.GIVEN_NAME)) {
                    givenName = value;
                } else if (o.matches(ObjectIdentifier.RDN_PASSTHROUGH)) {
                    rdnPassthrough = value;
                } else if (o.matches(ObjectIdentifier.DOMAIN_COMPONENT)) {
                    domainComponent = value;
                }
                buf.append(rfcName).append('=').append(escapeValue(value
                        .toString()));
            } // next attribute
              // separate RDNs by commas
            if (n != 0) {
                // Commas go only between RDNs. The RDN at index 0 is written last and gets none.
                buf.append(',');
            }
        }
        rfc2253 = buf.toString();
    } // parseRdns()

    /**
     * Applies RFC 2253 quoting of special characters.
     * @param value the attribute value to escape
     */
    private final String escapeValue(String value) {
        StringBuffer buf = new StringBuffer();
        char c;
        int n;
        int len = value.length();
        for (n = 0; n < len; n++) {
            c = value.charAt(n);
            // '#' needs escaping only at the start, and a space only at the start or end.
            // Elsewhere both pass through unchanged.
            if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<'
                    || c == '>' || c == ';' || (c == '#' && n == 0)
                    || (c == ' ' && (n == 0 || n == len - 1))) {
                buf.append('\\').append(c);
            } else if (c == '\n' || c == '&' || c == '(' || c == ')' || c == '~'
                    || c == '*' || c == '=' || c == '/') {
                buf.append('\\');
                // Every character in this branch is below 0x100, so two hex digits always suffice.
                // '\n' gives "a", which is padded to "\0a", and '(' gives "\28".
                String hex = Integer.toHexString(c);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buf.append(hex);
            } else {
                buf.append(c);
            }
        } // next character
        return buf.toString();
    } // escapeValue()

    // find all attributes in the given RDNs whose OID matches the specified
    // OID bytes
    private static Vector findAttributes(Vector rdns, byte[] oid) {
        // Whole attribute sequences are returned, not just values, so callers read element 1 for
        // the value.
        Vector result = new Vector();
        AsnSequence attribute;
        AsnSequence rdn;
        ObjectIdentifier o;
        int n, sl;
        for (n = 0; n < rdns.size(); n++) {
            rdn = (AsnSequence) rdns.get(n);
            for (sl = 0; sl < rdn.elementCount(); sl++) {
                attribute = (AsnSequence) rdn.getElement(sl);
                // attribute[0] is an OBJECT IDENTIFIER
                o = (ObjectIdentifier) attribute.getElement(0);
                if (o.matches(oid)) {
                    result.addElement(attribute);
                }
            }
        }
        return result;
    } // findAttributes

    /**
     * Builds the sequence of RDNs from the member variables.
     * @return the sequence node holding all RDNs
     **/
    private final AsnSequence buildSequence() {
        // A new sequence is built from rdns on every call. Each encoding method below therefore
        // pays that cost and always reflects the current RDN list.
        AsnSequence seq = new AsnSequence(true);
        for (int i = 0; i < rdns.size(); i++) {
            seq.addElement(rdns.get(i));
        }
        return seq;
    } // buildSequence

    /**
     * Returns the common name value of this name.
     **/
    public String getCommonName() {
        return (null != commonName ? commonName.toString() : null);
    }

    /**
     * Returns the country code value of this name.
     **/
    public String getCountry() {
        return (null != country ? country.toString() : null);
    }

    /**
     * Returns the locality value of this name.
     **/
    public String getLocality() {
        return (null != locality ? locality.toString() : null);
    }

    /**
     * Returns the state or province value of this name.
     **/
    public String getState() {
        return (null != state ? state.toString() : null);
    }

    /**
     * Returns the street address if present.
     * @return the street address value or null if absent
     **/
    public String getStreetAddress() {
        return (null != streetAddress ? streetAddress.toString() : null);
    }

    /**
     * Returns the organization value of this name.
     **/
    public String getOrganization() {
        return (null != organization ? organization.toString() : null);
    }

    /**
     * Returns the first organizational unit value of this name.
     **/
    public String getOrganizationalUnit() {
        // Index 0 holds the unit from the RDN nearest the end of the encoded sequence, because
        // parseRdns visits RDNs backwards.
        return (organizationalUnits.size() > 0 ? organizationalUnits.get(0)
                .toString() : null);
    }

    /**
     * returns the email address of this name.
     **/
    public String getEmailAddress() {
        return (null != emailAddress ? emailAddress.toString() : null);
    }

    /**
     * returns the user id value of this name.
     **/
    public String getUserId() {
        return (null != userId ? userId.toString() : null);
    }

    /**
     * returns the serial number of this name.
     **/
    public String getSerialNumber() {
        return (null != serialNumber ? serialNumber.toString() : null);
    }

    /**
     * returns the dnQualifier value of this name.
     **/
    public String getDnQualifier() {
        return (null != dnQualifier ? dnQualifier.toString() : null);
    }

    /**
     * returns the family name of this name.
     **/
    public String getSurname() {
        return (null != surname ? surname.toString() : null);
    }

    /**
     * returns the given name of this name.
     **/
    public String getGivenName() {
        return (null != givenName ? givenName.toString() : null);
    }

    /**
     * returns the title of this name.
     **/
    public String getTitle() {
        return (null != title ? title.toString() : null);
    }

    /**
     * returns the domainComponent value of this name.
     **/
    public String getDomainComponent() {
        return (null != domainComponent ? domainComponent.toString() : null);
    }

    private final void addEntry(byte[] oidBytes, Asn1Object value) {
        // Values are grouped by OID byte string. The first value of a type creates its list, and
        // later ones are appended in visiting order.
        ByteArrayKey key = new ByteArrayKey(oidBytes);
        Collection c = entries.get(key);
        if (null == c) {
            c = new ArrayList<String>();
            entries.put(key, c);
        }
        c.add(value.toString());
    }

    /**
     * Returns an ASN.1 encoded sequence of the name's RDNs.
     **/
    @Override
    public byte[] getEncoded() {
        return buildSequence().getEncoded();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        buildSequence().encodeTo(out);
    }

    @Override
    public long contentLength() {
        return buildSequence().contentLength();
    }

    @Override
    public long getEncodedLength() {
        return buildSequence().getEncodedLength();
    }

    @Override
    public int compareTo(Object x) {
        // Names are ordered by their DER encodings. The argument must be an X500Name, or the cast
        // throws ClassCastException.
        return ArrayUtil.compare(getEncoded(), ((X500Name) x)
                .getEncoded(), false);
    }

    @Override
    public boolean equals(Object x) {
        // Equality ignores string tags, so names that differ only in their string types are equal.
        return matchesName(x, true);
    }

    /**
     * Tests if the two names are equal.
     * @param x the X500Name to be matched with this name
     * @param ignoreTags true if string values are compared by their text only
     * @return true if all of this name's component values are present in the
     * compared name and both have the same number of attributes, false if the
     * names do not match.
     **/
    public boolean matchesName(Object x, boolean ignoreTags) {
        // Null and objects of any other type are never equal to a name.
        if (!(x instanceof X500Name)) {
            return false;
        }
        try {
            Vector issuerRdns = ((X500Name) x).rdns;
            int issuerAttributeCount = 0;
            int n = 0;
            int sl = 0;
            // count the attributes of the compared name
            for (n = 0; n < issuerRdns.size(); n++) {
                issuerAttributeCount += ((AsnSequence) issuerRdns.get(n))
                        .elementCount();
            }
            int subjectCount = 0;
            for (n = 0; n < this.rdns.size(); n++) {
                AsnSequence subjectRdn = this.rdns.get(n);
                for (sl = 0; sl < subjectRdn.elementCount(); sl++) {
                    ++subjectCount;
                    AsnSequence subjectAttribute = (AsnSequence) subjectRdn
                            .getElement(sl);
                    // Attributes are matched by OID anywhere in the compared name, so RDN grouping
                    // and order do not affect the result.
                    Vector matchingIssuer = findAttributes(issuerRdns, 
                            ((ObjectIdentifier) subjectAttribute.getElement(0))
                                    .getOidBytes());
                    if (matchingIssuer.size() == 0) {
                        // no matching OIDs in the compared name
                        return false;
                    }
                    // check all matching attributes until a matching value is found
                    boolean valueMatched = false;
                    for (int i = 0; i < matchingIssuer.size(); i++) {
                        AsnSequence issuerAttribute = (AsnSequence) matchingIssuer
                                .get(i);
                        Asn1Object subjectElement = subjectAttribute
                                .getElement(1);
                        Asn1Object issuerElement = issuerAttribute.getElement(1);
                        // With ignoreTags, two string values match on their text alone, so the
                        // same text in different ASN.1 string types compares equal. Any other pair
                        // must be equal as ASN.1 objects.
                        if(ignoreTags && subjectElement.isString() &&
                        		issuerElement.isString()){
                        	if(subjectElement.toString().equals(issuerElement.toString())){
                        		valueMatched = true;
                    			break;
                        	}                        	
                        }else{
	                        if (subjectAttribute.getElement(1)
	                                .equals(issuerAttribute.getElement(1))) {
	                            valueMatched = true;
	                            break;
	                        }
                        }
                    } // next matching attribute
                    if (!valueMatched) {
                        return false;
                    }
                } // next subject attribute
            } // next subject RDN
              // match the number of processed attributes to the number of
              // attributes of the compared name
            if (subjectCount != issuerAttributeCount) {
                // Each attribute here has found a partner, but only in one direction. The equal
                // count keeps a name from matching one that holds extra attributes.
                return false;
            }
        } catch (Exception ex) { // all exceptions are treated as match failure
            // Any exception while walking the elements, such as a cast failing on an unexpected
            // element type, makes the names unequal instead of propagating.
            return false;
        }
        return true;
    } // matchesName

    /**
     * Returns the first four bytes of the SHA-1 digest of the first present
     * value of Common Name, Organization and Country.
     * @return four big endian bytes composed of the first four bytes of the
     * hash value.
     **/
    @Override
    public int hashCode() {
        Sha1Digest hasher = new Sha1Digest();
        try {
            // Only the text of the first present of common name, organization and country feeds
            // the digest. Names with none of the three all hash alike.
            if (getCommonName() != null) {
                hasher.update(getCommonName().getBytes("UTF-8"));
            } else if (getOrganization() != null) {
                hasher.update(getOrganization().getBytes("UTF-8"));
            } else if (getCountry() != null) {
                hasher.update(getCountry().getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            // The Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("JVM does not know UTF-8: "
                    + ex.getMessage());
        }
        // build the first four bytes of the hash value in big endian notation
        byte[] hashValue = hasher.digest();
        // Masking with 0xFF stops sign extension of negative bytes. Digest bytes 0x12, 0x34, 0x56,
        // 0x78 give 0x12345678.
        return (hashValue[0] & 0xFF) << 24 | (hashValue[1] & 0xFF) << 16
                | (hashValue[2] & 0xFF) << 8 | (hashValue[3] & 0xFF);
    } // hashCode
      /**
       * Returns the RFC 2253 string form of this name.
       **/
    public String getRfc2253() {
        // Null for a name built with the no-argument constructor.
        return rfc2253;
    }

    /**
     * Returns the RFC 2253 string form of this name.
     **/
    public String getName() {
        return rfc2253;
    }

    /**
     * Returns the title followed by either the serial number and DN qualifier
     * or the common name.
     * @return a human readable name, or null if none of these elements is
     * present
     **/
    public String toRfc1779() {
        StringBuffer rdn = new StringBuffer();
        int val = 0;
        // start with the title
        String ownerTitle = null;
        if (null != title) {
            ownerTitle = title.toString();
            rdn.append(title);
            ++val;
        }
        // Serial number and DN qualifier replace the common name only when both are present.
        if (null != serialNumber && null != dnQualifier) {
            if (val > 0) {
                rdn.append(" ");
            }
            rdn.append(serialNumber);
            ++val;
            rdn.append(" ").append(dnQualifier);
            ++val;
        } else { // show the title followed by the common name
            if (val > 0) {
                rdn.append(" ");
            }
            if (null != commonName) {
                // if the common name repeats the title, don't show the duplicate
                if (null != ownerTitle
                        && commonName.toString().startsWith(ownerTitle)) {
                    // With title "Prof." and common name "Prof. Example", the result is "Prof.
                    // Example" rather than "Prof. Prof. Example". The remainder after the title is
                    // passed through TextUtil.trimSpaces.
                    rdn.append(TextUtil.trimSpaces(commonName.toString()
                            .substring(
                                    ownerTitle.length())));
                } else {
                    rdn.append(commonName);
                }
                ++val;
            }
        }
        // Returns null rather than an empty string when neither the title, the serial pair nor the
        // common name was added.
        return (val < 1 ? null : rdn.toString());
    } // toRfc1779()

    /**
     * Shows the name's relevant information as a person-identifying string.
     * @param extendedStringFormat use organization and organizational unit in
     * the display string
     * @return the human readable name
     **/
    public String toDisplayString(boolean extendedStringFormat) {
        StringBuilder rdn = new StringBuilder();
        int val = 0;
        // start with the title
        String ownerTitle = null;
        if (title != null) {
            ownerTitle = title.toString();
            rdn.append(title);
            ++val;
        }
        // if existent, append the common name
        if (null != commonName) {
            if (val > 0) {
                rdn.append(" ");
            }
            // if the common name repeats the title, don't show the duplicate
            if (null != commonName && null != ownerTitle
                    && commonName.toString().startsWith(ownerTitle)) {
                rdn.append(TextUtil.trimSpaces(commonName.toString().substring(
                        ownerTitle.length())));
            } else {
                rdn.append(commonName);
            }
            ++val;
        }
        // if requested, append the organization and the first organizational 
        // unit if it differs from the organization
        if (extendedStringFormat) {
            // if existent, append the organization
            if (null != organization) {
                if (val > 0) {
                    rdn.append(", ");
                }
                rdn.append(organization);
                ++val;
            }
            // only append the FIRST organizational unit
            if (organizationalUnits.size() > 0) {
                Object ou = organizationalUnits.get(0);
                // The first unit is shown only when an organization is present and the unit's text
                // differs from it. A unit without an organization never appears.
                if (null != ou && null != organization
                        && !ou.toString().equals(
                                organization
                                        .toString())) {
                    if (val > 0) {
                        rdn.append(", ");
                    }
                    rdn.append(ou);
                    ++val;
                } // if no duplicate organizational unit
            } // if an organizational unit exists
        } // if extended display string desired
          // if nothing was added, just give the country
        if (val < 1 && null != country) {
            // The country appears only when nothing else was added. With no country either, an
            // empty string is returned, not null.
            rdn.append(country);
            ++val;
        }
        return rdn.toString();
    } // toDisplayString()

    /**
     * Returns the extended display string of this name.
     * @return the name including organization and organizational unit
     */
    public String getDisplayName() {
        return toDisplayString(true);
    }

    /**
     * @return the RDNs of this name as an indented human readable string
     * enclosed in curly brackets.
     * @param indent a string to prepend to the lines of this string.
     * @param tagged true if the indent is to be put before the opening bracket
     **/
    @Override
    public String format(String indent, boolean tagged)
            throws java.text.ParseException {
        return toStringWithIndent(indent, tagged, "{", "}", "\n", true, true);
    } // describe(sl)

    /**
     * @return the RDNs of this name converted into a human-readable string
     * with indentation.
     * @param indent a string to prepend to the lines of this string.
     * @param tagged true if the indent is to be put before the opening bracket
     * @param bracketFrom a string to add at the beginning, or null
     * @param bracketTo a string to add at the end, or null
     * @param newLine the line separator
     * @param bracketAtNewLine true if a line separator follows the opening
     * bracket
     * @param newLineAfterBracket true if a line separator follows every
     * attribute, false if it only separates attributes of one RDN
     * @throws java.text.ParseException if inner string to object conversions 
     * fail
     **/
    public String toStringWithIndent(String indent, boolean tagged,
            String bracketFrom, String bracketTo, String newLine,
            boolean bracketAtNewLine, boolean newLineAfterBracket)
            throws java.text.ParseException {
        buildSequence();
        String subval;
        // Attributes are indented four spaces deeper than the brackets.
        String subIndent = indent + "    ";
        StringBuffer out = new StringBuffer();
        int n, sl;
        if (tagged) {
            out.append(indent);
        }
        if (bracketFrom != null) {
            out.append(bracketFrom);
        }
        if (bracketAtNewLine) {
            out.append(newLine);
        }
        for (n = 0; n < rdns.size(); n++) {
            AsnSequence rdn = rdns.get(n);
            for (sl = 0; sl < rdn.elementCount(); sl++) {
                AsnSequence attribute = (AsnSequence) rdn.getElement(sl);
                ObjectIdentifier oid = (ObjectIdentifier) attribute
                        .getElement(0);
                Asn1Object value = attribute.getElement(1);
                // Values under the date attribute OID are cast to AsnTime, which throws
                // ClassCastException if another type is stored there.
                if (oid.matches(ObjectIdentifier.DATE_ATTRIBUTE)) {
                    subval = ((AsnTime) value)
                            .formatDate(subIndent, false);
                } else {
                    subval = value.format(subIndent, false);
                }
                subval = oid.format(subIndent, true) + " = " + subval;
                out.append(subval);
                // Without newLineAfterBracket, a separator goes only between attributes of one
                // RDN. The last attribute of one RDN then runs straight into the first of the
                // next.
                if (newLineAfterBracket) {
                    out.append(newLine);
                } else if (sl < rdn.elementCount() - 1) {
                    out.append(newLine);
                }
            } // next attribute
        } // next RDN
        // The indent precedes the closing bracket even when tagged is false.
        out.append(indent);
        if (bracketTo != null) {
            out.append(bracketTo);
        }
        return out.toString();
    } // toStringWithIndent

} // class X500Name
