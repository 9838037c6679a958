package gov.va.med.cds.tools.cleanup.errorq;

/**
 * The record identifier (an HL7 EI, such as the filler order number) of a clinical message.
 */
public class EntityIdentifier
{
	String identity;
	String namespaceId;
	String universalId;
	String universalIdType;

	public String getIdentity()
	{
		return identity;
	}

	public void setIdentity( String identity )
	{
		this.identity = identity;
	}

	public String getNamespaceId()
	{
		return namespaceId;
	}

	public void setNamespaceId( String namespaceId )
	{
		this.namespaceId = namespaceId;
	}

	public void setUniversalId( String universalId )
	{
		this.universalId = universalId;
	}

	public void setUniversalIdType( String universalIdType )
	{
		this.universalIdType = universalIdType;
	}
}
