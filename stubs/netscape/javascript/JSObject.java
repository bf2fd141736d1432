/*
 * Stand-in for the browser plug-in's page object (netscape.javascript.JSObject).
 * getWindow gives a window object for the applet's page; getMember looks a name
 * up among the page's members, and the viewer's page defines none.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

public class JSObject
{
	private final Hashtable members = new Hashtable();

	public static JSObject getWindow(Applet applet)
	{
		// Always a new, empty object, unlike the plug-in, which gives the page's window.
		return new JSObject();
	}

	public Object getMember(String name)
	{
		return members.get(name);
	}
}
