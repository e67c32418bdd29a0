/*
 * Tracks, for each card reader type, which capability bits are set, along with PKCS#11 library
 * flags, a PC/SC flag and two name sets, and reports what is still missing. Each reader type is a
 * BigInteger bit set. Its is-method passes only when bits 1 to 4 are set, and for hyp bits 48 to
 * 51 as well. The constructor stores -1 for types the settings disable. hasAllCardTypes and
 * isPkcs11Ready feed isFullySupported, and the describe methods list each failing check as a
 * space-prefixed token.
 */
package seltato;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the CardReader is capable to do
 */
public class TerminalCapabilities {

    private boolean pcscNeeded;
    /**
     * Starts at 0, so the check for this type fails until a setter supplies bits 1 to 4; the other
     * BigInteger fields below follow the same scheme.
     */
    private BigInteger cybJk = BigInteger.valueOf(0);
    private BigInteger cardTypeC = BigInteger.valueOf(0);
    private BigInteger scmHealth = BigInteger.valueOf(0);
    private BigInteger cardStarM = BigInteger.valueOf(0);
    private BigInteger cardTypeF = BigInteger.valueOf(0);
    private BigInteger kaan = BigInteger.valueOf(0);
    private BigInteger towi = BigInteger.valueOf(0);
    private BigInteger orga = BigInteger.valueOf(0);
    private BigInteger gerTel = BigInteger.valueOf(0);
    private BigInteger hyp = BigInteger.valueOf(0);
    private BigInteger cardM = BigInteger.valueOf(0);
    private BigInteger chipP = BigInteger.valueOf(0);
    private BigInteger cardTypeN = BigInteger.valueOf(0);
    private BigInteger omnikey = BigInteger.valueOf(0);
    private BigInteger cherry = BigInteger.valueOf(0);
    /**
     * The constructor seeds the five PKCS#11 flags other than pkcs11Other; pkcs11Other starts
     * false and only enablePkcs11Other sets it.
     */
    private boolean pkcs11Id2;
    private boolean pkcs11Zka;
    private boolean pkcs11SafeSign;
    private boolean pkcs11ChrMath;
    private boolean pkcs11Other;
    private boolean pkcs11Aladdin;
    
    
    /**
     * Collections.synchronizedSet makes each single add or contains call synchronized, so calls
     * from different threads are serialized; adding a duplicate name changes nothing.
     */
    private Set<String> supportedNames = 
        Collections.synchronizedSet(new HashSet<String>());
    private Set<String> excludedNames = 
        Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * Set only by markComplete and never cleared; nothing else in the class reads it.
     */
    private boolean complete;

    /**
     * A null settings object is replaced by one built from a new ConfigSource before any flag is
     * read.
     */
    public TerminalCapabilities(ReaderSettings settings) {
        if (null == settings) settings = new ReaderSettings(new ConfigSource());
        // When CT-API support is off, noCtApi forces all fifteen reader fields below to -1,
        // whatever their own settings say.
        final boolean noCtApi = (null == settings) ? false : !settings.isSupportReaderCtApi();
        if (!settings.isSupportReaderCyberJack() 
           || noCtApi) 
        {
            // -1 is all ones in two's complement, so testBit returns true for every index. For
            // example, a disabled reader gives cybJk = -1, bits 1 to 4 are all set, and isCybJk
            // returns true.
            cybJk = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderKaanKobil()
            || noCtApi) {
            kaan = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderTowitokoChipdrive()
            || noCtApi) {
            towi = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderOrga()
            || noCtApi) {
            orga = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderCardman()
            || noCtApi) {
            cardM = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderTowitokoPinpad()
            || noCtApi) {
            chipP = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderCherry()
            || noCtApi) {
            cherry = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderChipdriveDesktop()
            || noCtApi) {
            cardTypeN = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderIpc()
            || noCtApi) {
            cardTypeC = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderScmHealth()
            || noCtApi) {
            scmHealth = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderTelematics()
            || noCtApi) {
            gerTel = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderHypercom()
            || noCtApi) {
            hyp = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderCardstar()
            || noCtApi) {
            cardStarM = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderOmnikey8751()
            || noCtApi) {
            omnikey = BigInteger.valueOf(-1);
        }
        if (!settings.isSupportReaderCelectronic()
            || noCtApi) {
            cardTypeF = BigInteger.valueOf(-1);
        }
        // pcscNeeded becomes the negation of the PC/SC setting. With PC/SC support on it starts
        // false, and isFullySupported then fails until markPcscNeeded is called.
        pcscNeeded = (null == settings) ? false : !settings.isSupportReaderPcsc();
        // The same negation seeds the five PKCS#11 flags: with support off, isPkcs11Ready is true
        // at once; with support on, the flags stay false until enabled.
        boolean pkcs11 = (null == settings) ? false : !settings.isSupportReaderPkcs11();
        pkcs11Id2 = pkcs11;
        pkcs11Zka = pkcs11;
        pkcs11SafeSign = pkcs11;
        pkcs11ChrMath = pkcs11;
        pkcs11Aladdin = pkcs11;
    }
    
