/*
 * Parses a DER-encoded version 1 evidence record into its digest algorithm sequence and the time
 * stamps of its first archive time stamp chain, re-encodes it, and verifies data against it.
 * Verification hashes a signature or caller-supplied values with the digest of the first hash
 * tree, looks the results up among that tree's leaves, marks the matches, and validates every
 * archive time stamp through a certificate chain validator. The static verifyAll first probes each
 * record for the signature, then verifies the matching ones at the current time. If none succeeds,
 * it falls back to verifyWithRecords, which uses collectTimeStamps, canValidateTimeStamps and
 * checkKeyAlgorithm to test whether records protect the signature's expired key and hash
 * algorithms. All instance work reads the inherited timeStamps array filled by parse, and leaf
 * marks set by verifyAt stay on the tree nodes afterwards.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class represents an evidence record.
 */
public class EvidenceRecord extends ArchiveTimeStampChain implements Asn1Encodable {

	/**
	 * Digest algorithm sequence as parsed. toSequence writes it back unchanged, or first fills it
	 * with a single default identifier when it is null.
	 */
	private AsnSequence digestAlgorithms;
	/**
	 * Parsed version; parse throws for any value whose intValue is not 1.
	 */
	private BigInteger version;
	/**
	 * Marks that verifyAt attaches to matched leaves: MARK_DATA for the data leaf, MARK_AMENDMENT
	 * for rh1, MARK_SIGNATURE for rh2 and MARK_OVERHASH for rh3A.
	 */
	protected static final Integer MARK_DATA = new Integer(1);
	protected static final Integer MARK_AMENDMENT = new Integer(2);
	protected static final Integer MARK_EXTRA = new Integer(5);
	public static final Integer MARK_SIGNATURE = new Integer(3);
	public static final Integer MARK_OVERHASH = new Integer(4);

	/**
	 * @param inputStream stream containing a DER encoded evidence record structure.
	 * @throws IOException  an exception may be thrown if the stream does not
	 *                      contain a proper evidence record structure.
	 * @throws ParseException thrown if the evidence record version is not supported.
	 */
	public EvidenceRecord(InputStream inputStream) throws IOException,
			ParseException {
		super();
		// The top-level object must be a sequence; anything else fails the cast before parse runs.
		AsnSequence asn = (AsnSequence) DerCodec.readObject(inputStream);
		parse(asn);
	}
	
 
	/**
	 * Reads version, digest algorithms and archive time stamps from the given sequence.
	 * @throws ParseException thrown if the evidence record version is not supported.
	 */
	private final void parse(AsnSequence asn) throws ParseException,
			IOException {
		// Element 0 must be the version integer. A value of 2, for example, is rejected with a
		// ParseException before any other element is read.
		Asn1Integer2 asn1Version = (Asn1Integer2) asn.getElement(0);
		version = asn1Version.getValue();
		if (version.intValue() != 1) {
			throw new ParseException(
					"Only evidence record version 1 supported.", 0);
		}
		digestAlgorithms = (AsnSequence) asn.getElement(1);
		// Up to two optional tagged elements may sit between the digest algorithms and the archive
		// time stamp sequence, and index moves past each one. With cryptoInfos [0] and
		// encryptionInfo [1] both present, index ends at 4; with neither, it stays at 2. Tagged
		// content is only logged, never kept.
		int index = 2;
		Asn1Object obj = asn.getElement(index);
		if (obj instanceof Asn1Tagged) {
			int tag = ((Asn1Tagged) obj).getTagNo();
			switch (tag) {
			case 0:
				Logger.logWarning("Ignored cryptoInfos in evidence record.");
				break;
			case 1:
				Logger.logWarning("Ignored encryption in evidence record.");
				break;
			default:
				Logger.logWarning("Ignored tagged element with tag "
								+ tag + " in evidence record.");
				break;
			}
			index++;
		}
		// The second optional slot is skipped for any tag, so the tag only changes the warning
		// text.
		obj = asn.getElement(index);
		if (obj instanceof Asn1Tagged) {
			int tag = ((Asn1Tagged) obj).getTagNo();
			switch (tag) {
			case 1:
				Logger.logWarning(
						"ignored encryption in evidence record.");
				break;
			default:
				Logger.logWarning("ignored tagged element with tag "
								+ tag + " in evidence record.");
				break;
			}
			index++;
		}
		// The element after the optional ones must be the archive time stamp sequence. Only its
		// first chain is read, and any additional chains are reported as a warning and dropped.
		AsnSequence archiveTimeStampSequence = (AsnSequence) asn.getElement(index);
		if (archiveTimeStampSequence.elementCount() != 1) {
			Logger.logWarning("archiveTimeStampSequence "+archiveTimeStampSequence);
			Logger.logWarning(
					"For the time being hash tree renewal is not supported." +
					" Only the first archive time stamp chain will be read.");
		}
		AsnSequence ats = (AsnSequence) archiveTimeStampSequence.getElement(0);
		// One ArchiveTimeStamp per element of the first chain, in encoded order. An empty chain
		// leaves a zero-length array, which getDigester rejects at verification time.
		timeStamps = new ArchiveTimeStamp[ats.elementCount()];
		for (int i = 0; i < ats.elementCount(); i++) {
			AsnSequence tsdata = (AsnSequence) ats.getElement(i);
			timeStamps[i] = new ArchiveTimeStamp(tsdata);
		}
	}

	
 
