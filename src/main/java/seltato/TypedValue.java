/*
 * Holds a number with one optional companion: a text, a sub-number, or a date turned into text on
 * construction. Parts a constructor does not set keep their defaults, -1 for both numbers and null
 * for the text.
 */
package seltato;

import java.util.Date;

/**
 * Value made of a number with an optional text, sub-number or formatted date.
 */
public class TypedValue
    {
    private int number = -1;
    private int subNumber = -1;
    private String text;

    private int count = 0;
    /**
     * Count and weight start at zero, and none of these constructors sets them.
     */
    private float weight = 0;

    public TypedValue(int number, String text)
        {
        this.number = number;
        this.text   = text;
        }

    public TypedValue(int number)
        {
        // The cast selects the String constructor, since a bare null would match both the String
        // and the Date one.
        this(number, (String)null);
        }

    public TypedValue(int number, int subNumber)
        {
        this.number    = number;
        this.subNumber = subNumber;
        }

    public TypedValue(int number, Date date)
        {
        this.number = number;
        // The date is fixed as text here, in the default locale's date-time style and time zone,
        // so later changes to either do not affect it.
        this.text = java.text.SimpleDateFormat.getDateTimeInstance().format(date);
        }
    
    }
