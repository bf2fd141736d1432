/*
 * Tests the list panel's remove, rename, move and transfer buttons on a DownloadUI hosted in a
 * fresh viewer per test, with a.txt, b.txt and c.txt queued for root as downloads 1 to 3. Rename
 * and move work through the panel's chooser, filled in by typeAndOk.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.*;
import static quadazo.transfer.gui.Harness.*;

import java.awt.TextField;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import viewer.AppletViewer;

/** The list's buttons, as the user presses them. */
public class FileListPanelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppletViewer viewer;
	private DownloadUI applet;
	private FileListPanel panel;

	@Before
	public void openList() throws Exception
	{
		viewer = open(tmp.getRoot());
		applet = (DownloadUI) viewer.getApplet();
		panel = field(applet, "fileList");
		applet.setDirectory(tmp.getRoot().getPath());
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"})
			applet.addFileToDownload("http://127.0.0.1/" + name, new File(tmp.getRoot(), name).getPath(), false);
	}

	@After
	public void closeViewer() throws Exception
	{
		close(viewer);
	}

	// types into the chooser's name field and presses OK
	private void typeAndOk(String text) throws Exception
	{
		TextField name = field(panel.chooser, "fileNameField");
		onEdt(() -> name.setText(text));
		// OK either applies a pattern or accepts a name, so one helper serves both.
		click(field(panel.chooser, "okButton"));
	}

	@Test
	public void removeTakesTheSelectedRows() throws Exception
	{
		// Rows count from 0 and downloads from 1: selecting rows 0 and 2 removes a and c, leaving
		// b as download 1.
		clickRow(panel.fileList, 0, 1);
		clickRow(panel.fileList, 2, 1);
		assertTrue(panel.removeButton.isEnabled());
		click(panel.removeButton);
		assertEquals(1, applet.getFileCount());
		assertEquals("http://127.0.0.1/b.txt", applet.getSourceFileName(1));
		assertFalse(panel.removeButton.isEnabled());
	}

	@Test
	public void renameChangesTheSelectedRowsTarget() throws Exception
	{
		// Row 1 is b.txt, download 2.
		clickRow(panel.fileList, 1, 1);
		assertTrue(panel.renameButton.isEnabled());
		click(panel.renameButton);
		assertTrue(panel.chooser.isShowing());
		assertEquals(tmp.getRoot().getPath(), field(panel.chooser, "currentDirectory"));
		// "*" only refilters and leaves the chooser open; the second OK renames.
		typeAndOk("*");
		typeAndOk("renamed.txt");
		assertFalse(panel.chooser.isShowing());
		assertEquals(new File(tmp.getRoot(), "renamed.txt").getPath(), applet.getDestinationFileName(2));
		assertEquals(new File(tmp.getRoot(), "a.txt").getPath(), applet.getDestinationFileName(1));
	}

	@Test
	public void moveSendsEveryTargetIntoTheChosenFolder() throws Exception
	{
		File dest = tmp.newFolder("dest");
		click(panel.moveButton);
		assertTrue(panel.chooser.isShowing());
		typeAndOk("*");
		// The test takes row 0 to be dest; the click fills the name field, whose text the next OK
		// accepts.
		clickRow(field(panel.chooser, "fileList"), 0, 1);
		typeAndOk(((TextField) field(panel.chooser, "fileNameField")).getText());
		assertFalse(panel.chooser.isShowing());
		for (int i = 1; i <= 3; i++)
			assertEquals(dest.getPath(), new File(applet.getDestinationFileName(i)).getParent());
		assertEquals(dest.getPath(), applet.getDirectory());
	}

	@Test
	public void transferButtonStartsTheTransfer() throws Exception
	{
		// With the list emptied the transfer has nothing to download, yet it still shows the two
		// messages answered below.
		applet.removeAll();
		click(panel.transferButton);
		// isTransferring is already true right after the click, before any message is answered.
		assertTrue(applet.isTransferring());
		answer(0); // the trial notice
		answer(0); // the summary of an empty list
		waitFor("the transfer to end", () -> !applet.isTransferring());
	}
}
