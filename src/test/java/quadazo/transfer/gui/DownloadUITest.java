/*
 * Tests of the applet's page-facing calls, each opening a page in the temporary folder with given
 * parameters through the Harness helpers. They check that rows from the page parameters appear in
 * the list, and that script calls add, rename, remove and select rows. Other tests cover settings
 * such as directory, error and final URLs and the file dialog, and strings loaded from a
 * properties file. The viewer is closed after each test.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.*;
import static quadazo.transfer.gui.Harness.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ms.security.PolicyEngine;

import quadazo.transfer.util.FileList;
import viewer.AppletViewer;

public class DownloadUITest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppletViewer viewer;

	@After
	public void closeViewer() throws Exception
	{
		close(viewer);
	}

	private DownloadUI openWithRows() throws Exception
	{
		// Parameters come in name and value pairs: row numbers with relative destination paths.
		viewer = open(tmp.getRoot(), "1", "files/a.txt", "2", "files/b.txt");
		return (DownloadUI) viewer.getApplet();
	}

	@Test
	public void startShowsThePageRowsInTheAppletArea() throws Exception
	{
		DownloadUI applet = openWithRows();
		FileListPanel panel = field(applet, "fileList");
		assertTrue(panel.fileList.isShowing());
		assertSame(applet, panel.window);
		assertEquals(2, applet.getFileCount());
		// The source is resolved against the page's folder and returned as a file URL, while the
		// destination keeps the relative path as given.
		assertEquals(new File(tmp.getRoot(), "files/a.txt").toURI().toURL().toString(), applet.getSourceFileName(1));
		assertEquals("files/b.txt", applet.getDestinationFileName(2));
		// A row number past the end gives null.
		assertNull(applet.getSourceFileName(3));
	}

	@Test
	public void withoutPermissionTheAppletOpensAndClosesQuietly() throws Exception
	{
		// A static switch, so it is turned back off in finally or later tests would inherit it.
		PolicyEngine.refused = true;
		try
		{
			viewer = open(tmp.getRoot());
			DownloadUI applet = (DownloadUI) viewer.getApplet();
			assertFalse(applet.isInitialized());
			assertFalse(applet.isFileDialogOpen());
			close(viewer); // stop and destroy
			// Already closed here, so the cleanup after the test doesn't close it twice.
			viewer = null;
		}
		finally
		{
			PolicyEngine.refused = false;
		}
	}

	@Test
	public void pageScriptCallsChangeTheList() throws Exception
	{
		DownloadUI applet = openWithRows();
		assertTrue(applet.addFileToDownload("http://127.0.0.1/c.txt", "/tmp/c.txt"));
		assertTrue(applet.addFileToDownload("http://127.0.0.1/d.txt", "/tmp/d.txt", false));
		// A null source is rejected and the count stays at four.
		assertFalse(applet.addFileToDownload(null, "/tmp/e.txt"));
		assertEquals(4, applet.getFileCount());
		assertArrayEquals(new int[] {3}, applet.getSelectedFiles());

		assertTrue(applet.renameFileToDownload("http://127.0.0.1/c.txt", "/tmp/other/c2.txt"));
		assertFalse(applet.renameFileToDownload("http://127.0.0.1/none.txt", "/tmp/x.txt"));
		assertEquals("/tmp/other/c2.txt", applet.getDestinationFileName(4));

		assertTrue(applet.removeFileFromDownload("http://127.0.0.1/d.txt"));
		// A second removal of the same source finds nothing and returns false.
		assertFalse(applet.removeFileFromDownload("http://127.0.0.1/d.txt"));
		assertEquals(3, applet.getFileCount());

		FileListPanel panel = field(applet, "fileList");
		clickRow(panel.fileList, 0, 1);
		clickRow(panel.fileList, 1, 1);
		assertArrayEquals(new int[] {1, 2}, applet.getSelectedFiles());
		assertEquals("1,2", applet.getSelectedFilesAsString());
		applet.removeAllSelected();
		assertEquals(1, applet.getFileCount());
		assertEquals("", applet.getSelectedFilesAsString());
		// Row numbers are 1-based, and a row that hasn't been transferred reports status 0.
		assertEquals(0, applet.getSourceFileStatus(1));
		assertFalse(applet.isTransferring());
		applet.removeAll();
		assertEquals(0, applet.getFileCount());
	}

	@Test
	public void pageScriptCallsSetTheAppletsSettings() throws Exception
	{
		DownloadUI applet = openWithRows();
		applet.setDirectory(tmp.getRoot().getPath());
		assertEquals(tmp.getRoot().getPath(), applet.getDirectory());
		assertTrue(applet.setErrorURL("error.html"));
		// A relative error URL is resolved against the page's folder.
		assertEquals(new File(tmp.getRoot(), "error.html").toURI().toURL().toString(), applet.getErrorURL());
		assertTrue(applet.setFinalURL("http://127.0.0.1/done"));
		assertEquals("http://127.0.0.1/done", applet.getFinalURL());
		// A null final URL is refused with false.
		assertFalse(applet.setFinalURL(null));

		applet.showFileList();
		assertTrue(applet.isFileListShown());
		assertFalse(applet.isFileDialogOpen());
		applet.setFileDialogTitle("Save");
		assertTrue(applet.fileDialog.getTitle().endsWith("Save"));
		assertTrue(applet.openSaveAllDialog());
		assertTrue(applet.isFileDialogOpen());
		// The dialog opens in the directory set at the start of the test.
		assertEquals(tmp.getRoot().getPath(), field(applet.fileDialog, "currentDirectory"));
	}

	@Test
	public void stringsComeFromThePropertiesFileThatThePageNames() throws Exception
	{
		// The page's parameter names this file, and its entry becomes the rename button's label.
		java.nio.file.Files.writeString(new File(tmp.getRoot(), "strings.properties").toPath(), "=Hello\n");
		viewer = open(tmp.getRoot(), "", "strings.properties");
		FileListPanel panel = field(viewer.getApplet(), "fileList");
		assertEquals("Hello", panel.renameButton.getLabel());
	}
}