	/**
	 * Verifies the given data against this evidence record at the current time.
	 * 
	 * @see #verifyAt(Date, byte[], int, byte[], byte[], byte[], byte[], CertChainValidator, int, Vector)
	 */
	public EvidenceRecordResult verify(byte[] sig, int sigIndex, byte[] rh0, byte[] rh1,
		byte[] rh2, byte[] rh3A,
		CertChainValidator cc, int certsCheckedLimit,
		Vector<TypedValue> messages) throws ParseException {
		// Verifies at the current time; the messages vector is passed through as verifyMsgs.
		return verifyAt(new Date(), sig, sigIndex, rh0, rh1, rh2, rh3A, cc, certsCheckedLimit, messages);
	}
	
	
	/**
	 * Verifies the given data against this evidence record.
	 * 
	 * If <I>rh0</I> is <I>null</I> and <I>sig</I> is given, the signature is parsed and
	 * its hash is looked up in the first hash tree. Otherwise <I>rh0</I> is used as the
	 * leaf value. The hashes of <I>rh1</I>, <I>rh2</I> and <I>rh3A</I> are looked up in
	 * the hash tree as well. If no certificate validator is given, the time stamps are
	 * not verified.
	 *
	 * @param skd verification date used for the first time stamp.
	 * @param messages collection to which messages from the verification process 
	 *   are appended (may be <I>null</I>).
	 * @return evidence record verification result.
	 * @throws ParseException thrown when the evidence record is incomplete, the signature
	 *   cannot be parsed or the data is not contained in the evidence record.
	 */
	public EvidenceRecordResult verifyAt(Date skd, byte[] sig, int sigIndex, byte[] rh0, byte[] rh1, 
		byte[] rh2, byte[] rh3A, 
			CertChainValidator cc, int certsCheckedLimit,
			Vector<TypedValue> verifyMsgs) throws ParseException {
		
		// rh0Key is the leaf value whose path is searched. The other keys are only marked and
		// reported when they are found or missing.
		ByteArrayKey rh0Key = null;
		ByteArrayKey rh1Key = null;
		ByteArrayKey rh1KeySHA1 = null;
		ByteArrayKey rh2Key = null;
		ByteArrayKey rh3AKey = null;
		
		boolean normalValidation = false;

		// Throws first if there is no time stamp or no hash tree. The same digest object is reused
		// below, reset before each input.
		Digest digester = getDigester();

		HashTreeNode ateEntry = timeStamps[0].getHashTree();
		
		Date notBefore = null;
		Date notAfter = null;
		ByteArrayKey rh0KeySHA1 = null;
		
		// Three cases decide the leaf value. A signature without rh0 has its content hashed. A
		// given rh0 is taken as an already computed hash. With neither, normalValidation is set
		// and a leaf is only searched if rh1 supplies one.
		if (null == rh0 && null != sig) {
			byte[] pkcs7msg = null;
			try {
				SignatureData sec = SignedDataParser.parse(sig, null, false);

				// The first CRL entry supplies the signature's key and hash algorithm expiry
				// dates. Further down, these reject the record if its first time stamp was issued
				// after either date.
				CrlEntry crl = sec.getCrl(0);
				notBefore = crl.getKeyAlgorithmExpiry();
				notAfter = crl.getHashAlgorithmExpiry();
				
				// A non-XML signature is hashed as a whole; for XML, only the content bytes at
				// sigIndex are hashed.
				if (!TextUtil.isXml(sig, null)) {
					pkcs7msg = sig;
				} else {
					pkcs7msg = sec.getContentBytes(sigIndex);
				}
				
			} catch (Exception cryptoExc) {
				// Any parsing failure becomes a ParseException, which verifyAll treats as this
				// record not matching the signature.
				throw new ParseException("Could not parse signature: "+cryptoExc.getMessage(),0);	
			}
			digester.reset();
			digester.update(pkcs7msg);
			rh0Key = new ByteArrayKey(digester.digest());
			
			// SHA-1 hash over the whole signature as alternative leaf value
			Sha1Digest digester2 = new Sha1Digest();
			digester2.reset();
			digester2.update(sig);
			rh0KeySHA1 = new ByteArrayKey(digester2.digest());
			
		} else if (null != rh0) {
				rh0Key = new ByteArrayKey(rh0);
		} else {
			normalValidation = true;
		}
		
		// rh1 is hashed with both the tree digest and SHA-1, so an amendment leaf in either form
		// can be found.
		if (null != rh1) {
			digester.reset();
			digester.update(rh1);
			byte[] rh1Hash = digester.digest();
			rh1Key = new ByteArrayKey(rh1Hash);
			
			Sha1Digest digester2 = new Sha1Digest();
			digester2.reset();
			digester2.update(rh1);
			rh1KeySHA1 = new ByteArrayKey(digester2.digest());
			
			// without a signature the hash of rh1 becomes the leaf value to look for
			if (null == sig) {
				// Without a signature, rh1's tree-digest hash becomes the leaf to search,
				// replacing any rh0Key set above. Its amendment keys are cleared so it is not also
				// reported as a separate amendment.
				rh0Key = new ByteArrayKey(rh1Hash);
				rh0 = new byte[rh1.length];
				System.arraycopy(rh1, 0, rh0, 0, rh1.length);
				rh1Key = null;
				rh1KeySHA1 = null;
			}
		}

		// rh2 and rh3A are hashed only with the tree digest and have no SHA-1 alternative.
		if (null != rh2) {
			digester.reset();
			digester.update(rh2);
			rh2Key = new ByteArrayKey(digester.digest());
		}
		if (null != rh3A) {
			digester.reset();
			digester.update(rh3A);
			rh3AKey = new ByteArrayKey(digester.digest());
			
		}
		
		boolean rh1Found = false;
		boolean rh2Found = false;
		boolean rh3Found = false;
		String msgPostfix = "";
		
		// Leaves of the first time stamp's hash tree, queried by the keys computed above.
		HashMap leaves = getLeafMap(0);
		TreePath matchingPath = null;
		int mrhaaAddedPathNumNo = -1;
		// All lookups, marks and the missing-items text depend on a leaf value being known.
		// Without one, the result carries a null path and no marks.
		if (null != rh0Key) { 
			HashLeaf verifLeaf = (HashLeaf) leaves.get(rh0Key);
			if (null == verifLeaf) {
				// rh0KeySHA1 is null unless a signature was hashed, and a HashMap lookup with a
				// null key simply finds nothing here.
				verifLeaf = (HashLeaf) leaves.get(rh0KeySHA1);
			}

			if (null != verifLeaf) {
				verifLeaf.setMark(MARK_DATA);
				
				// The path is collected by walking parent links from the leaf up to the root and
				// then reversing it, so the TreePath starts at the root. describePath relies on
				// this order for its indentation.
				LinkedList<Object> pathNodes = new LinkedList<Object>();
				TreeNode currNode = verifLeaf;
				while (null != currNode) {
					pathNodes.add(currNode);
					currNode = currNode.getParent();
				}
				Collections.reverse(pathNodes);
		
				matchingPath = new TreePath(pathNodes.toArray());
			}
			
			if (null != rh1Key) {
				HashLeaf amendAddedLeaf = (HashLeaf) leaves.get(rh1Key);
				if (null != amendAddedLeaf) {
					amendAddedLeaf.setMark(MARK_AMENDMENT);
					rh1Found = true;
				}
			}
			if (null != rh1KeySHA1) {
				HashLeaf amendAddedLeaf = (HashLeaf) leaves.get(rh1KeySHA1);
				if (null != amendAddedLeaf) {
					amendAddedLeaf.setMark(MARK_AMENDMENT);
					rh1Found = true;
				}
			}

			if (null != rh2Key) {

				HashLeaf sigAddedLeaf = (HashLeaf) leaves.get(rh2Key);
				if (null != sigAddedLeaf) {
					sigAddedLeaf.setMark(MARK_SIGNATURE);
					rh2Found = true;
				}
			}
			if (null != rh3AKey) {
				HashLeaf sigOverhAddedLeaf = (HashLeaf) leaves.get(rh3AKey);
				if (null != sigOverhAddedLeaf) {
					sigOverhAddedLeaf.setMark(MARK_OVERHASH);
					rh3Found = true;
				}
			}
			
			// If the leaf is absent, verification fails with a ParseException only when a
			// validator is given; the message depends on normalValidation. Without a validator the
			// absence is only logged and a result is still returned.
			if (null == matchingPath) {
				if (null != cc) {
					throw new ParseException(Messages.getMessage(
						normalValidation ? 90000071 : 90000082), 0);
				} else {
					Logger.logFine(Messages.getMessage(90000082));
				}
			}
			
			// Missing items are joined with ", " and only the first has no separator. If rh2 and
			// rh3A are both missing, the text is the rh2 message, then ", ", then the rh3A
			// message, and the prefix message is added in front at 309.
			String missing = null;
			if (null != rh1Key && !rh1Found) {
				missing = Messages.getMessage(90000083);
			}
			if (null != rh2Key && !rh2Found) {
				missing = (null == missing ? "" : missing + ", ") +
					Messages.getMessage(90000084);
			}
			if (null != rh3AKey && !rh3Found) {
				missing = (null == missing ? "" : missing + ", ") +
					Messages.getMessage(90000085);
			}
			if (null != missing) {
				msgPostfix = Messages.getMessage(90000086) + missing + ".";
			}
			if (null != verifyMsgs) {
				// Remembers the current message count. The path description can then be inserted
				// at this position after validation, ahead of the messages that validateTimeStamp
				// appends.
				mrhaaAddedPathNumNo = verifyMsgs.size();
			}
		}
		
		// Issue time of the first time stamp; it is compared with the signature's algorithm expiry
		// dates and returned as the result's reference time.
		Date ats0Imprint = timeStamps[0].getImprint().getSigningTime();

		ArchiveVerificationResult[] timeStampResult = new ArchiveVerificationResult[timeStamps.length];
		SimpleDateFormat sdf =  new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		boolean sigNotValidBeforeAIDCreated = false;
		try {
			// A first time stamp issued after the signature's key algorithm expiry did not protect
			// the signature in time. For example, an expiry of 01.01.2020 against a stamp of
			// 02.01.2020 throws here, and the catch below then returns no time stamp results.
			if (null != notBefore && ats0Imprint.after(notBefore)) {
				sigNotValidBeforeAIDCreated = true;
				String dateStr1 = sdf.format(notBefore);
				String dateStr2 = sdf.format(ats0Imprint);
				
				throw new Exception(Messages.getMessage(61010012, 
					new String[] {dateStr1, dateStr2}));
			}
			
			// The same check against the signature's hash algorithm expiry.
			if (null != notAfter && ats0Imprint.after(notAfter)) {
				sigNotValidBeforeAIDCreated = true;
				String dateStr1 = sdf.format(notAfter);
				String dateStr2 = sdf.format(ats0Imprint);
				
				throw new Exception(Messages.getMessage(61010013, 
					new String[] {dateStr1, dateStr2}));
			}
		
			if (null == cc) {
				// Without a validator, nothing is checked. The result holds an array of unfilled
				// entries, is marked invalid and carries the text "Not verified".
				return new EvidenceRecordResult(
					timeStampResult, rh0Key, 
					rh1Key, rh2Key, 
					rh3AKey, matchingPath, 
					ateEntry, "Not verified", false, ats0Imprint);
			}
			
			// only the first time stamp is verified at the given date
			for (int i = 0; i < timeStamps.length; i++) {
				// Only the first time stamp is checked at skd; later ones get null.
				timeStampResult[i] = validateTimeStamp((i == 0 ? skd : null), i, 
					cc, certsCheckedLimit, verifyMsgs, normalValidation);
			}
		} catch (Exception exc) {
			Logger.logError(exc.getMessage());
			return new EvidenceRecordResult(
				(sigNotValidBeforeAIDCreated ? null : timeStampResult), 
				rh0Key, 
				rh1Key, rh2Key, 
				rh3AKey, 
				matchingPath,
				ateEntry, 
				exc.getMessage(), 
				false, null);
		}
		
		// The path description is only inserted when the remembered position is above zero, so it
		// never goes at index 0.
		if (mrhaaAddedPathNumNo > 0) {
			verifyMsgs.addAll(mrhaaAddedPathNumNo, describePath(matchingPath)); 
		}
		
		// The AND of all time stamp results. getDigester has already ensured at least one time
		// stamp, and a single invalid stamp makes the whole record invalid.
		boolean success = true;
		for (int i = 0; i < timeStampResult.length; i++) {
			success &= timeStampResult[i].isValid();
		}

		String text;
		if (success) {
			text = Messages.getMessage(90000087);
		} else {
			text = Messages.getMessage(90000088);
		}
		
		// The missing-items text from 309 is appended to the verdict, even when the verdict is a
		// success.
		text += msgPostfix;
		return new EvidenceRecordResult(
					timeStampResult,
					rh0Key, 
					rh1Key, rh2Key, 
					rh3AKey, 
					matchingPath,
					ateEntry, 
					text, success, ats0Imprint);
	}

	

