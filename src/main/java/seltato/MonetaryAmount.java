package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

public class MonetaryAmount extends Extension
{
    public MonetaryAmount(ObjectIdentifier objectId, boolean critical, Asn1Object extnValue)
    throws ParseException
    {
        this.extnId=objectId;
        this.critical=critical;
        this.value=extnValue;
        
        BigInteger amount=null;
        BigInteger exponent=null;
        
        if(extnValue instanceof AsnSequence)
        {
            AsnSequence seq=(AsnSequence)extnValue;
            currency=seq.getElement(0).toString();
            Asn1Integer2 iAmount=(Asn1Integer2)seq.getElement(1);
            Asn1Integer2 iExponent=(Asn1Integer2)seq.getElement(2);
            amount=iAmount.getValue();
            exponent=iExponent.getValue();
        }
        else // parse string
        {
            StringTokenizer tkn=new StringTokenizer(extnValue.toString(), ",\" ");
            currency=tkn.nextToken();
            amount=new BigInteger(tkn.nextToken());
            exponent=new BigInteger(tkn.nextToken());
        }
        
        this.amount=amount.multiply(new BigInteger(new byte[] {0xA}).pow(exponent.intValue()));
    }
    
    /** Writes extension in a pretty print way contained in an indented string.
     * @param indent string containing spaces to be added in front of the string.<p>
     * @param newLine if true the indentation is added in front of the string.<p>
     * @return the created string. <p>*/
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        buf.append(this.amount);
        buf.append(" ");
        buf.append(OidResources.findOid("cur"+this.currency, this.currency));
        return buf.toString();
    }
    
    private String currency;
    private BigInteger amount;
}
