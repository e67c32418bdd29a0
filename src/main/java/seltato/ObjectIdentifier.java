/*
 * Holds the DER content octets of every object identifier the library knows as public byte arrays,
 * each built once during class initialization by oid() from its dotted form, and wraps one such
 * array as an ASN.1 primitive. Encoding (oid) and decoding (toString) are inverse walks over
 * base-128 subidentifiers, with the first two arcs folded into one. Identity rests on the content
 * octets alone: matches, equals and hashCode all compare or hash the array contents, so two
 * instances built from distinct arrays with equal bytes are the same identifier. getName turns the
 * bytes back into dotted form and asks OidResources for a label; format prints that label.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 *  An ASN.1 OBJECT IDENTIFIER. The constants below hold the DER content
 *  octets of the identifiers the library knows; two names for one
 *  identifier share its value.
 */
public class ObjectIdentifier extends Asn1Primitive
{

    /* X.500 attribute types */
    public static final byte[] COMMON_NAME = oid("2.5.4.3");
    /**
     * Every oid() call here runs once when the class is initialized, in the textual order of the
     * fields, so the constants are computed arrays rather than literal byte tables.
     */
    public static final byte[] SURNAME = oid("2.5.4.4");
    public static final byte[] SERIAL_NUMBER = oid("2.5.4.5");
    public static final byte[] COUNTRY = oid("2.5.4.6");
    public static final byte[] LOCALITY = oid("2.5.4.7");
    public static final byte[] STATE = oid("2.5.4.8");
    public static final byte[] STREET = oid("2.5.4.9");
    public static final byte[] ORGANIZATION = oid("2.5.4.10");
    public static final byte[] ORGANIZATIONAL_UNIT = oid("2.5.4.11");
    public static final byte[] TITLE = oid("2.5.4.12");
    public static final byte[] GIVEN_NAME = oid("2.5.4.42");
    public static final byte[] DN_QUALIFIER = oid("2.5.4.46");
    public static final byte[] RDN_PASSTHROUGH = oid("2.5.4.65");
    public static final byte[] ROLE_SYNTAX = oid("2.5.4.72");
    public static final byte[] WRAPPED_CERT_TYPE = oid("2.5.4.36");
    public static final byte[] WRAPPED_CERT_TYPE_ALT = oid("2.5.4.37");
    public static final byte[] ATTRIBUTE_CERTIFICATE = oid("2.5.4.58");
    /**
     * First arc 0 and second arc 9 fold into the single byte 9, arc 2342 needs two 7-bit groups,
     * and arc 19200300 needs four, so the array is longer than the dotted string suggests.
     */
    public static final byte[] USER_ID = oid("0.9.2342.19200300.100.1.1");
    public static final byte[] DOMAIN_COMPONENT = oid("0.9.2342.19200300.100.1.25");
    public static final byte[] EMAIL_ADDRESS = oid("1.2.840.113549.1.9.1");
    public static final byte[] DATE_OF_BIRTH = oid("1.3.6.1.5.5.7.9.1");
    /**
     * An alias must come after the field it names: Java rejects a forward reference by simple name
     * in a static initializer. Both fields point at the same array object.
     */
    public static final byte[] DATE_ATTRIBUTE = DATE_OF_BIRTH;
    public static final byte[] PLACE_OF_BIRTH = oid("1.3.6.1.5.5.7.9.2");
    public static final byte[] GENDER = oid("1.3.6.1.5.5.7.9.3");
    public static final byte[] COUNTRY_OF_CITIZENSHIP = oid("1.3.6.1.5.5.7.9.4");