	/**
	 * Returns the digest of the first hash tree root, which fixes the hash used for every leaf
	 * lookup against this record. Each failed check throws a ParseException instead of a
	 * NullPointerException or index error.
	 */
	private final Digest getDigester() throws ParseException {
		if (timeStamps.length < 1) {
			throw new ParseException(Messages.getMessage(90000080),0);
		}
		HashTreeNode hashTreeRoot = timeStamps[0].getHashTree();
		if (null == hashTreeRoot) {
			throw new ParseException(Messages.getMessage(90000081),0);
		}
		return hashTreeRoot.getHashData();
	}
	
	
	/**
	 * Describes the path from the root to the matching leaf as indented text entries.
	 */
	private final List<TypedValue> describePath(TreePath pathFromRoot) {
		// Builds one type-70 entry per node, from root to leaf. Each label is indented with 3 ×
		// depth "&nbsp;" prefixes, so the node at depth 2 gets 6. A null path gives an empty list.
		LinkedList<TypedValue> humanPath = new LinkedList<TypedValue>();
		
		if (null != pathFromRoot) {
			Object[] nodes = pathFromRoot.getPath();
			int len = (null == nodes ? 0 : nodes.length);
			for (int n = 0; n < len; n++) {
				HashTreeNode node = (HashTreeNode) nodes[n];
				String s = node.getLabel();
				for (int i = 0; i < 3*n; i++) { //indentation
					s = "&nbsp;" + s;
				}
				TypedValue tv = new TypedValue(70, s);
				
				humanPath.add(tv);
			}
		}
		return humanPath; 
	}
	
	
	/**
	 * Rebuilds the structure as version, digest algorithms, and an archive time stamp sequence
	 * with exactly one chain holding all time stamps. Tagged elements skipped by parse and any
	 * further chains are therefore not written back. It can also set the digestAlgorithms field as
	 * a side effect.
	 */
	private final AsnSequence toSequence() throws ParseException {
		final AsnSequence asn1ObjectSeq = new AsnSequence(true);
		//1. version
		asn1ObjectSeq.addElement(new Asn1Integer2(version));
		if (null == digestAlgorithms) {
			digestAlgorithms = new AsnSequence(true);
			digestAlgorithms.addElement(new AlgorithmIdentifier(new ObjectIdentifier(
					ObjectIdentifier.DEFAULT_DIGEST),
						new Asn1Null()));
		}
		//2. digestAlgorithms
		asn1ObjectSeq.addElement(digestAlgorithms);
		//3. cryptoInfos and encryptionInfo omitted
		//4. archiveTimeStampSequence
		final AsnSequence givenTATchain = new AsnSequence(true);
		AsnSequence timeStampHashTreeSeq = new AsnSequence(true);		
		asn1ObjectSeq.addElement(givenTATchain);
		givenTATchain.addElement(timeStampHashTreeSeq);
		for (int i = 0; i < timeStamps.length; i++) {
			timeStampHashTreeSeq.addElement(timeStamps[i]);
		}
		return asn1ObjectSeq;
	}

	
	@Override
	public byte[] getEncoded() {
		// getEncoded declares no checked exceptions, so a ParseException from toSequence is logged
		// and rethrown as an IllegalStateException.
		AsnSequence erTag;
		try {
			erTag = toSequence();
		} catch (ParseException exc) {
			Logger.logThrowable(exc);
			throw new IllegalStateException("ParseException in EvidenceRecord.getValueDer()" + exc.getMessage());
		}
		return erTag.getEncoded();
	}
	
	
	@Override
	public void encodeTo(OutputStream output) throws IOException {
		// Here the ParseException is wrapped in an IOException, which encodeTo does declare.
		AsnSequence erTag;
		try {
			erTag = toSequence();
		} catch (ParseException exc) {
			Logger.logThrowable(exc);
			throw new IOException("ParseException in EvidenceRecord.getEncoded()" + exc.getMessage());
		}
		erTag.encodeTo(output);
	}
	
	
	@Override
	public long getEncodedLength() {
		// The whole sequence is rebuilt on every call. A failure is reported as length 0 rather
		// than thrown.
		try {
			return (toSequence()).getEncodedLength();
		} catch (ParseException exc) {
			return 0L;
		}
	}
	
	
	@Override
	public long contentLength() {
		// Same rebuild as getEncodedLength; a failure yields 0.
		try {
			return (toSequence()).contentLength();
		} catch (ParseException exc) {
			return 0L;
		}
	}
	

