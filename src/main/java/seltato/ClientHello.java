/*
 * Models a TLS ClientHello handshake message in both directions. The byte-array constructor parses
 * a received body, starting at the version field, into fields. writeTo serializes the values given
 * to the other constructor as a type byte, a 3-byte length and the body. Parsing walks the fixed
 * prefix (version, 32-byte random, session id, cipher suites, compression methods) and then each
 * extension as type, length and data. From those extensions it records feature flags, key shares,
 * the server name, ALPN names and TLS 1.3 pre-shared-key offers with their binders. The getters
 * expose the parsed or given values, and getPskOffset reports where the binder list starts.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class ClientHello extends HandshakeMessage {

	/**
	 * Stores the given arrays and params by reference, and versionMinor becomes version, which
	 * writeTo emits as the second version byte after 0x03. Any of the key arguments may be null,
	 * and writeTo then leaves out that key_share entry.
	 */
	public ClientHello(final int versionMinor, final boolean supportsTls13, final byte[] rnd, final byte[] sessionId, final int[] ciphers, final EcDomainParams p256Params, final EcDomainParams p384Params, final byte[] x25519Key, final byte[] x448Key, final String serverName) {
		this.version = versionMinor; this.supportsTls13 = supportsTls13; random = rnd; this.sessionId = sessionId; cipherSuites = ciphers; this.p256Params = p256Params; this.p384Params = p384Params; this.x25519Key = x25519Key;  this.x448Key = x448Key; this.serverName = serverName;
	}
	/**Constructs a client hello message from a received byte buffer.*/
	public ClientHello(final byte[] message) throws TlsException {
		// Expects the body without handshake type and length: version at offset 0, random at
		// 2..33, session id length at 34. Every length field is used as read, and a read past the
		// end raises IndexOutOfBoundsException, which the catch at the bottom rethrows as
		// TlsException.
		try {
		version = decodeUint16(message);
		random = new byte[32];
		System.arraycopy(message, 2, random, 0, 32);
		// A zero length leaves sessionId null rather than an empty array, so getSessionId returns
		// null for an empty id.
		final int sessionLen = message[34] & 0xff;
		if (0 != sessionLen) {
			sessionId = new byte[sessionLen];
			System.arraycopy(message, 35, sessionId, 0, sessionLen);
		}
		// All following offsets shift by sessionLen; with an empty id the cipher list length sits
		// at offsets 35 and 36.
		final int cipherSuiteLen = ((message[35 + sessionLen] & 0xff) << 8) | (message[36 + sessionLen] & 0xff);
		final int compMethodPos = 37 + sessionLen +  cipherSuiteLen;
		// Each suite is two bytes big-endian; an odd length drops the last byte from the list,
		// while compMethodPos still uses the full length.
		final int noCiphers = cipherSuiteLen / 2;
		cipherSuites = new int[noCiphers];
		for (int i=0; i<noCiphers; i++) cipherSuites[i] = ((message[37 + sessionLen + (i << 1)] & 0xff) << 8) | (message[38  + sessionLen + (i << 1)] & 0xff);
		final int compMethodLen = message[compMethodPos] & 0xff;
		// pos now points just past the compression methods; e.g. sessionLen 0, cipherSuiteLen 8
		// and one method give compMethodPos 45 and pos 47.
		int pos = compMethodPos + compMethodLen + 1;
		// Extensions are optional: a hello ending right after the compression methods skips the
		// loop and leaves every flag false.
		if (message.length > pos) {
			int extensionsLen = ((message[pos] & 0xff) << 8) | (message[pos + 1] & 0xff);
			pos += 2;
			// Each pass consumes one extension of 4 header bytes plus len data bytes, with its
			// data read from pos + 4 onwards.
			while (extensionsLen > 0) {
				// pskOffset is set only by the pre_shared_key case, so reaching another pass after
				// it means that extension was not the last one.
				if (this.pskOffset > 0) {
					throw new TlsException("Received a TLS 1.3 client hello having another extension after pre_shared_key. Hello="+Hex.toHexString(message));
				}
				int type = ((message[pos] & 0xff) << 8) | (message[pos + 1] & 0xff);
				final int len = ((message[pos + 2] & 0xff) << 8) | (message[pos + 3] & 0xff);
				switch (type) {
				case 0x00:
					// server_names
					if (len > 5) {
						int snLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
						// Each entry takes 3 + hostNameLen bytes of the list; e.g. a single name
						// "ab" gives snLen 5 and one pass.
						for (int l=0; l<snLen; ) {
							final byte nameType = message[pos + 6 + l];
							switch (nameType) {
							case 0:
								final int hostNameLen = ((message[pos + 7 + l] & 0xff) << 8) | (message[pos + 8 + l] & 0xff);
								final byte[] nameArr = new byte[hostNameLen]; System.arraycopy(message, pos + 9 + l, nameArr, 0, hostNameLen);
								try {
									final String name = new String(nameArr, "UTF-8");
									// Only the first host name is kept; later ones are logged and
									// dropped.
									if (null != serverName) Logger.logWarning("TLS client hello contains more than one DNS name. Ignoring "+name);
									else serverName = name;
								} catch (final Exception x) {
									throw new TlsException(x.toString());
								}
								l += 3 + hostNameLen;
								break;
							// Only host_name (type 0) is understood, and any other type aborts the
							// parse rather than being skipped.
							default: throw new TlsException("Unknown name type "+nameType+". Hello="+Hex.toHexString(message));
							}
						}
					}
					break;
				  case 0x05:
					Logger.logFine("TLS client requests an OCSP response for the server's cerificate. Ignored.");
					break;
				  case 0x0a:
					{
					//supported elliptic curves
					final int ecLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
					// Only groups 29 and 30 set flags here; the NIST curve ids 23 and 24 and all
					// others pass without effect.
					for (int l=0; l<ecLen;) {
						final int namedCurve = ((message[pos + 6 + l] & 0xff) << 8) | (message[pos + 7 + l] & 0xff); l += 2;
						if (namedCurve == 29) this.x25519Supported = true;
						else if (namedCurve == 30) this.x448Supported = true;
					}
					break;
					}
				  case 0x17:
					// extended master secret
					this.extendedMasterSecret = true;
					break;
				  case 0x18:
					// token binding
					tokenBindingSupported = true;
					break;
				  case 0x0d:
					{
					//signature algorithms
					final int sigLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
					for (int l=0; l<sigLen;) {
						final int sigAlg = ((message[pos + 6 + l] & 0xff) << 8) | (message[pos + 7 + l] & 0xff); l += 2;
						// 0x203 sets ecdsaSha1Supported; the ranges 0x804..0x806 and 0x809..0x80b
						// are the RSA-PSS codes also listed in encodeSignatureAlgorithms.
						if (sigAlg == 0x203) this.ecdsaSha1Supported = true;
						if ((sigAlg >= 0x804 && sigAlg <= 0x806) || (sigAlg >= 0x809 && sigAlg <= 0x80b)) this.rsaPssSupported = true;
					}
					break;
					}
				  case 0x10:
					//application level protocol negotiation like "h2"
					if (len > 2) {
						// Names are kept as raw bytes in client order, and the UTF-8 conversion
						// below only logs on failure and never rejects the hello.
						final ArrayList<byte[]> protocols = new ArrayList<byte[]>();
						final int nameLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
						int l=0; while (l<nameLen) {
							final int protLen = message[pos + 6 + l] & 0xff;
							final byte[] name = new byte[protLen]; System.arraycopy(message, pos + 7 + l, name, 0, protLen); l += 1 + protLen;
							protocols.add(name);
							try { new String(name, "UTF-8"); }
							catch (final Exception x) { Logger.logWarning("Could not interprete the indicated application level protocol name "+Hex.toHexString(name)+" in the received client hello as UTF-8: "+x.getMessage()); }
						}
						alpnProtocols = protocols.toArray(new byte[protocols.size()][]);
					}
					break;
				  case 0x1c:
					{
					//record size limit
					final int rsl = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
					break;
					}
				  case 0x29:
					{
					//pre shared keys (TLS 1.3)
					final int offeredLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff); int l=0;
					final ArrayList<byte[]> offeredTickets = new ArrayList<byte[]>();
					while (l<offeredLen) {
						final int ticketLen = ((message[pos + 6 + l] & 0xff) << 8) | (message[pos + 7 + l] & 0xff);
						final byte[] ticket = new byte[ticketLen]; System.arraycopy(message, pos + 8 + l, ticket, 0, ticketLen); l += 2 + ticketLen;
						// ticket age, not used
						final long valDiff = ((message[pos + 6 + l] & 0xffL) << 24) | ((message[pos + 7 + l] & 0xffL) << 16) | ((message[pos + 8 + l] & 0xffL) << 8) | (message[pos + 9 + l] & 0xffL);
						l += 4;
						offeredTickets.add(ticket);
					}
					// pos + 4 is the data start and 2 more skips the identities length, so
					// pskOffset lands on the 2-byte binders length field.
					this.pskOffset = 6 + pos + offeredLen;
					final int offeredIdsLen = ((message[pskOffset] & 0xff) << 8) | (message[pskOffset + 1] & 0xff); l=0;
					final ArrayList<byte[]> binders = new ArrayList<byte[]>();
					// Binders use 1-byte lengths, unlike the 2-byte ticket lengths.
					while (l<offeredIdsLen) {
						final int valLen = message[pskOffset + 2 + l] & 0xff;
						final byte[] val = new byte[valLen]; System.arraycopy(message, pskOffset + 3 + l, val, 0, valLen); l += 1 + valLen;
						binders.add(val);
					}
					// Tickets and binders are paired by position, so their counts must match
					// before any PskOffer is created.
					if (binders.size() != offeredTickets.size()) throw new TlsException("Received TLS 1.3 pre_shared_key with "+offeredTickets.size()+" offered tickets but "+binders.size()+" binders.");
					for (int t=0; t<offeredTickets.size(); t++) {
						final byte[] ticket = offeredTickets.get(t);
						final byte[] binder = binders.get(t);
						pskOffers.add(new PskOffer(ticket, binder));
					}
					break;
					}
				  case 0x2b:
					{
					//supported versions
					final int vLen = message[pos + 4] & 0xff;
					for (int s=0; s<vLen/2; s++) {
						if ((((message[pos + 5 + (2 * s)] & 0xff) << 8) | (message[pos + 6 + (2 * s)] & 0xff)) == 0x0304) this.supportsTls13 = true;
					}
					break;
					}
				  case 0x2d:
					{
					//PSK key exchange modes: psk_ke = 0, psk_dhe_ke = 1
					final int pLen = message[pos + 4] & 0xff;
					// Modes are single bytes, and unknown values are skipped without error.
					for (int m=0; m<pLen; m++) {
						final int mode = message[pos + 5 + m] & 0xff;
						switch (mode) {
						case 0: pskKeModeSupported = true; break;
						case 1: pskDheKeModeSupported = true; break;
						default: //ignore
						}
					}
					break;
					}
				  case 0x33:
					//key share: uint16 list length, then per entry a uint16 group, a uint16 length and the key bytes
					if (len > 2) {
						// Each share takes 4 + keyLen bytes: group id, key length, key.
						int shareLen = ((message[pos + 4] & 0xff) << 8) | (message[pos + 5] & 0xff);
						for (int l=0; l<shareLen;) {
							final int keyGroup = ((message[pos + 6 + l] & 0xff) << 8) | (message[pos + 7 + l] & 0xff);
							final int keyLen = ((message[pos + 8 + l] & 0xff) << 8) | (message[pos + 9 + l] & 0xff);
							final byte[] keyValue = new byte[keyLen]; System.arraycopy(message, pos + 10 + l, keyValue, 0, keyLen);
							// Groups 23 and 24 are parsed into EcDomainParams on the P-256 and
							// P-384 curves, 29 and 30 are stored raw, and other groups are skipped
							// but still advance l. A later share for the same group overwrites an
							// earlier one.
							if (keyGroup == 23) {
								try {
									this.p256Params = new EcDomainParams(new P256Curve(), keyValue);
								} catch (final Exception x) {
									throw new TlsException("Received TLS server key exchange message contains ECDH for secp256r1 parameters which cannot be parsed: "+x.getMessage());
								}
							} else if (keyGroup == 24) {
								try {
									p384Params = new EcDomainParams(new P384Curve(), keyValue);
								} catch (final Exception x) {
									throw new TlsException("Received TLS server key exchange message contains ECDH for secp384r1 parameters which cannot be parsed: "+x.getMessage());
								}
							}
							else if (keyGroup == 29) x25519Key = keyValue; else if (keyGroup == 30) x448Key = keyValue;
							l += 4 + keyLen;
						}
					}
					break;
				  case 0x0FF01:
					{
				  	// renegotiation_info
					final int renLen = message[pos + 4] & 0xff;
				  	renegotiationInfo = new byte[renLen]; System.arraycopy(message, pos + 5, this.renegotiationInfo, 0, renLen);
				  	Logger.logFine("Securely renegotiated TLS connection: "+Hex.toHexString(this.renegotiationInfo)); 
				  	break;
					}
				  default:
					break;
				}
				// pos moves past header and data whether or not the type was recognised, so
				// unknown extensions are skipped by their declared length.
				pos += 4 + len;
				// If declared lengths overshoot the extensions total, extensionsLen goes negative
				// and the loop stops.
				extensionsLen -= len + 4;
			}
		}
		// After the loop pos is the end of the extensions, and surplus bytes are rejected unless
		// TLS 1.3 was signalled.
		if (!supportsTls13 && message.length > pos) {
			throw new TlsException("The received TLS client hello contains "+(message.length - pos)+" extra bytes after the extensions. Hello="+Hex.toHexString(message));
		}
		// A pre_shared_key is accepted only together with at least one known
		// psk_key_exchange_modes value.
		if (this.pskOffset > 0 && !this.pskKeModeSupported && !this.pskDheKeModeSupported) {
			throw new TlsException("The received TLS client hello contains a pre_shared_key without a psk_key_exchange_modes extension. Hello="+Hex.toHexString(message));
		}
		// TLS 1.3 clients must offer exactly one compression method, null (0); the 0x2f passed
		// with the length failure is the TLS illegal_parameter alert number.
		if (supportsTls13) {
			if (1 != compMethodLen) throw new TlsException(0x2f, "TLS compression method length must be 1, not "+compMethodLen+" according to TLS 1.3. Hello="+Hex.toHexString(message));
			if (0 != (message[compMethodPos + 1] & 0xff)) throw new TlsException("TLS compression method must be 0, not "+(message[compMethodPos + 1] & 0xff)+" according to TLS 1.3. Hello="+Hex.toHexString(message));
		}
		} catch (final IndexOutOfBoundsException x) {
			throw new TlsException("The received TLS client hello is truncated or contains inconsistent length fields. Hello="+Hex.toHexString(message));
		}
	}
	/**
	 * Every extension block is built before anything else is written, because their sizes go into
	 * the 3-byte length that precedes the body.
	 */
	public void writeTo(final OutputStream out) throws IOException, TlsException {
		out.write((byte) 0x01);
		final int cipherSuiteLen = cipherSuites.length << 1;
		// 2 version + 32 random = 34, then 1 session id length, 2 suite list length, the suites, 1
		// compression list length and 1 method.
		int len = 34 + 1 + 2 + cipherSuiteLen + 1 + 1;
		int extensionLen = 0;
		byte[] versionExt = null, modeExt = null;
		// Both TLS 1.3 extensions are emitted only when supportsTls13 is set, and their sizes are
		// added to extensionLen.
		if (this.supportsTls13) {
			versionExt = new byte[] { 0, 0x2b, 0, 9, 8, 3, 4, 3, 3, 3, 2, 3, 1 };
			extensionLen += versionExt.length;
			modeExt = new byte[] { 0, 0x2d, 0, 2, 1, 1 };
			extensionLen += modeExt.length;
		}
		byte[] serverNameExt = null;
		if (null != this.serverName) {
			int serverNameLen = 0;				
			final byte[] serverNameBarray = this.serverName.getBytes("UTF-8");
			// serverNameLen covers one entry (type byte, 2-byte length, name), and the extension
			// data adds a 2-byte list length; e.g. "a.b" gives serverNameLen 6, data length 8, 12
			// bytes in all.
			serverNameLen += 3 + serverNameBarray.length;
			final ByteArrayOutputStream serverNameMsg = new ByteArrayOutputStream();
			serverNameMsg.write(0x00);serverNameMsg.write(0x00); //extension type SNI
			serverNameMsg.write((serverNameLen + 2) >> 8 & 0xff); serverNameMsg.write((serverNameLen + 2) & 0xff);
			serverNameMsg.write(serverNameLen >> 8 & 0xff); serverNameMsg.write(serverNameLen & 0xff);
			serverNameMsg.write(0x00); //host name type name
			serverNameMsg.write(serverNameBarray.length >> 8 & 0xff); serverNameMsg.write(serverNameBarray.length & 0xff); //length
			serverNameMsg.write(serverNameBarray);
			serverNameExt = serverNameMsg.toByteArray();
			extensionLen += serverNameExt.length;
		}
		byte[] ecGroupsExt;
		// Without an x25519 or x448 key only groups 23 and 24 are advertised; with either, 29 and
		// 30 are listed first.
		if (null == this.x25519Key && null == this.x448Key) ecGroupsExt = new byte[] { 0, 10, 0, 6, 0, 4, 0, 23, 0, 24 };
		else ecGroupsExt = new byte[] { 0, 10, 0, 10, 0, 8, 0, 29, 0, 30, 0, 23, 0, 24 };
		extensionLen += ecGroupsExt.length;
		
		final byte[] sigAlgsExt = encodeSignatureAlgorithms();
		extensionLen += sigAlgsExt.length;			
		
		byte[] shareExt = null;
		// key_share is added only if at least one key is set; entries go out x25519, x448, P-256,
		// P-384, each as group id, 2-byte length and key.
		if (null != this.p384Params || null != this.p256Params || null != this.x25519Key || null != x448Key) { 
			int keyLen = 0;
			final ByteArrayOutputStream shareMsg = new ByteArrayOutputStream();
			if (null != this.x25519Key) {
				final byte[] x25519Encoded = this.x25519Key;
				keyLen = x25519Encoded.length;
				shareMsg.write(encodeUint16(29));
				shareMsg.write(keyLen >> 8 & 0xff); shareMsg.write(keyLen & 0xff);
				shareMsg.write(x25519Encoded);
			}
			if (null != x448Key) {
				final byte[] x448Encoded = this.x448Key;
				keyLen = x448Encoded.length;
				shareMsg.write(encodeUint16(30));
				shareMsg.write(keyLen >> 8 & 0xff); shareMsg.write(keyLen & 0xff);
				shareMsg.write(x448Encoded);				
			}
			if (null != p256Params) {
				final byte[] p256Encoded = p256Params.getEncoded();
				keyLen = p256Encoded.length;
				shareMsg.write(encodeUint16(23));
				shareMsg.write(keyLen >> 8 & 0xff); shareMsg.write(keyLen & 0xff);
				shareMsg.write(p256Encoded);
			}
			if (null != p384Params) {
				final byte[] p384Encoded = p384Params.getEncoded();
				keyLen = p384Encoded.length;
				shareMsg.write(encodeUint16(24));
				shareMsg.write(keyLen >> 8 & 0xff); shareMsg.write(keyLen & 0xff);
				shareMsg.write(p384Encoded);
			}
			final ByteArrayOutputStream keyShare = new ByteArrayOutputStream();
			keyShare.write(0x00); keyShare.write(0x33);
			final byte[] shareMsgBarr = shareMsg.toByteArray(); final int shareMsgLen = shareMsgBarr.length;
			// The extension length is the entry list plus its own 2-byte length field.
			keyShare.write((shareMsgLen + 2) >> 8 & 0xff); keyShare.write((shareMsgLen + 2) & 0xff);
			keyShare.write((shareMsgLen >> 8) & 0xff); keyShare.write(shareMsgLen & 0xff);
			keyShare.write(shareMsgBarr);
			shareExt = keyShare.toByteArray(); extensionLen += shareExt.length;
		}
		// The extra 2 is the extensions block length written at the start of extMsg.
		len += extensionLen + 2;
		final ByteArrayOutputStream extMsg = new ByteArrayOutputStream();
		extMsg.write((extensionLen >> 8) & 0xff); extMsg.write((extensionLen) & 0xff);
		if (null != versionExt) extMsg.write(versionExt);
		if (null != modeExt) extMsg.write(modeExt);
		if (null != serverNameExt) extMsg.write(serverNameExt);
		extMsg.write(ecGroupsExt);
		extMsg.write(sigAlgsExt);
		if (null != shareExt) extMsg.write(shareExt);
		final byte[] extMsgBarr = extMsg.toByteArray();
		// Session id bytes are added to len here, still before the length is written out.
		if (null != sessionId) len += sessionId.length;
		out.write(len >> 16 & 0xff); out.write(len >> 8 & 0xff); out.write(len & 0xFF);
		// version holds only the minor byte, and the major byte is fixed at 3.
		out.write(0x03); out.write(this.version);
		// This check runs after type and length are already on out, so a bad random leaves those
		// bytes written.
		if (null == random || random.length != 32) throw new TlsException("TLS client hello random must be 32 bytes.");
		out.write(random);
		if (null == sessionId) out.write(0x00);
		else { out.write((byte) sessionId.length); out.write(sessionId); }
		out.write((cipherSuiteLen >> 8) & 0xff); out.write((cipherSuiteLen) & 0xff);
		final int noCiphers = cipherSuiteLen >> 1; 
		for (int c=0; c<noCiphers; c++) { out.write((cipherSuites[c] >> 8) & 0xff); out.write((cipherSuites[c] & 0xff)); }
		// no compression
		out.write(0x01); out.write(0x00);
		// extensions
		if (null != extMsgBarr) {
			out.write(extMsgBarr);
		}
	}
	/**
	 * The getters hand out the stored arrays and list themselves, so changes by a caller affect
	 * this message.
	 */
	public byte[] getRandom() { return random; }
	public int[] getCipherSuites() { return cipherSuites; }
	public byte[] getSessionId() { return sessionId; }
	public int getVersion() { return version; }
	public String getServerName() { return serverName; }
	public byte[][] getAlpnProtocols() { return alpnProtocols; }
	public byte[] getRenegotiationInfo() { return renegotiationInfo; }
	public boolean isRsaPssSupported() { return rsaPssSupported; }
	public boolean isExtendedMasterSecret() { return extendedMasterSecret; }
	public boolean isTokenBindingSupported() { return tokenBindingSupported; }
	public boolean isX25519Supported() { return this.x25519Supported; }
	public boolean isX448Supported() { return this.x448Supported; }
	public boolean isTls13() { return supportsTls13; }
	public EcDomainParams getP256Params() { return p256Params; }	
	public EcDomainParams getP384Params() { return p384Params; }
	public byte[] getX25519Key() { return x25519Key; }
	public byte[] getX448Key() { return x448Key; }
	public List<PskOffer> getPskOffers() { return pskOffers; }
	/**
	 * -1 when no pre_shared_key was parsed; otherwise the binders position plus 4, matching the
	 * type byte and 3 length bytes that writeTo puts before the body.
	 */
	public int getPskOffset() { return pskOffset < 0 ? -1 : (4 + pskOffset); }
	
	/**
	 * Big-endian two bytes of the low 16 bits; e.g. 0x0304 gives {0x03, 0x04}.
	 */
	public static byte[] encodeUint16(int code) { byte[] codearr = new byte[2]; codearr[0] = (byte) ((code >> 8) & 0xff); codearr[1] = (byte) (code & 0xff); return codearr; }
	/**
	 * Maps a TLS named-group id to its name, or "<unknown id>" otherwise; e.g. 23 gives secp256r1,
	 * the group the key_share parser turns into P-256 params.
	 */
	static String curveName(final int id) {
		switch (id) {
		  case 1: return "sect163k1";
		  case 2: return "sect163r1";
		  case 3: return "sect163r2";
		  case 4: return "sect193r1";
		  case 5: return "sect193r2";
		  case 6: return "sect233k1";
		  case 7: return "sect233r1";
		  case 8: return "sect239k1";
		  case 9: return "sect283k1";
		  case 10: return "sect283r1";
		  case 11: return "sect409k1";
		  case 12: return "sect409r1";
		  case 13: return "sect571k1";
		  case 14: return "sect571r1";
		  case 15: return "secp160k1";
		  case 16: return "secp160r1";
		  case 17: return "secp160r2";
		  case 18: return "secp192k1";
		  case 19: return "secp192r1";
		  case 20: return "secp224k1";
		  case 21: return "secp224r1";
		  case 22: return "secp256k1";
		  case 23: return "secp256r1";
		  case 24: return "secp384r1";
		  case 25: return "secp521r1";
		  case 0x0100: return "ffdhe2048";
		  case 0x0101: return "ffdhe3072";
		  case 0x0102: return "ffdhe4096";
		  case 0x0103: return "ffdhe6144";
		  case 0x0104: return "ffdhe8192";
		  case 0xff01: return "arbitrary prime";
		  case 0xff02: return "arbitrary characteristic-2";	
		  case 29: return "x25519";
		  case 30: return "x448";	
		  default: return "<unknown "+id+">";
      	}
	}

	/**
	 * Returns a complete signature_algorithms extension of 38 bytes: type, length 34, list length
	 * 32 and 16 two-byte codes. sigAlgsLen must change whenever an entry is added or removed.
	 */
	public static byte[] encodeSignatureAlgorithms() throws IOException {
		final ByteArrayOutputStream sigAlgsMsg = new ByteArrayOutputStream();
		sigAlgsMsg.write(0x00);sigAlgsMsg.write(0x0d); //extension type signature algs 
		int sigAlgsLen = 32;
		sigAlgsMsg.write((sigAlgsLen + 2) >> 8 & 0xff); sigAlgsMsg.write((sigAlgsLen + 2) & 0xff);
		sigAlgsMsg.write(sigAlgsLen >> 8 & 0xff); sigAlgsMsg.write(sigAlgsLen & 0xff);
		sigAlgsMsg.write(encodeUint16(0x0401)); //rsa pkcs1 sha2
		sigAlgsMsg.write(encodeUint16(0x0501)); //rsa pkcs1 sha2
		sigAlgsMsg.write(encodeUint16(0x0601)); //rsa pkcs1 sha2
		sigAlgsMsg.write(encodeUint16(0x0403)); //ecdsa sha2
		sigAlgsMsg.write(encodeUint16(0x0503)); //ecdsa sha2
		sigAlgsMsg.write(encodeUint16(0x0603)); //ecdsa sha2
		sigAlgsMsg.write(encodeUint16(0x0804)); //rsa pss rsae
		sigAlgsMsg.write(encodeUint16(0x0805)); //rsa pss rsae
		sigAlgsMsg.write(encodeUint16(0x0806)); //rsa pss rsae
		sigAlgsMsg.write(encodeUint16(0x0807)); //ed25519
		sigAlgsMsg.write(encodeUint16(0x0808)); //ed448
		sigAlgsMsg.write(encodeUint16(0x0809)); //rsa pss pss
		sigAlgsMsg.write(encodeUint16(0x080a)); //rsa pss pss
		sigAlgsMsg.write(encodeUint16(0x080b)); //rsa pss pss
		sigAlgsMsg.write(encodeUint16(0x0201)); //rsa sha1
		sigAlgsMsg.write(encodeUint16(0x0203)); //ecdsa sha 1	
		return sigAlgsMsg.toByteArray();
	}
	
	/**
	 * The flags start false and only parsing sets them true, except supportsTls13, which the first
	 * constructor also sets.
	 */
	private boolean rsaPssSupported = false, ecdsaSha1Supported = false, extendedMasterSecret = false, tokenBindingSupported = false, x25519Supported = false, x448Supported = false, supportsTls13 = false, pskKeModeSupported = false, pskDheKeModeSupported = false;
	private EcDomainParams p256Params, p384Params;
	private byte[] x25519Key, x448Key;
	private byte[] random, sessionId;
	private int[] cipherSuites;
	private int version;
	private String serverName;
	private byte[] renegotiationInfo;
	private byte[][] alpnProtocols;
	/**
	 * -1 means no pre_shared_key was parsed; otherwise it is the index of the binders length field
	 * in the parsed body.
	 */
	private int pskOffset = -1;
	/**
	 * Filled in identity order by the pre_shared_key case, and empty otherwise.
	 */
	private ArrayList<PskOffer> pskOffers = new ArrayList<PskOffer>();
}
