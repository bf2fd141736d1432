/*
 * Stand-in for the old Microsoft VM's permission identifiers (com.ms.security),
 * which today's JDK does not have. Only the identifiers that the applet asks for.
 */
package com.ms.security;

public class PermissionID
{
	public static final PermissionID SYSTEM = new PermissionID("SYSTEM");
	public static final PermissionID FILEIO = new PermissionID("FILEIO");
	public static final PermissionID NETIO = new PermissionID("NETIO");

	private final String name;

	private PermissionID(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
