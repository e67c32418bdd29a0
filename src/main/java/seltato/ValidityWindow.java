/*
 * Holds a notBefore and notAfter date pair; a newly constructed instance leaves both null, so both
 * getters return null.
 */
package seltato;

import java.util.Date;

public class ValidityWindow
{
    private Date notBefore;
    private Date notAfter;

    public ValidityWindow()
    {
        /* empty */
    }

    public Date getNotBefore()
    {
        return notBefore;
    }

    public Date getNotAfter()
    {
        return notAfter;
    }

} /* class ValidityWindow */