	@Override
	public String format(String indent, boolean skipReceiptBytes) 
		throws ParseException {
		
		// Formats the rebuilt sequence, so the output shows what getEncoded would write rather
		// than the exact input.
		return toSequence().format(indent, skipReceiptBytes);
	}

	
	/**
	 * Returns the hash value of the first tree root. verification tries its three forms: binary
	 * sorted, original order and over hash.
	 */
	private final HashValue getRootHash() throws ParseException {
		int num = (null == timeStamps ? 0 : timeStamps.length); 
		if (num < 1) {
			throw new ParseException(
					"Evidence record contains no archive time stamps and hence no root hash tree node.", 0);
		}
		HashTreeNode rootNode = timeStamps[0].getHashTree();
		if (null == rootNode) {
			throw new ParseException(
					"Root hash in evidence record is 'null'", 0);
		}
		HashValue rootHash = rootNode.getHashes();
		if (null == rootHash) {
			throw new ParseException("Root hash's byte array in evidence record is 'null'", 0);
		}
		return rootHash;
	}
	
	
	/**
	 * Bounds failures become ParseExceptions. With 2 time stamps, index 2 gives the message "no
	 * more than 2 time stamps".
	 */
	private final TimeStampResponse2 getTimeStamp(int index) throws ParseException {
		int num = (null == timeStamps ? 0 : timeStamps.length); 
		if (num <= index) {
			throw new ParseException("Evidence record contains no " + (num > 0 ? "more than " + 
				num : "") + " time stamps.", 0);
		}
		TimeStampResponse2 ts = timeStamps[index].getImprint();
		if (null == ts) {
			throw new ParseException("First timestamp in evidence record is 'null'", 0);
		}
		return ts;
	}
	

