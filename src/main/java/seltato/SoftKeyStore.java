package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/** Loads and stores soft key credentials. */
public class SoftKeyStore {

	/**
	* Load the soft key credentials either from the given key and cert files, or from
	* the soft key properties file.
	* @param reuseSoftKey if true, the previously used key file must still exist and have
	* the stored digest.
	* @param outSoftKeyFilenames receives the name of the used key file, if any.
	* @return a new instance of SoftKeyCredentials, or null in case no usable soft key was found.
	*/
	public static SoftKeyCredentials loadSoftKeyCredentials(String keyFilename, String certFilename, String pkcs12Password, String softKeyPropertiesFilename, boolean reuseSoftKey, LinkedList<String> outSoftKeyFilenames){
		// A given key file takes precedence, and the properties file is then not read. Without a
		// password, the key file's name without its directory is used, e.g. "certs/key.p12" gives
		// "key.p12".
		if(null != keyFilename){
			byte[] privateKeyBytes, certBytes;
			try {
				privateKeyBytes = FileIo.readFileBytes(keyFilename);
				if(null == pkcs12Password){
					pkcs12Password = (new File(keyFilename)).getName();
				}
			}catch(IOException x){
				Logger.logError("Cannot read soft key file "+ keyFilename+ " : " + x.toString());
				return null;
			}
			certBytes = null;
			// The cert file is optional; without it the credentials get null cert bytes.
			if(null != certFilename){
				try {
					certBytes = FileIo.readFileBytes(certFilename);
				}catch(IOException x){
					Logger.logError("Cannot read soft cert file "+ certFilename+ " : " + x.toString());
					return null;
				}
			}
			return new SoftKeyCredentials(pkcs12Password, privateKeyBytes, certBytes);
		} else {
			// try to load soft cert
			File softCertFile = new File(softKeyPropertiesFilename);
			if(softCertFile.exists()){
				byte[][] softCert = FileIo.readLines(softKeyPropertiesFilename);
				int len = (null == softCert)? 0 : softCert.length;
				// Line layout: 0 private key, 1 cert chain, 2 password, then optionally 3 key file
				// name and 4 its SHA-1 digest. Any other line count is rejected.
				if(len != 3 && len != 5){
					Logger.logError("Error: Data in file '" + softKeyPropertiesFilename + "' corrupt.");
					return null;
				}
				// Reuse previously selected key, if used by the user.
				if(reuseSoftKey){
					// check previously used key for existence and content
					if(3 == len){
						Logger.logWarning("Ignore previously used software key: No software key file given.");
						return null; // do not initialize key
					} else {
						try {
							String softKeyFile = new String(softCert[3], "UTF-8");
							Logger.logFine("Checking previously used software key file '" + softKeyFile + "'.");
							if(!(new File(softKeyFile).exists())){
								Logger.logWarning("Ignore previously used software key: Software key file '" + softKeyFile+ "' could not be found.");
								return null; // do not initialize key
							} else {
								Sha1Digest md = new Sha1Digest();
								try {
									md.update(FileIo.readFileBytes(softKeyFile));
								}catch(IOException x){
									Logger.logWarning("Ignore previously used software key: Software key file '"+ softKeyFile + "' could not be read: " + x);
									return null; // do not initialize key
								}
								byte[] digest = md.digest();
								if(!ArrayUtil.areEqual(digest, softCert[4])){
									Logger.logWarning("Ignore previously used software key: Content of software key file '"+ softKeyFile + "' does not coincide with previously used key.");
									return null; // do not initialize key
								}
								outSoftKeyFilenames.add(softKeyFile);
							}
						} catch(UnsupportedEncodingException x){
							throw new IllegalStateException("JVM does not know UTF-8: "+x.getMessage());
						}
					}
				} else if(len == 5){
					try {
						// Without reuse, the stored file name is reported unchecked.
						// outSoftKeyFilenames must be non-null whenever five lines are present.
						outSoftKeyFilenames.add(new String(softCert[3], "UTF-8"));
					} catch(UnsupportedEncodingException x){
						throw new IllegalStateException("JVM does not know UTF-8: "+x.getMessage());
					}
				}
				byte[] privateKeyBytes = softCert[0];
				byte[] certChainBytes = softCert[1];
				String password = "";
				try {
					password = new String(softCert[2], "UTF-8");
				} catch(UnsupportedEncodingException x){
					throw new IllegalStateException("JVM does not know UTF-8: "+x.getMessage());
				}
				return new SoftKeyCredentials(password, privateKeyBytes, certChainBytes);
			} else {
				Logger.logNotice("Soft cert file " + softKeyPropertiesFilename + " does not exist.");
			}
		}
		return null;
	}

	/**
	* Store the soft key credentials as lines in the given file. If a key file name is given,
	* its name and the digest of the private key are stored as well.
	*/
	public static void saveSoftKeyCredentials(byte[] privateKeyBytes, byte[] certPathBytes, String pwd, String useKeyFileName, String softKeyPropertieFileName){
	try {
		boolean hasKeyFile = (null != useKeyFileName) && (useKeyFileName.length() > 0);
		byte[][] linesToWrite = new byte[hasKeyFile? 5 : 3][];
		linesToWrite[0] = privateKeyBytes;
		linesToWrite[1] = certPathBytes;
		// A null password is stored as "-", and loading returns "-" rather than null.
		linesToWrite[2] = ((null==pwd)? "-":pwd).getBytes("UTF-8");
		if(hasKeyFile){
			linesToWrite[3] = useKeyFileName.getBytes("UTF-8");
			// The digest covers privateKeyBytes, so a later reuse check passes only while the file
			// named by useKeyFileName holds exactly these bytes.
			Sha1Digest md = new Sha1Digest();
			md.update(privateKeyBytes);
			linesToWrite[4] = md.digest();
		}
		FileIo.writeLines(softKeyPropertieFileName, linesToWrite);
	} catch(UnsupportedEncodingException x){
		throw new IllegalStateException("JVM does not know UTF-8: "+x.getMessage());
	}
	}

}
