/*
 * Holds the OCSP result for one certificate: a status code, revocation time and reason, the update
 * window, the certificate ID, extensions keyed by OID and the issuer. Callers fill it through the
 * setters and addExtension, then read it back or render it. format prints the status block and
 * formatExtensions prints the stored extensions, each nesting level adding four spaces to the
 * given indent. A reason-code extension passed to addExtension also sets the revocation reason.
 */
package seltato;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Containerklasse für OCSP-Informationen über Zertifikate
 */

public class CertStatus
    {
    /**
     * Read by format as 0 good, 1 revoked, 2 unknown; any other value prints only the outer
     * braces.
     */
    private int status;
    private Date revocationTime;
    private Integer revocationReason;
    /**
     * Kept as AsnTime and converted to Date only when read, so getThisUpdate and getNextUpdate
     * return null while unset.
     */
    private AsnTime thisUpdate;
    private AsnTime nextUpdate;
    private CertId certId;

    /**
     * Maps ObjectIdentifier to the extension object; as a Hashtable it throws NullPointerException
     * for a null key or value, and its enumeration order is not insertion order.
     */
    private Hashtable extensionTable = new Hashtable();
    private Certificate2 issuer;


    public void setStatus(int status)
        {
        this.status = status;
        }

    public int getStatus()
        {
        return status;
        }

    public void setRevocationTime(Date time)
        {
        revocationTime = time;
        }

    public Date getRevocationTime()
        {
        return revocationTime;
        }

    public void setRevocationReason(Integer reason)
        {
        revocationReason = reason;
        }

    public Integer getRevocationReason()
        {
        return revocationReason;
        }

    public void setThisUpdate(AsnTime date)
        {
        thisUpdate = date;
        }

    public Date getThisUpdate()
        {
        return thisUpdate == null ? null : thisUpdate.getTime();
        }

    public void setNextUpdate(AsnTime date)
        {
        nextUpdate = date;
        }

    public Date getNextUpdate()
        {
        return nextUpdate == null ? null : nextUpdate.getTime();
        }

    public void setCertId(CertId certId)
        {
        this.certId = certId;
        }

    public CertId getCertId()
        {
        return certId;
        }

    /**
     * When the OID matches the reason-code OID, the value must be a ReasonCode or the cast throws
     * ClassCastException, after the value has already been stored.
     */
    public void addExtension(ObjectIdentifier oid, Asn1Object value)
        {
        extensionTable.put(oid, value);
        if (oid.matches(ObjectIdentifier.REASON_CODE))
            setRevocationReason(((ReasonCode)value).getReason());
        }


    /**
     * The cast assumes every value stored through addExtension is an Extension; any other value
     * makes this and formatExtensions throw ClassCastException. Returns null for an OID never
     * added.
     */
    public Extension getExtension(ObjectIdentifier oid)
        {
        return (Extension)extensionTable.get(oid);
        }


    public void setIssuer(Certificate2 value)
        {
        issuer = value;
        }

    /**
     * Code 7 has no case and, like any negative or larger number, falls to the default, giving for
     * example "unknown (7)".
     */
    public static String reasonToString(int reasonCode)
        {
            switch (reasonCode)
                {
                    case 0:
                        return "unspecified";

                    case 1:
                        return "keyCompromise";

                    case 2:
                        return "cACompromise";

                    case 3:
                        return "affiliationChanged";

                    case 4:
                        return "superseeded";

                    case 5:
                        return "cessationOfOperation";

                    case 6:
                        return "certificateHold";

                    case 8:
                        return "removeFromCRL";

                    case 9:
                        return "privilegeWithdrawn";

                    case 10:
                        return "aACompromise";

                    default:
                        return "unknown ("+reasonCode+")";
                }
        }


    /**
     * With status 0 and an empty indent the result is "{\n    [good]\n    {\n        <null>\n
     * }\n}". Status 1 needs revocationTime set, since it is dereferenced without a null check.
     */
    public String format(String indent, boolean indentFirst)
        {
        String next = indent + "    ";
		final String next2 = next + "    ";
		final String next3 = next2 + "    ";

        StringBuffer buf = new StringBuffer();
        if(indentFirst) buf.append(indent);

        buf.append("{\n");

        switch(status)
            {
            case 0:
                buf.append(next + "[good]\n");
                buf.append(next + "{\n");
                buf.append(next2 + "<null>\n");
                buf.append(next + "}\n");
                break;

            case 1:
                buf.append(next + "[revoked]\n");
                buf.append(next + "{\n");
                buf.append(next2 + "revocationTime = ");
                buf.append(revocationTime.toString() + '\n');
                // The reason is optional and printed only when set, either directly or through a
                // reason-code extension.
                if (null != revocationReason)
                  {
                    buf.append(next2 + "[revocationReason]\n");
                    buf.append(next2 + "{\n");
                    buf.append(next3);
                    buf.append(reasonToString(revocationReason.intValue()));
                    buf.append("\n");
                    buf.append(next2 + "}\n");
                  }
                buf.append(next + "}\n");
                break;

            case 2:
                buf.append(next + "[unknown]\n");
                break;
            }

        // The closing brace gets the caller's indent but no newline, leaving what follows to the
        // caller.
        buf.append(indent);
        buf.append("}");

        return buf.toString();
        }


    @Override
    public String toString()
        {
        return format("", false);
        }

    /**
     * Prints one "oid = value" line per stored extension; the OID shown comes from each
     * extension's getExtnId, which for some subclasses is a fixed constant rather than the key it
     * was stored under.
     */
    public String formatExtensions(String indent, boolean indentFirst) throws java.text.ParseException
        {
        String next = indent + "    ";

        StringBuffer buf = new StringBuffer();
        if(indentFirst) buf.append(indent);

        buf.append("{\n");

        Enumeration elements = extensionTable.elements();

        while(elements.hasMoreElements())
            {
            Extension extension = (Extension)elements.nextElement();
            ObjectIdentifier oid = extension.getExtnId();

            buf.append(oid.format(next, true));
            buf.append(" = ");
            buf.append(extension.format(next, false) + '\n');
            }

        buf.append(indent);
        buf.append("}");

        return buf.toString();
        }
    }