    /* X.509 certificate and CRL extensions (RFC 5280) */
    public static final byte[] SUBJECT_DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
    /**
     * Being the same array as SUBJECT_DIRECTORY_ATTRIBUTES, a write into either changes both, and
     * matches gives the same answer for both.
     */
    public static final byte[] SUBJECT_DIRECTORY_ATTRIBUTES_2 = SUBJECT_DIRECTORY_ATTRIBUTES;
    public static final byte[] SUBJECT_KEY_IDENTIFIER = oid("2.5.29.14");
    public static final byte[] KEY_IDENTIFIER = SUBJECT_KEY_IDENTIFIER;
    public static final byte[] KEY_USAGE = oid("2.5.29.15");
    public static final byte[] PRIVATE_KEY_USAGE_PERIOD = oid("2.5.29.16");
    public static final byte[] SUBJECT_ALT_NAME = oid("2.5.29.17");
    public static final byte[] SUBJECT_NAME_ATTRIBUTES = SUBJECT_ALT_NAME;
    public static final byte[] BASIC_CONSTRAINTS = oid("2.5.29.19");
    public static final byte[] CRL_NUMBER = oid("2.5.29.20");
    public static final byte[] REASON_CODE = oid("2.5.29.21");
    public static final byte[] EXTENSION_VALUE = oid("2.5.29.27");
    public static final byte[] ISSUING_DISTRIBUTION_POINT = oid("2.5.29.28");
    public static final byte[] CRL_ISSUING_DIST_POINT = ISSUING_DISTRIBUTION_POINT;
    public static final byte[] CERTIFICATE_ISSUER = oid("2.5.29.29");
    public static final byte[] CRL_CERT_ISSUER = CERTIFICATE_ISSUER;
    public static final byte[] CRL_DISTRIBUTION_POINTS = oid("2.5.29.31");
    public static final byte[] CERTIFICATE_POLICIES = oid("2.5.29.32");
    /**
     * The last arc 0 still yields one byte, because oid() writes at least one group per arc. The
     * result is 0x55 0x1D 0x20 0x00, one byte longer than CERTIFICATE_POLICIES.
     */
    public static final byte[] EMPTY_POLICY_QUALIFIER = oid("2.5.29.32.0");
    public static final byte[] POLICY_MAPPINGS = oid("2.5.29.33");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER_EXTENSION = AUTHORITY_KEY_IDENTIFIER;
    public static final byte[] POLICY_CONSTRAINTS = oid("2.5.29.36");
    public static final byte[] EXT_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] EXTENDED_KEY_USAGE = EXT_KEY_USAGE;
    public static final byte[] POLICY = oid("2.5.29.46");
    public static final byte[] DELEGATING_VALUE = oid("2.5.29.54");

    /* PKIX private extensions, qualifiers, access methods, key purposes */
    public static final byte[] AUTHORITY_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    public static final byte[] QC_STATEMENTS = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] AUTHORITY_INFO_ACCESS_2 = oid("1.3.6.1.5.5.7.1.11");
    public static final byte[] ACME_IDENTIFIER = oid("1.3.6.1.5.5.7.1.31");
    public static final byte[] POLICY_QUALIFIER_URI = oid("1.3.6.1.5.5.7.2.1");
    public static final byte[] URI_POLICY_QUALIFIER = POLICY_QUALIFIER_URI;
    public static final byte[] POLICY_QUALIFIER_NOTICE = oid("1.3.6.1.5.5.7.2.2");
    public static final byte[] NOTICE_POLICY_QUALIFIER = POLICY_QUALIFIER_NOTICE;
    public static final byte[] POLICY_QUALIFIER_TEXT = oid("1.3.6.1.5.5.7.2.3");
    public static final byte[] TEXT_POLICY_QUALIFIER = POLICY_QUALIFIER_TEXT;
    public static final byte[] POLICY_QUALIFIER_ORGANIZATION = oid("1.3.6.1.5.5.7.2.4");
    public static final byte[] ORGANIZATION_POLICY_QUALIFIER = POLICY_QUALIFIER_ORGANIZATION;
    public static final byte[] POLICY_QUALIFIER_CONTACT = oid("1.3.6.1.5.5.7.2.5");
    public static final byte[] CONTACT_POLICY_QUALIFIER = POLICY_QUALIFIER_CONTACT;
    public static final byte[] KP_SERVER_AUTH = oid("1.3.6.1.5.5.7.3.1");
    public static final byte[] KP_CLIENT_AUTH = oid("1.3.6.1.5.5.7.3.2");
    public static final byte[] KP_CODE_SIGNING = oid("1.3.6.1.5.5.7.3.3");
    public static final byte[] KP_IPSEC_TUNNEL = oid("1.3.6.1.5.5.7.3.6");
    public static final byte[] KP_IPSEC_USER = oid("1.3.6.1.5.5.7.3.7");
    public static final byte[] KP_TIME_STAMPING = oid("1.3.6.1.5.5.7.3.8");
    public static final byte[] KP_OCSP_SIGNING = oid("1.3.6.1.5.5.7.3.9");
    public static final byte[] OCSP_RESPONSE = oid("1.3.6.1.5.5.7.16.2");
    /**
     * Each child identifier below, such as BASIC_OCSP_RESPONSE, encodes as this array followed by
     * more bytes. matches compares whole arrays, so a child never matches its parent.
     */
    public static final byte[] OCSP = oid("1.3.6.1.5.5.7.48.1");
    public static final byte[] BASIC_OCSP_RESPONSE = oid("1.3.6.1.5.5.7.48.1.1");
    public static final byte[] VALUE_WRAPPER = oid("1.3.6.1.5.5.7.48.1.2");
    public static final byte[] PKIX_OCSP_RESPONSE = oid("1.3.6.1.5.5.7.48.1.4");
    public static final byte[] EMPTY_VALUE_WRAPPER = oid("1.3.6.1.5.5.7.48.1.5");
    public static final byte[] OCSP_ARCHIVE_CUTOFF = oid("1.3.6.1.5.5.7.48.1.6");
    public static final byte[] OCSP_SERVICE_LOCATOR = oid("1.3.6.1.5.5.7.48.1.7");
    public static final byte[] SIGNER_RESTRICTIONS = OCSP_SERVICE_LOCATOR;
    public static final byte[] CA_ISSUERS = oid("1.3.6.1.5.5.7.48.2");
    public static final byte[] TIMESTAMP_SERVER = oid("1.3.6.1.5.5.7.48.3");
    public static final byte[] DVCS = oid("1.3.6.1.5.5.7.48.4");
    public static final byte[] CA_REPOSITORY = oid("1.3.6.1.5.5.7.48.5");
    public static final byte[] REPOSITORY = oid("1.3.6.1.5.5.7.48.9");
    public static final byte[] TRANSACTION_COORDINATOR = oid("1.3.6.1.5.5.7.48.12");

    /* ETSI qualified certificate statements */
    public static final byte[] EMPTY_STATEMENT = oid("0.4.0.1862.1.1");
    public static final byte[] QC_MONETARY_AMOUNT = oid("0.4.0.1862.1.2");
    public static final byte[] DEFAULT_STATEMENT = oid("0.4.0.1862.1.3");
    public static final byte[] QC_TYPE_STATEMENT = oid("0.4.0.1862.1.6");
    /**
     * The leading "0.4" folds into 0*40+4 = 4, arc 0 gives 0x00, and arc 1862 takes two bytes.
     * Every QC type shares that prefix and differs only in its final byte.
     */
    public static final byte[] QC_TYPE_ESIGN = oid("0.4.0.1862.1.6.1");
    public static final byte[] QC_TYPE_ESEAL = oid("0.4.0.1862.1.6.2");
    public static final byte[] QC_TYPE_WEB = oid("0.4.0.1862.1.6.3");

    /* Common PKI (ISIS-MTT) and German extensions */
    public static final byte[] DATE_VALUE = oid("1.3.36.8.3.1");
    public static final byte[] CERT_GENERATION_DATE = DATE_VALUE;
    public static final byte[] PROCURATION = oid("1.3.36.8.3.2");
    public static final byte[] ADMISSION = oid("1.3.36.8.3.3");
    public static final byte[] ADMISSION_SYNTAX = ADMISSION;
    public static final byte[] MONETARY_AMOUNT = oid("1.3.36.8.3.4");
    public static final byte[] AGE_DECLARATION = oid("1.3.36.8.3.5");
    public static final byte[] RESTRICTION = oid("1.3.36.8.3.8");
    public static final byte[] RETRIEVE_IF_ALLOWED = oid("1.3.36.8.3.9");
    public static final byte[] ISIS_REQ_CERT = oid("1.3.36.8.3.10");
    public static final byte[] PRIMITIVE_VALUE = oid("1.3.36.8.3.12");
    public static final byte[] CERTIFICATE_HASH = oid("1.3.36.8.3.13");
    public static final byte[] ISIS_CERT_HASH = CERTIFICATE_HASH;
    public static final byte[] RESTRICTION_2 = oid("1.3.36.8.3.14");
    public static final byte[] TEXT_VALUE = oid("1.3.36.8.3.15");
    /**
     * With first arc 0 and second arc 2, the first subidentifier is 0*40+2 = 2, a single byte
     * 0x02.
     */
    public static final byte[] BOOLEAN_ATTRIBUTE = oid("0.2.262.1.10.12.0");
    /**
     * The first subidentifier is 2*40+16 = 96 (0x60). Arc 840 then encodes as 0x86 0x48.
     */
    public static final byte[] BOOLEAN_ATTRIBUTE_2 = oid("2.16.840.1.101.3.6.9.1");
    public static final byte[] VALIDITY_MODEL = oid("1.3.6.1.4.1.8301.3.5");
    public static final byte[] VALIDITY_MODEL_CHAIN = oid("1.3.6.1.4.1.8301.3.5.1");

    /* Netscape, Microsoft, Entrust */
    public static final byte[] NETSCAPE_CERT_TYPE = oid("2.16.840.1.113730.1.1");
    public static final byte[] ASCII_VALUE = oid("2.16.840.1.113730.1.13");
    public static final byte[] ASCII_VALUE_2 = oid("2.16.840.1.113730.1.8");
    public static final byte[] STRING_VALUE = oid("1.3.6.1.4.1.311.20.2");
    public static final byte[] CERT_KEY_INDEX = oid("1.3.6.1.4.1.311.21.1");
    public static final byte[] GENERIC_VALUE_1 = oid("1.3.6.1.4.1.311.21.2");
    public static final byte[] GENERIC_VALUE_2 = oid("1.3.6.1.4.1.311.21.7");
    public static final byte[] GENERIC_VALUE_3 = oid("1.3.6.1.4.1.311.21.10");
    public static final byte[] SPC_INDIRECT_DATA_CONTENT = oid("1.3.6.1.4.1.311.2.1.4");
    public static final byte[] ENTRUST_VERSION = oid("1.2.840.113533.7.65.0");

    /* RFC 5755 attribute certificate attributes */
    public static final byte[] RAW_ATTRIBUTE_V2 = oid("1.3.6.1.5.5.7.10.3");
    public static final byte[] RAW_ATTRIBUTE = oid("1.3.6.1.5.5.7.10.4");

    /* PKCS#1 and signature algorithms */
    public static final byte[] RSA_SIGNATURE = oid("1.2.840.113549.1.1.1");
    /**
     * Traced through oid(): 1*40+2 = 42 gives 0x2A; 840 gives 0x86 0x48; 113549 (17 bits, three
     * groups) gives 0x86 0xF7 0x0D; then 1, 1 and 2 give one byte each. The result is 2A 86 48 86
     * F7 0D 01 01 02.
     */
    public static final byte[] MD2_WITH_RSA = oid("1.2.840.113549.1.1.2");
    public static final byte[] MD4_WITH_RSA = oid("1.2.840.113549.1.1.3");
    public static final byte[] MD5_WITH_RSA = oid("1.2.840.113549.1.1.4");
    public static final byte[] SHA1_WITH_RSA = oid("1.2.840.113549.1.1.5");
    public static final byte[] MGF1 = oid("1.2.840.113549.1.1.8");
    public static final byte[] RSASSA_PSS = oid("1.2.840.113549.1.1.10");
    public static final byte[] SHA256_WITH_RSA = oid("1.2.840.113549.1.1.11");
    public static final byte[] SHA384_WITH_RSA = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA512_WITH_RSA = oid("1.2.840.113549.1.1.13");
    public static final byte[] SHA224_WITH_RSA = oid("1.2.840.113549.1.1.14");
    public static final byte[] SHA3_224_WITH_RSA = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] SHA3_256_WITH_RSA = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] SHA3_384_WITH_RSA = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3_512_WITH_RSA = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] SHA1_WITH_RSA_ALT = oid("1.3.14.3.2.29");
    public static final byte[] RIPEMD160_WITH_RSA = oid("1.3.36.3.3.1.2");
    public static final byte[] DSA_WITH_SHA1 = oid("1.2.840.10040.4.3");
    /**
     * An alias to SHA256_WITH_RSA: no new array is encoded, and both names refer to one array
     * object.
     */
    public static final byte[] SIGNATURE_ALGORITHM = SHA256_WITH_RSA;
    public static final byte[] EC_PUBLIC_KEY = oid("1.2.840.10045.2.1");
    public static final byte[] ECDSA_WITH_SHA1 = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_WITH_SHA224 = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_WITH_SHA256 = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_WITH_SHA384 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_WITH_SHA512 = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_WITH_SHA3_224 = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_WITH_SHA3_256 = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_WITH_SHA3_384 = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_WITH_SHA3_512 = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] PLAIN_ECDSA_SHA1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] PLAIN_ECDSA_SHA224 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] PLAIN_ECDSA_SHA256 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] PLAIN_ECDSA_SHA384 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] PLAIN_ECDSA_SHA512 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] PLAIN_ECDSA_RIPEMD160 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] PLAIN_ECDSA_SHA3_224 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] PLAIN_ECDSA_SHA3_256 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] PLAIN_ECDSA_SHA3_384 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] PLAIN_ECDSA_SHA3_512 = oid("0.4.0.127.0.7.1.1.4.1.11");
    public static final byte[] BRAINPOOL_P384R1 = oid("1.3.36.3.3.2.8.1.1.11");

    /* The PKCS#1 v1.5 signature algorithms, in the order of Certificate2.verifySignature */
    public static final byte[] RSA_PKCS1_1 = RSA_SIGNATURE;
    /**
     * Like the other aliases in these groups, each name only refers to an array created above. No
     * new encoding happens, and every alias is reference-equal to its target.
     */
    public static final byte[] RSA_PKCS1_2 = MD2_WITH_RSA;
    public static final byte[] RSA_PKCS1_3 = MD4_WITH_RSA;
    public static final byte[] RSA_PKCS1_4 = MD5_WITH_RSA;
    public static final byte[] RSA_PKCS1_5 = SHA1_WITH_RSA;
    public static final byte[] RSA_PKCS1_6 = SHA256_WITH_RSA;
    public static final byte[] RSA_PKCS1_7 = SHA384_WITH_RSA;
    public static final byte[] RSA_PKCS1_8 = SHA512_WITH_RSA;
    public static final byte[] RSA_PKCS1_9 = SHA224_WITH_RSA;
    public static final byte[] RSA_PKCS1_10 = SHA3_224_WITH_RSA;
    public static final byte[] RSA_PKCS1_11 = SHA3_256_WITH_RSA;
    public static final byte[] RSA_PKCS1_12 = SHA3_384_WITH_RSA;
    public static final byte[] RSA_PKCS1_13 = SHA3_512_WITH_RSA;
    public static final byte[] RSA_PKCS1_14 = SHA1_WITH_RSA_ALT;
    public static final byte[] RSA_PKCS1_15 = RIPEMD160_WITH_RSA;

    /* X9.62 ECDSA (DER signature value) */
    public static final byte[] ECDSA_SIG_1 = ECDSA_WITH_SHA1;
    public static final byte[] ECDSA_SIG_2 = ECDSA_WITH_SHA224;
    public static final byte[] ECDSA_SIG_3 = ECDSA_WITH_SHA256;
    public static final byte[] ECDSA_SIG_4 = ECDSA_WITH_SHA384;
    public static final byte[] ECDSA_SIG_5 = ECDSA_WITH_SHA512;
    public static final byte[] ECDSA_SIG_6 = ECDSA_WITH_SHA3_224;
    public static final byte[] ECDSA_SIG_7 = ECDSA_WITH_SHA3_256;
    public static final byte[] ECDSA_SIG_8 = ECDSA_WITH_SHA3_384;
    public static final byte[] ECDSA_SIG_9 = ECDSA_WITH_SHA3_512;
    /**
     * These names point at the same arrays as the ECDSA_SIG_n fields of equal number, so an
     * identifier can't be told apart by matches between the two groups.
     */
    public static final byte[] ECDSA_RAW_SIG_1 = ECDSA_WITH_SHA1;
    public static final byte[] ECDSA_RAW_SIG_2 = ECDSA_WITH_SHA224;
    public static final byte[] ECDSA_RAW_SIG_3 = ECDSA_WITH_SHA256;
    public static final byte[] ECDSA_RAW_SIG_4 = ECDSA_WITH_SHA384;
    public static final byte[] ECDSA_RAW_SIG_5 = ECDSA_WITH_SHA512;
    public static final byte[] ECDSA_RAW_SIG_6 = ECDSA_WITH_SHA3_224;
    public static final byte[] ECDSA_RAW_SIG_7 = ECDSA_WITH_SHA3_256;
    public static final byte[] ECDSA_RAW_SIG_8 = ECDSA_WITH_SHA3_384;
    public static final byte[] ECDSA_RAW_SIG_9 = ECDSA_WITH_SHA3_512;

    /* BSI TR-03111 plain ECDSA (r|s signature value) */
    public static final byte[] ECDSA_PLAIN_1 = PLAIN_ECDSA_SHA1;
    public static final byte[] ECDSA_PLAIN_2 = PLAIN_ECDSA_SHA224;
    public static final byte[] ECDSA_PLAIN_3 = PLAIN_ECDSA_SHA256;
    public static final byte[] ECDSA_PLAIN_4 = PLAIN_ECDSA_SHA384;
    public static final byte[] ECDSA_PLAIN_5 = PLAIN_ECDSA_SHA512;
    public static final byte[] ECDSA_PLAIN_6 = PLAIN_ECDSA_RIPEMD160;
    public static final byte[] ECDSA_PLAIN_7 = PLAIN_ECDSA_SHA3_224;
    public static final byte[] ECDSA_PLAIN_8 = PLAIN_ECDSA_SHA3_256;
    public static final byte[] ECDSA_PLAIN_9 = PLAIN_ECDSA_SHA3_384;
    public static final byte[] ECDSA_PLAIN_10 = PLAIN_ECDSA_SHA3_512;

    /* Certificate signature algorithms in the order of X509CertImpl.parse (digest named by the class it creates) */
    public static final byte[] SIG_SHA1_DIGEST = SHA1_WITH_RSA;
    /**
     * Each field in this block is only another reference to an array defined earlier, so the block
     * adds names but no identifiers.
     */
    public static final byte[] SIG_SHA256_DIGEST2 = SHA256_WITH_RSA;
    public static final byte[] SIG_SHA256_DIGEST = SHA384_WITH_RSA;
    public static final byte[] SIG_SHA384_DIGEST = SHA512_WITH_RSA;
    public static final byte[] SIG_SHA224_WITH_RSA = SHA224_WITH_RSA;
    public static final byte[] SIG_SHA224_HASH = SHA3_256_WITH_RSA;
    public static final byte[] SIG_SHA256_HASH = SHA3_384_WITH_RSA;
    public static final byte[] SIG_SHA224_WITH_ECDSA = SHA3_512_WITH_RSA;
    public static final byte[] SIG_SHA1_HASH = SHA3_224_WITH_RSA;
    public static final byte[] SIG_DSA = RIPEMD160_WITH_RSA;
    public static final byte[] SIG_MD5 = MD5_WITH_RSA;
    public static final byte[] SIG_ECDSA_SHA1_ALT = MD4_WITH_RSA;
    public static final byte[] SIG_RSA_PSS_DIGEST = SHA1_WITH_RSA_ALT;
    public static final byte[] SIG_SHA1_DIGEST_ALT = ECDSA_WITH_SHA1;
    public static final byte[] SIG_SHA224_WITH_RSA_ALT = ECDSA_WITH_SHA224;
    public static final byte[] SIG_SHA256_DIGEST2_ALT = ECDSA_WITH_SHA256;
    public static final byte[] SIG_SHA256_DIGEST_ALT = ECDSA_WITH_SHA384;
    public static final byte[] SIG_SHA384_DIGEST_ALT = ECDSA_WITH_SHA512;
    public static final byte[] SIG_SHA1_HASH_ALT = ECDSA_WITH_SHA3_224;
    public static final byte[] SIG_SHA224_HASH_ALT = ECDSA_WITH_SHA3_256;
    public static final byte[] SIG_SHA256_HASH_ALT = ECDSA_WITH_SHA3_384;
    public static final byte[] SIG_SHA224_WITH_ECDSA_ALT = ECDSA_WITH_SHA3_512;

    /* The names OcspResponse2 uses, in the order of its signature algorithm chain */
    public static final byte[] BASIC_RESPONSE_OID = BASIC_OCSP_RESPONSE;
    /**
     * As in the block above, each name here reuses an existing array; nothing is encoded while
     * these fields are initialized.
     */
    public static final byte[] EXT_GENERALIZED_TIME_OID = OCSP_ARCHIVE_CUTOFF;
    public static final byte[] EXT_VALUE_OID = VALUE_WRAPPER;
    public static final byte[] RSASSA_PSS_OID = RSASSA_PSS;
    public static final byte[] PKCS1_SIG_OID = RSA_SIGNATURE;
    public static final byte[] PKCS1_SIG_ALT_OID = MD2_WITH_RSA;
    public static final byte[] SHA1_OID = SHA1_WITH_RSA;
    public static final byte[] SHA256_OID = SHA256_WITH_RSA;
    public static final byte[] SHA256_2_OID = SHA384_WITH_RSA;
    public static final byte[] SHA384_OID = SHA512_WITH_RSA;
    public static final byte[] SHA224_OID = SHA224_WITH_RSA;
    public static final byte[] SHA224_HASH_OID = SHA3_256_WITH_RSA;
    public static final byte[] SHA256_HASH_OID = SHA3_384_WITH_RSA;
    public static final byte[] SHA224_ECDSA_OID = SHA3_512_WITH_RSA;
    public static final byte[] SHA1_HASH_OID = SHA3_224_WITH_RSA;
    public static final byte[] DSA_OID = RIPEMD160_WITH_RSA;
    public static final byte[] MD5_OID = MD5_WITH_RSA;
    public static final byte[] ECDSA_SHA1_OID = MD4_WITH_RSA;
    public static final byte[] RSA_PSS_SIG_OID = SHA1_WITH_RSA_ALT;
    public static final byte[] SHA1_OID_ALT = ECDSA_WITH_SHA1;
    public static final byte[] SHA224_OID_ALT = ECDSA_WITH_SHA224;
    public static final byte[] SHA256_OID_ALT = ECDSA_WITH_SHA256;
    public static final byte[] SHA256_2_OID_ALT = ECDSA_WITH_SHA384;
    public static final byte[] SHA384_OID_ALT = ECDSA_WITH_SHA512;
    public static final byte[] SHA1_HASH_OID_ALT = ECDSA_WITH_SHA3_224;
    public static final byte[] SHA224_HASH_OID_ALT = ECDSA_WITH_SHA3_256;
    public static final byte[] SHA256_HASH_OID_ALT = ECDSA_WITH_SHA3_384;
    public static final byte[] SHA224_ECDSA_OID_ALT = ECDSA_WITH_SHA3_512;
    public static final byte[] PLAIN_ECDSA_SHA1_OID = PLAIN_ECDSA_SHA1;
    public static final byte[] PLAIN_ECDSA_SHA224_OID = PLAIN_ECDSA_SHA224;
    public static final byte[] PLAIN_ECDSA_SHA256_OID = PLAIN_ECDSA_SHA256;
    public static final byte[] PLAIN_ECDSA_SHA384_OID = PLAIN_ECDSA_SHA384;
    public static final byte[] PLAIN_ECDSA_SHA512_OID = PLAIN_ECDSA_SHA512;
    public static final byte[] PLAIN_ECDSA_SHA3_224_OID = PLAIN_ECDSA_SHA3_224;
    public static final byte[] PLAIN_ECDSA_SHA3_256_OID = PLAIN_ECDSA_SHA3_256;
    public static final byte[] PLAIN_ECDSA_SHA3_384_OID = PLAIN_ECDSA_SHA3_384;
    public static final byte[] PLAIN_ECDSA_SHA3_512_OID = PLAIN_ECDSA_SHA3_512;
    public static final byte[] PLAIN_ECDSA_RIPEMD160_OID = PLAIN_ECDSA_RIPEMD160;

    /* Digests and ciphers */
    public static final byte[] PSS_DEFAULT_HASH = oid("1.3.14.3.2.26");
    public static final byte[] ALT_DIGEST_160 = oid("1.3.36.3.2.1");
    public static final byte[] DEFAULT_DIGEST = oid("2.16.840.1.101.3.4.2.1");
    public static final byte[] DEFAULT_DIGEST_ALGORITHM = DEFAULT_DIGEST;
    public static final byte[] HMAC_SHA1 = oid("1.2.840.113549.2.7");
    public static final byte[] HMAC_SHA256 = oid("1.2.840.113549.2.9");
    public static final byte[] RC2_CBC = oid("1.2.840.113549.3.2");
    public static final byte[] DES_EDE3_CBC = oid("1.2.840.113549.3.7");
    public static final byte[] AES128_CBC = oid("2.16.840.1.101.3.4.1.2");
    /**
     * Arcs below 128, such as 22 here, encode as a single byte with the high bit clear.
     */
    public static final byte[] AES192_CBC = oid("2.16.840.1.101.3.4.1.22");
    public static final byte[] AES256_CBC = oid("2.16.840.1.101.3.4.1.42");
    public static final byte[] PBKDF2 = oid("1.2.840.113549.1.5.12");
    public static final byte[] PBES2 = oid("1.2.840.113549.1.5.13");
    public static final byte[] AES128_WRAP = oid("2.16.840.1.101.3.4.1.5");
    public static final byte[] AES192_WRAP = oid("2.16.840.1.101.3.4.1.25");
    public static final byte[] AES256_WRAP = oid("2.16.840.1.101.3.4.1.45");
    /* ECDH key agreement with the X9.63 KDF (RFC 5753): dhSinglePass-stdDH-sha1kdf, -sha224..512kdf-scheme */
    public static final byte[] ECDH_SHA1_KDF = oid("1.3.133.16.840.63.0.2");
    public static final byte[] ECDH_SHA224_KDF = oid("1.3.132.1.11.0");
    public static final byte[] ECDH_SHA256_KDF = oid("1.3.132.1.11.1");
    public static final byte[] ECDH_SHA384_KDF = oid("1.3.132.1.11.2");
    public static final byte[] ECDH_SHA512_KDF = oid("1.3.132.1.11.3");
    public static final byte[] PBE_SHA1_DES_EDE3_CBC = oid("1.2.840.113549.1.12.1.3");
    public static final byte[] PBE_DES_EDE = oid("1.2.840.113549.1.5.3");
    public static final byte[] PBE_SHA1_RC2_CBC = oid("1.2.840.113549.1.12.1.6");
    public static final byte[] PBE_AES128_CBC = oid("1.3.6.1.4.1.22554.1.1.2.1.2");
    public static final byte[] PBE_AES256_CBC = PBE_SHA1_DES_EDE3_CBC;

    /* PKCS#7/CMS content types, PKCS#9/#12 attributes and bags */
    public static final byte[] DATA = oid("1.2.840.113549.1.7.1");
    public static final byte[] AUTH_SAFE_CONTENT_TYPE = DATA;
    public static final byte[] SIGNED_DATA = oid("1.2.840.113549.1.7.2");
    public static final byte[] ENVELOPED_DATA = oid("1.2.840.113549.1.7.3");
    public static final byte[] ENCRYPTED_DATA = ENVELOPED_DATA;
    public static final byte[] ENCRYPTED_CONTENT = oid("1.2.840.113549.1.7.6");
    public static final byte[] CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
    /**
     * MessageDigestAttribute builds its attribute type from this constant, or from
     * CMS_ALGORITHM_PROTECTION when it reads the algorithm protection attribute.
     */
    public static final byte[] MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
    public static final byte[] SIGNING_TIME = oid("1.2.840.113549.1.9.5");
    public static final byte[] COUNTER_SIGNATURE = oid("1.2.840.113549.1.9.6");
    /* Asn1Wrapper reads the values of this attribute as attribute certificates: X.501 attributeCertificate */
    public static final byte[] SMIME_CAPABILITIES = oid("2.5.4.58");
    public static final byte[] FRIENDLY_NAME = oid("1.2.840.113549.1.9.20");
    public static final byte[] X509_CERT_TYPE = oid("1.2.840.113549.1.9.22.1");
    public static final byte[] WRAPPED_CERT_TYPE_OTHER = X509_CERT_TYPE;
    public static final byte[] CMS_ALGORITHM_PROTECTION = oid("1.2.840.113549.1.9.52");
    public static final byte[] SHROUDED_KEY_BAG = oid("1.2.840.113549.1.12.10.1.2");
    public static final byte[] CERT_BAG = oid("1.2.840.113549.1.12.10.1.3");
    public static final byte[] TST_INFO = oid("1.2.840.113549.1.9.16.1.4");
    public static final byte[] SIGNING_CERTIFICATE = oid("1.2.840.113549.1.9.16.2.12");
    public static final byte[] SIGNATURE_TIME_STAMP = oid("1.2.840.113549.1.9.16.2.14");
    public static final byte[] SIGNATURE_POLICY_IDENTIFIER = oid("1.2.840.113549.1.9.16.2.15");
    public static final byte[] SIGNATURE_POLICY = SIGNATURE_POLICY_IDENTIFIER;
    public static final byte[] COMMITMENT_TYPE_INDICATION = oid("1.2.840.113549.1.9.16.2.16");
    public static final byte[] SIGNER_ATTRIBUTES = oid("1.2.840.113549.1.9.16.2.18");
    public static final byte[] CONTENT_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.20");
    public static final byte[] REVOCATION_VALUES = oid("1.2.840.113549.1.9.16.2.24");
    public static final byte[] ESS_SIGNING_CERTIFICATE = oid("1.2.840.113549.1.9.16.2.47");
    public static final byte[] CLAIMED_ROLE = oid("1.2.840.113549.1.9.16.5.1");
    public static final byte[] SIGNER_ROLE = oid("1.2.840.113549.1.9.16.5.2");
    public static final byte[] REVOCATION_INFO_ARCHIVAL = oid("1.2.840.113583.1.1.8");
    /**
     * The first arc 0 and second arc 4 give the byte 0x04, and arc 1733 takes two groups.
     */
    public static final byte[] ERS_ARCHIVE_TIMESTAMP_V3 = oid("0.4.0.1733.2.4");
    public static final byte[] ATS_HASH_INDEX = oid("0.4.0.1733.2.5");
    public static final byte[] ATS_HASH_INDEX_V3 = oid("0.4.0.19122.1.5");

    /* BSI TR-03110 (card security infos, certificate holder authorization templates) */
    public static final byte[] TERMINAL_AUTHENTICATION = oid("0.4.0.127.0.7.2.2.2");
    public static final byte[] CHIP_AUTHENTICATION_PUBLIC_KEY = oid("0.4.0.127.0.7.2.2.1.2");
    public static final byte[] CHIP_AUTHENTICATION_KEY_TYPE = CHIP_AUTHENTICATION_PUBLIC_KEY;
    public static final byte[] CHIP_AUTHENTICATION_DOMAIN_PARAMETERS = oid("0.4.0.127.0.7.2.2.3.2");
    public static final byte[] CHIP_AUTHENTICATION = oid("0.4.0.127.0.7.2.2.3.2.2");
    public static final byte[] PACE_DOMAIN_PARAMETER_INFO = oid("0.4.0.127.0.7.2.2.4.2");
    public static final byte[] PACE_INFO = oid("0.4.0.127.0.7.2.2.4.2.2");
    public static final byte[] RESTRICTED_IDENTIFICATION = oid("0.4.0.127.0.7.2.2.5.2.3");
    public static final byte[] CARD_INFO_LOCATOR = oid("0.4.0.127.0.7.2.2.6");
    public static final byte[] DOMAIN_PARAMETERS_ALGORITHM = EC_PUBLIC_KEY;
    public static final byte[] DEFAULT_TEMPLATE_OID = oid("0.4.0.127.0.7.3.1.2.2");
    public static final byte[] EXTENDED_TEMPLATE_OID = oid("0.4.0.127.0.7.3.1.2.3");

    /* No public standard names these: a private arc below a UUID (X.667) */
    public static final byte[] SIGNATURE_CREATOR_PRODUCT = oid("2.25.200513994951503437553829635781563033080.1");
    /**
     * Appending ".1" adds one byte, so this array is SIGNATURE_CREATOR_PRODUCT's bytes plus 0x01;
     * matches still tells them apart by length.
     */
    public static final byte[] PRODUCT_NAME = oid("2.25.200513994951503437553829635781563033080.1.1");
    public static final byte[] PRODUCT_VERSION = oid("2.25.200513994951503437553829635781563033080.1.2");
    public static final byte[] NTP_TIMESTAMP_INFO = oid("2.25.200513994951503437553829635781563033080.2");
    public static final byte[] TIMING_POLICY = oid("2.25.200513994951503437553829635781563033080.3");
    public static final byte[] POSITION_ATTRIBUTE = oid("2.25.200513994951503437553829635781563033080.4");
    public static final byte[] BASE_CERT_ISSUER_NAME = oid("2.25.200513994951503437553829635781563033080.5");
    public static final byte[] D_TRUST_CSM_REVOCATION_PASSWORD = oid("2.25.200513994951503437553829635781563033080.6");
    /**
     * An alias sharing the array of the field above. The same holds for the alias two lines below.
     */
    public static final byte[] REVOCATION_PASSWORD = D_TRUST_CSM_REVOCATION_PASSWORD;
    public static final byte[] D_TRUST_CSM_AUTHORITY_REVOCATION_PASSWORD = oid("2.25.200513994951503437553829635781563033080.7");
    public static final byte[] AUTHORITY_REVOCATION_PASSWORD = D_TRUST_CSM_AUTHORITY_REVOCATION_PASSWORD;

    /**
     *  Creates an object identifier from its DER content octets.
     *  @param oidBytes The content octets, e.g. one of the constants.
     */
    public ObjectIdentifier(final byte[] oidBytes)
    {
        // MessageDigestAttribute, for example, passes one of the constants above. Whatever
        // setEncoded stores is what matches, equals, hashCode and toString read as encoded.
        setEncoded(oidBytes);
    }

    /**
     *  Returns the DER content octets of the dotted form of an object
     *  identifier.
     *  @param dotted The identifier, e.g. "2.5.29.15".
     */
    static byte[] oid(final String dotted)
    {
        // The dot is escaped because split takes a regular expression, and a bare "." would match
        // every character.
        final String[] arcs = dotted.split("\\.");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop starts at the second arc because X.690 folds the first two arcs into one
        // subidentifier, 40*first + second. A string with a single arc therefore produces an empty
        // array.
        for (int i = 1; i < arcs.length; ++i)
        {
            // BigInteger keeps arcs of any size exact, such as the UUID arc below "2.25".
            BigInteger v = new BigInteger(arcs[i]);
            if (i == 1)
                v = v.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            // This is the number of 7-bit groups, rounded up: 85 has 7 bits giving (7+6)/7 = 1,
            // and 840 has 10 bits giving 2. A zero arc has bitLength 0, and Math.max raises its
            // count to 1 so it still writes a 0x00 byte.
            int groups = Math.max(1, (v.bitLength() + 6) / 7);
            // Groups go out most significant first. Every group but the last has bit 0x80 set to
            // mark that more follow. For 840 this gives (840>>7)=6|0x80 = 0x86, then 840&0x7F =
            // 0x48.
            for (int g = groups - 1; g >= 0; --g)
                out.write(v.shiftRight(7 * g).intValue() & 0x7f | (g > 0 ? 0x80 : 0));
        }
        // The result holds only content octets, without the tag byte 6 or a length.
        return out.toByteArray();
    }

    /**
     *  Returns whether this identifier has the given content octets.
     *  @param oidBytes The content octets to compare with.
     */
    public boolean matches(final byte[] oidBytes)
    {
        // The comparison needs equal length and equal bytes, so a longer child identifier doesn't
        // match its parent. Two null arrays compare as equal.
        return Arrays.equals(encoded, oidBytes);
    }

    /**
     *  Returns the DER content octets of this identifier.
     */
    public byte[] getOidBytes()
    {
        // Returns the field itself, so writing into the result changes the bytes this identifier
        // compares and prints.
        return encoded;
    }

    /**
     *  Returns the label of this identifier from the OID resources, or its
     *  dotted form if they have none.
     */
    public String getName()
    {
        // The lookup key is the dotted string from toString, so an instance built from an alias
        // resolves to the same label as its target.
        return OidResources.lookup(toString());
    }

    /**
     * Universal tag 6 is the ASN.1 OBJECT IDENTIFIER type, which the primitive encoding writes
     * before the content octets.
     */
    @Override
    protected int tagNumber()
    {
        return 6;
    }

    /**
     * The output is always one line; with indentFirst false, the indent is dropped and only the
     * name is printed.
     */
    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + getName();
    }

    /**
     * Equality is by content: instances built from different arrays with the same bytes are equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ObjectIdentifier && matches(((ObjectIdentifier)o).encoded);
    }

    /**
     * Hashing the same array contents that equals compares keeps equal identifiers in the same
     * bucket, so they work as map keys.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(encoded);
    }

    /**
     *  Returns the dotted form of this identifier, e.g. "2.5.29.15".
     */
    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        // v collects the bits of one subidentifier across bytes and is reset after each complete
        // one.
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < encoded.length; ++i)
        {
            // Each byte contributes its low 7 bits, appended below the bits already gathered. For
            // 0x86 0x48: 6 then 6*128+72 = 840.
            v = v.shiftLeft(7).or(BigInteger.valueOf(encoded[i] & 0x7f));
            // A byte with the high bit set means the subidentifier goes on, so nothing is appended
            // yet.
            if ((encoded[i] & 0x80) != 0)
                continue;
            // The first complete subidentifier holds the first two arcs and has to be split apart
            // again.
            if (sb.length() == 0)
            {
                // Values below 80 split by dividing by 40: 42 gives 1 and 2. From 80 on, the first
                // arc is 2 and the rest goes into the second: 85 gives 2 and 5, and 105 gives 2
                // and 25. The second arc under 2 can thus exceed 39.
                final int first = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                sb.append(first).append('.').append(v.subtract(BigInteger.valueOf(40L * first)));
            }
            else
                sb.append('.').append(v);
            // This reset starts the next subidentifier. Without it, the bits of the previous
            // subidentifier would shift into the next value.
            v = BigInteger.ZERO;
        }
        // An empty array gives an empty string. Trailing bytes that all have the continuation bit
        // set never complete a subidentifier and are left out of the result.
        return sb.toString();
    }

} /* class ObjectIdentifier */
