package gov.va.med.cds.tools.cleanup.errorq;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the messages taken off the error queue in one run.
 */
public class AtomicCounter
{
	private final AtomicLong count = new AtomicLong();

	public long incrementCount()
	{
		return count.incrementAndGet();
	}

	public long getCount()
	{
		return count.get();
	}
}
