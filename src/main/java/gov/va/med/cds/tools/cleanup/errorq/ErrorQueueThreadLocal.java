package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Holds the GlobalValueObject of the message the current thread is processing. A thread that has
 * not set one gets a new, empty GlobalValueObject.
 */
public class ErrorQueueThreadLocal
{
	private static final ThreadLocal<GlobalValueObject> GLOBAL_VALUE_OBJECT = ThreadLocal.withInitial( GlobalValueObject::new );

	public static GlobalValueObject get()
	{
		return GLOBAL_VALUE_OBJECT.get();
	}

	public static void set( GlobalValueObject aGlobalValueObject )
	{
		GLOBAL_VALUE_OBJECT.set( aGlobalValueObject );
	}
}
