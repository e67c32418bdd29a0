/*
 * Reads a SEQUENCE of object identifiers and sets a flag for each recognised QC type: electronic
 * signature, electronic seal or website authentication. format joins the set flags into one
 * sentence.
 */
package seltato;

import java.text.ParseException;

/**
 * Subclass of {@link Extension}, which represents the QC type statement.
 *
 */
public class QcTypeStatement extends Extension {
    /** 
     * True if the certificate is for electronic signatures 
     */
    private boolean electronicSignature;
 
    /** 
     * True if the certificate is for electronic seals 
     */
    private boolean electronicSeal;
 
    /** 
     * True if the certificate is for website authentication 
     */
    private boolean websiteAuthentication;

    public QcTypeStatement(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
        AsnSequence sequence = (AsnSequence) value;
        
        // Identifiers matching none of the three constants are skipped, and a duplicate only sets
        // the same flag again; an element that is not an ObjectIdentifier fails the cast with
        // ClassCastException.
        for (int i = 0; i < sequence.elementCount(); i++) {
            ObjectIdentifier statement = (ObjectIdentifier) sequence.getElement(i);
            if (statement.matches(ObjectIdentifier.QC_TYPE_ESIGN)) {
                electronicSignature = true;
            } else if (statement.matches(ObjectIdentifier.QC_TYPE_ESEAL)) {
                electronicSeal = true;
            } else if (statement.matches(ObjectIdentifier.QC_TYPE_WEB)) {
                websiteAuthentication = true;
            }
        }
    }
    
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {
        StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        result.append("Certificate for ");
        // Each set flag adds its phrase with a trailing space; with signature and seal set the
        // text reads "Certificate for electronic signatures electronic seals as defined in …", and
        // with none set it reads "Certificate for as defined in …".
        if (electronicSignature) {
            result.append("electronic signatures ");
        }
        if (electronicSeal) {
            result.append("electronic seals ");
        }
        if (websiteAuthentication) {
            result.append("website authentication ");
        }
        result.append("as defined in Regulation (EU) No 910/2014");
        return result.toString();
    }
}
