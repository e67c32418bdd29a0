package seltato;

import java.text.ParseException;

/**
 * AuthorityInfoAccess represents a X.509 certificate extension
 * that contains information about how to access information
 * or services of the parties who have signed this certificate.
 * The AuthorityInfoAccess is a sequence of access entries. Each entry
 * contains an access method that describes the type of service or
 * information to access and an access location. The location of each
 * known access method is kept as a string.
 * <BLOCKQUOTE><CODE><PRE>
 * AuthorityInfoAccessSyntax  ::=
 *         SEQUENCE SIZE (1..MAX) OF AccessDescription
 * AccessDescription  ::=  SEQUENCE {
 *         accessMethod          OBJECT IDENTIFIER,
 *         accessLocation        GeneralName
 * }
 * </PRE></CODE></BLOCKQUOTE>
 */
public class AuthorityInfoAccess extends Extension {
  private String ocspUrl;
  private String caIssuerUrl;
  private String transactionCoordinatorUrl;
  private String timestampServerUrl;
  private String dvcsUrl;
  private String repositoryUrl;

  /**
   * Creates a new <code>AuthorityInfoAccess</code> instance.
   */
  public AuthorityInfoAccess(
                ObjectIdentifier oid, boolean critical, Asn1Object value)
                         throws ParseException {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;

    /* Iterate through the sequence of access information */
    AsnSequence accessInfo = (AsnSequence)value;
    // Each entry overwrites the field for its method, so a repeated method keeps its last
    // location. An empty sequence leaves every field null.
    for (int i = 0; i < accessInfo.elementCount(); i++) {
      AsnSequence info = (AsnSequence)accessInfo.getElement(i);
      /* First item is the object indicating the access method */
      ObjectIdentifier method = (ObjectIdentifier)info.getElement(0);
      // Only the first element, the access method, decides the field. CA repository entries are
      // skipped and unknown methods are only logged, so neither stops parsing.
      if (method.matches(ObjectIdentifier.OCSP))
          this.ocspUrl = parseUrl(info);
      else if (method.matches(ObjectIdentifier.CA_ISSUERS))
          this.caIssuerUrl = parseUrl(info);
      else if (method.matches(ObjectIdentifier.TRANSACTION_COORDINATOR))
          this.transactionCoordinatorUrl = parseUrl(info);
      else if (method.matches(ObjectIdentifier.TIMESTAMP_SERVER))
          this.timestampServerUrl = parseUrl(info);
      else if (method.matches(ObjectIdentifier.DVCS))
          this.dvcsUrl = parseUrl(info);
      else if (method.matches(ObjectIdentifier.REPOSITORY)) {
        this.repositoryUrl = parseUrl(info);
      } else if (method.matches(ObjectIdentifier.CA_REPOSITORY)) {
        // CA repository entries are ignored
      } else Logger.logFine("unknown auth access method: "+info);
    }
  }

  /**
   * Element 1 is the GeneralName location. Only directory names (tag 4) and URIs (tag 6) are
   * accepted. Any other form throws, and that aborts the whole constructor.
   */
  private final String parseUrl(AsnSequence element) throws ParseException {
    Asn1Tagged location = (Asn1Tagged)element.getElement(1);
    switch (location.getTagNo()){
      case  4 : // Directory name
        return (new X500Name((AsnSequence)location.getObject())).toString();
      case  6 : // URI
        // The URI content is read as universal tag 22, an IA5String.
        return ((Asn1IA5String)location.getObject(22)).toString();
      default : throw new ParseException(
                             "unknown tag "+location.getTagNo(), 0);
    }
  }

  /**
   * Returns the URL of the OCSP service as provided by this extension. 
   * It may be that null is returned, indicating that there is no OCSP service.
   */
  public String getOcspUrl() {
    return ocspUrl == null ? null : ocspUrl;
  }

  @Override
  public String format(String level, boolean indentFirst)
                                            throws ParseException {
    // Only locations that were found are printed, always in this fixed order whatever the entry
    // order. For example, level "  " gives an inset of "      ".
    StringBuffer formatted = new StringBuffer();
    String inset = level+"    ";

    if (indentFirst){
      formatted.append(level);
    }

    formatted.append("{\n");
    if (ocspUrl != null) formatted.append(inset).
                         append("OCSP URL = ").
                         append(ocspUrl).append('\n');
    if (caIssuerUrl != null) formatted.append(inset).
                         append("CA issuer URL = ").
                         append(caIssuerUrl).append('\n');
    if (transactionCoordinatorUrl != null)
                       formatted.append(inset).
                         append("Transaction Coordinator URL = ").
                         append(transactionCoordinatorUrl).append('\n');
    if (timestampServerUrl != null)
                       formatted.append(inset).
                         append("Timestamp server URL = ").
                         append(timestampServerUrl).append('\n');
    if (dvcsUrl != null) formatted.append(inset).
                         append("DVCS URL = ").
                         append(dvcsUrl).append('\n');
    if (repositoryUrl != null)
                       formatted.append(inset).
                         append("Repository URL = ").
                         append(repositoryUrl).append('\n');
    // The closing brace has no trailing newline, so callers add their own.
    formatted.append(level+"}");
    return formatted.toString();
  }

}