	/**
	 * Walks the time stamps in order to find how far this record protects a signature key
	 * algorithm expiring at keyAlgExpDate. Each stamp must cover the root hash. The walk stops at
	 * the first stamp that is still sound at the verification date, is covered by its successor,
	 * or has an unexpired key. The returned stamps are those that need protection from other
	 * records, and an empty array means none do. If every stamp's key has expired, the method
	 * throws.
	 */
	private final TimeStampResponse2[] collectTimeStamps(
		CertChainValidator cc, Date skd, Date keyAlgExpDate, int certsCheckedLimit,
		Vector<String> accCerts, Vector<String> accCRLs, Vector<TypedValue> verifyMsgs, 
		boolean normalValidation) 
		throws IOException, ParseException, SecException, VerificationException {
		
		if (null == keyAlgExpDate) {
			throw new IOException("No algorithm expiration date provided.");
		}
		// A null skd means the current time.
		Date vfdt = (null == skd ? new Date() : skd);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		int num = (null == timeStamps ? 0 : timeStamps.length);
		if (num < 1) {
			throw new ParseException("Evidence record contains no time stamps.",0);
		}
		Vector<TimeStampResponse2> verifiableStamps = new Vector<TimeStampResponse2>();
		HashValue rootHv = getRootHash();
		// Starts at the signature's key algorithm expiry. After each stamp whose own key has
		// expired, it moves to that stamp's signing time, which the next stamp must not be later
		// than.
		Date nextStampDate = keyAlgExpDate;
		for (int i = 0; i < num; i++) {
			TimeStampResponse2 ts = getTimeStamp(i);
			Date currKeyAlgExpDate = ts.getSigningTime();
			if (currKeyAlgExpDate.after(nextStampDate)) {
				throw new ParseException("Key algorithm cannot be validated by time stamp " + i + 
				" in evidence record as the relevant expiration date " + 
				sdf.format(nextStampDate) + " predates its signing time " + 
				sdf.format(currKeyAlgExpDate) + ".", 0);
			}
			Logger.logFine("Checking time stamp [" + i + "] issued " + sdf.format(currKeyAlgExpDate));
			
			boolean stamped = true;
			Vector<String> accX509Certs = new Vector<String>();
			Vector<String> accTstCrls = new Vector<String>();
			Vector<Certificate2> accTsaCerts = new Vector<Certificate2>();
			Vector<TypedValue> accMessages = new Vector<TypedValue>();
			// The root hash is tried in three forms: binary sorted, original order, then over
			// hash. Each attempt collects into fresh vectors, so only the certificates, CRLs and
			// messages of the successful attempt reach the caller's accumulators.
			boolean validated = ts.verify(null, rootHv.getBinarySortedHash(), currKeyAlgExpDate,
				cc, accX509Certs, accTstCrls, accTsaCerts, accMessages, certsCheckedLimit,
				normalValidation, stamped);
			boolean rhTstValidated = false;
			boolean rhOverhValidated = false;
				
			if (!validated) {
				// retry with the alternative root hash values
				Vector<String> accX509Certs2 = new Vector<String>();
				Vector<String> accTstCrls2 = new Vector<String>();
				Vector<Certificate2> accTsaCerts2 = new Vector<Certificate2>();
				Vector<TypedValue> accMessages2 = new Vector<TypedValue>();
				rhTstValidated = ts.verify(null, rootHv.getOriginalOrderHash(), currKeyAlgExpDate,
					cc, accX509Certs2, accTstCrls2, accTsaCerts2, accMessages2, certsCheckedLimit,
					normalValidation, stamped);
				if (rhTstValidated) {
					accCerts.addAll(accX509Certs2);
					accCRLs.addAll(accTstCrls2);
					verifyMsgs.addAll(accMessages2);
				} else {
					Vector<String> accX509Certs3 = new Vector<String>();
					Vector<String> accTstCrls3 = new Vector<String>();
					Vector<Certificate2> accTsaCerts3 = new Vector<Certificate2>();
					Vector<TypedValue> accMessages3 = new Vector<TypedValue>();
					rhOverhValidated = ts.verify(null, rootHv.getOverHash(), currKeyAlgExpDate,
						cc, accX509Certs3, accTstCrls3, accTsaCerts3, accMessages3, certsCheckedLimit,
						normalValidation, stamped);
									
					if (rhOverhValidated) {
						accCerts.addAll(accX509Certs3);
						accCRLs.addAll(accTstCrls3);
						verifyMsgs.addAll(accMessages3);
					}
				}
			}
			// Also reached when all three attempts fail, so the first attempt's details are merged
			// just before the exception below.
			if (!rhTstValidated && !rhOverhValidated) {
				accCerts.addAll(accX509Certs);
				accCRLs.addAll(accTstCrls);
				verifyMsgs.addAll(accMessages);
			}
				
			if (!validated && !rhOverhValidated && !rhTstValidated) {
				throw new ParseException("Key algorithm cannot be validated by time stamp [" + 
					i + "] in evidence record.", 0);
			}

			// If this stamp's signer key algorithm expired before the verification date, a
			// type-6029 message is added and the VerificationException is caught at 669. The stamp
			// is then kept as needing protection and the walk continues to the next stamp.
			CrlEntry stampEnd = ts.getSignerId();
			try {
				Date notAfter = stampEnd.getKeyAlgorithmExpiry();
				if (notAfter.before(vfdt)) {
					DateFormat df = SimpleDateFormat.getDateTimeInstance();
					String excText = Messages.getMessage(90000070,
						new String[] {Messages.getMessage(90000073), df.format(stampEnd.getKeyAlgorithmExpiry())});
						
					if (null != verifyMsgs) {
						verifyMsgs.add(new TypedValue(6029, excText));
					}
					throw new VerificationException(excText);
				}
				// If both the digest and hash algorithms of this stamp are still valid at the
				// verification date, the stamps collected so far are returned, without this one.
				Digest dg = DigestFactory.getDigest(ts.getDigestAlgorithm().getAlgorithm());
				Digest hashAlgDig = DigestFactory.getDigest(ts.getHashAlgorithm().getAlgorithm());
				if (dg.getExpirationDate().after(vfdt) && hashAlgDig.getExpirationDate().after(vfdt)) {
					verifyMsgs.add(new TypedValue(71,
						Messages.getMessage(61010001, sdf.format(vfdt))));
					return verifiableStamps.toArray(new TimeStampResponse2[0]); 
				}
				// check whether the successor time stamp covers this one
				if (i < num - 1) {
					Vector<TypedValue> verifyWarnings = new Vector<TypedValue>();
					TimeStampResponse2 nextTs = getTimeStamp(i + 1);
					Logger.logFine("Check if time stamp [" + i + "] issued " + 
						sdf.format(nextTs.getSigningTime()) + " can validate its successor");
					
					Vector<Certificate2> accTsaCerts2 = new Vector<Certificate2>();
					if (nextTs.verify(ts.getEncoded(), null, vfdt, cc, 
						accCerts, accCRLs, 
						accTsaCerts2, verifyWarnings, 
						certsCheckedLimit,
						normalValidation, stamped)) {
						verifyMsgs.add(new TypedValue(71, 
							Messages.getMessage(61010002,
								sdf.format(vfdt))));
						int numWarnings = verifyWarnings.size();
						for (int w = 0; w < numWarnings; w++) {
							verifyMsgs.add(verifyWarnings.get(w));
						}
						return verifiableStamps.toArray(new TimeStampResponse2[0]);
					}
				}
				// Otherwise this stamp ends the walk and is the last entry that other records must
				// protect.
				verifiableStamps.add(ts);
				return verifiableStamps.toArray(new TimeStampResponse2[0]);
			} catch (VerificationException e) {
				verifiableStamps.add(ts);
				nextStampDate = currKeyAlgExpDate;
			}
		}
		// Reached only when every stamp's key algorithm had expired.
		throw new ParseException("Key algorithm cannot be validated by time stamp(s) " +
					"in evidence record.", 0);
	}
		

