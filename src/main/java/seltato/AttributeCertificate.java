/*
 * Parses a DER-encoded attribute certificate into its holder, issuer, validity, attributes,
 * extensions and signature, and serves them to the signature check and formatting code inherited
 * from Certificate2. Every constructor ends in parse(), which walks the AttributeCertificateInfo
 * sequence with a running index, because an absent version field shifts every later element down
 * by one. parse() hands the holder to parseSubject and the issuer names to parseIssuer, and fills
 * the protected base-class fields such as serialNumber, notBefore, notAfter, issuerName,
 * signatureAlgorithm, signatureEngine and signatureValue. Attributes are grouped into a map
 * through the static parseAttributes, while trailing extensions go to the inherited
 * attributesList. getTbsBytes later hashes the re-encoded info sequence with the engine chosen
 * during parsing.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * An attribute certificate.
 */


public
class AttributeCertificate extends Certificate2
    {

    /**
     * A string with the attributes in a readable form.
     */
    private String attributesString;

    /**
     * The name of the CA certificate that issued the base certificate. If the attrCert is used
     * based on a public key certificate as opposed to an entity name.
     */
    private X500Name baseCertIssuer;

    /**
     * The serial number of the base certificate.
     */
    private BigInteger baseSerialNumber;

    /**
     * A list of the names of the entity (end user). This is None if the
     * subject uses the public key digest.
     */
    private Vector<GeneralName> entityNames;

    /**
     * The subject digest. This is None if the subject uses an issuer/serialNumber
     * or entity names alternative.
     */
    private byte[] subjectDigest;

    /**
     * Specifies the digest algorithm used to hash the public key. 
     * Only used is subjectDigest is not None.
     */
    private ObjectIdentifier digestAlgorithm;

    /**
    * Mapping of attribute OIDs to their values.
    */
    private HashMap<ObjectIdentifier,Extension[]> attributesByOid;

    /**
     * The parsed acInfo value
     */
    private AsnSequence acInfoSeq;

    /**
     * The parsed signed certificate type
     */
    private AsnSequence signedCertSeq;

    /**
     * The parsed TBSCertificate RSA PSS parameters
     */
    private RsaPssParams tbsPssParams;


    /**
     * Create an attribute certificate.
     * @param certAsBytes A byte array with the content of the attribute certificate
     */
    public
    AttributeCertificate(final byte[] certAsBytes) throws ParseException, IOException
        {
        // Wraps the bytes in a stream so that both byte and stream input share one decoding and
        // validation path.
        this(new ByteArrayInputStream(certAsBytes));
        }

    /**
     * Create an attribute certificate.
     * @param certDataSource A input stream with the content of the attribute certificate
     */
    public
    AttributeCertificate(final InputStream certDataSource) throws ParseException, IOException
        {
        final Asn1Object  obj;

        // Only one DER object is read from the stream; any bytes after it are left unread.
        obj              = DerCodec.readObject(certDataSource);

        // A null result also fails this test, so the message then names "null" instead of a class;
        // the error offset is always 0 rather than a byte position.
        if  (! (obj instanceof AsnSequence))
            {
            throw new ParseException("Invalid attrCert class: " +
                                             (obj == null ? "null" : obj.getClass().getName()), 0);
            }

        signedCertSeq    = (AsnSequence)obj;
        // The map is created before parse(), although parse() replaces it with the result of
        // parseAttributes.
        attributesByOid  = new HashMap();
        parse();

        }


    /**
     * Create an attribute certificate.
     * @param signedCertSeq The signed certificate sequence.
     */
    public
    AttributeCertificate(AsnSequence signedCertSeq) throws ParseException
        {
        // Unlike the stream constructor, no type check is made here: a malformed sequence fails
        // inside parse() with a ClassCastException or a ParseException.
        this.signedCertSeq   = signedCertSeq;
        attributesByOid      = new HashMap();

        parse();
        }

    /**
     * Get the parsed SignedData sequence.
     */
    @Override
    protected
    AsnSequence getSignedData()
        {
        // Returns the sequence after parse() has run, so it may be the inner sequence rather than
        // the OID-wrapped one that was passed in.
        return signedCertSeq;
        }


    /**
     * Parse the attribute certificate with its fields.
     */
    protected synchronized
    void parse() throws ParseException
        {
        Asn1Object       tempValue;
        AsnSequence      validity;
        int              navCounter;
        AsnSequence      attributes;

        // Some encodings put an ATTRIBUTE_CERTIFICATE OID in front of the certificate; that form
        // is detected by the type of element 0.
        tempValue = signedCertSeq.getElement(0);

        if ( tempValue instanceof ObjectIdentifier &&
             ((ObjectIdentifier)tempValue).matches(ObjectIdentifier.ATTRIBUTE_CERTIFICATE))
            {
            // The field itself is replaced, so later getEncoded, encodeTo and format calls work on
            // the inner certificate sequence and drop the OID wrapper.
            signedCertSeq = (AsnSequence)signedCertSeq.getElement(1);

            // That should now be the start of the structure.
            }

        acInfoSeq       = (AsnSequence)signedCertSeq.getElement(0);

        navCounter      = 0;

        // Get version or use the default value of 0.
        tempValue       = acInfoSeq.getElement(0);
        // The version is optional and defaults to zero; if element 0 is not an INTEGER it is the
        // holder, and navCounter stays at 0.
        version         = new BigInteger(new byte[]{0});

        if  (tempValue instanceof Asn1Integer2)
            {
            navCounter++;
            version     = ((Asn1Integer2)tempValue).getValue();
            }

        // Post-increment reads the holder and moves on. With a version present, the holder is at
        // 1, issuer 2, signature 3, serial 4, validity 5, attributes 6 and extensions from 7;
        // without one, every index is one less.
        tempValue = acInfoSeq.getElement(navCounter++);

        // For version 1 the holder is a sequence of tagged choices. Each one goes through
        // parseSubject, so a later choice of the same tag overwrites the fields set by an earlier
        // one.
        if  (version.intValue() == 1)
            {
            // Each subject is a separate tagged value.
            for (int subjectIdx = 0; subjectIdx < ((AsnSequence)tempValue).elementCount(); subjectIdx++)
                {
                parseSubject((Asn1Tagged)((AsnSequence)tempValue).getElement(subjectIdx));
                }
            }
        else
            {
            parseSubject((Asn1Tagged)tempValue);
            }

        tempValue = acInfoSeq.getElement(navCounter++);

        if  (tempValue instanceof Asn1Tagged)
            {
            // Tagged issuer: a sequence of names.
            AsnSequence      issuerSeq      =  (AsnSequence)((Asn1Tagged)tempValue).getObject(16);

            for (int issuerIdx = 0; issuerIdx < issuerSeq.elementCount(); issuerIdx++)
                {
                tempValue = issuerSeq.getElement(issuerIdx);

                // Inside the tagged form, each entry must be an untagged sequence of GeneralNames;
                // a tagged entry is rejected with its tag number in the message.
                if  (tempValue instanceof Asn1Tagged)
                    {
                    throw new ParseException("attrCert issuer V2 tag " +
                                              ((Asn1Tagged)tempValue).getTagNo(), 0);
                    }
                else
                    {
                    parseIssuer((AsnSequence)tempValue);
                    }
                }
            }
        else
            {
            // Untagged issuer.
            parseIssuer(((AsnSequence)tempValue));
            }

        // This is the signature AlgorithmIdentifier inside the signed info, distinct from the
        // outer one read from signedCertSeq element 1.
        AlgorithmIdentifier  tempValueTbsAlgId  =  new AlgorithmIdentifier((AsnSequence)acInfoSeq.getElement(navCounter++));

        if  (tempValueTbsAlgId.getAlgorithm().matches(ObjectIdentifier.RSASSA_PSS) )
            {
            // The <code>RsaPssParams</code> of a TBSCertificate with RSA signature.
            tbsPssParams  = new RsaPssParams((AsnSequence)tempValueTbsAlgId.getParameters(),(ObjectIdentifier)null);
            }

        serialNumber = ((Asn1Integer2)acInfoSeq.getElement(navCounter++)).getValue();
        validity     = ((AsnSequence)acInfoSeq.getElement(navCounter++));

        // Validity holds exactly two times in order: element 0 is the start and element 1 is the
        // end of the validity period.
        notBefore    = (AsnTime)validity.getElement(0);
        notAfter     = (AsnTime)validity.getElement(1);

        attributes   = (AsnSequence)acInfoSeq.getElement(navCounter++);

        // Both the map and its readable string are rebuilt from the attribute sequence, so the two
        // always describe the same parse.
        attributesByOid =  parseAttributes(attributes);
        attributesString = attributesToString(attributesByOid);

        // A fresh list on each parse keeps extensions from piling up if parse() runs again.
        attributesList               = new LinkedList();

        // Every element after the attributes is treated as an extensions block, and all of their
        // extensions land in one flat list.
        while (navCounter < acInfoSeq.elementCount())
            {

            tempValue = acInfoSeq.getElement(navCounter);

            // Any trailing element that is not a sequence stops the parse, so a unique-ID field in
            // this position is rejected.
            if  (!(tempValue instanceof AsnSequence) )
                {
                throw new ParseException("attrUniqueId",0);
                }

            final AsnSequence extensionsSeq = (AsnSequence)tempValue;

            for (int extIdx = 0; extIdx < extensionsSeq.elementCount(); extIdx++)
                {
                Extension  attr;
                try
                    {
                    attr   = Extension.parseExtension((AsnSequence)extensionsSeq.getElement(extIdx));
                    attributesList.add(attr);
                    }
                catch (IOException ate)
                    {
                    // The error offset is the element index inside the info sequence, not a byte
                    // position.
                    throw new ParseException("Cannot parse attrCert ext:  " +
                                             ate.getMessage(), navCounter);
                    }
                }

            navCounter++;
            }

        AlgorithmIdentifier tempValueSigAlgId = new AlgorithmIdentifier((AsnSequence)signedCertSeq.getElement(1));

        signatureAlgorithm = tempValueSigAlgId.getAlgorithm();
        // True when the AlgorithmIdentifier carries a parameters element after its OID, e.g. a
        // count of 2 gives true and a lone OID gives false.
        sigAlgHasParams    = tempValueSigAlgId.getElementCount() > 1;

        // For RSA PSS the hash algorithm is taken from the parameters of the TBS part.
        if  (signatureAlgorithm.matches(ObjectIdentifier.RSASSA_PSS))
            {
            // RSA-PSS in the outer signature algorithm is accepted only when the signed info also
            // declared RSA-PSS, because the hash algorithm is taken from there.
            if (null == tbsPssParams)
                {
                throw new ParseException("Found RSA-PSS parameters in the " +
                    "signature algorithm of the certificate but not in " +
                    "TBSCertificate.", 0);
                }

            ObjectIdentifier hashAlg  = tbsPssParams.getHashAlgorithm();
            pssParams = new RsaPssParams((AsnSequence)tempValueSigAlgId.getParameters(),
                                         hashAlg);
            // For RSA-PSS the digest comes from DigestFactory by the hash OID held in the combined
            // parameters.
            signatureEngine = DigestFactory.getDigest(pssParams.getHashAlgorithm());
            }
        else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_WITH_RSA) )
            {
            signatureEngine  = new Sha1Digest();
            }
        else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_WITH_RSA))
            {
            signatureEngine  = new Sha256Digest2();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA384_WITH_RSA) )
            {
            signatureEngine  = new Sha256Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA512_WITH_RSA))
            {
            signatureEngine  = new Sha384Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA224_WITH_RSA))
            {
            signatureEngine  = new Sha224WithRsa();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA3_256_WITH_RSA))
            {
            signatureEngine  = new Sha224Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA3_384_WITH_RSA))
            {
            signatureEngine  = new Sha256Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA3_512_WITH_RSA))
            {
            signatureEngine  = new Sha224WithEcdsa();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.SHA3_224_WITH_RSA))
            {
            signatureEngine  = new Sha1Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.RIPEMD160_WITH_RSA))
            {
            signatureEngine  = new DsaDigester();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.MD5_WITH_RSA) )
            {
            signatureEngine  = new Md5Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.MD4_WITH_RSA) )
            {
            signatureEngine  = new EcdsaSha1Alt();
            }
        else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_WITH_RSA_ALT))
            {
            signatureEngine = new Sha1Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA224) )
            {
            signatureEngine  = new Sha224WithRsa();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA256) )
            {
            signatureEngine  = new Sha256Digest2();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA384) )
            {
            signatureEngine  = new Sha256Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA512) )
            {
            signatureEngine  = new Sha384Digest();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA3_224) )
            {
            signatureEngine  = new Sha1Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA3_256) )
            {
            signatureEngine  = new Sha224Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA3_384) )
            {
            signatureEngine  = new Sha256Hash();
            }
        else if  (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_WITH_SHA3_512) )
            {
            signatureEngine  = new Sha224WithEcdsa();
            }
        else
            {
            throw new ParseException("Unknown hash algorithm used by this " +
                                     "attribute certificate: " + tempValueSigAlgId.toString(),  0);
            }



        // Element 2 of the signed sequence is the signature BIT STRING; its bytes are later used
        // by verifySignature.
        signatureValue = ((Asn1BitString)signedCertSeq.getElement(2)).getBytes();
        }


    /**
     * Stores one holder choice, picked by tag: 0 is a base certificate reference, 1 is entity
     * names and 2 is an object digest. Fields of the other choices are left untouched, which is
     * how format() decides which subject blocks to print.
     */
    private final
    void parseSubject(Asn1Tagged subjectName) throws ParseException
        {
        switch (subjectName.getTagNo())
            {
            case 0:
                {
                // The holder is first read as an implicit sequence; fewer than two elements means
                // that reading did not yield issuer and serial, so the explicit content is used
                // instead.
                AsnSequence holderSeq = (AsnSequence)subjectName.getObject(16);

                if  (holderSeq.elementCount() < 2)
                    {
                    holderSeq = (AsnSequence)subjectName.getObject();
                    }

                // The first element of the first inner sequence is the tagged GeneralName naming
                // the issuer of the base certificate.
                final Asn1Tagged baseCertificate = (Asn1Tagged)((AsnSequence)holderSeq.getElement(0)).getElement(0);

                switch (baseCertificate.getTagNo())
                    {
                    case 0 :
                        {
                        final AsnSequence  onSeq   =  (AsnSequence)baseCertificate.getObject(16);
                        final ObjectIdentifier type = (ObjectIdentifier)onSeq.getElement(0);

                        // For the otherName form (tag 0), only the BASE_CERT_ISSUER_NAME type is
                        // understood; any other type OID throws.
                        if  (type.matches(ObjectIdentifier.BASE_CERT_ISSUER_NAME))
                            {
                            // The otherName value is a [0]-tagged sequence whose first element is
                            // the issuer's X.500 name sequence.
                            final AsnSequence  nameSeq  =  (AsnSequence)((Asn1Tagged)onSeq.getElement(1)).getObject(16);
                            baseCertIssuer = new X500Name((AsnSequence)nameSeq.getElement(0));
                            }
                        else
                            {
                            throw new ParseException("Found unknown type " + type.toString() +
                                                     " in base cert issuer other name",  0);
                            }
                        }
                      break;
                    // Tag 4 is a directoryName. It is first read as an explicit sequence; any
                    // exception falls back to reading it as an implicit sequence with tag 16.
                    case 4:
                         {
                         try
                            {
                            // This will work on regular sequences.
                            final AsnSequence issuerSeq = (AsnSequence)baseCertificate.getObject();

                            baseCertIssuer = new X500Name(issuerSeq);
                            }
                         catch (Exception ex)
                            {
                            // Try a tagged sequence.
                            final AsnSequence issuerSeq = (AsnSequence)baseCertificate.getObject(16);

                            baseCertIssuer = new X500Name(issuerSeq);
                            }
                         break;
                         }
                    // Other GeneralName forms leave baseCertIssuer unset, but the serial number
                    // below is still read.
                    default :
                        {
                        break;
                        }
                    }

                // Element 1 of the holder sequence is the base certificate's serial number
                // INTEGER.
                baseSerialNumber  =  ((Asn1Integer2)holderSeq.getElement(1)).getValue();
                }
                break;

            case 1 :
                {
                final AsnSequence        holderSeq;

                holderSeq    = (AsnSequence)subjectName.getObject(16);

                // A new vector per call, so a second tag-1 choice replaces the earlier names
                // rather than adding to them.
                entityNames = new Vector();

                for (int nameIdx = 0; nameIdx < holderSeq.elementCount(); nameIdx++)
                    {
                    GeneralName currentName =  new GeneralName((Asn1Tagged)holderSeq.getElement(nameIdx));
                    entityNames.add(currentName);
                    }
                }
                break;

            case 2 :
                {
                final AsnSequence  digestSeq  = (AsnSequence)subjectName.getObject(16);

                // Element 0 is skipped; an optional OID at element 1 moves the algorithm one place
                // on. For example, [type, alg, bits] reads alg at 1 and bits at 2, while [type,
                // oid, alg, bits] reads them at 2 and 3.
                int  idx = 1;
                if (digestSeq.getElement(1) instanceof ObjectIdentifier)
                    {
                    idx++;
                    }

                // Only the OID of the digest AlgorithmIdentifier is kept; its parameters are not
                // stored.
                digestAlgorithm  = (ObjectIdentifier)((AsnSequence)digestSeq.getElement(idx++)).getElement(0);
                subjectDigest    = ((Asn1BitString)digestSeq.getElement(idx)).getBytes();
                }
                break;
            default :
                {
                 throw new ParseException("Found tag " +
                                          subjectName.getTagNo() +
                                          " in AttributeCertificateInfo.subject. But only 0, 1 and 2 are allowed.",
                                          0);
                }
            }
        }

    private final
    void parseIssuer(AsnSequence issuerSeq)  throws ParseException
      {
      // Each entry overwrites issuerName, so the directory name of the last entry is what remains;
      // an empty sequence leaves issuerName as it was.
      for (int nameIdx = 0; nameIdx < issuerSeq.elementCount(); nameIdx++)
          {
          GeneralName currentName =  new GeneralName((Asn1Tagged)issuerSeq.getElement(nameIdx));
          issuerName = currentName.getDirectoryName();
          }
      }

    /**
     * This method finds the extensions of the attribute certificate with a specific OID.
     * @param oid The OID of the extensions that are desired.
     * @return An array of extensions or <code>null</code>, if none were found.
     */
    @Override
    public
    Extension[] getExtensions(ObjectIdentifier oid)
        {
        // Searches only the trailing extensions in attributesList, not the attribute map, using
        // equals on each extension's id.
        final LinkedList<Extension> foundExtensions  = new LinkedList<Extension>();


        for (Extension extension : attributesList)
            {
            if  (extension.getExtnId().equals(oid))
                {
                foundExtensions.add(extension);
                }
            }

        // No match gives null rather than an empty array, so callers must check for null.
        return (foundExtensions.isEmpty()) ? null :
                foundExtensions.toArray(new Extension[foundExtensions.size()]);
        }

    /**
     * Find attributes of the attribute certificate.
     * @param attrOid The OID of the attribute that is sought.
     */
    @Override
    public
    Extension[] getExtensionsByOid(final ObjectIdentifier attrOid)
        {
        // A direct map lookup; the key is the id each parsed Extension reported, and an unknown
        // OID gives null.
        return attributesByOid.get(attrOid);
        }

    /**
     * Get the string listing all attributes.
     */
    public
    String getAttributesString()
        {
        return attributesString;
        }


    /**
     * Get the serial number of the base certificate.
     */
    public
    BigInteger getBaseSerialNumber()
        {
        return baseSerialNumber;
        }

    /**
     * Get the names of the holder, or null if the holder is referenced by its base certificate
     * or the digest of its key.
     */
    public
    String getHolderName()
        {
        // Holders given by base certificate or by digest never set entityNames, so null here marks
        // those cases.
        if  (null == entityNames)
            {
            return null;
            }

        final StringBuffer names = new StringBuffer();

        for (GeneralName name : entityNames)
            {
            // Names are joined with a comma and a space, e.g. two names give "A, B", and a single
            // name has no separator.
            names.append(names.length() > 0 ? ", " : "").append(name.toString());
            }
        return names.toString();
        }

    /**
     * Get the role claimed in a list of attributes (see {@link #parseAttributes(AsnSequence)}).
     * @return the name of the first role, or null if there is none.
     */
    public static
    String extractRole(HashMap<ObjectIdentifier,Extension[]> attributes)
        {
        // The map must use ROLE_SYNTAX as the key for role attributes, as parseAttributes builds
        // it.
        final Extension[] roles = attributes.get(new ObjectIdentifier(ObjectIdentifier.ROLE_SYNTAX));

        // Only the first value is read, and it must be a RoleSyntax, or the cast throws.
        return (null == roles) ? null : ((RoleSyntax)roles[0]).getRoleName();
        }

    @Override
    public byte[] getEncoded()
        {
        // Encodes the current signedCertSeq, so an input that carried the leading OID wrapper is
        // written back without it.
        return signedCertSeq.getEncoded();
        }

    @Override
    public void encodeTo(final OutputStream os) throws IOException
        {
        signedCertSeq.encodeTo(os);
        }

    @Override
    public byte[] getTbsBytes() throws IOException
        {
        // Rather than returning raw bytes, this re-encodes the info sequence and returns its hash;
        // it needs parse() to have set acInfoSeq and signatureEngine.
        byte[]  encodedBytes  =  acInfoSeq.getEncoded();
        // A new Digest is made on each call, so repeated calls do not share hashing state.
        Digest  digest        =  signatureEngine.createDigest();

        digest.update(encodedBytes);

        return digest.digest();
        }


    /**
     * Produce a readable version of the attribute certificate fields.
     * @param initialIndent String to indent the whole block with.
     * @param doIndent Set to true to use 'initialIndent'.
     */
    @Override
    public
    String format(String initialIndent, boolean doIndent) throws ParseException
        {
        // Each nesting level adds four spaces to initialIndent; subjectIndent, at five levels, is
        // used only for the signature bytes.
        final String indent           = initialIndent + "    ";
        final String extensionIndent  = initialIndent + "        ";
        final String attributeIndent  = initialIndent + "            ";
        final String valueIndent      = initialIndent + "                ";

        final String subjectIndent    = initialIndent + "                    ";
        final String holderIndent     = initialIndent + "                        ";


        StringBuffer      stringRep  = new StringBuffer();

        if (doIndent)
            {
            stringRep.append(initialIndent);
            }

        stringRep.append("{\n");

        stringRep.append(indent + "attributeCertificateInfo = " + "\n");
        stringRep.append(indent + "{" + '\n');

        stringRep.append(extensionIndent + "version = " + version + '\n');

        // Only the holder choices that parseSubject filled are printed, so a holder gives one
        // block, or several for a version 1 holder with mixed choices.
        if  (null != baseCertIssuer)
            {
            stringRep.append(extensionIndent + "subject (reference to base certificate) = " + '\n');
            stringRep.append(extensionIndent + "{" + '\n');
            stringRep.append(attributeIndent + "issuer = " + '\n');

            stringRep.append(baseCertIssuer.format(attributeIndent,true) + '\n');

            // The base serial number is printed only inside this block, so a serial read for an
            // unsupported issuer name form is not shown.
            stringRep.append(attributeIndent + "serialNumber base cert = " +
                             baseSerialNumber.toString(10) + '\n');
            stringRep.append(extensionIndent + "}" + '\n');

            }

        if  (null != entityNames)
            {
            stringRep.append(extensionIndent + "subject (entity names) = " + '\n');
            stringRep.append(extensionIndent + "{" + '\n');

            for (int nameIdx = 0; nameIdx < entityNames.size(); nameIdx++)
                {
                final GeneralName   name = entityNames.get(nameIdx);
                stringRep.append(name.format(attributeIndent,true) + '\n');
                }
            stringRep.append(extensionIndent + "}" + '\n');
            }

        if  (null != subjectDigest)
            {
            stringRep.append(extensionIndent + "subject (digest) = " + '\n');
            stringRep.append(extensionIndent + "{" + '\n');

            stringRep.append(attributeIndent + "digest algorithm = " +
                                    digestAlgorithm + '\n');

            stringRep.append(attributeIndent + "digest = " +
                                    Hex.toHexString(subjectDigest) + '\n');
            stringRep.append(extensionIndent + "}" + '\n');
            }

        stringRep.append(extensionIndent + "issuer = " + '\n');
        stringRep.append(issuerName.format(extensionIndent,true) + '\n');

        stringRep.append(extensionIndent + "signature algorithm = " +
                              signatureAlgorithm.toString() + '\n');

        stringRep.append(extensionIndent + "serialNumber = " +
                              serialNumber.toString(10) + '\n');

        stringRep.append(extensionIndent + "valid not before = " +
                              notBefore.toString() + '\n');
        stringRep.append(extensionIndent + "valid not after = " +
                              notAfter.toString() + '\n');

        stringRep.append(extensionIndent + "attributes = " +  '\n');
        stringRep.append(extensionIndent + "{" +  '\n');

        // HashMap iteration order is not defined, so attributes may be printed in an order that
        // differs from their encoding.
        Iterator attIter = attributesByOid.values().iterator();
        while (attIter.hasNext())
            {

            Extension[] attrs = (Extension[]) attIter.next();

            for (Extension attr : attrs)
                {
                stringRep.append(attr.getExtnId().format(attributeIndent,true));
                stringRep.append(" = ");
                stringRep.append(attr.format(attributeIndent,false) + '\n');
                }

            }
        stringRep.append(extensionIndent + "}" +  '\n');

        // The extensions block is printed only when at least one trailing extension was parsed.
        if  (attributesList.size() > 0)
            {
            stringRep.append(extensionIndent + "extensions = " +  '\n');
            stringRep.append(extensionIndent + "{" +  '\n');

            for (Extension extension : attributesList)
                {
                stringRep.append(extension.getExtnId().format(attributeIndent,true));
                stringRep.append(" = ");
                stringRep.append(extension.format(attributeIndent,false) + '\n');
                }

            stringRep.append(extensionIndent + "}" +  '\n');
            }

        stringRep.append(indent + "}" + '\n');

        // The signature algorithm is printed from element 0 of the encoded outer
        // AlgorithmIdentifier, not from the parsed field.
        final AsnSequence  tempValue = (AsnSequence)signedCertSeq.getElement(1);

        stringRep.append(indent + "signatureAlgorithm = " + tempValue.getElement(0).toString() + '\n');


        stringRep.append(indent + "signatureValue =");
        // The signature value follows on the same line as its label, at the deepest indent.
        appendBytes(signatureValue,stringRep,subjectIndent,false);


        stringRep.append("\n" + initialIndent + "}");

        return stringRep.toString();

        }


    /**
     * Parse the attributes of an AASN.1 AttributeList {@link Asn1Object}.
     * @param attributesBlock an ASN.1 object of type AttriubteList
     * @return a HashMap, containing OIDs as keys and arrays of attributes as values.
     */
    public static
    HashMap<ObjectIdentifier,Extension[]> parseAttributes(AsnSequence attributesBlock) throws ParseException
        {
        // Expects each attribute to be a sequence of an OID and a collection of values; each value
        // becomes its own Extension.
        final HashMap<ObjectIdentifier,Extension[]> result = new HashMap();

        for (int idx=0; idx < attributesBlock.elementCount(); ++idx)
            {
            AsnSequence        asSeq       = (AsnSequence)attributesBlock.getElement(idx);
            ObjectIdentifier   oid         = (ObjectIdentifier)asSeq.getElement(0);
            AsnSequence        elements    = (AsnSequence)asSeq.getElement(1);

            for (int j = 0; j < elements.elementCount(); j++)
                {
                Asn1Object obj = elements.getElement(j);

                try
                    {
                    // The Extension is created from the attribute OID, but its getExtnId may
                    // report a different id; RawAttribute, for example, always reports
                    // RAW_ATTRIBUTE, so all such values share one key.
                    final Extension  tempValue    = Extension.createExtension(obj, oid,false,false);
                    Extension[]      valuesArr    = result.get(tempValue.getExtnId());
                    final int        arrLength    = (null == valuesArr) ? 0 : valuesArr.length;
                    // The array grows by one per value: a first value for an id gives [a], and a
                    // second gives a copy [a, b], so values keep their order.
                    final Extension[] newValuesArr = new Extension[arrLength+1];

                    for (int newValuesIdx = 0; newValuesIdx < arrLength; newValuesIdx++)
                        {
                        newValuesArr[newValuesIdx] = valuesArr[newValuesIdx];
                        }
                    newValuesArr[arrLength]=tempValue;


                    result.put(tempValue.getExtnId(),newValuesArr);
                    }
                catch (IOException ate)
                    {
                    // The error offset is the index of the attribute, not a byte position.
                    throw new ParseException("Cannot parse attribute:  " +
                                             ate.getMessage(),idx);
                    }
                }

            }
        return result;
        }


    public static
    String attributesToString(HashMap<ObjectIdentifier,Extension[]> attributes)
        {
        // Produces one "id = value" line per Extension, with ids and values from toString, in
        // HashMap order.
        StringBuffer          localStringBuf = new StringBuffer();
        Iterator              attributeIter  = attributes.values().iterator();

        while (attributeIter.hasNext())
            {
            final Extension[] globalValueArr = (Extension[]) attributeIter.next();

            for (Extension extension : globalValueArr)
                {
                final Extension tempValue   = extension;

                localStringBuf.append((tempValue.getExtnId()).toString());
                localStringBuf.append(" = ");
                localStringBuf.append(tempValue.toString() + '\n');
                }
            }
        return localStringBuf.toString();
        }

    }