    /**
     * Check if all settings are complete
     * @return true if the settings are complete
     */
    public boolean isComplete() {
        return this.complete;
    }
    
    /**
     * Marks the settings as complete
     */
    public void markComplete() {
        this.complete = true;
    }
    
    /**
     * Requires all twelve reader checks, a true pcscNeeded and the five PKCS#11 flags; pkcs11Other
     * plays no part here.
     */
    public boolean isFullySupported() {
        return
            hasAllCardTypes() &&
            isPcscNeeded() &&
            isPkcs11Ready();
    }

    /**
     * Covers twelve reader fields. cardTypeC, cardTypeF and cardTypeN are not consulted, so their
     * values never change this result.
     */
    public boolean hasAllCardTypes() {
        return
            isCybJk() && isCardM() && isHyp() 
            && isKaan()
            && isOrga() && isGerTel()
            && isTowi()
            && isChipP()
            && isCherry()
            && isOmnikey() && isCardStarM()
            && isScmHealth();
    }
    
    /**
     * Sets fourteen reader fields to -1, which makes each of their checks pass. cardTypeF, the
     * PKCS#11 flags, pcscNeeded, the name sets and complete keep their values.
     */
    public void reset() {
        BigInteger unsupported = BigInteger.valueOf(-1);
        hyp = unsupported;
        cardTypeN = unsupported;
        omnikey = unsupported;
        cherry = unsupported;
        chipP = unsupported;
        towi = unsupported;
        orga = unsupported;
        gerTel = unsupported;
        kaan = unsupported;
        cardM = unsupported;
        cybJk = unsupported;
        cardTypeC = unsupported;
        scmHealth = unsupported;
        cardStarM = unsupported;
    }
    
    public boolean isPcscNeeded() {
        return this.pcscNeeded;
    }
    
    /**
     * One-way: no method clears pcscNeeded after this.
     */
    public void markPcscNeeded() {
        pcscNeeded = true;
    }
    
    public boolean isPkcs11Ready() {
        return pkcs11Id2 && pkcs11Zka && pkcs11SafeSign && pkcs11ChrMath && pkcs11Aladdin;
    }
    
    /**
     * @return true if every PKCS#11 library has been tried.
     */
    public boolean isPkcs11Exhausted() {
        // True only when the five flags read by isPkcs11Ready and pkcs11Other are all set.
        return isPkcs11Ready() && pkcs11Other;
    }

    /**
     * Sets the five flags checked by isPkcs11Ready but not pkcs11Other, so isPkcs11Exhausted can
     * still be false afterwards.
     */
    public void enablePkcs11() {
        pkcs11Id2 = pkcs11Zka = pkcs11SafeSign = pkcs11ChrMath = pkcs11Aladdin = true;
    }

    /**
     * Tests bits 1 to 4 and ignores bit 0 and every higher bit. For example, 30 (binary 11110)
     * passes, 15 (01111) fails at bit 4, and 0 fails at bit 1.
     */
    public boolean isCybJk() {
        for (int i = 0x01; i <= 0x04; i++) if (!cybJk.testBit(i)) return false;
        return true;
    }

    public BigInteger getCybJk() {
        return cybJk;
    }