	/**
	 * Checks that the first time stamp covers one of the three root hash forms at the verification
	 * date. Accumulator merging follows the same rules as collectTimeStamps. Returns true if any
	 * form verified.
	 */
	private final boolean checkKeyAlgorithm(CertChainValidator cc, Date skd, 
			Date keyAlgExpDate,
			Vector<String> accCerts, Vector<String> accCRLs, Vector<TypedValue> messages, 
			int certsCheckedLimit, boolean normalValidation) 
			throws IOException, ParseException, VerificationException {
		
		if (null == keyAlgExpDate) {
			throw new IOException("No algorithm expiration date provided.");
		}
		Date vfdt = (null == skd ? new Date() : skd);
		
		int num = (null == timeStamps ? 0 : timeStamps.length); 
		if (num < 1) {
			throw new ParseException("Evidence record contains no time stamps.", 0);
		}
		TimeStampResponse2 ts = getTimeStamp(0);
		HashValue rootHv = getRootHash();

		boolean stamped = true;
		Vector<String> accX509Certs = new Vector<String>();
		Vector<String> accTstCrls = new Vector<String>();
		Vector<Certificate2> accTsaCerts = new Vector<Certificate2>();
		Vector<TypedValue> accMessages = new Vector<TypedValue>();
		boolean tstValidatedByRh = ts.verify(null, rootHv.getBinarySortedHash(), vfdt,
			cc, accX509Certs, accTstCrls, accTsaCerts, accMessages, certsCheckedLimit,
			normalValidation, stamped);
		boolean rhTstValidated = false;
		boolean rhOverhValidated = false;

		if (!tstValidatedByRh) {
			// retry with the alternative root hash values
			Vector<String> accX509Certs2 = new Vector<String>();
			Vector<String> accTstCrls2 = new Vector<String>();
			Vector<Certificate2> accTsaCerts2 = new Vector<Certificate2>();
			Vector<TypedValue> accMessages2 = new Vector<TypedValue>();
			rhTstValidated = ts.verify(null, rootHv.getOriginalOrderHash(), vfdt,
				cc, accX509Certs2, accTstCrls2, accTsaCerts2, accMessages2, certsCheckedLimit,
				normalValidation, stamped);
			if (rhTstValidated) {
				accCerts.addAll(accX509Certs2);
				accCRLs.addAll(accTstCrls2);
				messages.addAll(accMessages2);
			} else {
				Vector<String> accX509Certs3 = new Vector<String>();
				Vector<String> accTstCrls3 = new Vector<String>();
				Vector<Certificate2> accTsaCerts3 = new Vector<Certificate2>();
				Vector<TypedValue> accMessages3 = new Vector<TypedValue>();
				rhOverhValidated = ts.verify(null, rootHv.getOverHash(), vfdt,
					cc, accX509Certs3, accTstCrls3, accTsaCerts3, accMessages3, certsCheckedLimit,
					normalValidation, stamped);
									
				if (rhOverhValidated) {
					accCerts.addAll(accX509Certs3);
					accCRLs.addAll(accTstCrls3);
					messages.addAll(accMessages3);
				}
			}
		} 
		if (!rhTstValidated && !rhOverhValidated) {
			accCerts.addAll(accX509Certs);
			accCRLs.addAll(accTstCrls);
			messages.addAll(accMessages);
		}

		return rhTstValidated || tstValidatedByRh || rhOverhValidated;
	}
	
	
	/**
	 * Checks whether any of the given evidence records protects the signature's key
	 * and hash algorithms at the verification date.
	 * 
	 * @param ersResults collection that receives the verification results of those
	 *   evidence records that verified the signature.
	 * @return <I>true</I> if both algorithms are valid or protected.
	 */
	private static boolean verifyWithRecords(
		CertChainValidator cc, 
		Date skd, Date keyAlgExpirationDate, Date sigHashAlgExpirationDate,
		byte[] sig, Date signingTime, 
		EvidenceRecord[] findRecords, boolean[] findRecordsResult, int certsCheckedLimit,
		Vector<TypedValue> verifyMsgs, Vector<EvidenceRecordResult> ersResults, 
		boolean normalValidation) {
		
		// Two phases, key algorithm then hash algorithm. A phase is skipped with a confirming
		// message when its expiry lies after the verification date. The method returns false as
		// soon as a phase finds no record.
		Date vfdt = (null == skd ? new Date() : skd);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		int hits = (null == findRecords ? 0 : findRecords.length);
			
		Logger.logFine("Check if any of the evidence records " +
			"verifies the signature's key algorithm at " + vfdt);
		// Empty marker entry of type 2010 that opens the key algorithm phase; 2009 opens the hash
		// phase at 901.
		verifyMsgs.add(new TypedValue(2010, ""));
		
		// "Not after" includes an expiry exactly at the verification date.
		if (!keyAlgExpirationDate.after(vfdt)) {
			int a;
			boolean done = false;
			
			for (a = 0; a < hits; a++) {
				Logger.logFine("Evidence record [" + a + "] " +
						(findRecordsResult[a] ? "references" : "does not reference") + " signature hash");
				
				if (findRecordsResult[a]) {
					Vector<String> accCerts = new Vector<String>();
					Vector<String> accCRLs = new Vector<String>();
					Vector<TypedValue> verifyMsgs2 = new Vector<TypedValue>();
					EvidenceRecordResult loopERSResult = null;
					try {
						// The signature is hashed with this record's digest, and the hash is used
						// as the leaf value in the verifyAt calls below.
						final Digest digester = findRecords[a].getDigester();
						digester.update(sig);
						byte[] dataSetRH = digester.digest();
						
						TimeStampResponse2[] tsps = 
							findRecords[a].collectTimeStamps(cc, vfdt, keyAlgExpirationDate, certsCheckedLimit,
							accCerts, accCRLs, verifyMsgs2, normalValidation);
						int w = (null == tsps ? 0 : tsps.length);
						// No stamp of this record needs outside protection, so the record alone
						// protects the key algorithm. Its result replaces the entry at index a,
						// which verifyAll has already filled. The loop does not break here, so
						// later records are still examined.
						if (w == 0) {	 
							String prot = Messages.getMessage(61010007,
								new String[] {"[" + a + "]", sdf.format(sigHashAlgExpirationDate)}) +
								Messages.getMessage(61010016) +
								Messages.getMessage(61010017);
							Logger.logFine(prot);
							verifyMsgs.add(new TypedValue(71, prot));
							loopERSResult = findRecords[a].
								verifyAt(keyAlgExpirationDate,
									null, -1,
									dataSetRH, null, null, null,
									cc, certsCheckedLimit, verifyMsgs);
							loopERSResult.setMessage(prot);
							if (ersResults.size() > a) {
								ersResults.set(a, loopERSResult);
							} else {
								ersResults.add(loopERSResult);
							}
							done = true;
						} else {
							Vector<TypedValue> verifyMsgs3 = new Vector<TypedValue>();
							Vector<EvidenceRecordResult> otherERSs = new Vector<EvidenceRecordResult>();
							Vector<Integer> otherERSsAIDNums = new Vector<Integer>();
							Logger.logFine(w + " time stamp" +
								(w == 1 ? "" : "s") +
								" from evidence record [" + a +
								"] need" +
								(w == 1 ? "s" : "") +
								" to be be validated."
								);
							// Every stamp returned by collectTimeStamps must be protected by some
							// other record; otherERSs and otherERSsAIDNums receive those records'
							// results and indices.
							done = 
								canValidateTimeStamps(
								tsps, a, 
								findRecords,
								findRecordsResult,
								cc, signingTime, certsCheckedLimit, 
								verifyMsgs3,
								otherERSs, otherERSsAIDNums);
							if (done) {
								try {
									String prot = Messages.getMessage(61010008,
										new String[] {"" + w, "[" + a + "]", sdf.format(keyAlgExpirationDate)}) +
										Messages.getMessage(61010020) +
										Messages.getMessage(61010021);
									Logger.logFine(prot);
									verifyMsgs.add(new TypedValue(71,prot));
									loopERSResult = findRecords[a].
										verifyAt(keyAlgExpirationDate, null, -1,
										dataSetRH, null, null, null,
										cc, certsCheckedLimit, verifyMsgs);
									loopERSResult.setMessage(prot);
									if (ersResults.size() > a) {
										ersResults.set(a, loopERSResult);
									} else {
										ersResults.add(loopERSResult);
									}
									
									// store the results of the records that protect the time stamps
									int x, y = otherERSsAIDNums.size();
									for (x = 0; x < y; x++) {
										int ix = otherERSsAIDNums.get(x).intValue();
										if (ersResults.size() > ix) {
											ersResults.set(ix,
												otherERSs.get(x));
										} else {
											ersResults.add(otherERSs.get(x));
										}
									}
									verifyMsgs.addAll(verifyMsgs3);
									// The first fully protected record ends the search, and so
									// does a failure to build its result.
									break;
								} catch (ParseException pexc) {
									Logger.logError(
										"Could not create EvidenceRecordResult: " +
										pexc.getMessage());
									break;
								}
							}
							// Only reached when canValidateTimeStamps returned false, because both
							// paths above break.
							Logger.logFine(w + " time stamps in evidence record [" +
								a + "] cannot " +
								"validate key algorithm with expiration date " +
								sdf.format(keyAlgExpirationDate)
								);
						}
					} catch (Exception any) {
						// Any failure, including collectTimeStamps rejecting the chain, only skips
						// this record.
						Logger.logFine("Evidence record [" + a +
							"] CANNOT validate key alg: " +
							any.getMessage()
							);
					}
				} else {
					Logger.logFine("Evidence record [" + a +
						"] does not reference given signature.");
				}
			}
			// No record protected the key algorithm, so the method fails before the hash algorithm
			// phase.
			if (!done) {
				verifyMsgs.add(new TypedValue(6028, ""));
				verifyMsgs.add(new TypedValue(71,
					Messages.getMessage(61010009)
					));
				return false;
			}
		} else {
			verifyMsgs.add(new TypedValue(71,
				Messages.getMessage(61010006,
					sdf.format(vfdt))));
			Logger.logFine("Signature's key algorithm is valid at " + vfdt);
		}
		
		verifyMsgs.add(new TypedValue(2009, ""));

	    // The first record whose first time stamp verifies against its root hash protects the hash
	    // algorithm. Its result is recomputed at the verification date and stored at index a, and
	    // the search stops.
	    if (!sigHashAlgExpirationDate.after(vfdt)) {
			int a;
			Vector<String> accCerts;
			Vector<String> accCRLs;
			Vector<TypedValue> verifyMsgs2;
			boolean done = false;
			
			for (a = 0; a < hits; a++) {
				if (findRecordsResult[a]) {
					accCerts = new Vector<String>();
					accCRLs = new Vector<String>();
					verifyMsgs2 = new Vector<TypedValue>();
					try {
						if (findRecords[a].checkKeyAlgorithm(cc, vfdt,
							sigHashAlgExpirationDate, accCerts, accCRLs, verifyMsgs2,
							certsCheckedLimit, normalValidation)) {
							String renewed = Messages.getMessage(61010004,
								new String[] {"[" + a + "]", sdf.format(sigHashAlgExpirationDate)});
							Logger.logFine(renewed);
							verifyMsgs.add(new TypedValue(71, renewed));
							done = true;
							try {
								final Digest digester = findRecords[a].getDigester();
								digester.update(sig);
								byte[] dataSetRH = digester.digest();
								EvidenceRecordResult loopERSResult = findRecords[a].
									verifyAt(vfdt,
										null, -1,
										dataSetRH,
										null, null, null,
										cc, certsCheckedLimit, verifyMsgs);
								loopERSResult.setMessage(
									Messages.getMessage(61010019));
								if (ersResults.size() > a) {
									ersResults.set(a, loopERSResult);
								} else {
									ersResults.add(loopERSResult);
								}
								break;
							} catch (ParseException pexc) {
								Logger.logError("Could not create EvidenceRecordResult: " +
									pexc.getMessage());
								break;
							}
						}
					} catch (Exception erveh) {
						Logger.logFine(
							"Evidence record [" + a + "] CANNOT validate hash alg: " +
							erveh.getMessage());
					}
				}
			}
			if (!done) {
				String notvfd = Messages.getMessage(61010005);
				Logger.logFine(notvfd);
				verifyMsgs.add(new TypedValue(6028, ""));
				verifyMsgs.add(new TypedValue(70, notvfd));
				return false;

			}
			return true;
		} else {
			String valid = Messages.getMessage(61010003, sdf.format(vfdt)); 
			Logger.logFine(valid);
			verifyMsgs.add(new TypedValue(71, valid));
		}
		return true;
	}
	

