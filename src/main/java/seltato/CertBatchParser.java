/*
 * Parses a ZIP batch of trusted CA data from a byte array into CA descriptions and certificates,
 * reading the archive three times. The first pass collects CA IDs per folder from trustedcaid.txt,
 * CA settings from ca.properties and ID pairs from moved.properties. The second pass collects
 * revocation dates from .der.revoked files. The third pass reads .der and .cer files and links
 * each one to its folder's CA ID and revocation date, so it must run after the maps from the first
 * two passes are filled.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the certificates to import.
 */
public class CertBatchParser {

	/**
	 * CA descriptions.
	 */
	private TrustedCAInfo[] cas;
	/**
	 * Certificates.
	 */
	private TrustedCACertificate[] certificates;
	/**
	 * Pairs of folder ID and the ID read from moved.properties.
	 */
	private Integer[][] certMapping;
	
	/**
	 * Any malformed entry, or a batch that yields no CA or no certificate, aborts with
	 * ParseException. Each pass opens a new ZipInputStream over the same bytes because a stream
	 * can be read only once.
	 */
	public CertBatchParser(byte[] data) throws ParseException, IOException {
		HashMap trustedCAIDMap = new HashMap();
		HashMap trustedCAinfoMap = new HashMap();
		Vector vecCertMapping = new Vector();
		byte[] buff;
		ZipInputStream zip;
		ByteArrayInputStream bais;
		// first pass: get the certificate mapping
		bais = new ByteArrayInputStream(data);
		zip = new ZipInputStream(bais);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.isDirectory()) {
				continue;
			}
			// Only entries inside at least one folder are handled: a name with no slash, or only a
			// leading one, gives pos of zero or less and is skipped.
			int pos = entry.getName().lastIndexOf('/');
			if (0 < pos) {
				int pre = entry.getName().lastIndexOf('/', pos - 1);
				if (0 > pre) {
					pre = -1;
				}
				String path = entry.getName().substring(0, pos);
				// For 'a/12/moved.properties', pos is 4 and pre is 1, so path is 'a/12', topDir is
				// '12' and fileName is 'moved.properties'.
				String topDir = entry.getName().substring(pre + 1, pos);
				String fileName = entry.getName().substring(pos + 1);
				if (fileName.equalsIgnoreCase("moved.properties")) {
					// The folder name and the line read from the file must both parse as integers.
					// The pair is stored with the folder ID first and the read ID second.
					String moved = HttpRequestParser.readLine(zip);
					Integer[] arr = new Integer[2];
					try {
						arr[0] = new Integer(topDir);
						arr[1] = new Integer(moved);
					} catch (Exception ex) {
						throw new ParseException("Content of " + entry.getName() + " cannot be parsed as integer: " + moved, 0);						
					}
					vecCertMapping.add(arr);
				} else if (fileName.equalsIgnoreCase("trustedcaid.txt")) {
					String caIdStr = HttpRequestParser.readLine(zip);
					Long trustedCAID;
					try {
						trustedCAID = new Long(caIdStr);
					} catch (Exception ex) {
						throw new ParseException("Content of " + entry.getName() + " is no integer " + caIdStr, 0);
					}
					// The key is the full folder path, which the third pass uses to find the CA ID
					// for each certificate in that folder.
					trustedCAIDMap.put(path, trustedCAID);
				} else if (fileName.equalsIgnoreCase("ca.properties")) {
					Long caId;
					try {
						// The CA ID comes from the folder name, not from the file content.
						caId = new Long(topDir);
					} catch (Exception ex) {
						throw new ParseException("Folder name of " + entry.getName() + " is no integer " + topDir, 0);
					}
					Properties props = new Properties();
					props.load(new InputStreamReader(zip, "UTF-8"));
					TrustedCAInfo trustedCAInfo = new TrustedCAInfo();
					trustedCAInfo.setTrustedCaId(caId);
					String name = props.getProperty("name");
					if (null == name) {
						throw new ParseException("No CA name given in '" + entry.getName() + "'", 0);						
					}
					trustedCAInfo.setName(name);
					String desc = props.getProperty("description");
					if (null == desc) {
						throw new ParseException("No CA description given in '" + entry.getName() + "'", 0);
					}
					trustedCAInfo.setDescription(desc);
					trustedCAInfo.setOcspUrl(props.getProperty("ocsp"));
					String sig = props.getProperty("sigcontext");
					if (null == sig) {
						throw new ParseException("No signature context given in '" + entry.getName() + "'", 0);
					}
					try {
						trustedCAInfo.setScheduleId(new Long(sig));
					} catch (Exception ex) {
						throw new ParseException("Signature context given in '" + entry.getName() + "' is not an integer: " + sig, 0);						
					}
					trustedCAInfo.setOcspUrl(props.getProperty("ocsp"));
					// build urls
					int i = 0;
					Vector vec = new Vector();
					// URLs are read as crlurl.0, crlurl.1 and so on until the first missing index,
					// so any URLs after a gap are not read.
					for (String strUrl = props.getProperty("crlurl." + i); null != strUrl; strUrl = props.getProperty("crlurl." + i)) {
						TrustedCAUrl url = new TrustedCAUrl();
						url.setTrustedCAId(caId);
						url.setTrustedCAURLTypeId(new Long(0));
						url.setUrl(strUrl);
						vec.add(url);
						i++;
					}
					if (!vec.isEmpty()) {
						trustedCAInfo.setTrustedCAUrls(vec);
					}
					// A later ca.properties in a folder with the same numeric name replaces the
					// earlier entry.
					trustedCAinfoMap.put(caId, trustedCAInfo);
				}
			}
		}
		zip.close();
		certMapping = (Integer[][]) vecCertMapping.toArray(new Integer[0][0]);
		// Second pass: get any revokalisation
		TreeMap certToRevocationDayMap = new TreeMap(); // path to Date
		bais = new ByteArrayInputStream(data);
		zip = new ZipInputStream(bais);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.isDirectory()) {
				continue;
			}
			String path = entry.getName();
			if (path.endsWith(".der.revoked")) {
				ByteArrayOutputStream revokedOs = new ByteArrayOutputStream();
				StreamUtil.copy(zip, revokedOs);
				revokedOs.close();
				buff = revokedOs.toByteArray();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				// Text that does not start with the pattern makes parse throw ParseException,
				// which aborts the constructor.
				Date revokationDay = df.parse(new String(buff, "UTF-8"));
				// The key drops '.revoked' (8 characters), so 'x/1/c.der.revoked' becomes
				// 'x/1/c.der', which is the exact entry name the third pass looks up.
				certToRevocationDayMap.put(path.substring(0, path.length() - 8), revokationDay);
			}
		}
		zip.close();
		/* Third pass: read the certificates, assign them to the different CA IDs
		 * Then assign the revokation dates and revokation reason
		 */
		Vector vecCerts = new Vector();
		bais = new ByteArrayInputStream(data);
		zip = new ZipInputStream(bais);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.isDirectory()) {
				continue;
			}
			int pos = entry.getName().lastIndexOf('/');
			if (0 < pos) {
				String path = entry.getName().substring(0, pos);
				String fileName = entry.getName().substring(pos + 1);
				if (!fileName.endsWith(".der") && !(fileName.endsWith(".cer"))) {
					continue; // not a der
				}
				// Certificates are matched to IDs from trustedcaid.txt by their folder path.
				// Unmatched files are logged and skipped.
				Long trustedCAID = (Long) trustedCAIDMap.get(path);
				if (null == trustedCAID) {
					// file neither in ca folder structure (old) nor renewed
					Logger.logInfo(entry.getName() + " not assigned to a trustcenter ID");
					continue;
				}
				ByteArrayOutputStream certOs = new ByteArrayOutputStream();
				StreamUtil.copy(zip, certOs);
				certOs.close();
				buff = certOs.toByteArray();
				TrustedCACertificate trustedCACert = new TrustedCACertificate();
				trustedCACert.setCert(buff);
				trustedCACert.setTrustedCaId(trustedCAID);
				Date revocDate = (Date) certToRevocationDayMap.get(entry.getName());
				if (null != revocDate) {
					trustedCACert.setRevocationDate(revocDate);
					trustedCACert.setRevocReasonTypeId(new Long(0)); // unspecified
				}
				vecCerts.add(trustedCACert);
				// This lookup only serves as a check: a certificate whose CA ID has no
				// ca.properties fails the whole batch.
				TrustedCAInfo ca = (TrustedCAInfo) trustedCAinfoMap.get(trustedCAID);
				if (null == ca) {
					throw new ParseException("Folder " + path + " contains certificates, but no TrustedCA was configured for ID " + trustedCAID, 0);						
				}
			}
		}
		zip.close();
		// CAs come out in the HashMap's iteration order, not in archive order.
		cas = (TrustedCAInfo[]) trustedCAinfoMap.values().toArray(new TrustedCAInfo[0]);
		certificates = (TrustedCACertificate[]) vecCerts.toArray(new TrustedCACertificate[0]);
		if (cas.length < 1 || certificates.length < 1) {
			throw new ParseException("This is no certificate batch.", 0);			
		}
	}

	public TrustedCAInfo[] getCas() {
		return cas;
	}
	
	public TrustedCACertificate[] getCertificates() {
		return certificates;
	}
}
