/*
 * Hides the file list panel when the user closes its window, instead of leaving the window to
 * close on its own.
 */
package quadazo.transfer.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseListener extends WindowAdapter
{	
	private final FileListPanel fileListPanel;
	
	public void windowClosing(WindowEvent a_event)
	{
		fileListPanel.setVisible(false);
	}

	DialogCloseListener(FileListPanel a_fileListPanel)
	{
		super();

		fileListPanel = a_fileListPanel;
	}
}
