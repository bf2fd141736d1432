package quadazo.transfer.gui;

import static org.junit.Assert.*;
import static quadazo.transfer.gui.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import viewer.AppletViewer;

/** Downloads from a server on 127.0.0.1, the progress window and the end of a transfer. */
public class DownloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] A = "first file\n".getBytes();
	/**
	 * 5000 bytes, all 'b', filled before each test.
	 */
	private static final byte[] B = new byte[5000];
	/**
	 * The slow file is 40 chunks of 1024 bytes, 40960 in all.
	 */
	private static final int SLOW_CHUNKS = 40;

	private HttpServer server;
	private String base;
	private AppletViewer viewer;
	private DownloadUI applet;
	private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void serve() throws Exception
	{
		Arrays.fill(B, (byte) 'b');
		// Port 0 lets the system choose a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only paths ending in a.txt or b.txt and the exact /page.html have bodies; any other
			// path except /slow.bin gets 404.
			byte[] body = path.endsWith("/a.txt") ? A : path.endsWith("/b.txt") ? B
				: path.equals("/page.html") ? Files.readAllBytes(new File(tmp.getRoot(), "page.html").toPath()) : null;
			if (path.equals("/slow.bin"))
			{
				// The full length is announced first, so the client knows the total while chunks
				// still arrive.
				exchange.sendResponseHeaders(200, SLOW_CHUNKS * 1024);
				try (OutputStream out = exchange.getResponseBody())
				{
					for (int i = 0; i < SLOW_CHUNKS; i++)
					{
						out.write(new byte[1024]);
						out.flush();
						// About two seconds in all, long enough to park, resume and cancel in the
						// middle; a write error after the client goes away is swallowed.
						Thread.sleep(50);
					}
				}
				catch (Exception e)
				{
				}
			}
			else if (body == null)
				exchange.sendResponseHeaders(404, -1);
			else
			{
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		stdout = System.out;
		// Autoflush on, so each printed line is in the buffer before the test searches it.
		System.setOut(new PrintStream(shown, true));
	}

	@After
	public void stop() throws Exception
	{
		// Restores stdout first, so output from closing the viewer isn't lost in the buffer.
		System.setOut(stdout);
		close(viewer);
		server.stop(0);
	}

	/**
	 * Opens the page from the server in URL-connection mode: the parameter named "" is not true.
	 * The rows are target paths, which the page also takes as URLs relative to itself.
	 */
	private void openUrlMode(String... rows) throws Exception
	{
		// Holds at most two rows: the parameter named "" and its value, then row numbers with
		// target paths in slots 3 and 5. Example: rows a.txt and b.txt fill both slots with paths
		// under got/.
		String[] params = { "", "false", "1", null, "2", null };
		for (int i = 0; i < rows.length; i++)
			params[2 * i + 3] = target(rows[i]).getPath();
		// Trims the unused pairs, so no rows keep just the first pair and one row keeps four
		// entries.
		write(tmp.getRoot(), Arrays.copyOf(params, 2 + 2 * rows.length));
		viewer = open(base + "page.html");
		applet = (DownloadUI) viewer.getApplet();
		assertTrue(applet.getIsURLTransfer());
	}

	private File target(String name)
	{
		return new File(tmp.getRoot(), "got/" + name);
	}

	private void add(String name)
	{
		assertTrue(applet.addFileToDownload(base + name, target(name).getPath()));
	}

	private void awaitEnd() throws Exception
	{
		waitFor("the transfer to end", () -> !applet.isTransferring());
	}

	@Test
	public void twoFilesArriveAndThePageGoesToTheFinalUrl() throws Exception
	{
		openUrlMode("a.txt", "b.txt");
		assertTrue(applet.setFinalURL("http://127.0.0.1/done?n="));
		assertEquals(0, applet.getSourceFileStatus(1));
		FileListPanel panel = field(applet, "fileList");
		// The row shows only the file name, though the target is a full path.
		assertEquals("a.txt", panel.fileList.getEntry(0).getTextAt(0)); // the name alone, as the page asks
		assertTrue(applet.startTransfer());
		answer(0); // the trial notice
		awaitEnd();
		assertArrayEquals(A, Files.readAllBytes(target("a.txt").toPath()));
		assertArrayEquals(B, Files.readAllBytes(target("b.txt").toPath()));
		assertEquals(1, applet.getSourceFileStatus(1));
		assertEquals(1, applet.getSourceFileStatus(2));
		// The final URL is shown with a suffix appended; the failure test expects a different
		// suffix.
		assertTrue(shown.toString().contains("showDocument http://127.0.0.1/done?n=22 "));

		// idle again, ready for the next transfer
		target("a.txt").delete();
		// A second start after the first ends must work again without reopening the page.
		applet.startTransfer();
		awaitEnd();
		assertTrue(target("a.txt").exists());
	}

	@Test
	public void aRepeatedRowAndABareFileNameStillArrive() throws Exception
	{
		openUrlMode("a.txt", "a.txt");
		// A relative path with no directory, made unique so runs don't collide; it is written in
		// the working directory.
		File bare = new File("bare-" + System.nanoTime() + ".txt");
		assertTrue(applet.addFileToDownload(base + "b.txt", bare.getPath()));
		try
		{
			applet.startTransfer();
			answer(0);
			awaitEnd();
			assertArrayEquals(A, Files.readAllBytes(target("a.txt").toPath()));
			assertArrayEquals(B, Files.readAllBytes(bare.toPath()));
		}
		finally
		{
			bare.delete();
		}
	}

	@Test
	public void theProgressWindowParksResumesAndCancels() throws Exception
	{
		openUrlMode();
		add("slow.bin");
		DownloadFrame frame = field(applet, "progressDialog");
		applet.startTransfer();
		answer(0);
		waitFor("some progress", () -> applet.getPercentComplete() > 0);
		assertTrue(applet.getPercentComplete() < 100);
		assertTrue(frame.downloadedLabel.getText().contains(" 40"));
		assertEquals("slow.bin", frame.fileLabel.getText());
		// Waits until the time left is shown as four digits.
		waitFor("the time left", () -> frame.timeLabel.getText().matches("\\d{4}"));

		click(frame.startButton); // parks the worker, once the read under way is done
		Thread.sleep(200);
		long parked = applet.getTransfer().getBytesDownloaded();
		Thread.sleep(400);
		// No bytes arrive while parked, though the server keeps sending.
		assertEquals(parked, applet.getTransfer().getBytesDownloaded());
		assertTrue(parked < SLOW_CHUNKS * 1024);
		click(frame.pauseButton); // lets it go on
		awaitEnd();
		assertEquals(SLOW_CHUNKS * 1024, target("slow.bin").length());

		target("slow.bin").delete();
		applet.startTransfer();
		waitFor("a partial file", () -> target("slow.bin").length() > 0);
		click(frame.startButton);
		Thread.sleep(200);
		click(frame.cancelButton); // while parked, so that the worker sees it before the window resets
		awaitEnd();
		// Cancelling deletes the partly written file, which may happen after the transfer has
		// ended.
		waitFor("the partial file to go", () -> !target("slow.bin").exists());
	}

	@Test
	public void aFailedFileAsksWhetherToGoOn() throws Exception
	{
		openUrlMode("missing.txt", "a.txt");
		assertTrue(applet.setErrorURL("http://127.0.0.1/error"));
		assertTrue(applet.setFinalURL("http://127.0.0.1/done?n="));
		applet.startTransfer();
		answer(0);
		answer(0); // go on with the next file
		awaitEnd();
		assertTrue(target("a.txt").exists());
		assertTrue(shown.toString().contains("showDocument http://127.0.0.1/done?n=21 "));
		// Choosing to go on after the failed file leads to the final URL, not the error URL.
		assertFalse(shown.toString().contains("showDocument http://127.0.0.1/error"));

		target("a.txt").delete();
		applet.startTransfer();
		answer(1); // stop the transfer
		awaitEnd();
		assertFalse(target("a.txt").exists());
		// Choosing to stop keeps a.txt from being fetched and sends the page to the error URL.
		assertTrue(shown.toString().contains("showDocument http://127.0.0.1/error "));
	}

	@Test
	public void aFailureWithoutErrorUrlEndsWithAMessage() throws Exception
	{
		// Binds a free port and closes it at once, so connections to it should be refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		viewer = open(tmp.getRoot());
		applet = (DownloadUI) viewer.getApplet();
		assertFalse(applet.getIsURLTransfer());
		assertTrue(applet.addFileToDownload("http://127.0.0.1:" + port + "/a.txt", target("a.txt").getPath()));
		applet.startTransfer();
		answer(0); // the trial notice
		answer(1); // the refused port: stop
		answer(0); // the error message
		awaitEnd();
		assertFalse(target("a.txt").exists());
	}
}