	/**
	 * Checks whether every given time stamp of evidence record <I>N</I> is protected
	 * by another of the given evidence records.
	 * 
	 * @param tsps time stamps of evidence record <I>N</I> to be validated.
	 * @param N index of the evidence record the time stamps belong to.
	 * @param findRecords all evidence records known.
	 * @param ersResults receives the verification results for protected time stamps.
	 * @param accIndexNums receives the indices belonging to the entries of <I>ersResults</I>.
	 * @return <I>true</I> if all time stamps could be validated.
	 */
	private static boolean canValidateTimeStamps(
		TimeStampResponse2[] tsps, int N, 
		EvidenceRecord[] findRecords, boolean[] findRecordsResult, 
		CertChainValidator cc, Date signingTime, int certsCheckedLimit, Vector<TypedValue> verifyMsgs,
		Vector<EvidenceRecordResult> ersResults, Vector<Integer> accIndexNums) {
		
		// For each stamp, every record other than N is tried as a protector. Its digest is applied
		// to the stamp's encoding and the result is used as the leaf in that record's verify call.
		// A stamp no record protects makes the whole method return false at once.
		int tspLen = (null == tsps ? 0 : tsps.length);
		int recLen = (null == findRecords ? 0 : findRecords.length);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		for (int i = 0; i < tspLen; i++) {
			Logger.logFine(
				"Check if time stamp issued " +
				(null == tsps[i] ? "'null'" : sdf.format(tsps[i].getSigningTime())) +
				" can be validated by any of the " + recLen + " evidence records.");
				
			verifyMsgs.add(new TypedValue(2011, ""));
			boolean done = false;
			try {
				// Called only for its exceptions: if record N has no time stamp or hash tree, the
				// stamp counts as unprotected.
				findRecords[N].getDigester();    // record N's hash algorithm must be known

				Vector<TypedValue> accMessages = new Vector<TypedValue>();
				for (int j = 0; j < recLen; j++) {
					if (j == N) {
						continue;
					}
					
					try {
						Digest recordDigester = findRecords[j].getDigester();
						recordDigester.update(tsps[i].getEncoded());
						byte[] tstDataSetRH = recordDigester.digest();
						// The verify run writes its messages into accMessages, which is discarded.
						// It throws when the leaf is absent and cc is given; with a null cc it
						// returns an invalid result, which the next line turns into an exception.
						EvidenceRecordResult tsResult = findRecords[j].verify(null, -1, tstDataSetRH, 
							null, null, null,
							cc, certsCheckedLimit, accMessages);
						if (!tsResult.isValid()) {
							throw new ParseException("Time stamps of evidence record [" + j + "] are not valid.", 0);
						}

						verifyMsgs.add(new TypedValue(71,
							Messages.getMessage(61010010, 
								new String[] {"[" + j + "]", "[" + i + "]", "[" + N + "]"} )));
						done = true;
						try {
							// A second run, now writing to verifyMsgs, produces the result stored
							// for record j together with its index.
							EvidenceRecordResult ers = findRecords[j].verifyAt(new Date(),
								null, -1, tstDataSetRH, null, null,
								null, cc, certsCheckedLimit, verifyMsgs);
							ers.setMessage(
								Messages.getMessage(61010018, "" + j));
							ersResults.add(ers);
							accIndexNums.add(new Integer(j));
							break;
						} catch (ParseException pexc) {
							Logger.logError(
								"Could not create EvidenceRecordVerifyResult: " +
								pexc.getMessage());
							break;
						}
					} catch (ParseException validex) {
						Logger.logFine("Evidence record [" + j + "] cannot validate time stamp [" +
							i + "]: " + validex.getMessage());
					}
				}
			} catch (ParseException e) {
				Logger.logError("Cannot obtain hash algorithm used in evidence record [" +
					N + "]: " + e.getMessage());
			}
			if (!done) {
				verifyMsgs.add(new TypedValue(6028, ""));
				verifyMsgs.add(new TypedValue(71,
					Messages.getMessage(
						61010011,
						"" + (i + 1))));
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Verifies the given signature or hash values against all given evidence records.
	 * 
	 * @return the verification results of all evidence records, or <I>null</I> if the
	 *   evidence records cannot protect the signature's algorithms.
	 * @throws ParseException thrown if the signature cannot be parsed.
	 * @throws IOException thrown if none of the evidence records references the signature.
	 */
	public static EvidenceRecordResult[] verifyAll(
		EvidenceRecord[] findRecords,
		byte[] sig, int sigIndex, byte[] sigNOverHash,
		byte[] dataSetRH,
		byte[] dataSetOH,
		byte[] sigOH,
		CertChainValidator cc, int certsCheckedLimit,
		Vector<TypedValue> verifyMsgs) throws ParseException, IOException {
		
		// Results are stored per record index, including records that do not match, so
		// verifyWithRecords can replace entries by index.
		Vector<EvidenceRecordResult> ersResults = new Vector<EvidenceRecordResult>();
		Date vfdt = new Date();

		Date signingTime = null, keyAlgExpirationDate = null,
				sigHashAlgExpirationDate = null;
		Date sigReference;
		
		// The signing time and both algorithm expiry dates come from the signature's first CRL
		// entry. sigReference is the earlier of the two expiry dates: a key expiry in 2025 and a
		// hash expiry in 2022 give 2022. Without a signature, the current time is used.
		if (null != sig) {
			try {
				SignatureData sec = SignedDataParser.parse(sig, null, false);
				signingTime = sec.getSigningTime(0);
				CrlEntry child = sec.getCrl(0);
				keyAlgExpirationDate = child.getKeyAlgorithmExpiry();
				sigHashAlgExpirationDate = child.getHashAlgorithmExpiry();
				sigReference = keyAlgExpirationDate.after(sigHashAlgExpirationDate) ?
					sigHashAlgExpirationDate : keyAlgExpirationDate;
			} catch (Exception any) {
				throw new ParseException("Could not parse signature: " + any.getMessage(), 0);
			}
		} else {
			sigReference = new Date();
		}
		
		int hits = (null == findRecords ? 0 : findRecords.length);
		final boolean[] findRecordsResult = new boolean[hits];
		boolean erSequenceReferencesSig = false;

		// Probing pass: a record matches when verifyAt at sigReference does not throw, i.e. its
		// first hash tree contains the data. Messages from this pass are discarded.
		for (int a = 0; a < hits; a++) {
			if (null != sigReference) {
				try {
					Vector<TypedValue> dummyMessages = new Vector<TypedValue>();
					findRecords[a].verifyAt(sigReference, sig, sigIndex, sigNOverHash, dataSetRH, dataSetOH, sigOH,
						cc, certsCheckedLimit, dummyMessages);
					erSequenceReferencesSig = true;
					findRecordsResult[a] = true;
					Logger.logFine("Evidence record [" + a + "] matches given signature.");
				} catch (ParseException pexc) {
					findRecordsResult[a] = false;
					Logger.logFine("Evidence record [" + a +
						"] cannot be used to validate given signature: " +
						pexc.getMessage());
				}
			}
		}
		// Without a single matching record, verification stops with an IOException.
		if (!erSequenceReferencesSig) {
			throw new IOException("Signature hash is not referenced " +
				"by any of the evidence records given.");
		}
		boolean erSuccess = false;
		Vector<TypedValue> verifyMsgs4 = new Vector<TypedValue>();
		// Each matching record is verified at the current time, with messages gathered in
		// verifyMsgs4. A non-matching record gets a placeholder result marked valid with empty
		// text. A matching record that throws gets an invalid result carrying the exception
		// message.
		for (int a = 0; a < hits; a++) {
			if (findRecordsResult[a]) { 
				try {
					Logger.logFine("Check if EvidenceRecord[" + a +
					  "] suffices to verify signature.");
					
					verifyMsgs4.add(new TypedValue(2008,
						Messages.getMessage(61010014, "" + a)));
					
					EvidenceRecordResult ersResult = 
						findRecords[a].verifyAt(vfdt, sig, sigIndex, sigNOverHash, dataSetRH, dataSetOH, sigOH,
						cc, certsCheckedLimit, verifyMsgs4);
					ersResults.add(ersResult);
					if (ersResult.isValid()) {
						erSuccess = true;
						Logger.logFine("EvidenceRecord[" + a +
							"] suffices to verify signature.");
					}
				} catch (ParseException pexc) {
					ersResults.add(new EvidenceRecordResult(null, null, null, null, null,
					null, null, pexc.getMessage(), false, null));
				}
			} else {
				ersResults.add(new EvidenceRecordResult(null, null, null, null, null,
				null, null, "", true, null));
			}
		}
		// The fallback runs only when a signature was given and no record verified on its own. In
		// this path verifyMsgs4 is not copied, and null is returned if the algorithms cannot be
		// shown to be protected.
		if (!erSuccess && null != sig) {
			if (verifyWithRecords(
				cc, vfdt, keyAlgExpirationDate, sigHashAlgExpirationDate,
				sig, signingTime,
				findRecords, findRecordsResult, certsCheckedLimit,
				verifyMsgs, ersResults,
				null == sig && null == sigNOverHash)) {
				return ersResults.toArray(new EvidenceRecordResult[0]);
			}
			return null;
		}
		
		if (!erSuccess) {
			Logger.logFine("Only a signature hash has been supplied, " +
				   "and no evidence record from Keystane's data base matches its overhash.");
		}
		// When a record succeeded, or no signature was given, the second pass's messages are
		// appended to the caller's vector.
		int z, zz = verifyMsgs4.size();
		for (z = 0; z < zz; z++) {
			verifyMsgs.add(verifyMsgs4.get(z));
		}
		return ersResults.toArray(new EvidenceRecordResult[0]);
	}
	
}
