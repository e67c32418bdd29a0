/*
 * Parses an admissions ASN.1 sequence into its parts so they can be displayed, while encode,
 * encodeTo and the two length methods all delegate to the sequence the object was built from. The
 * constructor reads the elements with one running index, so each optional part that is present
 * moves the parts after it one place along. format then prints only the parts that were found.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * POJO for admissions
 *
 */
public class Admissions extends Asn1Object implements Asn1Encodable {

    /** The admissions sequence in ASN, for use in encoding */
    private AsnSequence admissionsSequence;

    private NamingAuthority namingAuthority;
    private AsnSequence professionItems;
    private AsnSequence professionOids;
    private Asn1Object registrationNumber;
    private AsnOctetString addProfessionInfo;
    private String[] professionItemStrings;


    /**
     * Create adminssions sequence.
     */
    public Admissions(AsnSequence admissionsSequence) throws ParseException {
        // Kept so that encoding reproduces the input exactly; the parsed fields below are never
        // written back into it.
        this.admissionsSequence = admissionsSequence;

        Asn1Object namingAuth = admissionsSequence.getElement(0);
        // i points at the next unread element and moves on only when an element is consumed.
        int i = 0;
        // A tagged first element is read as the naming authority; without one, index 0 holds the
        // profession items.
        if (namingAuth instanceof Asn1Tagged) {
            namingAuthority = new NamingAuthority((AsnSequence) ((Asn1Tagged) namingAuth).getObject());
            i++;
        }
        // The profession items are mandatory, so an element of another type here throws
        // ClassCastException rather than ParseException.
        professionItems = (AsnSequence) admissionsSequence.getElement(i);
        Vector temp = new Vector();
        for (int j = 0; j < professionItems.elementCount(); j++) {
            temp.add(professionItems.getElement(j).toString());
        }
        // Each item is stored as its toString() text, in sequence order.
        professionItemStrings = (String[]) temp.toArray(new String[temp.size()]);
        i++;

        if (admissionsSequence.elementCount() > i) {
            {
                Asn1Object o = admissionsSequence.getElement(i);
                // Only a sequence is read as the profession OIDs. For [items, oids, regNo], i
                // becomes 1, then 2, and regNo is read at index 2; any other type leaves i
                // unchanged and is taken as the registration number.
                if (o instanceof AsnSequence) {
                    professionOids = (AsnSequence) o;
                    i++;
                }
            }
            if (admissionsSequence.elementCount() > i) {
                registrationNumber = admissionsSequence.getElement(i);
                i++;

                if (admissionsSequence.elementCount() > i) {
                    // The last optional element must be an octet string, or the cast throws.
                    addProfessionInfo = (AsnOctetString) admissionsSequence.getElement(i);
                }
            }
        }
    }


    /**
     * Returns the internal array itself, so changes a caller makes to it are visible here.
     */
    public String[] getProfessionItemStrings() {
        return professionItemStrings;
    }

    /**
     * Encode the admissions as ASN sequence.
     */
    @Override
    public byte[] encode() throws IOException {
        return admissionsSequence.encode();
    }


    /**
     * Encode the admissions as ASN sequence to given stream.
     */
    @Override
    public void encodeTo(OutputStream os) throws IOException {
        admissionsSequence.encodeTo(os);
    }


    /**
     * Determine encoded length.
     */
    @Override
    public long contentLength() {
        return admissionsSequence.contentLength();
    }


    @Override
    public long getEncodedLength() {
        return admissionsSequence.getEncodedLength();
    }


    /**
     * Provide a short description.
     */
    @Override
    public String format(String indent, boolean indentFirst) throws ParseException {

        String subindent = indent + "    ";

        StringBuffer result = new StringBuffer();
        if (indentFirst) {
            result.append(indent);
        }
        result.append("{\n");
        if (null != namingAuthority) {
            result.append(subindent + "namingAuthority = \n");
            result.append(namingAuthority.format(subindent, true) + "\n");
        }
        result.append(subindent + "professionItems = \n");
        result.append(professionItems.format(subindent, true) + "\n");
        if (null != professionOids) {
            result.append(subindent + "professionOids = \n");
            result.append(professionOids.format(subindent, true) + "\n");
        }
        if (null != registrationNumber) {
            result.append(subindent + "registrationNumber = " + registrationNumber.toString() + "\n");
        }
        if (null != addProfessionInfo) {
            result.append(subindent + "addProfessionInfo = " + addProfessionInfo.toString() + "\n");
        }
        result.append(indent + "}");
        return result.toString();
    }
}
