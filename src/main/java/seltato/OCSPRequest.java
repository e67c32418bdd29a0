package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/** 
 * An OCSP request for a single certificate.
 **/
public class OCSPRequest extends Asn1Object implements Asn1Encodable {
    // source data provided at initialisation
    private Certificate2[] certIds;
    // member variables built as needed
    private boolean nonceEnabled = false;
    private Vector extensionList = new Vector();
    
    // post-init data added on demand
    private AsnSequence encodedRequest;
    private X509CertImpl[] certs;
    /*
     * The signature part is only encoded if the request is to be signed; the
     * signature then has to be set before encode().
     */
    private X509CertImpl signerCert;
    private byte[] signature;
    private boolean signed;
    private Asn1Object requestExtensions;
    private ObjectIdentifier[] signatureAlgorithms;
    private X500Name requestorName;
    
    /** Creates a simple unsigned single request.
     * @param cert the certificate whose public key hash goes into the request
     * @param issuer the certificate whose issuer name and serial number go
     * into the request
     **/
    public OCSPRequest(X509CertImpl cert, Certificate2 issuer){
    	this(cert,issuer,null,false);
    }
    /** 
     * Creates a simple single request.
     * @param cert the certificate whose public key hash goes into the request
     * @param issuer the certificate whose issuer name and serial number go
     * into the request
     * @param signerCert the certificate of the requestor, or null
     * @param isSigned true if the encoded request is to carry a signature
     **/
    public OCSPRequest( X509CertImpl cert, Certificate2 issuer, 
                        X509CertImpl signerCert, boolean isSigned){
        this.certs = new X509CertImpl[1];
        this.certIds = new Certificate2[1];        
        certs[0] = cert;
        certIds[0] = issuer;
        this.signerCert = signerCert;
        this.encodedRequest = null;
        this.signed = isSigned;
    } // OCSPRequest()

    public void setRequestExtensions(Asn1Object requestExtensions) {
    	this.requestExtensions = requestExtensions;
    }
          
    /**
     * Returns the DER encoding of the OCSP request.
     **/
    @Override
    public byte[] getEncoded()
        {
        if (null == encodedRequest){
            super.getEncoded();
        }
    return encodedRequest.getEncoded();
    } // getEncoded

    /**
     * DER-encodes the given request to an OCSP request.
     **/
    @Override
    public void encodeTo(OutputStream out)
        throws IOException {
        if (null == signature && signed){
            throw new IOException("The signature has to be set before calling getEncoded.");
        }

        // encode the whole thing and store it in the request
        encodedRequest = new AsnSequence(true);
        encodedRequest.addElement(buildTbsRequest());

        if (signed){
            // add an optional field with signature information
            AsnSequence optionalSignature = new AsnSequence(true);
            encodedRequest.addElement(new Asn1Tagged(optionalSignature, 0, false));
    
            // add a signature algorithm sequence
            AsnSequence sigAlg = new AsnSequence(true);
            optionalSignature.addElement(sigAlg);
            // add the signature algorithm identifier OID
            sigAlg.addElement(new ObjectIdentifier(
                ObjectIdentifier.SIGNATURE_ALGORITHM));
            // the algorithm id has no parameter value
            sigAlg.addElement(new Asn1Null());
            // add the signature bit string
            optionalSignature.addElement(new Asn1BitString((byte)0, signature));
            // add the signer's certificate
            AsnSequence certChain = new AsnSequence(true);
            optionalSignature.addElement(new Asn1Tagged(certChain,0,false));
            
            certChain.addElement(signerCert);
        }
        encodedRequest.encodeTo(out);
    } // encode()

    /**
     * Returns the length of the OCSP request.
     **/
    @Override
    public long contentLength() {
        return encodedRequest.contentLength();
    } // getLength

    /**
     * Returns the encoded length of the OCSP request.
     **/
    @Override
    public long getEncodedLength() {
        return encodedRequest.getEncodedLength();
    } // getEncodedLength()

