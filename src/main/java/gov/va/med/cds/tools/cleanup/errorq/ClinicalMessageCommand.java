package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

/**
 * Hands a clinical message to the message mediator and returns its answer.
 */
public class ClinicalMessageCommand implements MessageCommandInterface
{
	private MessageMediatorInterface messageMediator;

	@Override
	public String execute( String hl7Message, boolean persistOriginalMessage )
	{
		return messageMediator.processMessage( hl7Message, Boolean.valueOf( persistOriginalMessage ) );
	}

	public void setMessageMediator( MessageMediatorInterface messageMediator )
	{
		this.messageMediator = messageMediator;
	}
}
