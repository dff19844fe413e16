/*
 * Abstract base for key holders that belong to an Organization, storing it in a protected field
 * that subclasses read. The dictionary constructor resolves the nested "organization" entry either
 * to an entity already in referencedObjects under its "$id" or to a newly parsed Organization. The
 * KeyHolder constructor leaves the field unset.
 */
package com.zenrodor.java.c.e.keyserver;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;

import java.util.Map;

public abstract class OrganizationHolder extends KeyServerKeyHolder
{
	/*****************************************************************************************************************/
	/*** Constants                                                                                                 ***/
	/*****************************************************************************************************************/

	public static final String ORGANIZATION_JSON_KEY = "organization";

	/*****************************************************************************************************************/
	/*** Fields                                                                                                    ***/
	/*****************************************************************************************************************/

	protected Organization organization;

	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	protected OrganizationHolder() {}

	protected OrganizationHolder(final KeyHolder keyHolder) throws JsonException
	{
		// organization stays null on this path until setOrganization is called.
		super(keyHolder);
	}

	protected OrganizationHolder(final Map<String, Object> dictionary, final Map<Integer, KeyServerEntity> referencedObjects)
	{
		super(dictionary, referencedObjects);

		final Map<String, Object> organizationDictionary = (Map<String, Object>) dictionary.get(ORGANIZATION_JSON_KEY);
		// With no "organization" entry the field is set to an empty Organization rather than left
		// null, so getOrganization on a holder parsed this way returns a non-null object.
		if (organizationDictionary == null)
		{
			organization = new Organization();
			return;
		}

		final Integer referenceId = (Integer) organizationDictionary.get("$id");
		// A "$id" mapped to an entity that is not an Organization throws ClassCastException; a
		// missing or unknown reference falls through to parsing the map with the same table.
		organization = referenceId == null ? null : (Organization) referencedObjects.get(referenceId);
		if (organization == null)
		{
			organization = new Organization(organizationDictionary, referencedObjects);
		}
	}

	/*****************************************************************************************************************/
	/*** Getters                                                                                                   ***/
	/*****************************************************************************************************************/

	public Organization getOrganization()
	{
		return organization;
	}

	/*****************************************************************************************************************/
	/*** Setters                                                                                                   ***/
	/*****************************************************************************************************************/

	public void setOrganization(Organization organization)
	{
		// Accepts null, which replaces the non-null default that the dictionary constructor sets.
		this.organization = organization;
	}
}
