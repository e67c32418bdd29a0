package seltato;

/**
 * A PKCS#11 card that allows an unlimited number of signatures.
 */
public class MultiSignaturePkcs11Card extends Pkcs11Card implements CardSigner {
    protected MultiSignaturePkcs11Card(Pkcs11Reader reader, SmartCardApi smartCard) throws StatusWordException, SecException {
        super(reader, smartCard);
    }

    @Override
    public int getRemainingSignatures() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getDisplayName() {
        return super.getDisplayName() + " <multi>";
    }

}
