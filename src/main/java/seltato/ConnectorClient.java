/*
 * A SOAP-over-HTTPS client for a card connector. Construction checks the configured IDs and may
 * install a TLS client key into the shared session cache. It then downloads the connector's
 * service directory to learn the event, certificate, card, auth-signature and signature endpoint
 * URLs. The public calls build an operation body and pass it to sendSoapRequest, together with the
 * index where the shared Context element belongs, and then walk the returned SOAP Body. Each HTTP
 * response has the connector's TLS certificate checked before its data is parsed. Transport and
 * certificate problems surface as IOException, while malformed, faulted or negative replies
 * surface as ParseException.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A client to read certificates from and generate signatures using
  a Gemantik Konnektor.  */
public class ConnectorClient
  {


  /** The base URL of the connector client. */
  private String url;

  /** The client's mandant ID. */
  private String mandantId;

  /** The client's workplace ID. */
  private String workplaceId;

  /** The client's client system ID. */
  private String clientSystemId;

  /** The client's user ID. */
  private String userId;


  /** The HTTP user name for PIN based authentication to the connector. */
  private String pinUser;


  /** The HTTP password for PIN based authentication to the connector. */
  private String pinPassword;


  /** An allowed TLS certificate of the connector to authenticate it. Can
    be null, in which case no TLS certificate based authentication of the
    connector is done. */
  private byte[] allowedTlsCertificate;

  /** The TLS session cache required for HTTP requests. */
  private TlsSessionCache clientAuthHandler;

  /** The lowest TLS version minor to offer; HttpRequest takes it as its TLS handshake "timeout". */
  private int tlsMinVersionMinor;

  /** The highest TLS version minor to offer; HttpRequest takes it as its HTTP "timeout". */
  private int tlsMaxVersionMinor;

  /** The URL of the event service. */
  private String eventServiceUrl;

  /** The URL of the certificate service. */
  private String certificateServiceUrl;

  /** The URL of the card service. */
  private String cardServiceUrl;

  /** The URL of the auth signature service. */
  private String authSignatureServiceUrl;

  /** The URL of the signature service. */
  private String signatureServiceUrl;





  /** Creates a new connector client for the given configuration.  The
    client downloads the service directory from the configured URL.

    @param config The connector configuration.
    @param clientAuthHandler The TLS session cache to be used for HTTP requests.
    @param tlsMinVersionMinor The lowest TLS version minor to offer.
    @param tlsMaxVersionMinor The highest TLS version minor to offer.  */
  public ConnectorClient (final ConnectorConfig config,
    final TlsSessionCache clientAuthHandler,
    final int tlsMinVersionMinor, final int tlsMaxVersionMinor)
    throws IOException, ParseException, SecException
    {

    // Initialize the fields.
    this.url = config.getConnectorUrl();
    // Only the service directory is located through this base URL; every service endpoint used
    // later comes from the directory itself.
    if (null == this.url)
      throw new NullPointerException ("Connector URL must not be " +
        "null.");
    if (!this.url.endsWith ("/"))
      this.url += '/';
    // The four IDs are written into the Context element of every SOAP request, so each one is
    // checked here and a missing value fails construction instead of a later call.
    this.mandantId = config.getMandantId();
    if (null == this.mandantId)
      throw new NullPointerException ("Connector MandantId must not be " +
        "null.");
    this.workplaceId = config.getWorkplaceId();
    if (null == this.workplaceId)
      throw new NullPointerException ("Connector WorkplaceId must not be " +
        "null.");
    this.clientSystemId = config.getClientSystemId();
    if (null == this.clientSystemId)
      throw new NullPointerException ("Connector ClientSystemId must not " +
        "be null.");
    this.userId = config.getUserId();
    if (null == this.userId)
      throw new NullPointerException ("Connector UserId must not be " +
        "null.");
    // User name and password are optional; only a non-null password switches on the Basic
    // Authorization header, both for the directory download and for each SOAP request.
    this.pinUser = config.getHttpUserName();
    this.pinPassword = config.getHttpUserPassword();
    // The session cache and the two integer bounds are stored unchanged and handed to every HTTP
    // request this client makes.
    this.clientAuthHandler = clientAuthHandler;
    this.tlsMinVersionMinor = tlsMinVersionMinor;
    this.tlsMaxVersionMinor = tlsMaxVersionMinor;
    // When this DER value is null, checkTlsCertificate only requires that some certificate was
    // received; otherwise the connector's leaf certificate must equal it byte for byte.
    this.allowedTlsCertificate = config.getAllowedConnectorTlsCertDer();

    // Initialize the TLS client authentication.
    byte[] tlsClientAuthPrivateKeyBase64 = config.getTlsClientAuthKeyBase64();
    String tlsClientAuthPrivateKeyPassword =
      config.getTlsClientAuthKeyPassword();
    // Client authentication is set up only when a key is configured; without one, setCredentials
    // is never called and the session cache keeps whatever credentials it already has.
    if (null != tlsClientAuthPrivateKeyBase64)
      {
      // A configured key without its password cannot be used, so that combination is rejected
      // before any key material is touched.
      if (null == tlsClientAuthPrivateKeyPassword)
        throw new NullPointerException ("A connector TLS client " +
          "authentication private key was configured, but no decryption " +
          "password for it was configured.");
      CertChain certChain = null;
      try
        {
        // The configured key is wrapped as a chain with no extra certificates.
        certChain = new CertChain (
          tlsClientAuthPrivateKeyBase64, (byte[][]) null);
        }
      catch (Exception e)
        {
        // Any failure while reading the key, of whatever exception type, is reduced to an
        // IOException that carries only the original message.
        throw new IOException ("Connector TLS client authentication " +
          "private key not readable: " + e.getMessage());
        }
      // The chain and its password become a software key card behind a keystore crypto provider.
      SoftKeyCard softKeyCard = new SoftKeyCard (certChain,
        tlsClientAuthPrivateKeyPassword);
      KeystoreCryptoProvider cryptoProvider =
        new KeystoreCryptoProvider (softKeyCard);
      // The provider is installed into the caller's session cache, which is therefore changed by
      // this constructor. This must happen before loadServiceDirectory, because the directory
      // download is the first HTTPS request and may already need client authentication.
      clientAuthHandler.setCredentials (cryptoProvider);
      }

    // Download and parse the connector service directory.
    loadServiceDirectory();

    } // ConnectorClient ()





  /** Downloads and parses the service directory of the connector.  */
  private final void loadServiceDirectory()
    throws IOException, ParseException
    {

    // Download the directory.
    String urlStr = this.url + "connector.sds";
    // Starts empty, so when no password is configured the GET is sent without an Authorization
    // header.
    Map headers = new HashMap();
    try
      {
      // Basic authentication takes "user:password", encodes it as UTF-8 and then as Base64. For
      // user "a" and password "b" the header value is "Basic YTpi".
      if (null != this.pinPassword)
        {
        Logger.logNotice ("Adding PIN auth to the SOAP " +
          "request to read the connector's service directory.");
        String auth = pinUser + ":" + pinPassword;
        headers.put ("Authorization", "Basic " + new String (
          Base64Codec.encode (auth.getBytes ("UTF-8"),
            false), "UTF-8"));
        }
      }
    catch (UnsupportedEncodingException e)
      {
      // Every Java platform must support UTF-8, so this branch only guards the checked exception;
      // it is reported as an I/O problem.
      Logger.logThrowable (e);
      throw new IOException ("SOAP PIN authentication for the " +
        "Connector service directory not possible, because UTF-8 " +
        "is unknown: " + e);
      }
    CertificateEntry result = null;
    try
      {
      // A plain GET with no body and no content type, using the same session cache and integer
      // bounds as the SOAP calls.
      result = HttpRequest.request (
        urlStr, "GET", headers, (byte[]) null, null, false, false,
        this.clientAuthHandler, this.tlsMinVersionMinor, this.tlsMaxVersionMinor,
        null, false);
      }
    catch (Exception e)
      {
      // Any exception from the request, checked or unchecked, is logged and rethrown as an
      // IOException that names the directory URL.
      Logger.logThrowable (e);
      throw new IOException ("Could not read the connector's service " +
        "directory at '" + urlStr + "': " + e);
      }
    // The TLS certificate is checked before the body is examined, so data from a connector that
    // fails this check is never parsed.
    checkTlsCertificate (result.getCertificates());

    // Parse the directory.
    XmlElement2 xml = null;
    try
      {
      // The response bytes are parsed together with the label the request returned; parse failures
      // of any type become a ParseException at offset 0, the offset used throughout this class.
      xml = XmlParser.parse (result.getData(),
        result.getLabel(), true);
      }
    catch (Exception e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the connector's " +
        "service directory from '" + urlStr + "': " + e, 0);
      }
    XmlElement2 productInfoElement = null;
    try
      {
      // getChild can throw ParseException itself. Each lookup below logs that exception and
      // rethrows it naming the node and the URL, so messages point at the exact element that
      // failed.
      productInfoElement = xml.getChild ("ProductInformation");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "ProductInformation node in the Connector service directory " +
        "from '" + urlStr + "': " + e, 0);
      }
    // ProductInformation as a whole is optional, and its absence only produces a warning. Once it
    // is present, every nested node read in the else branch is mandatory and a missing one aborts
    // construction.
    if (null == productInfoElement)
      {
      Logger.logWarning ("ProductInformation node " +
        "not found in the Connector Service Directory");
      }
    else
      {
      XmlElement2 productTypeInfoElement = null;
      try
        {
        // ProductType and ProductTypeVersion both sit under ProductTypeInformation and are read
        // only for the summary log line at the end of this branch.
        productTypeInfoElement = productInfoElement.getChild (
          "ProductTypeInformation");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductTypeInformation node in the Connector service directory from " +
          "'" + urlStr + "': " + e, 0);
        }
      if (null == productTypeInfoElement)
        throw new ParseException ("ProductTypeInformation node not " +
          "found in the Connector Service Directory", 0);
      XmlElement2 productTypeElement = null;
      try
        {
        productTypeElement = productTypeInfoElement.getChild (
          "ProductType");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductType node in the Connector service directory from " +
          "'" + urlStr + "': " + e, 0);
        }
      if (null == productTypeElement)
        throw new ParseException ("ProductType node not found in " +
          "the Connector Service Directory", 0);
      String productType = productTypeElement.getText();
      XmlElement2 productTypeVersionElement = null;
      try
        {
        productTypeVersionElement = productTypeInfoElement.getChild (
          "ProductTypeVersion");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductTypeVersion node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productTypeVersionElement)
        throw new ParseException ("ProductTypeVersion node not " +
          "found in the Connector Service Directory", 0);
      String productTypeVersion = productTypeVersionElement.getText();
      XmlElement2 productIdEl = null;
      try
        {
        // ProductIdentification provides the vendor ID and product code, plus a
        // ProductVersion/Local pair that holds the hardware and firmware versions.
        productIdEl = productInfoElement.getChild (
          "ProductIdentification");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductIdentification node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productIdEl)
        throw new ParseException ("ProductIdentification node not " +
          "found in the Connector Service Directory", 0);
      XmlElement2 productVendorIdElement = null;
      try
        {
        productVendorIdElement = productIdEl.getChild (
          "ProductVendorID");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVendorID node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productVendorIdElement)
        throw new ParseException ("ProductVendorID node not found " +
          "in the Connector Service Directory", 0);
      String productVendorId = productVendorIdElement.getText();
      XmlElement2 productCodeElement = null;
      try
        {
        productCodeElement = productIdEl.getChild ("ProductCode");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductCode node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productCodeElement)
        throw new ParseException ("ProductCode node not found in " +
          "the Connector Service Directory", 0);
      String productCode = productCodeElement.getText();
      XmlElement2 productVersionElement = null;
      try
        {
        productVersionElement = productIdEl.getChild ("ProductVersion");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVersion node in the Connector service directory " +
          "from '" + urlStr + "': " + e, 0);
        }
      if (null == productVersionElement)
        throw new ParseException ("ProductVersion node not found " +
          "in the Connector Service Directory", 0);
      XmlElement2 productVersionLocalElement = null;
      try
        {
        // The hardware and firmware versions are nested one level deeper, under ProductVersion and
        // then Local.
        productVersionLocalElement =
          productVersionElement.getChild ("Local");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVersion Local node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productVersionLocalElement)
        throw new ParseException ("ProductVersion Local node not " +
          "found in the Connector Service Directory", 0);
      XmlElement2 hwVersionElement = null;
      try
        {
        hwVersionElement = productVersionLocalElement.getChild (
          "HWVersion");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVersion Local HWVersion node in the Connector " +
          "service directory from '" + urlStr + "': " + e, 0);
        }
      if (null == hwVersionElement)
        throw new ParseException ("ProductVersion Local " +
          "HWVersion node not found in the Connector Service Directory", 0);
      String hwVersion = hwVersionElement.getText();
      XmlElement2 fwVersionElement = null;
      try
        {
        fwVersionElement = productVersionLocalElement.getChild ("FWVersion");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVersion Local FWVersion node in the Connector " +
          "service directory from '" + urlStr + "': " + e, 0);
        }
      if (null == fwVersionElement)
        throw new ParseException ("ProductVersion Local " +
          "FWVersion node not found in the Connector Service Directory", 0);
      String fwVersion = fwVersionElement.getText();
      XmlElement2 productMiscellaneousElement = null;
      try
        {
        // ProductMiscellaneous supplies the vendor name and product name, the last two values in
        // the summary.
        productMiscellaneousElement = productInfoElement.getChild (
          "ProductMiscellaneous");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductMiscellaneous node in the Connector service " +
          "directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productMiscellaneousElement)
        throw new ParseException ("ProductMiscellaneous node not " +
          "found in the Connector Service Directory", 0);
      XmlElement2 productVendorNameElement = null;
      try
        {
        productVendorNameElement = productMiscellaneousElement.getChild (
          "ProductVendorName");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductVendorName node in the Connector " +
          "service directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productVendorNameElement)
        throw new ParseException ("ProductVendorName node not " +
          "found in the Connector Service Directory", 0);
      String productVendorName = productVendorNameElement.getText();
      XmlElement2 productNameElement = null;
      try
        {
        productNameElement = productMiscellaneousElement.getChild (
          "ProductName");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "ProductName node in the Connector " +
          "service directory from '" + urlStr + "': " + e, 0);
        }
      if (null == productNameElement)
        throw new ParseException ("ProductName node not " +
          "found in the Connector Service Directory", 0);
      String productName = productNameElement.getText();
      // The product details are only logged; no field of this client depends on them.
      Logger.logNotice ("Connected to a Connector of " +
        "type \"" + productType + "\", version " + productTypeVersion +
        ", vendor ID \"" + productVendorId + "\", code \"" +
        productCode + "\", HWVersion " + hwVersion + ", FWVersion " +
        fwVersion + ", name \"" + productName + "\", vendor \"" +
        productVendorName + "\".");
      }
    // Unlike ProductInformation, the TLSMandatory and ClientAutMandatory flags must be present,
    // even though their values are only logged.
    XmlElement2 tlsMandatoryElement = null;
    try
      {
      tlsMandatoryElement = xml.getChild ("TLSMandatory");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "TLSMandatory node in the Connector service directory from " +
        "'" + urlStr + "': " + e, 0);
      }
    if (null == tlsMandatoryElement)
      throw new ParseException ("TLSMandatory node not found " +
        "in the Connector Service Directory", 0);
    // Boolean.parseBoolean returns true only for "true" in any letter case; every other text,
    // including empty text, yields false.
    boolean tlsMandatory = Boolean.parseBoolean (
      tlsMandatoryElement.getText());
    XmlElement2 clientAutMandatoryElement = null;
    try
      {
      clientAutMandatoryElement = xml.getChild ("ClientAutMandatory");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "ClientAutMandatory node in the Connector service directory from " +
        "'" + urlStr + "': " + e, 0);
      }
    if (null == clientAutMandatoryElement)
      throw new ParseException ("ClientAutMandatory node not found " +
        "in the Connector Service Directory", 0);
    boolean clientAutMandatory = Boolean.parseBoolean (
      clientAutMandatoryElement.getText());
    // Both flags are reported at notice level; nothing in this class changes its TLS handling
    // because of them.
    Logger.logNotice ("Connector TLSMandatory=" +
      tlsMandatory + ", ClientAutMandatory=" + clientAutMandatory + ".");
    XmlElement2 serviceInformationElement = null;
    try
      {
      // ServiceInformation is mandatory, because the required service endpoints can only be found
      // beneath it.
      serviceInformationElement = xml.getChild ("ServiceInformation");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "ServiceInformation node in the Connector service directory from " +
        "'" + urlStr + "': " + e, 0);
      }
    if (null == serviceInformationElement)
      throw new ParseException ("ServiceInformation node not found " +
        "in the Connector Service Directory", 0);
    // getChildren is treated as returning null when nothing matches, so a ServiceInformation
    // without any Service child is rejected.
    XmlElement2 serviceElements[] =
      serviceInformationElement.getChildren ("Service");
    if (null == serviceElements)
      throw new ParseException ("No Service node found in the " +
        "Connector Service Directory", 0);
    // Every Service entry must be complete, even for services this client does not use: a Name, a
    // Versions node, at least one Version, and for each version an EndpointTLS with a Location.
    for (int i = 0; i < serviceElements.length; i ++)
      {
      XmlElement2 serviceElement = serviceElements[i];
      // This attribute variable is reused further down for the Location attribute of each
      // endpoint.
      XmlAttribute attr = serviceElement.getAttributeObject ("Name");
      if (null == attr)
        throw new ParseException ("No service name found in a Service " +
          "node in the Connector Service Directory", 0);
      // The service name is read from the attribute and compared exactly and case-sensitively
      // below.
      String serviceName = attr.getValue (false);
      XmlElement2 versionsElement = null;
      try
        {
        versionsElement = serviceElement.getChild ("Versions");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the Versions " +
          "node of the service \"" + serviceName + "\" in the " +
          "Connector service directory from '" + urlStr + "': " + e, 0);
        }
      if (null == versionsElement)
        throw new ParseException ("Versions node not found in the " +
          "service \"" + serviceName + "\" in the " +
          "Connector Service Directory", 0);
      // As with Service, a null result means Versions has no Version child, and that service entry
      // is rejected.
      XmlElement2 versionElements[] =
        versionsElement.getChildren ("Version");
      if (null == versionElements)
        throw new ParseException ("No Version found in the Versions node " +
          "of the service \"" + serviceName + "\" in the Connector Service Directory", 0);
      for (int ii = 0; ii < versionElements.length; ii ++)
        {
        XmlElement2 versionElement = versionElements[ii];
        XmlAttribute versionAttr =
          versionElement.getAttributeObject ("Version");
        if (null == versionAttr)
          throw new ParseException ("No version found of the service \""
            + serviceName + "\",Service node in the Connector Service Directory", 0);
        // The version value is used only in log lines and error messages; it plays no part in
        // choosing an endpoint.
        String version = versionAttr.getValue (false);
        XmlElement2 endpointElement = null;
        try
          {
          // Only the EndpointTLS element is read, so a version that lists only some other kind of
          // endpoint is rejected.
          endpointElement = versionElement.getChild ("EndpointTLS");
          }
        catch (ParseException e)
          {
          Logger.logThrowable (e);
          throw new ParseException ("Could not parse the EndpointTLS " +
            "node of the service \"" + serviceName + "\", version " +
            version + " in the Connector Service Directory: " + e.getMessage(), 0);
          }
        if (null == endpointElement)
          throw new ParseException ("EndpointTLS node not found of the " +
            "service \"" + serviceName + "\", version " + version +
            " in the Connector Service Directory", 0);
        attr = endpointElement.getAttributeObject ("Location");
        if (null == attr)
          throw new ParseException ("No EndpointTLS location found of " +
            "the service \"" + serviceName + "\", version " +
            version + " in the Connector Service Directory", 0);
        String location = attr.getValue (false);
        Logger.logNotice ("Connector offers service \"" +
          serviceName + "\" in version " + version + " at the TLS endpoint " +
          location);
        // Five service names are recognised and any others are only logged. Each matching version
        // overwrites the previous one, so the last Version in document order wins. For example, a
        // CertificateService listing versions "6.0" and then "6.1" keeps the 6.1 location.
        if ("EventService".equals (serviceName))
          this.eventServiceUrl = location;
        if ("CertificateService".equals (serviceName))
          this.certificateServiceUrl = location;
        if ("CardService".equals (serviceName))
          this.cardServiceUrl = location;
        if ("AuthSignatureService".equals (serviceName))
          this.authSignatureServiceUrl = location;
        if ("SignatureService".equals (serviceName))
          this.signatureServiceUrl = location;
        }
      }
    // The event, certificate, card and auth-signature endpoints are all needed by the public
    // methods, so a missing one aborts construction.
    if (null == this.eventServiceUrl)
      throw new ParseException ("No EventService TLS endpoint found " +
        "in the Connector Service Directory from '" + urlStr + "'.", 0);
    if (null == this.certificateServiceUrl)
      throw new ParseException ("No CertificateService TLS endpoint " +
        "found in the Connector Service Directory from '" + urlStr + "'.", 0);
    if (null == this.cardServiceUrl)
      throw new ParseException ("No CardService TLS endpoint " +
        "found in the Connector Service Directory from '" + urlStr + "'.", 0);
    if (null == this.authSignatureServiceUrl)
      throw new ParseException ("No AuthSignatureService TLS endpoint " +
        "found in the Connector Service Directory from '" + urlStr + "'.", 0);
    // A missing signature endpoint is only logged as an error; construction still succeeds and
    // signatureServiceUrl stays null.
    if (null == this.signatureServiceUrl)
      {
      Logger.logError ("No SignatureService TLS endpoint " +
        "found in the Connector Service Directory from '" + urlStr + "'.");
      }

    } // loadServiceDirectory()







  /** Returns all HBAs and SM-Bs.

    @return All HBAs and SM-Bs.  */
  public CardInfo[] getCards()
    throws IOException, ParseException
    {

    // Get the HBAs.
    CardInfo hbaCards[] = loadCardsOfType ("HBAx", false);
    // loadCardsOfType returns null when no cards are reported, so null counts as zero here.
    int hbaCardsNo = (hbaCards == null) ? 0 : hbaCards.length;

    // Get the SM-Bs.
    CardInfo smcCards[] = loadCardsOfType ("SM-B", false);
    // SM-B cards are requested in a separate call; an exception from either call aborts getCards
    // and returns no partial result.
    int smcCardsNo = (smcCards == null) ? 0 : smcCards.length;

    // Build and return the result.
    CardInfo result[] = new CardInfo[hbaCardsNo + smcCardsNo];
    // HBAs are placed first and SM-Bs after them. For 2 HBAs and 1 SM-B the result has length 3,
    // with the SM-B at index 2. The guards skip copying an empty side.
    if (hbaCardsNo > 0)
      System.arraycopy (hbaCards, 0, result, 0, hbaCardsNo);
    if (smcCardsNo > 0)
      System.arraycopy (smcCards, 0, result, hbaCardsNo, smcCardsNo);
    // When neither type has cards, the result is an empty array, never null.
    return result;

    } // getCards()








  /** Returns all cards of the given type.

    @param cardType The card type, "HBAx" for HBAs or "SM-B" for SM-Bs.
    @param mandantWide Whether to request the cards for the entire mandant.
    @return All cards of the given type, or null if none were reported.  */
  private final CardInfo[] loadCardsOfType (String cardType,
    boolean mandantWide)
    throws IOException, ParseException
    {

    // Send the SOAP request.
    XmlElement2 request = new XmlElement2 ("gm-evt", "GetCards");
    // The flag is written as "true" or "false"; getCards always passes false.
    request.setAttribute ("mandant-wide",
      Boolean.toString (mandantWide));
    XmlElement2 cardTypeEl = new XmlElement2 ("gm-srv-comm", "CardType");
    cardTypeEl.addTextNode (new XmlTextNode (cardType));
    request.addChild (cardTypeEl);
    // Context goes in at index 0, ahead of CardType. The request goes to the event service
    // endpoint from the directory, and the reply status is checked.
    XmlElement2 response = sendSoapRequest (request, this.eventServiceUrl, 0, true);

    // Get the outermost container.
    XmlElement2 getCardsResponseEl = null;
    try
      {
      // sendSoapRequest returns the SOAP Body itself, so the operation's response element is
      // looked up as a child of that Body.
      getCardsResponseEl = response.getChild ("GetCardsResponse");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "GetCardsResponse node in the Connector's GetCardsResponse '" +
        response + "': " + e, 0);
      }
    // A missing GetCardsResponse or Cards node is an error, while a Cards node with no Card
    // children is a valid empty answer.
    if (null == getCardsResponseEl)
      throw new ParseException ("GetCardsResponse node not found in " +
        "the Connector's GetCardsResponse '" + response + "'.", 0);

    // Parse out and convert the cards.
    XmlElement2 cardsEl = null;
    try
      {
      cardsEl = getCardsResponseEl.getChild ("Cards");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "Cards node in the Connector's GetCardsResponse '" +
        response + "': " + e, 0);
      }
    if (null == cardsEl)
      throw new ParseException ("Cards node not found in " +
        "the Connector's GetCardsResponse '" + response + "'.", 0);
    // No Card children produce null rather than an empty array; getCards relies on this and treats
    // null as zero.
    XmlElement2 children[] = cardsEl.getChildren ("Card");
    if (null == children)
      {
      Logger.logNotice (
        "No cards found in the Connector's GetCardsResponse.");
      return null;
      }
    CardInfo result[] = new CardInfo[children.length];
    for (int i = 0; i < children.length; i ++)
      {
      XmlElement2 cardEl = children[i];

      // Get the card handle.
      XmlElement2 cardHandleEl = null;
      try
        {
        // CardHandle and CardType are mandatory for each card; an entry missing either one fails
        // the whole call, not just that card.
        cardHandleEl = cardEl.getChild ("CardHandle");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "CardHandle node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      if (null == cardHandleEl)
        throw new ParseException ("CardHandle node not found in " +
          "the Connector's GetCardsResponse '" + response + "'.", 0);
      // The card handle is kept as text and later identifies the card in readCardCertificates,
      // externalAuthenticate and verifyPin.
      String cardHandle = cardHandleEl.getText();

      // Get the card type.
      XmlElement2 cardTypeEl2 = null;
      try
        {
        cardTypeEl2 = cardEl.getChild ("CardType");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "CardType node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      if (null == cardTypeEl2)
        throw new ParseException ("CardType node not found in " +
          "the Connector's GetCardsResponse '" + response + "'.", 0);
      String cardTypeText = cardTypeEl2.getText();

      // Get the ICCSN, if present.
      XmlElement2 iccsnEl = null;
      try
        {
        // The remaining fields are optional and become null when absent. Missing Iccsn,
        // CardHolderName and CertificateExpirationDate are logged at fine level, while missing
        // CtId, SlotId and InsertTime are not logged.
        iccsnEl = cardEl.getChild ("Iccsn");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "Iccsn node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      if (null == iccsnEl)
        Logger.logFine ("Iccsn node not found in " +
          "the Connector's GetCardsResponse.");
      String iccsn = (null == iccsnEl) ? null : iccsnEl.getText();

      // Get the CT-ID, if present.
      XmlElement2 ctIdEl = null;
      try
        {
        ctIdEl = cardEl.getChild ("CtId");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "CtId node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      // A parse error on an optional element is still fatal; only a missing element is tolerated.
      String ctId = (null == ctIdEl) ? null : ctIdEl.getText();

      // Get the slot ID, if present.
      XmlElement2 slotIdEl = null;
      try
        {
        slotIdEl = cardEl.getChild ("SlotId");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "SlotId node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      String slotId = (null == slotIdEl) ? null : slotIdEl.getText();

      // Get the insertion time, if present.
      XmlElement2 insertTimeEl = null;
      try
        {
        insertTimeEl = cardEl.getChild ("InsertTime");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "InsertTime node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      String insertTime = (null == insertTimeEl) ? null :
        insertTimeEl.getText();

      // Get the card holder name, if present.
      XmlElement2 cardHolderNameEl = null;
      try
        {
        cardHolderNameEl = cardEl.getChild ("CardHolderName");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "CardHolderName node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      if (null == cardHolderNameEl)
        Logger.logFine ("CardHolderName node not found in " +
          "the Connector's GetCardsResponse.");
      String cardHolderName = (null == cardHolderNameEl) ? null :
        cardHolderNameEl.getText();

      // Get the certificate expiration date, if present.
      XmlElement2 certificateExpirationDateEl = null;
      try
        {
        certificateExpirationDateEl = cardEl.getChild (
          "CertificateExpirationDate");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "CertificateExpirationDate node in the Connector's GetCardsResponse '" +
          response + "'.", 0);
        }
      if (null == certificateExpirationDateEl)
        Logger.logFine ("CertificateExpirationDate node not found in " +
          "the Connector's GetCardsResponse.");
      // InsertTime and CertificateExpirationDate are only logged; the CardInfo built below
      // receives neither.
      String certificateExpirationDate = (null == certificateExpirationDateEl) ? null :
        certificateExpirationDateEl.getText();

      // Log the card.
      Logger.logNotice ("Card reported by the " +
        "Connector: cardHandle=\"" + cardHandle + "\", cardType=\"" +
        cardTypeText + "\", iccsn=\"" + iccsn + "\", ctId=\"" + ctId +
        "\", slotId=\"" + slotId + "\", insertTime=\"" + insertTime +
        "\", cardHolderName=\"" + cardHolderName + "\", certificateExpirationDate=\"" +
        certificateExpirationDate + "\".");

      // Store a new CardInfo object.
      result[i] = new CardInfo (this, cardHandle, cardTypeText, iccsn, ctId,
        slotId, cardHolderName);
      }

    // Return the result.
    return result;

    } // loadCardsOfType()








  /** Returns the certificates on the card with the given card handle.

    @param cardHandle The card's card handle.
    @param certRefs The references of the certificates to read. Can be
      null, in which case no certificate reference list is sent.
    @return The certificates in DER encoding delivered by the Connector.  */
  public byte[][] readCardCertificates (String cardHandle,
    String certRefs[])
    throws IOException, ParseException
    {

    // Send the SOAP request.
    XmlElement2 request = new XmlElement2 ("gm-crt-srv",
      "ReadCardCertificate");
    // The request body starts with CardHandle at index 0; sendSoapRequest later inserts the
    // Context after it.
    XmlElement2 cardHandleEl = new XmlElement2 ("gm-comm", "CardHandle");
    cardHandleEl.addTextNode (new XmlTextNode (cardHandle));
    request.addChild (cardHandleEl);
    // A null certRefs leaves CertRefList out entirely, while an empty array still sends an empty
    // CertRefList element. References are added in array order.
    if (null != certRefs)
      {
      XmlElement2 certRefListEl = new XmlElement2 (
        "gm-crt-srv", "CertRefList");
      request.addChild (certRefListEl);
      for (int i = 0; i < certRefs.length; i ++)
        {
        XmlElement2 certRefEl = new XmlElement2 (
          "gm-crt-srv", "CertRef");
        certRefEl.addTextNode (new XmlTextNode (certRefs[i]));
        certRefListEl.addChild (certRefEl);
        }
      }
    // Index 1 places the Context after CardHandle and ahead of any CertRefList. The certificate
    // service endpoint is used.
    XmlElement2 response = sendSoapRequest (request, this.certificateServiceUrl, 1, true);

    // Get the outermost container.
    XmlElement2 responseEl = null;
    try
      {
      responseEl = response.getChild ("ReadCardCertificateResponse");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "ReadCardCertificateResponse node in the Connector's " +
        "ReadCardCertificateResponse '" + response + "': " + e, 0);
      }
    if (null == responseEl)
      throw new ParseException ("ReadCardCertificateResponse node " +
        "not found in the Connector's ReadCardCertificateResponse '" +
        response + "'.", 0);
    XmlElement2 x509DataListEl = null;
    try
      {
      // The certificates are expected under ReadCardCertificateResponse, then X509DataInfoList,
      // and then one X509DataInfo per certificate.
      x509DataListEl = responseEl.getChild ("X509DataInfoList");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "X509DataInfoList node in the Connector's " +
        "ReadCardCertificateResponse '" + response + "': " + e, 0);
      }
    if (null == x509DataListEl)
      throw new ParseException ("X509DataInfoList node not found " +
        "in the Connector's ReadCardCertificateResponse '" +
        response + "'.", 0);
    // At least one X509DataInfo is required; a reply without any is treated as an error, not as an
    // empty result.
    XmlElement2 children[] = x509DataListEl.getChildren ("X509DataInfo");
    if (null == children)
      throw new ParseException ("No X509DataInfo found in the " +
        "Connector's ReadCardCertificateResponse.", 0);

    // Parse out the results.
    ArrayList result = new ArrayList();
    for (int i = 0; i < children.length; i ++)
      {

      // Get the X.509 data node.
      XmlElement2 x509DataEl = null;
      try
        {
        // Each entry must contain X509Data and, inside it, X509Certificate; a single incomplete
        // entry fails the whole call.
        x509DataEl = children[i].getChild ("X509Data");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "X509Data node in the Connector's ReadCardCertificateResponse " +
          "'" + response + "'.", 0);
        }
      if (null == x509DataEl)
        throw new ParseException ("X509Data node not found in the " +
          "Connector's ReadCardCertificateResponse '" + response + "'.", 0);

      // Get the X.509 certificate node.
      XmlElement2 x509CertificateEl = null;
      try
        {
        x509CertificateEl = x509DataEl.getChild ("X509Certificate");
        }
      catch (ParseException e)
        {
        Logger.logThrowable (e);
        throw new ParseException ("Could not parse the " +
          "X509Certificate node in the Connector's ReadCardCertificateResponse " +
          "'" + response + "'.", 0);
        }
      if (null == x509CertificateEl)
        throw new ParseException ("X509Certificate node not found in the " +
          "Connector's ReadCardCertificateResponse '" + response + "'.", 0);
      byte certDer[] = null;
      // The element text is Base64-decoded into DER bytes, which are collected in response order.
      certDer = Base64Codec.decode (
        x509CertificateEl.getText());
      result.add (certDer);
      if (true)
        {
        // The certificate is parsed only to log its title. Parse failures propagate out of this
        // method, so an unparsable certificate fails the call even though its bytes were decoded.
        X509CertImpl x509Cert = new X509CertImpl (certDer);
        Logger.logNotice ("Certificate delivered by the " +
          "Connector for cardHandle=\"" + cardHandle + "\" subject=" +
          x509Cert.getTitle() + ".");
        }
      } // for

      // The list holds only byte arrays, so toArray with a byte[size][] array yields the DER
      // certificates in the order the connector sent them.
      return (byte[][])(result.toArray (new byte[result.size()][]));

    } // readCardCertificates()









  /** Calls the ExternalAuthenticate operation of the Connector.

    @param cardHandle The card's card handle.
    @param dataToSign The data to sign.
    @param signatureSchemeRsaPss Whether the signature scheme should be RSASSA-PSS (true) or RSASSA-PKCS1-v1_5 (false).
    @return The signature.
    @exception IOException If the Connector cannot be reached.
    @exception ParseException If the response from the Connector is not
      parseable or indicates an error.  */
  public byte[] externalAuthenticate (String cardHandle,
    byte dataToSign[], boolean signatureSchemeRsaPss)
    throws IOException, ParseException
    {

    // The body is built in order CardHandle, OptionalInputs, BinaryString, so that the Context
    // inserted later at index 1 falls between CardHandle and OptionalInputs.
    XmlElement2 request = new XmlElement2 ("gm-sig-srv",
      "ExternalAuthenticate");
    XmlElement2 cardHandleEl = new XmlElement2 ("gm-comm", "CardHandle");
    cardHandleEl.addTextNode (new XmlTextNode (cardHandle));
    request.addChild (cardHandleEl);
    XmlElement2 optionalInputsEl = new XmlElement2 ("gm-sig-srv",
      "OptionalInputs");
    request.addChild (optionalInputsEl);
    // The signature type URI is fixed; only the scheme element below depends on an argument.
    XmlElement2 signatureTypeEl = new XmlElement2 ("dss", "SignatureType");
    optionalInputsEl.addChild (signatureTypeEl);
    signatureTypeEl.addTextNode (new XmlTextNode (
      "urn:ietf:rfc:3447"));
    XmlElement2 signatureSchemesEl = new XmlElement2 ("gm-sig-srv",
      "SignatureSchemes");
    optionalInputsEl.addChild (signatureSchemesEl);
    // true selects "RSASSA-PSS" and false selects "RSASSA-PKCS1-v1_5"; no other scheme can be
    // requested.
    signatureSchemesEl.addTextNode (new XmlTextNode (
      signatureSchemeRsaPss ? "RSASSA-PSS" : "RSASSA-PKCS1-v1_5"));
    XmlElement2 binaryStringEl = new XmlElement2 ("gm-sig-srv", "BinaryString");
    request.addChild (binaryStringEl);
    XmlElement2 base64DataEl = new XmlElement2 ("dss", "Base64Data");
    binaryStringEl.addChild (base64DataEl);
    // The bytes to sign are sent Base64-encoded exactly as given; this method applies no hashing
    // or padding of its own.
    base64DataEl.addTextNode (
      new XmlTextNode (Base64Codec.encodeToString (dataToSign)));
    base64DataEl.setAttribute ("MimeType", "application/octet-stream");
    // The request goes to the auth-signature endpoint from the directory, and an ERROR status in
    // the reply throws before any signature is read.
    XmlElement2 responseEl = sendSoapRequest (request,
      this.authSignatureServiceUrl, 1, true);
    XmlElement2 responseBaseEl = null;
    try
      {
      // The reply path is Body, ExternalAuthenticateResponse, SignatureObject, Base64Signature,
      // and each level is mandatory.
      responseBaseEl = responseEl.getChild (
        "ExternalAuthenticateResponse");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "ExternalAuthenticateResponse node in the Connector's " +
        "ExternalAuthenticateResponse '" + responseEl + "': " + e, 0);
      }
    if (null == responseBaseEl)
      throw new ParseException ("ExternalAuthenticateResponse node " +
        "not found in the Connector's ExternalAuthenticateResponse '" +
        responseEl + "'.", 0);
    XmlElement2 signatureObjectEl = null;
    try
      {
      signatureObjectEl = responseBaseEl.getChild (
        "SignatureObject");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "SignatureObject node in the Connector's ExternalAuthenticateResponse " +
        "'" + responseEl + "': " + e, 0);
      }
    if (null == signatureObjectEl)
      throw new ParseException ("SignatureObject node not found in " +
        "the Connector's ExternalAuthenticateResponse '" +
        responseEl + "'.", 0);
    XmlElement2 soBase64SignatureEl = null;
    try
      {
      soBase64SignatureEl = signatureObjectEl.getChild (
        "Base64Signature");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "Base64Signature node in the Connector's ExternalAuthenticateResponse " +
        "'" + responseEl + "': " + e, 0);
      }
    if (null == soBase64SignatureEl)
      throw new ParseException ("Base64Signature node not found in " +
        "the Connector's ExternalAuthenticateResponse '" +
        responseEl + "'.", 0);
    String soBase64SignatureStr = soBase64SignatureEl.getText();
    // The Base64 text is decoded, and the resulting raw signature bytes are the method's result.
    return Base64Codec.decode (
      soBase64SignatureStr);

    } // externalAuthenticate()









  /** Verifies the PIN of the given card.

    @param cardHandle The card's card handle.
    @param pinType The type of the PIN.
    @exception IOException If the Connector cannot be reached.
    @exception ParseException If the response from the Connector is not
      parseable or indicates an error.  */
  public void verifyPin (String cardHandle, String pinType)
    throws IOException, ParseException
    {

    XmlElement2 request = new XmlElement2 ("gm-crd-srv", "VerifyPin");
    XmlElement2 cardHandleEl = new XmlElement2 ("gm-comm", "CardHandle");
    cardHandleEl.addTextNode (new XmlTextNode (cardHandle));
    request.addChild (cardHandleEl);
    // The element is named "PinTyp" and holds the caller's pin type text unchanged.
    XmlElement2 pinTypeEl = new XmlElement2 ("gm-srv-comm", "PinTyp");
    pinTypeEl.addTextNode (new XmlTextNode (pinType));
    request.addChild (pinTypeEl);
    // Index 0 places the Context before CardHandle, and the card service endpoint is used.
    XmlElement2 responseEl = sendSoapRequest (request,
      this.cardServiceUrl, 0, true);
    XmlElement2 responseBaseEl = null;
    try
      {
      responseBaseEl = responseEl.getChild ("VerifyPinResponse");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "VerifyPinResponse node in the Connector's VerifyPinResponse " +
        "'" + responseEl + "': " + e, 0);
      }
    if (null == responseBaseEl)
      throw new ParseException ("VerifyPinResponse node not " +
        "found in the Connector's VerifyPinResponse '" +
        responseEl + "'.", 0);
    XmlElement2 pinResultEl = null;
    try
      {
      // PinResult is mandatory; its text decides below whether the call succeeds.
      pinResultEl = responseBaseEl.getChild ("PinResult");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "PinResult node in the Connector's VerifyPinResponse " +
        "'" + responseEl + "': " + e, 0);
      }
    if (null == pinResultEl)
      throw new ParseException ("PinResult node not found in " +
        "the Connector's VerifyPinResponse '" + responseEl + "'.", 0);
    String pinResult = pinResultEl.getText();
    XmlElement2 leftTriesEl = null;
    try
      {
      leftTriesEl = responseBaseEl.getChild ("LeftTries");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "LeftTries node in the Connector's VerifyPinResponse " +
        "'" + responseEl + "': " + e, 0);
      }
    // LeftTries is optional, and "<unknown>" takes its place in the log line and the error
    // message.
    String leftTries = (leftTriesEl == null) ? "<unknown>" :
      leftTriesEl.getText();
    Logger.logNotice ("PIN verify result \"" +
      pinResult + "\", " + leftTries + " left tries.");
    // Passing checkResponseStatus is not enough: any PinResult other than exactly "OK" becomes a
    // ParseException. For example, PinResult "REJECTED" with LeftTries "2" gives: PIN verify
    // failed with result "REJECTED", 2 left tries.
    if (!"OK".equals (pinResult))
      {
      throw new ParseException ("The Connector reported that the " +
        "PIN verify failed with result \"" + pinResult +
        "\", " + leftTries + " left tries.", 0);
      }

    } // verifyPin()







  /** Sends a SOAP request to the Connector.

    @param body The body of the SOAP message.
    @param url The URL to send the request to.
    @param contextIndex The position at which the context element is
      inserted into the body.
    @param checkResponseStatus Whether to check the status element in the response.
    @return The body element from the response.
    @exception IOException If the Connector cannot be reached.
    @exception ParseException If the response from the Connector is not
      parseable or indicates an error.  */
  private final XmlElement2 sendSoapRequest (XmlElement2 body, String url, int contextIndex, boolean checkResponseStatus)
    throws IOException, ParseException
    {

    // Build the SOAP envelope.
    XmlElement2 envelope = new XmlElement2 ("soapenv", "Envelope");
    // Every prefix used by the callers' body elements is declared once on the envelope, so those
    // elements resolve wherever they sit inside the body.
    envelope.setNamespace ("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    envelope.setNamespace ("gm-evt", "http://ws.gematik.de/conn/EventService/v7.2");
    envelope.setNamespace ("gm-comm", "http://ws.gematik.de/conn/ConnectorCommon/v5.0");
    envelope.setNamespace ("gm-ctx", "http://ws.gematik.de/conn/ConnectorContext/v2.0");
    envelope.setNamespace ("gm-srv-comm", "http://ws.gematik.de/conn/CardServiceCommon/v2.0");
    envelope.setNamespace ("gm-crd-srv", "http://ws.gematik.de/conn/CardService/v8.1");
    envelope.setNamespace ("gm-crt-srv", "http://ws.gematik.de/conn/CertificateService/v6.0");
    envelope.setNamespace ("gm-sig-srv", "http://ws.gematik.de/conn/SignatureService/v7.4");
    envelope.setNamespace ("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
    XmlElement2 bodyEl = new XmlElement2 ("soapenv", "Body");
    envelope.addChild (bodyEl);
    XmlElement2 context = new XmlElement2 ("gm-ctx", "Context");
    // The Context is inserted into the caller's own body element at contextIndex, which changes
    // that element in place. Callers choose the index so the Context lands in the right position
    // among their children.
    body.addChild (Integer.valueOf (contextIndex), context);
    // The Context children are added in the fixed order MandantId, ClientSystemId, WorkplaceId,
    // UserId, using the values the constructor checked for null.
    XmlElement2 mandantId = new XmlElement2 ("gm-comm", "MandantId");
    mandantId.addTextNode (new XmlTextNode (this.mandantId));
    context.addChild (mandantId);
    XmlElement2 clientSystemId = new XmlElement2 ("gm-comm", "ClientSystemId");
    clientSystemId.addTextNode (new XmlTextNode (this.clientSystemId));
    context.addChild (clientSystemId);
    XmlElement2 workplaceId = new XmlElement2 ("gm-comm", "WorkplaceId");
    workplaceId.addTextNode (new XmlTextNode (this.workplaceId));
    context.addChild (workplaceId);
    XmlElement2 userId = new XmlElement2 ("gm-comm", "UserId");
    userId.addTextNode (new XmlTextNode (this.userId));
    context.addChild (userId);
    // The body joins the envelope only after its Context is complete.
    bodyEl.addChild (body);
    StringBuffer buf = new StringBuffer();
    // An XML declaration ending in CRLF comes before the serialised envelope; if serialisation
    // fails, the error is reported as a ParseException.
    buf.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    try
      {
      buf.append (envelope.serialize());
      }
    catch (Exception e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not encode the SOAP " +
        "envelope for the Connector: " + e.getMessage(), 0);
      }
    String envelopeStr = buf.toString();

    // Build the HTTP headers.
    Map headers = new HashMap();
    try
      {
      // The same Basic header as for the directory download is rebuilt for each request whenever a
      // password is configured.
      if (null != this.pinPassword)
        {
        Logger.logNotice ("Adding PIN auth to a " +
          "SOAP request to the connector.");
        String auth = pinUser + ":" + pinPassword;
        headers.put ("Authorization", "Basic " + new String (
          Base64Codec.encode (auth.getBytes ("UTF-8"),
            false), "UTF-8"));
        }
      }
    catch (UnsupportedEncodingException e)
      {
      Logger.logThrowable (e);
      throw new IOException ("SOAP PIN authentication for the " +
        "Connector not possible, because UTF-8 is unknown: " + e);
      }

    // Send the request.
    Logger.logFine ("Sending a SOAP request to the connector " +
      "at '" + url + "':\n" + envelopeStr);
    CertificateEntry result = null;
    try
      {
      // The envelope is sent as UTF-8 bytes, matching the charset named in both the XML
      // declaration and the content type. Any failure becomes an IOException that names the URL.
      result = HttpRequest.request (
        url, "POST",
        headers, envelopeStr.getBytes ("UTF-8"), "text/xml; charset=utf-8",
        false, false, this.clientAuthHandler, this.tlsMinVersionMinor, this.tlsMaxVersionMinor,
        null, false);
      }
    catch (Exception e)
      {
      Logger.logThrowable (e);
      throw new IOException ("Could not send a SOAP request to the " +
        "Connector at '" + url + "': " + e);
      }
    // The connector's certificate is checked before the reply is parsed, the same check as for the
    // directory download.
    checkTlsCertificate (result.getCertificates());

    // Parse the response.
    XmlElement2 xml = null;
    try
      {
      xml = XmlParser.parse (result.getData(),
        result.getLabel(), true);
      }
    catch (Exception e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the SOAP " +
        "response envelope from the Connector at '" + url + "': " + e, 0);
      }

    // Every ParseException raised in this block is caught by the handler below, logged, and
    // rethrown with a "Could not parse the SOAP response body" prefix. That includes SOAP faults,
    // the child-count check and an ERROR status, so callers see this prefix on all of them.
    try
      {
      XmlElement2 responseBodyEl = xml.getChild ("Body");
      if (null == responseBodyEl)
        {
        throw new ParseException ("Did not find the body node " +
          "in the SOAP response envelope from the Connector at '" + url + "'.", 0);
        }
      // A Fault always ends the call with a ParseException; its faultcode, faultstring and detail
      // parts are collected only to build the message.
      XmlElement2 fault = responseBodyEl.getChild ("Fault");
      if (null != fault)
        {
        StringBuffer faultTxt = new StringBuffer();
        Integer faultCode = null;
        XmlElement2 faultcodeEl = fault.getChild ("faultcode");
        if (null != faultcodeEl)
          {
          faultTxt.append ("faultcode: ");
          faultTxt.append (faultcodeEl.getTextContent());
          try
            {
            // The fault code is parsed as an integer only to choose the message wording. A
            // non-numeric code is logged as an error, and the message is then built without a
            // status code.
            faultCode = new Integer (faultcodeEl.getTextContent());
            }
          catch (NumberFormatException e)
            {
            Logger.logError ("SOAP fault status code " +
              "from the Connector is no integer: " + faultcodeEl.getTextContent());
            }
          }
        XmlElement2 faultstringEl = fault.getChild ("faultstring");
        if (null != faultstringEl)
          {
          faultTxt.append (", faultstring: ");
          faultTxt.append (faultstringEl.getTextContent());
          }
        XmlElement2 detailEl = fault.getChild ("detail");
        if (null != detailEl)
          {
          faultTxt.append (", detail: ");
          // The detail element is appended through its string form, so its whole content ends up
          // in the message.
          faultTxt.append (detailEl);
          }
        if (null != faultCode)
          throw new ParseException ("Received a SOAP fault with status code " +
            faultCode + " from the Connector at '" + url + "': " + faultTxt.toString(), 0);
        throw new ParseException ("Received a SOAP fault from the Connector at '" +
          url + "': " + faultTxt.toString(), 0);
        }
      NodeSet bodyChildren = responseBodyEl.getChildNodes();
      // The Body must contain exactly one child node, which is taken as the operation's response
      // element; any other count is rejected.
      if (1 != bodyChildren.size())
        {
        throw new ParseException ("The SOAP body from the Connector does not contain exactly ony child: " + responseBodyEl, 0);
        }
      // The status is checked on that single child, while the whole Body is passed along so error
      // messages can show it.
      if (checkResponseStatus)
        checkResponseStatus ((XmlElement2)(bodyChildren.getNode (0)), responseBodyEl);
      // The Body itself is returned, not its child, which is why each caller first looks up its
      // own response element name.
      return responseBodyEl;
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the SOAP " +
        "response body from the Connector at '" + url + "': " + e, 0);
      }

    } // sendSoapRequest()










  /** Checks the status element in the response.

    @param statusParent The parent of the status element.
    @param response The response.  */
  private final void checkResponseStatus (XmlElement2 statusParent,
    XmlElement2 response)
    throws ParseException
    {

    XmlElement2 statusEl = null;
    try
      {
      // Status must be present directly under the operation's response element.
      statusEl = statusParent.getChild ("Status");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "Status node in the Connector's response '" + response + "': " + e, 0);
      }
    if (null == statusEl)
      throw new ParseException ("Status node not found in the " +
        "Connector's response '" + response + "'.", 0);
    XmlElement2 errorEl = null;
    try
      {
      errorEl = statusEl.getChild ("Error");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "Error node in the Connector's response '" + response + "': " + e, 0);
      }
    // Error is optional and only feeds the warning and error text; it does not decide the outcome
    // by itself.
    String errorTxt = (null == errorEl) ? null : errorEl.getText();
    XmlElement2 resultEl = null;
    try
      {
      resultEl = statusEl.getChild ("Result");
      }
    catch (ParseException e)
      {
      Logger.logThrowable (e);
      throw new ParseException ("Could not parse the " +
        "Result node in the Connector's response '" + response + "': " + e, 0);
      }
    // Result is mandatory, because its text alone decides whether the reply counts as a failure.
    if (null == resultEl)
      throw new ParseException ("Result node not found " +
        "in the Connector's response '" + response + "'.", 0);
    String resultTxt = resultEl.getText();
    // Only "Warning", which is logged, and "ERROR", which throws, have an effect. Matching is
    // exact and case-sensitive, so any other Result text, such as "OK", returns normally.
    if ("Warning".equals (resultTxt))
      {
      Logger.logWarning ("The connector's response " +
        "status is \"" + resultTxt + "\" with an error " +
        "text \"" + errorTxt + "\".");
      }
    if ("ERROR".equals (resultTxt))
      {
      throw new ParseException ("The connector's response " +
        "status is \"" + resultTxt + "\" with an error " +
        "text \"" + errorTxt + "\".", 0);
      }

    } // checkResponseStatus()










  /** Checks the TLS certificate received from the connector.

    @param certChain The response TLS certificate chain.  */
  private final void checkTlsCertificate (X509CertImpl certChain[])
    throws IOException
    {

    // Make sure we have a matching connector TLS certificate, if any is
    // configured.
    if ((null == certChain) || (certChain.length < 1))
      throw new IOException ("Did not receive the Connector's TLS certificate.");
    // Without a configured certificate, any non-empty chain is accepted.
    if (null != this.allowedTlsCertificate)
      {
      // Only the leaf certificate at index 0 is compared, by exact DER bytes; the rest of the
      // chain is not examined.
      if (!ArrayUtil.areEqual (this.allowedTlsCertificate,
        certChain[0].getEncoded()))
        {
        try
          {
          // The configured certificate is parsed only for this log line; if it cannot be parsed,
          // that failure is thrown instead of the mismatch message.
          Logger.logError ("Allowed TLS certificate of " +
            "the connector: " + new X509CertImpl (this.allowedTlsCertificate));
          }
        catch (ParseException e)
          {
          throw new IOException ("Could not parse the configured allowed TLS " +
            "certificate of the connector: " + e.getMessage());
          }
        Logger.logError ("Received, different TLS certificate of " +
          "the connector: " + certChain[0]);
        // A mismatch is reported as an IOException, so callers treat it like a connection failure
        // and never see the response data.
        throw new IOException ("The Connector did not authenticate using the " +
          "expected TLS certificate.");
        }
      }

    } // checkTlsCertificate()











  }
