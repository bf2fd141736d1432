/*
 * Static helpers that host DownloadUI in the viewer and act for the user: they write a page, open
 * it, press components by dispatching mouse events, read private fields by reflection, poll for
 * conditions and answer message windows. Opening, closing and presses run through
 * EventQueue.invokeAndWait, so an action has finished before the test's next check, and these
 * helpers must not be called from the event thread, where invokeAndWait throws.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import quadazo.transfer.util.ActionButton;
import quadazo.transfer.util.FileList;
import quadazo.transfer.util.MessageDialogs;
import viewer.AppletViewer;

/** Hosts the applet in the viewer and plays the user's and the page script's part. */
class Harness
{
	/** Writes a page with the applet and the given parameters (name, value, ...) and opens it. */
	static AppletViewer open(File dir, String... params) throws Exception
	{
		return open(write(dir, params).getPath());
	}

	static File write(File dir, String... params) throws Exception
	{
		StringBuilder page = new StringBuilder("<applet code=\"quadazo.transfer.gui.DownloadUI\" width=\"500\" height=\"250\">\n");
		// params come in name, value pairs: ("a", "1") adds <param name="a" value="1">; an odd
		// count fails on the last name.
		for (int i = 0; i < params.length; i += 2)
			page.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
		File file = new File(dir, "page.html");
		Files.writeString(file.toPath(), page.append("</applet>\n"));
		return file;
	}

	/** Opens a page by its path or URL. */
	static AppletViewer open(String page) throws Exception
	{
		// The one-slot array carries the viewer out of the lambda; a checked exception is wrapped
		// because Runnable can't throw it, and invokeAndWait rethrows it inside an
		// InvocationTargetException.
		AppletViewer[] viewer = new AppletViewer[1];
		EventQueue.invokeAndWait(() -> {
			try
			{
				viewer[0] = new AppletViewer(page);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return viewer[0];
	}

	static void close(AppletViewer viewer) throws Exception
	{
		if (viewer != null)
			EventQueue.invokeAndWait(viewer::close);
	}

	static void onEdt(Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	static void press(Component c, int x, int y, int clicks) throws Exception
	{
		onEdt(() -> {
			long now = System.currentTimeMillis();
			// Press and release share the time and click count, so a count of 2 reads as the
			// second click of a double-click.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, 0, x, y, clicks, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, clicks, false, MouseEvent.BUTTON1));
		});
	}

	static void click(Component c) throws Exception
	{
		// The component must already be laid out; at zero size it is pressed at (0, 0).
		press(c, c.getWidth() / 2, c.getHeight() / 2, 1);
	}

	/** Clicks a row of a list (twice for a double-click). */
	static void clickRow(FileList list, int row, int clicks) throws Exception
	{
		Component rows = list.getComponent(1);
		// Row height is the font height plus 4, at least 18, and each press lands 5 pixels into
		// the row: font height 15 gives 19, so row 2 is pressed at y = 43.
		int height = rows.getFontMetrics(rows.getFont()).getHeight() + 4;
		for (int i = 1; i <= clicks; i++)
			press(rows, 5, Math.max(height, 18) * row + 5, i);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception
	{
		// Searches from the object's class up through its superclasses, so inherited private
		// fields are found; a wrong T shows as a ClassCastException where the caller uses the
		// value.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// Checks at once, then every 50 ms for 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (condition.call())
				return;
		fail("timed out waiting for " + what);
	}

	/** Waits for a message to show, then presses its button at the index. */
	static void answer(int button) throws Exception
	{
		// If several messages show, the last one Frame.getFrames lists is taken.
		MessageDialogs[] dialog = new MessageDialogs[1];
		waitFor("a message", () -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof MessageDialogs && f.isShowing())
					dialog[0] = (MessageDialogs) f;
			return dialog[0] != null;
		});
		click(buttons(dialog[0]).get(button));
		// Waiting for the close keeps a following answer from finding this message again.
		waitFor("the message to close", () -> !dialog[0].isShowing());
	}

	static List<ActionButton> buttons(Container c)
	{
		List<ActionButton> found = new ArrayList<>();
		// Depth first, in component order; an ActionButton's own children are not searched.
		for (Component child : c.getComponents())
			if (child instanceof ActionButton)
				found.add((ActionButton) child);
			else if (child instanceof Container)
				found.addAll(buttons((Container) child));
		return found;
	}
}
