package seltato;

import java.util.Date;

/**
 * log record that takes a revision number from its thread name
 */
public class ObjectRevision implements LogRecord
{
	private String threadName = new String("");
	private String message;
	private Integer level;
	private Integer revision;
	protected Date date;
	private boolean plain = false;
	private static final long serialVersionUID = 0x186A1;
	
	/**
	 * reset the revision number
	 */
	@Override
	public void reset()
	{
		// Only the revision is cleared; the thread name, message, level, time and plain flag keep
		// their values.
		revision = new Integer(0);
	}

	@Override
	public Date getTime()
	{
		return date;
	}

	@Override
	public Integer getLevel()
	{
		return level;
	}


	@Override
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * @return the plain flag
	 */
	@Override
	public boolean isPlain()
	{
		return plain;
	}

	@Override
	public String getThreadName()
	{
		return threadName;
	}


	@Override
	public void setTime(Date date)
	{
		this.date = date;
	}


	@Override
	public void setLevel(Integer level)
	{
		this.level = level;
	}


	@Override
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	/**
	 * The name must not be null, because indexOf is called on it before anything is stored.
	 */
	@Override
	public void setThreadName(String threadName)
	{
		// <185-186>
		int idx = threadName.indexOf("-");
		// The revision is the digits after the first '-', up to the next '>' or the end, e.g.
		// "<185-186>" gives 186.
		if (idx != -1)
		{
			// number ends at '>' or at the end of the string
			int idx2 = threadName.indexOf(">", idx+1);
			if (idx2 < 0) idx2 = threadName.length();
			try {
				revision = new Integer(Integer.parseInt(threadName.substring(idx+1, idx2)));
			} catch (NumberFormatException ex) {
				// keep the previous revision
			}
		}
		// The name is stored even when no '-' was found or the number did not parse.
		this.threadName = threadName;
	}

}