    /**
     * Accepts the value unchecked; isCybJk reads it with testBit, so it must be non-null.
     */
    public void setCybJk(BigInteger cybJk) {
        this.cybJk = cybJk;
    }

    public BigInteger getCardTypeC() {
        return cardTypeC;
    }

    public void setCardTypeC(BigInteger cardTypeC) {
        this.cardTypeC = cardTypeC;
    }

    public boolean isScmHealth() {
        for (int i = 0x01; i <= 0x04; i++) if (!scmHealth.testBit(i)) return false;
        return true;
    }

    public BigInteger getScmHealth() {
        return scmHealth;
    }

    public void setScmHealth(BigInteger scmHealth) {
        this.scmHealth = scmHealth;
    }

    public boolean isCardStarM() {
        for (int i = 0x01; i <= 0x04; i++) if (!cardStarM.testBit(i)) return false;
        return true;
    }

    public BigInteger getCardStarM() {
        return cardStarM;
    }

    public void setCardStarM(BigInteger cardStarM) {
        this.cardStarM = cardStarM;
    }

    /**
     * Uses the same bit 1 to 4 test as isCybJk; no aggregate method in this class calls it.
     */
    public boolean isCardTypeF() {
        for (int i = 0x01; i <= 0x04; i++) if (!cardTypeF.testBit(i)) return false;
        return true;
    }

    public BigInteger getCardTypeF() {
        return cardTypeF;
    }

    public void setCardTypeF(BigInteger cardTypeF) {
        this.cardTypeF = cardTypeF;
    }

    public boolean isKaan() {
        for (int i = 0x01; i <= 0x04; i++) if (!kaan.testBit(i)) return false;
        return true;
    }

    public BigInteger getKaan() {
        return kaan;
    }

    public void setKaan(BigInteger kaan) {
        this.kaan = kaan;
    }

    public boolean isTowi() {
        for (int i = 0x01; i <= 0x04; i++) if (!towi.testBit(i)) return false;
        return true;
    }

    public BigInteger getTowi() {
        return towi;
    }

    public void setTowi(BigInteger towi) {
        this.towi = towi;
    }

    public boolean isOrga() {
        for (int i = 0x01; i <= 0x04; i++) if (!orga.testBit(i)) return false;
        return true;
    }
    
    public BigInteger getOrga() {
        return orga;
    }

    public void setOrga(BigInteger orga) {
        this.orga = orga;
    }

    public boolean isGerTel() {
        for (int i = 0x01; i <= 0x04; i++) if (!gerTel.testBit(i)) return false;
        return true;
    }

    public BigInteger getGerTel() {
        return gerTel;
    }

    public void setGerTel(BigInteger gerTel) {
        this.gerTel = gerTel;
    }

    public BigInteger getHyp() {
        return hyp;
    }

    public void setHyp(BigInteger hyp) {
        this.hyp = hyp;
    }

    public boolean isHyp() {
        // checks bits 1 to 4 and 48 to 51
        for (int i = 0x01; ; i++) {
            if (i == 0x34) break;
            if (i == 0x05) i = 0x30;
            if (!hyp.testBit(i)) return false;
        }
        return true;
    }

    public boolean isCardM() {
        for (int i = 0x01; i <= 0x04; i++) if (!cardM.testBit(i)) return false;
        return true;
    }

    public BigInteger getCardM() {
        return cardM;
    }

    public void setCardM(BigInteger cardM) {
        this.cardM = cardM;
    }

    public boolean isChipP() {
        for (int i = 0x01; i <= 0x04; i++) if (!chipP.testBit(i)) return false;
        return true;
    }

    /**
     * Uses the same test as isCybJk, but neither hasAllCardTypes nor describeMissingCardTypes
     * calls it.
     */
    public boolean isCardTypeN() {
        for (int i = 0x01; i <= 0x04; i++) if (!cardTypeN.testBit(i)) return false;
        return true;
    }

    public BigInteger getChipP() {
        return chipP;
    }

    public void setChipP(BigInteger chipP) {
        this.chipP = chipP;
    }

    public BigInteger getCardTypeN() {
        return cardTypeN;
    }

