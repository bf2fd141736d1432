/*
 * Stand-in for the browser's applet plug-in, the host that is gone from today's
 * machines: a small applet viewer. It reads a page, takes its <applet> tag and
 * <param> tags, creates the applet with an AppletStub and an AppletContext, puts
 * it in a Frame of the tag's size and runs init() and start(); stop() and
 * destroy() when the window is closed. showDocument and showStatus print what
 * they are given on standard output.
 *
 *   java --limit-modules java.se -cp target/classes viewer.AppletViewer page.html
 */
package viewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
	private static final Pattern TAG = Pattern.compile("<\\s*(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final URL documentBase;
	private final URL codeBase;
	private final Hashtable parameters = new Hashtable();
	private final Applet applet;

	public AppletViewer(String page) throws Exception
	{
		super(page);
		documentBase = page.indexOf("://") != -1 ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
		Hashtable tag = readPage();
		String code = (String) tag.get("code");
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		codeBase = tag.get("codebase") != null ? new URL(documentBase, (String) tag.get("codebase")) : new URL(documentBase, ".");
		applet = (Applet) Class.forName(code.replace('/', '.')).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt((String) tag.get("width")), Integer.parseInt((String) tag.get("height"))));
		add(applet);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
		applet.init();
		pack();
		setVisible(true);
		applet.start();
	}

	// reads the <applet> tag's attributes and the page's parameters
	private Hashtable readPage() throws Exception
	{
		InputStream in = documentBase.openStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		Hashtable appletTag = null;
		Matcher tags = TAG.matcher(text);
		while (tags.find())
		{
			Hashtable attributes = new Hashtable();
			Matcher m = ATTRIBUTE.matcher(tags.group(2));
			while (m.find())
			{
				String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				attributes.put(m.group(1).toLowerCase(), value);
			}
			if (tags.group(1).equalsIgnoreCase("applet"))
				appletTag = attributes;
			else if (attributes.get("name") != null && attributes.get("value") != null)
				parameters.put(attributes.get("name"), attributes.get("value"));
		}
		if (appletTag == null || appletTag.get("code") == null)
			throw new IllegalArgumentException("no <applet code=...> tag in " + documentBase);
		return appletTag;
	}

	public Applet getApplet()
	{
		return applet;
	}

	public void close()
	{
		applet.stop();
		applet.destroy();
		dispose();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: java viewer.AppletViewer page.html");
			System.exit(2);
		}
		new AppletViewer(args[0]).addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	// AppletStub

	public boolean isActive()
	{
		// True from pack() until dispose(), so still true while stop() runs, where a browser marks
		// the applet inactive just before stop().
		return isDisplayable();
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public String getParameter(String name)
	{
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		applet.setPreferredSize(new Dimension(width, height));
		pack();
	}

	// AppletContext

	public AudioClip getAudioClip(URL url)
	{
		// Gives no clip, where a browser's context creates one for the URL.
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		// Finds no applet, not even this one, where a browser's context looks applets up by name.
		return null;
	}

	public Enumeration getApplets()
	{
		Vector applets = new Vector();
		applets.addElement(applet);
		return applets.elements();
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status)
	{
		System.out.println("showStatus " + status);
	}

	/**
	 * Streams are dropped here, so getStream gives null and getStreamKeys nothing for any key,
	 * where a browser's context keeps them by key.
	 */
	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
