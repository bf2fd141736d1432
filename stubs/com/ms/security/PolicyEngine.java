/*
 * Stand-in for the old Microsoft VM's permission check (com.ms.security).
 * It grants every permission, as when the user accepts the VM's prompt,
 * unless refused is set, as when the user declines it.
 */
package com.ms.security;

public class PolicyEngine
{
	public static boolean refused;

	public static void assertPermission(PermissionID permission)
	{
		if (refused)
			throw new SecurityException("refused: " + permission);
	}
}
