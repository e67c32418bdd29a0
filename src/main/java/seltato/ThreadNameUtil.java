package seltato;

/**
	Utilities for getting the current thread name shorter.
*/
public class ThreadNameUtil
{
	public static String currentThreadName()
	{
		return threadName(Thread.currentThread());
	}

	public static String threadName(Thread t)
	{
		String tn = t.getName();
		if (tn.startsWith("Thread-")) tn = tn.substring(7); // numbering after -
		return tn;
	}
}
