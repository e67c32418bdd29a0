package seltato;

import java.util.Date;

/**
 * A single log entry.
 */
public interface LogRecord {

    public void reset();

    public void setThreadName(String thread);

    public String getThreadName();

    public void setMessage(String msg);

    public String getMessage();

    public void setLevel(Integer level);

    public Integer getLevel();

    public void setTime(Date date);

    public Date getTime();

    /**
     * Whether this record is formatted without a level prefix.
     */
    public boolean isPlain();


}
