/*
 * Builds a TLV with tag 7F4C wrapping an OID node, picked by the extended flag, followed by a 0x53
 * node holding the key reference flag bytes.
 */
package seltato;

/**
 * Builds the template with tag 7F4C holding an OID and the flag bits.
 * 
 */
public class CertificateRequestBuilder {

	private BitFlags keyReference;
	private boolean extended = false;

	public CertificateRequestBuilder() {
		keyReference = new DefaultBitFlags(this);
	}

	public byte[] encode() {
		ObjectIdentifier oid = new ObjectIdentifier(
				extended ? ObjectIdentifier.EXTENDED_TEMPLATE_OID : ObjectIdentifier.DEFAULT_TEMPLATE_OID);
		TlvNode oidNode = new TlvNode(oid.getEncoded());
		TlvNode keyRefNode = new TlvNode(0x53, keyReference.getData());
		TlvNode iso = new TlvNode(0x7f4c, new byte[0]);
		// The OID node is appended before the key reference node, so it comes first in the 7F4C
		// value.
		iso.appendValue(oidNode.encode());
		iso.appendValue(keyRefNode.encode());
		return iso.encode();
	}
}
