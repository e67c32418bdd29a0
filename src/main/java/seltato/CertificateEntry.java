package seltato;

/**
 * This class is used for storing a certificate with data, label and name, optional with timestamp.
 */
public class CertificateEntry implements Comparable
{
  private byte[] data;
  private Long timestamp;
  private String label, name;
  private X509CertImpl[] certificates;

  /**
   * Create a certificate entry.
   */
  public CertificateEntry(final byte[] data, final Long timestamp, final String label, final String name, final X509CertImpl[] certificates)
  {
    this.data = data;
    this.timestamp = timestamp;
    this.label = label;
    this.name = name;
    this.certificates = certificates;
  }

  /**
   * Create a certificate entry without timestamp and certificates.
   */
  public CertificateEntry(final byte[] data, final String label, final String name)
  {
    this(data, (Long) null, label, name, (X509CertImpl[]) null);
  }

  /**
   * Return the certificate content.
   */
  public byte[] getData()
  {
    return this.data;
  }

  /** Label of the certificate. */
  public String getLabel()
  {
    return this.label;
  }

  /** Name of the certificate used for sorting. */
  public String getName()
  {
    return this.name;
  }

  /** Return the certificates of this entry if present. */
  public X509CertImpl[] getCertificates()
  {
    return this.certificates;
  }

  @Override
  public int compareTo(final Object o)
  {
    if (o == null)
    {
      return 1;
    }

    final CertificateEntry c = (CertificateEntry) o;
    if (c.name == null)
    {
      return 1;
    }
    if (this.name == null)
    {
      return -1;
    }
    return this.name.compareTo(c.name);
  }

  @Override
  public String toString()
  {
    if (name != null)
    {
      return name;
    }
    return super.toString();
  }
}
