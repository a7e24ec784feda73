package com.seltanex.solarnet;

/**
 * Billing and postal contact details of an organization (part of its settings).
 */
public class ContactInfo
{
	public String primaryBillingName;
	public String primaryBillingEmail;
	public String secondaryBillingName;
	public String secondaryBillingEmail;
	public String physicalAddress;
	public String phoneNumber;
	public String faxNumber;
}