    /**
     * Creates the inner content of the request: the optional requestor name,
     * the request list and the optional request extensions.
     * 
     * @return the request that was built.
     * @throws IOException if any error occurs
     **/
    public AsnSequence buildTbsRequest() throws IOException {
        try{
            AsnSequence requestSequence = new AsnSequence(true);
            if (null != signerCert){
                // add the requestor's name as a directory name in tagged element 1
                Asn1Tagged requestorName = new Asn1Tagged(signerCert.getSubject(), 4, false); 
                requestSequence.addElement(new Asn1Tagged(requestorName, 1, false));
            }

            // add the mandatory request list sequence
            AsnSequence requestList = new AsnSequence(true);
            requestSequence.addElement(requestList);
            
            // add the individual cert ids
            for (int n=0; n<certIds.length; n++){
                AsnSequence requestSeq = new AsnSequence(true);
                requestList.addElement(requestSeq);
                // add the cert id
                AsnSequence certId = new AsnSequence(true);
                requestSeq.addElement(certId);
                Digest hasher = new Sha1Digest();
                // specify the algorithm used to create the cert id hashes
                AsnSequence algId = new AsnSequence(true);
                certId.addElement(algId);
                algId.addElement(hasher.getOid());
                // the algorithm id has no parameter value
                algId.addElement(new Asn1Null());
                // hash of the DER-encoded issuer name
                hasher.update(certIds[n].getIssuer().getEncoded());
                certId.addElement(new AsnOctetString(hasher.digest()));
                // hash of the public key
                byte[] keyInfo = null;
                if (null != certs[n]){
                    hasher.reset(); // initialise for additional digest call
                    hasher.update(certs[n].getEncodedPublicKey());
                    keyInfo = hasher.digest();
                }
                if (null == keyInfo){ // an empty octet string otherwise
                    keyInfo = new byte[0];
                }
                certId.addElement(new AsnOctetString(keyInfo));
                // integer serial number of this certificate
                certId.addElement(new Asn1Integer2(certIds[n].getSerialNumber()));
                // add the signer restriction as a singleRequestExtension
                if (null != requestorName){
                    AsnSequence signerRestriction = new AsnSequence(true);
                    // the single request extension is in a tagged 0 element
                    requestSeq.addElement(new Asn1Tagged(signerRestriction, 0, false));
                    signerRestriction.addElement(new SignerRestrictions(requestorName));
                } // if add requestor's name
            } // for every request within this request list

            // add the request extensions sequence in an optional tagged element
            if (null != signatureAlgorithms || null != requestExtensions || nonceEnabled){
                AsnSequence extensionsSeq = new AsnSequence(true);
                // the request extensions are in a tagged 2 element
                requestSequence.addElement(new Asn1Tagged(extensionsSeq, 2, false));

                // add the signature algorithm list if set
                if (null != signatureAlgorithms){
                    extensionsSeq.addElement(new ExtensionList(
                        signatureAlgorithms));
                }
                // add the request extensions
                if (null != requestExtensions){
                    extensionsSeq.addElement(new ValueWrapper(
                        requestExtensions));
                }
                            
                // add the nonce extension if requested
                if (nonceEnabled){
                    extensionsSeq.addElement(new RetrieveIfAllowed(true));
                }
            }

            return requestSequence;
        } catch (ParseException ex){
            // internal format error, eventually in the used certificate
            throw new IOException(
                "ParseException in OCSPRequest.getTBSRequest()"+ex.getMessage());
        }
    } // buildTbsRequest()
    
    @Override
    public String format(String indent, boolean b) throws java.text.ParseException{
        if(null == encodedRequest){
            try{
                super.getEncoded();
            } catch (Exception ex){
                return indent;// empty tree due to unparseable certificate
            }
        }
        return encodedRequest.format(indent,b);
    } // describe()

} // class OCSPRequest
