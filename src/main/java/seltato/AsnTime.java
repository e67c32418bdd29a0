/*
 * Holds an ASN.1 UTCTime or GeneralizedTime value both as a java.util.Date and as its encoded
 * text. The protected constructor parses text read by the decoder: date and minutes go through a
 * GMT SimpleDateFormat, then optional seconds, fractional seconds and a Z or ±hhmm zone follow,
 * and any offset is folded into a UTC Date. The public constructor takes a Date and builds the
 * text through encodeTime. The fourDigitYear flag decides both the text layout and whether
 * encodeTo writes tag 24 or tag 23, while contentLength and getEncodedLength measure the stored
 * bytes.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AsnTime extends Asn1Object
implements Serializable
{
    /**
     * Each call returns a new formatter fixed to GMT, so no formatter instance is shared between
     * calls; the 10-character pattern covers a two-digit year through minutes.
     */
    private final SimpleDateFormat shortTimeFormat()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    /**
     * Four-digit-year variant: 12 characters from year to minutes, also in GMT.
     */
    private final SimpleDateFormat longTimeFormat()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    /**
     * Parses encoded content; fourDigitYear true means a 12-character date prefix, false a
     * 10-character one. Empty input leaves time null, and any index past the end of the text is
     * turned into a ParseException.
     */
    protected AsnTime(final byte[] bytes, boolean fourDigitYear)
    throws ParseException
    {
        setEncoded(bytes);
        this.fourDigitYear = fourDigitYear;
        hasSeconds = false;
        final String stime;
        try
        {
            stime = new String(bytes,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ParseException("ASNTime does not know UTF-8. "+Asn1Dump.toHexString(bytes)+": "+e.getMessage(),0);
        }
        if (stime.length() > 0)
        {
            try
            {
                // pos is the number of year digits, so 8+pos is the index right after the minutes
                // and 10+pos the index after two seconds digits.
                int pos = 0;
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                if (fourDigitYear)
                {
                    pos = 4;
                    time = longTimeFormat().parse(stime.substring(0,12));
                    cal.setTime(time);
                }
                else
                {
                    pos = 2;
                    time = shortTimeFormat().parse(stime.substring(0,10));
                    cal.setTime(time);
                    // UTCTime years use a 1950-2049 window, replacing the century SimpleDateFormat
                    // chose: for example, 49 becomes 2049 and 50 becomes 1950.
                    int year = cal.get(Calendar.YEAR) % 100;
                    if (year < 50)
                        year += 2000;
                    else
                        year += 1900;
                    cal.set(Calendar.YEAR,year);
                }
                // The character after the minutes is either a zone sign, Z, or the first seconds
                // digit.
                switch (stime.charAt(8+pos))
                {
                case '+':
                case '-':
                    // An offset is five characters, a sign plus hhmm, for example +0130.
                    parseOffset(stime.substring(8+pos,13+pos));
                    break;
                case 'Z':
                    break;
                default:
                    cal.set(Calendar.SECOND,Integer.parseInt(stime.substring(8+pos,10+pos)));
                    hasSeconds = true;
                    // Text that ends right after the seconds has no zone mark and is handled like
                    // Z, with both offset parts left at 0.
                    if (stime.length() > 10+pos)
                    {
                        switch(stime.charAt(10+pos))
                        {
                        case '+':
                        case '-':
                            parseOffset(stime.substring(10+pos,15+pos));
                            break;
                        case '.':
                        {
                            // Digits after the dot are scanned; the fraction is kept only as text
                            // for encodeTime and is not added to the Date. If the text ends inside
                            // the digits, charAt throws IndexOutOfBoundsException, which is
                            // reported as a ParseException.
                            int st = 11+pos;
                            int end = st;
                            while (Character.isDigit(stime.charAt(end)))
                                ++end;
                            fraction = stime.substring(st,end);
                            // A fraction must be followed by a zone mark; any other character is
                            // rejected.
                            switch (stime.charAt(end))
                            {
                            case '+':
                            case '-':
                                parseOffset(stime.substring(end,end+5));
                                break;
                            case 'Z':
                                break;
                            default:
                                throw new ParseException("ASNTime after fraction "+stime,0);
                            }
                            break;
                        }
                        case 'Z':
                            break;
                        default:
                            throw new ParseException("Invalid ASNTime: "+stime,0);
                        } /* switch */
                    } /* if */
                } /* switch */
                // cal holds the corrected year and the seconds; with Z or no zone the offset
                // fields are still 0, so the next step changes nothing. Example: 1200+0130 is read
                // as 12:00 GMT, then 90 minutes are subtracted, giving 10:30 UTC.
                time = cal.getTime();
                // the time is given in local time: subtract its offset to UTC
                time = new Date(time.getTime() - (positive ? 1 : -1) * (offsetHours * 60L + offsetMinutes) * 60000L);
            } /* try */
            catch (IndexOutOfBoundsException ioobe)
            {
                throw new ParseException("Invalid ASNTime '"+stime+"': "+ioobe.getMessage(),0);
            }
        } /* if */
    } /* constructor */

    /**
     * Builds a value from a Date. preferCentury forces GeneralizedTime; otherwise the year picks
     * the form, since only 1950-2049 fits the two-digit window: 2030 gives UTCTime, 2050 gives
     * GeneralizedTime. The year is read from a Calendar in the default time zone.
     */
    public AsnTime(final Date t, boolean preferCentury)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime(t);
        int tyear = cal.get(Calendar.YEAR);
        if (preferCentury)
            fourDigitYear = true;
        else
        {
            if (tyear < 1950 || tyear > 2049)
                fourDigitYear = true;
            else
                fourDigitYear = false;
        }
        time = t;
        // Zero offsets and no fraction make encodeTime end the text with whole seconds and Z.
        offsetHours = 0;
        offsetMinutes = 0;
        hasSeconds = true;
        encodeTime();
    } /* constructor */

    /**
     * Expects exactly a sign, two hour digits and two minute digits; for example, -0500 sets
     * positive false, 5 hours and 0 minutes.
     */
    private final void parseOffset(final String offsetstr)
    {
        offsetHours = Integer.parseInt(offsetstr.substring(1,3));
        offsetMinutes = Integer.parseInt(offsetstr.substring(3,5));
        positive = offsetstr.charAt(0) == '+';
    } /* parseOffset() */

    /**
     * Rebuilds the encoded text from time and the format fields: date to minutes, then seconds and
     * any fraction when hasSeconds is set, then Z when both offset parts are zero, else a sign
     * with two-digit hours and minutes.
     */
    private final void encodeTime()
    {
        StringBuffer sb = new StringBuffer();
        if (fourDigitYear)
            sb.append(longTimeFormat().format(time));
        else
            sb.append(shortTimeFormat().format(time));
        if (hasSeconds)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("ss");
            sb.append(sdf.format(time));
            if (null != fraction)
                sb.append('.'+fraction);
        }
        if (offsetHours == 0 && offsetMinutes == 0)
            sb.append('Z');
        else
        {
            // Pads each part to two digits, so 5 hours 30 minutes becomes 0530.
            final DecimalFormat twoDigits = new DecimalFormat("00");
            sb.append(positive ? '+' : '-');
            sb.append(twoDigits.format(offsetHours));
            sb.append(twoDigits.format(offsetMinutes));
        }

        try
        {
            encoded = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new IllegalStateException("JVM does not know UTF-8: "+uee.getMessage());
        }
    } /* encodeTime() */

    /**
     * Counts only the content octets, not the tag and length.
     */
    @Override
    public long contentLength()
    {
        return encoded.length;
    } /* contentLength() */

    /**
     * Gets the header size by writing a header into a scratch buffer and taking the returned
     * count. Tag 4 is used instead of 23 or 24; all are below 31 and take one identifier octet, so
     * the count equals that of the real header.
     */
    @Override
    public long getEncodedLength()
    {
        try
        {
            ByteArrayOutputStream baosI = new ByteArrayOutputStream();
            long encodedLength = contentLength();
            encodedLength += DerCodec.writeHeader(baosI,4,false,false,encodedLength);
            return encodedLength;
        }
        catch (IOException e)
        {
            throw new Error("IOException baosI: "+e.getMessage());
        }
    } /* getEncodedLength() */

    @Override
    public void encodeTo(final OutputStream os)
    throws IOException
    {
        // 0x18 is tag 24 (GeneralizedTime) and 0x17 is tag 23 (UTCTime), matching the tags
        // DerCodec maps to this class.
        DerCodec.writeHeader(os,fourDigitYear ? 0x18 : 0x17,false,false,contentLength());
        os.write(encoded);
    } /* encodeTo() */

    public java.util.Date getTime()
    {
        return time;
    } /* getTime() */

    @Override
    public String format(final String prefix, final boolean indentFirst)
    {
        // No zone is set on this formatter, so output is in the JVM default zone, with the zone
        // name shown.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
        return formatWith(prefix, indentFirst, sdf);
    } /* format() */

    public String formatDate(final String prefix, final boolean indentFirst)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return formatWith(prefix, indentFirst, sdf);
    }

    /**
     * The prefix is written only when indentFirst is true; a null time appends the word null,
     * since StringBuffer.append of a null String writes that text.
     */
    private final String formatWith(String prefix, boolean indentFirst, SimpleDateFormat sdf)
    {
        StringBuffer sb = new StringBuffer();
        if (indentFirst)
            sb.append(prefix);
        sb.append((time == null) ? null : sdf.format(time));
        return sb.toString();
    }

    private boolean positive;
    private int offsetHours;
    private int offsetMinutes;
    private boolean hasSeconds;
    private String fraction;
    private boolean fourDigitYear;
    private java.util.Date time;

} /* class AsnTime */
