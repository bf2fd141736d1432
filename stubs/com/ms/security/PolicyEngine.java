/*
 * Stand-in for the old Microsoft VM's permission check (com.ms.security).
 * It grants every permission, as when the user accepts the VM's prompt.
 */
package com.ms.security;

public class PolicyEngine
{
	public static void assertPermission(PermissionID permission)
	{
	}
}
