/*
 * Parses an encoded OCSP response through OcspResponse2 and copies its production time and the
 * status, next update and revocation details of its sole single response into this object. The
 * byte-array constructor parses at once, while the empty one leaves every field at its default
 * until parseResponse is called. Check time, certificates, single-response values and the verified
 * flag are not touched by parsing and change only through their setters.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * OCSP Response.
 * Keeps the encoded response and the status values taken from its single response.
 */
public class OcspResponse
{

    private byte[] nonce;
    private byte[] encoded;

    private OcspResponse2 basicResponse;
    private Date checkTime;
    private Date producedAt;
    private Date nextUpdate;
    private Date revocationTime = null;
    private Integer revocationReason = null;
    private Vector<String> certificates;
    /**
     * Starts at 2 and is reset to 2 at the start of every parse; only a parsed single response or
     * setCertStatus changes it.
     */
    private int certStatus = 2;
    private Vector<TypedValue> singleResponses;
    private boolean verified = false;

    public OcspResponse()
    {
        /* empty */
    }

    public OcspResponse(final byte [] rawbytes)
        throws ParseException
    {
        parseResponse(rawbytes);
    }

    public void setNonce(final byte[] nonce) { this.nonce = nonce; }

    /**
     * Replaces the stored encoding and the derived values; encoded and certStatus are set before
     * parsing, so if a ParseException is thrown they already reflect the new bytes while the other
     * fields keep their earlier values.
     */
    public void parseResponse(final byte[] rawbytes)
        throws ParseException
    {
        // Here's the only place to set encoded.
        encoded = rawbytes;
        certStatus = 2;

        OcspResponse2 ocspResp;
        try
        {
            ocspResp = new OcspResponse2(rawbytes);
        }
        catch (IOException ioe)
        {
            // Any read failure is reported as a ParseException at offset 0, so callers handle a
            // single exception type.
            throw new ParseException("IOException when parsing OCSP response: "+ioe,0);
        }

        // In any case we will re-assign relevant values to this instance:
        producedAt = ocspResp.getProducedAt();

        basicResponse = ocspResp;

        CertStatus[] oldStatuses = ocspResp.getSingleResponses();
        // Only one single response is accepted; a response carrying two or more is rejected before
        // any status field below is changed.
        if (oldStatuses.length > 1)
            throw new ParseException("more than 1 status in OCSP",0);
        certStatus = oldStatuses[0].getStatus();
        nextUpdate = oldStatuses[0].getNextUpdate();
        revocationTime = oldStatuses[0].getRevocationTime();
        revocationReason = oldStatuses[0].getRevocationReason();
    } /* parseResponse() */

    public byte[] getEncoded() { return encoded; }

    public OcspResponse2 getBasicResponse() { return basicResponse; }
    public void setCheckTime(final Date checkTime) { this.checkTime = checkTime; }
    public Date getCheckTime() { return checkTime; }
    public int getCertStatus() { return certStatus; }
    public void setCertStatus(final int status) { this.certStatus = status; }
    public void setRevocationTime(final Date rt) { revocationTime = rt; }
    public Date getRevocationTime() { return revocationTime; }
    public void setRevocationReason(final Integer reason) { revocationReason = reason; }
    public Vector<String> getCertificates() { return certificates; }
    protected void setCertificates(final Vector<String> certs) { certificates = certs; }

    public void setSingleResponses(final Vector<TypedValue> value)
    {
        singleResponses = value;
    } /* setSingleResponses(..) */
    public Vector<TypedValue> getSingleResponses() { return singleResponses; }

    public void setVerified(final boolean value)
    {
        verified = value;
    } /* setVerified(..) */
    public boolean isVerified() { return verified; }


} /* class OcspResponse */
