/*
 * Wraps a decoded ASN.1 bit string and copies ten chosen bit positions into boolean flags once, in
 * the constructor. Every encoding method is delegated to the wrapped bit string, so re-encoding
 * returns its original bytes unchanged. format turns the set flags into a brace-enclosed block
 * with one German message line per flag, always in ascending bit order.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

public class PkiFailureInfo extends Asn1Object implements Asn1Encodable
{
  /**
   * Each flag is a snapshot of a single bit, fixed at construction. Nothing here changes the flags
   * or the bit string afterwards, so they stay in step with what getEncoded returns.
   */
  private boolean badAlgorithm, badSignatureCheck, transactionNotAllowed, certificateNotFound, badRequest, timeSourceUnavailable,
      policyUnavailable, extensionNotSupported, additionalInfoUnavailable, systemFailure;

  private Asn1BitString bitString;

  public PkiFailureInfo(Asn1BitString bitString)
  {
    this.bitString = bitString;
    // Only positions 0, 1, 2, 4, 5, 14, 15, 16, 17 and 25 are read. Any other set bit is kept in
    // the encoding but never shown by format.
    badAlgorithm = bitString.getBit(0);
    badSignatureCheck = bitString.getBit(1);
    transactionNotAllowed = bitString.getBit(2);
    certificateNotFound = bitString.getBit(4);
    badRequest = bitString.getBit(5);
    timeSourceUnavailable = bitString.getBit(14);
    policyUnavailable = bitString.getBit(15);
    extensionNotSupported = bitString.getBit(16);
    additionalInfoUnavailable = bitString.getBit(17);
    systemFailure = bitString.getBit(25);
  }

  @Override
  public byte[] getEncoded()
  {
    return bitString.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    bitString.encodeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return bitString.getEncodedLength();
  }

  @Override
  public long contentLength()
  {
    return bitString.contentLength();
  }

  /**
   * With no flag set, the result is just "{\n" followed by tab and "}". The closing brace has no
   * trailing newline, so callers such as TimeStampResponse append one. bTabFirst chooses whether
   * the opening brace is itself prefixed by tab.
   */
  @Override
  public String format(String tab, boolean bTabFirst)
  {
    String tab1 = tab + "    ";
    String tab2 = tab + "        ";

    StringBuffer sb = new StringBuffer();

    if (bTabFirst)
    {
      sb.append(tab);
    }
    sb.append("{\n");
    if (badAlgorithm)
    {
      sb.append(tab1
        + "Es wurde eine ungeeignete Hash- oder Signaturfunktion verwendet.\n");
    }
    if (badSignatureCheck)
    {
      sb.append(tab1
        + "Die G\u00fcltigkeitspr\u00fcfung des Authentifikators f\u00fcr den Nutzer liefert einen Fehler.\n");
    }
    if (transactionNotAllowed)
    {
      sb.append(tab1
        + "Die vom Nutzer gew\u00fcnschte Transaktion ist nicht erlaubt oder wird nicht unterst\u00fctzt.\n");
    }
    if (certificateNotFound)
    {
      sb.append(tab1
        + "Das Zertifikat zur Identifikation des Nutzers konnte nicht gfunden werden.\n");
    }
    if (badRequest)
    {
      sb.append(tab1 + "Der Zeitstempelantrag ist syntaktisch fehlerhaft.\n");
    }
    if (timeSourceUnavailable)
    {
      sb.append(tab1
        + "Ein Zeitstempel kann nicht generiert werden, da die Zeitquelle nicht zur Verf\u00fcgung steht.\n");
    }
    if (policyUnavailable)
    {
      sb.append(tab1
        + "Unter der angeforderten Richtlinie wird kein Zeitstempel erteilt.\n");
    }
    if (extensionNotSupported)
    {
      sb.append(tab1
        + "Der Zeitdatendienst unterst\u00fctzt die angeforderte Erweiterung nicht.\n");
    }
    if (additionalInfoUnavailable)
    {
      sb.append(tab1
        + "Die angeforderte zus\u00e4tzliche Information ist unbekannt bzw. nicht verf\u00fcgbar.\n");
    }
    if (systemFailure)
    {
      sb.append(tab1
        + "Der gew\u00fcnschte Zeitstempel kann aufgrund eine Systemfehlers nicht generiert werden.\n");
    }
    sb.append(tab);
    sb.append('}');
    return (sb.toString());
  }
}
