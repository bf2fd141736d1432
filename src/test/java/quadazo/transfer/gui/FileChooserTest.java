/*
 * Drives the save-as chooser of a viewer-hosted DownloadUI through one scenario whose steps share
 * the chooser's state and must keep their order. The *.txt pattern still filters the folder opened
 * next, up returns to root where the new folder is made, and the last OK lands in that folder.
 * Private widgets are read by reflection and pressed with synthetic mouse events.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.*;
import static quadazo.transfer.gui.Harness.*;

import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadazo.transfer.util.FileList;
import viewer.AppletViewer;

/** The chooser, opened by the page script's openSaveAsDialog, as the user works it. */
public class FileChooserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppletViewer viewer;

	@After
	public void closeViewer() throws Exception
	{
		// close ignores null, so this also runs when open failed.
		close(viewer);
	}

	private static String names(FileList list)
	{
		// A TreeSet sorts and drops duplicates, so entries top.txt then sub print as "[sub,
		// top.txt]" whatever order the list holds them in.
		java.util.TreeSet<String> names = new java.util.TreeSet<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getEntry(i).getName());
		return names.toString();
	}

	@Test
	public void chooserBrowsesFiltersAndChooses() throws Exception
	{
		File root = tmp.getRoot();
		// 1536 bytes is 1.5 × 1024, the "1.5" the size column is checked for below.
		Files.write(new File(root, "top.txt").toPath(), new byte[1536]);
		Files.write(new File(root, "other.log").toPath(), new byte[10]);
		new File(root, "sub").mkdir();
		Files.write(new File(root, "sub/x.txt").toPath(), new byte[10]);
		Files.write(new File(root, "sub/y.log").toPath(), new byte[10]);

		viewer = open(root);
		DownloadUI applet = (DownloadUI) viewer.getApplet();
		// Download 1 targets root, so the chooser opens there with a.txt as the name.
		applet.addFileToDownload("http://127.0.0.1/a.txt", new File(root, "a.txt").getPath());
		assertTrue(applet.openSaveAsDialog());
		FileChooser chooser = applet.fileDialog;
		FileList list = field(chooser, "fileList");
		TextField name = field(chooser, "fileNameField");
		assertTrue(chooser.isShowing());
		assertEquals("a.txt", name.getText());
		assertEquals("[sub]", names(list));

		// a typed wildcard filters the files
		onEdt(() -> name.setText("*.txt"));
		// The *.txt pattern leaves out other.log and the page.html that open wrote into root,
		// while folders stay listed.
		click(field(chooser, "okButton"));
		assertTrue(chooser.isShowing());
		assertEquals("[sub, top.txt]", names(list));

		// open a folder by double-click, and up again
		clickRow(list, list.indexOfName("sub"), 2);
		assertEquals(new File(root, "sub").getPath(), field(chooser, "currentDirectory"));
		assertEquals("[x.txt]", names(list));
		click(field(chooser, "upButton"));
		assertEquals(root.getPath(), field(chooser, "currentDirectory"));

		// details on and off
		click(field(chooser, "detailsOnButton"));
		assertEquals("1.5", list.getEntry(list.indexOfName("top.txt")).getTextAt(1));
		assertNotNull(list.getEntry(list.indexOfName("top.txt")).getTextAt(2));
		click(field(chooser, "detailsOnButton")); // inactive while details are on
		click(field(chooser, "detailsOffButton"));
		assertNull(list.getEntry(list.indexOfName("top.txt")).getTextAt(1));

		// a new folder, opened at once
		click(field(chooser, "newFolderButton"));
		TextField folder = field(chooser, "newFolderField");
		onEdt(() -> folder.setText("made"));
		// Creating the folder also enters it, which the final OK relies on.
		click(field(chooser, "createFolderButton"));
		assertTrue(new File(root, "made").isDirectory());
		assertEquals(new File(root, "made").getPath(), field(chooser, "currentDirectory"));

		// OK takes the typed name in the folder shown
		onEdt(() -> name.setText("b.txt"));
		click(field(chooser, "okButton"));
		assertFalse(chooser.isShowing());
		// The chooser joins the folder shown with the typed name into destination 1.
		assertEquals(new File(root, "made/b.txt").getPath(), applet.getDestinationFileName(1));

		// Cancel closes the chooser
		assertTrue(applet.openSaveAsDialog());
		assertTrue(chooser.isShowing());
		click(field(chooser, "cancelButton"));
		assertFalse(chooser.isShowing());
	}
}