    public void setCardTypeN(BigInteger cardTypeN) {
        this.cardTypeN = cardTypeN;
    }

    public boolean isCherry() {
        for (int i = 0x01; i <= 0x04; i++) if (!cherry.testBit(i)) return false;
        return true;
    }
    
    public BigInteger getCherry() {
        return cherry;
    }

    public void setCherry(BigInteger cherry) {
        this.cherry = cherry;
    }

    public boolean isOmnikey() {
        for (int i = 0x01; i <= 0x04; i++) if (!omnikey.testBit(i)) return false;
        return true;
    }
    
    public BigInteger getOmnikey() {
        return omnikey;
    }

    public void setOmnikey(BigInteger omnikey) {
        this.omnikey = omnikey;
    }

    public boolean isPkcs11Id2() {
        return pkcs11Id2;
    }

    public void enablePkcs11Id2() {
        pkcs11Id2 = true;
    }

    public boolean isPkcs11Zka() {
        return pkcs11Zka;
    }

    public void enablePkcs11Zka() {
        pkcs11Zka = true;
    }

    public boolean isPkcs11SafeSign() {
        return pkcs11SafeSign;
    }

    public void enablePkcs11SafeSign() {
        pkcs11SafeSign = true;
    }

    public boolean isPkcs11ChrMath() {
        return pkcs11ChrMath;
    }

    public void enablePkcs11ChrMath() {
        pkcs11ChrMath = true;
    }

    public boolean isPkcs11Other() {
        return pkcs11Other;
    }

    public void enablePkcs11Other() {
        pkcs11Other = true;
    }

    public boolean isPkcs11Aladdin() {
        return pkcs11Aladdin;
    }

    public void enablePkcs11Aladdin() {
        pkcs11Aladdin = true;
    }

    /**
     * Exact, case-sensitive match against names added through addSupportedName; nothing else in
     * this class fills the set.
     */
    public boolean isSupportedName(String name) {
        return supportedNames.contains(name);
    }

    public void addSupportedName(String name) {
         supportedNames.add(name);
    }

    public boolean isExcludedName(String name) {
        return excludedNames.contains(name);
    }
    
    public void addExcludedName(String name) {
        excludedNames.add(name);
    }
    
    /**
     * Checks the same twelve types as hasAllCardTypes and appends one space-prefixed token for
     * each failing check. For example, if only Kaan and Hyp fail, the result is " _ctKaan _ctHyp".
     */
    public String describeMissingCardTypes() {
        String res = "";
        if (!isCybJk()) res += " _ctCybJk";
        if (!isKaan()) res += " _ctKaan";
        if (!isTowi()) res += " _ctTowi";
        if (!isGerTel()) res += " _ctGerTel";
        if (!isOrga()) res += " _ctOrga";
        if (!isCardM()) res += " _ctCardM";
        if (!isChipP()) res += " _ctChipP";
        if (!isCherry()) res += " _ctCherry";
        if (!isOmnikey()) res += " _ctOmnikey8751";
        if (!isCardStarM()) res += " _ctCardStarM";
        if (!isScmHealth()) res += " _ctScmHealth";
        if (!isHyp()) res += " _ctHyp";
        return res;
    }
    
    /**
     * Reads the five flags directly, matching isPkcs11Ready; pkcs11Other is never reported.
     */
    public String describeMissingPkcs11() {
        String res = "";
        if (!pkcs11Id2) res += " _PKCS11_ID2";
        if (!pkcs11Zka) res += " _PKCS11_ZKA";
        if (!pkcs11SafeSign) res += " _PKCS11_SAFESIGN";
        if (!pkcs11ChrMath) res += " _PKCS11_CHR_MATH";
        if (!pkcs11Aladdin) res += " _PKCS11_ALADDIN";
        return res;
    }

    /**
     * Adds " _pcsc" when pcscNeeded is false, mirroring the pcscNeeded term of isFullySupported,
     * so a result with no tokens means isFullySupported is true.
     */
    public String describeMissingFeatures() {
        String res = describeMissingCardTypes() + describeMissingPkcs11();
        if (!pcscNeeded) res += " _pcsc";
        return res;
    }
}
