/*
 * Parses the DER bytes of a time-stamp token info SEQUENCE into typed fields and keeps the decoded
 * sequence for every encoding method. The constructor decodes the bytes and checks the outer type.
 * parseTstInfo then reads five fixed positions (version, policy, message imprint, serial number,
 * generation time) and sorts each later element by its ASN.1 type or context tag. format prints
 * the fixed fields unconditionally, while accuracy, nonce, TSA name and extensions appear only
 * when they were found.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

public class TimeStampTokenInfo extends Asn1Object implements Asn1Encodable
{
  private int version;

  private ObjectIdentifier policy;

  private MessageImprint messageImprint;

  private BigInteger serialNumber;

  private Date genTime;

  private TimeStampAccuracy accuracy;

  private boolean ordering;

  private BigInteger nonce;

  private GeneralName tsa;

  /**
   * The list is filled in parse order. It stays empty, never null, when no [1] element is present,
   * so format can test its size.
   */
  private LinkedList<Extension> extensions = new LinkedList<>();

  private AsnSequence sequence;

  public TimeStampTokenInfo(byte[] encoded) throws ParseException, IOException
  {
    Asn1Object o = DerCodec.readObjectFromBytes(encoded);
    if (!(o instanceof AsnSequence))
    {
      // Any other top-level object is rejected, with its runtime class named in the message,
      // before the cast below could fail.
      throw new ParseException("Invalid TSTInfo class: " + o.getClass().getName(), 0);
    }

    sequence = (AsnSequence) o;
    parseTstInfo();
  }

  public void parseTstInfo() throws ParseException
  {
    version = ((Asn1Integer2) sequence.getElement(0)).getValue().intValue();
    // Only version 1 is accepted; any other version fails before the remaining fields are read.
    if (version != 1)
    {
      throw new ParseException("TSTInfo version " + version + " not supported.", 0);
    }

    Asn1Object o = sequence.getElement(1);
    if (o instanceof ObjectIdentifier)
    {
      policy = (ObjectIdentifier) o;
    }
    else
    {
      // The policy may also arrive wrapped in a SEQUENCE, in which case only its first element is
      // used as the OID.
      policy = (ObjectIdentifier) ((AsnSequence) o).getElement(0);
    }

    messageImprint = new MessageImprint((AsnSequence) sequence.getElement(2));

    serialNumber = ((Asn1Integer2) sequence.getElement(3)).getValue();
    genTime = ((AsnTime) sequence.getElement(4)).getTime();

    // Reset before the loop so a missing BOOLEAN means false; accuracy, nonce and tsa instead stay
    // null when absent.
    ordering = false;

    // Optional fields are told apart by type, not by position, so their order does not matter
    // here; a repeated type simply overwrites the earlier value.
    for (int i = 5; i < sequence.elementCount(); i++)
    {
      Asn1Object element = sequence.getElement(i);
      if (element instanceof AsnSequence)
      {
        accuracy = new TimeStampAccuracy((AsnSequence) element);
      }
      else if (element instanceof Asn1Boolean)
      {
        ordering = ((Asn1Boolean) element).getValue();
      }
      else if (element instanceof Asn1Integer2)
      {
        nonce = ((Asn1Integer2) element).getValue();
      }
      else
      {
        Asn1Tagged taggedObject = (Asn1Tagged) element;
        int tagNo = taggedObject.getTagNo();
        switch (tagNo)
        {
        // Tag 0 is explicit: its inner object must itself be a tagged GeneralName choice.
        case 0:
        {
          Asn1Object object = taggedObject.getObject();
          tsa = new GeneralName((Asn1Tagged) object);
          break;
        }
        case 1:
        {
          // implicitly tagged SEQUENCE of extensions
          AsnSequence extensionsSeq = (AsnSequence) taggedObject.getObject(16);
          // The content was read under universal tag 16, SEQUENCE, and each of its elements must
          // itself be a SEQUENCE holding one extension.
          for (int extCount = 0; extCount < extensionsSeq.elementCount(); extCount++)
          {
            AsnSequence extensionSeq = (AsnSequence) extensionsSeq.getElement(extCount);
            try
            {
              Extension extension = Extension.parseExtension(extensionSeq);
              extensions.add(extension);
            }
            catch (IOException e)
            {
              // The error offset carries the index of the failing extension, so a failure in the
              // third entry reports offset 2.
              throw new ParseException("Cannot parse TSTInfo extension:  "
                  + e.getMessage(), extCount);
            }
          }
          break;
        }
        default:
          throw new ParseException("Unknown TSTInfo tag: " + tagNo, 0);
        }
      }
    }
  }

  public ObjectIdentifier getPolicy()
  {
    return policy;
  }

  public MessageImprint getMessageImprint()
  {
    return messageImprint;
  }

  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  public Date getGenTime()
  {
    return genTime;
  }

  public TimeStampAccuracy getAccuracy()
  {
    return accuracy;
  }

  public boolean isOrdering()
  {
    return ordering;
  }

  public BigInteger getNonce()
  {
    return nonce;
  }

  @Override
  public byte[] getEncoded()
  {
    return sequence.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    sequence.encodeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public long contentLength()
  {
    return sequence.contentLength();
  }

  @Override
  public String format(String tab, boolean bTabFirst) throws ParseException
  {
    String tab1 = tab + "    ";
    String tab2 = tab + "        ";

    StringBuffer sb = new StringBuffer();

    if (bTabFirst)
    {
      sb.append(tab);
    }
    sb.append("{\n");

    sb.append(tab1 + "version = " + version + '\n');
    sb.append(tab1 + "policy = " + getPolicy().toString() + "\n");
    sb.append(tab1 + "messageImprint =\n");
    sb.append(getMessageImprint().format(tab1, true) + '\n');
    sb.append(tab1 + "serialNumber = " + getSerialNumber() + '\n');
    sb.append(tab1 + "generation time = " + getGenTime().toString() + "\n");
    if (getAccuracy() != null)
    {
      sb.append(tab1 + "accuracy = \n");
      sb.append(getAccuracy().format(tab1, true) + '\n');
    }
    sb.append(tab1 + "ordering = " + new Asn1Boolean(isOrdering()).toString() + '\n');
    if (getNonce() != null)
    {
      sb.append(tab1 + "nonce = " + getNonce().toString() + '\n');
    }
    if (tsa != null)
    {
      sb.append(tab1 + "time stamp authority =\n");
      // The TSA name is indented with tab2, one level deeper than the other nested blocks.
      sb.append(tsa.format(tab2, true) + '\n');
    }
    if (extensions.size() > 0)
    {
      sb.append(tab1 + "extensions =\n");
      sb.append(tab1 + "{\n");

      for (Extension extension : extensions)
      {
        // The extension id is formatted with its own leading indent. The value uses bTabFirst
        // false, so it continues on the same line after " = ".
        sb.append(extension.getExtnId().format(tab2, true));
        sb.append(" = ");
        sb.append(extension.format(tab2, false) + '\n');
      }

      sb.append(tab1 + "}\n");
    }

    sb.append(tab);
    sb.append('}');
    return (sb.toString());
  }

}
