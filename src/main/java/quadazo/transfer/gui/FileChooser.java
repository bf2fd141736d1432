/*
 * Shows an AWT window for browsing the local file system, choosing files or directories, filtering
 * names by wildcard patterns and creating folders. The constructor runs buildLayout, which loads
 * icons and label texts through ImageLoader and then assembles the panels, list, fields and
 * buttons. Navigation always passes through changeDirectory, which sets currentDirectory and calls
 * refreshFileList to rebuild the list from disk, reverting when that fails. UI events arrive in
 * actionPerformed, itemStateChanged and keyPressed. A confirmed or cancelled choice fires an
 * ActionEvent to registered listeners and calls notifyAll on the frame, after which callers read
 * getSelectedPath, getTypedPath or getSelectedFiles.
 */
package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import quadazo.transfer.util.ActionButton;
import quadazo.transfer.util.FileEntry;
import quadazo.transfer.util.FileList;
import quadazo.transfer.util.GridHelper;
import quadazo.transfer.util.ImageLoader;

/**
 * The frame listens to its own controls, so every button, the list, the name field and the filter
 * choice route their events back into this object.
 */
public class FileChooser extends Frame implements ActionListener, ItemListener, KeyListener {
    /**
     * Label and column texts filled by loadLabels from ImageLoader strings; buildLayout reads
     * them, so loadLabels must run first.
     */
    protected String directoryLabelText;
    protected String folderNameLabelText;
    protected String cancelText;
    protected String nameColumnText;
    protected String sizeColumnText;
    protected String dateColumnText;
    protected String fileNameLabelText;
    protected String fileTypeLabelText;
    protected String okText;
    protected String allFilesText;
    protected String rootText;

    /**
     * Images filled by loadIcons; dirIcon and driveIcon are also compared by identity to tell
     * directory and drive rows from file rows throughout the class.
     */
    protected Image upIcon;
    protected Image detailsOffIcon;
    protected Image detailsOnIcon;
    protected Image okIcon;
    protected Image cancelIcon;
    protected Image newFolderIcon;
    protected Image dirIcon;
    protected Image fileIcon;
    protected Image driveIcon;

    /**
     * Directory whose contents are listed, kept without a trailing separator by changeDirectory;
     * an empty string means the top level, which refreshFileList lists from a fixed name list or
     * replaces on Windows.
     */
    private String currentDirectory;

    /**
     * String patterns set by parseFilters and tested by matchesFilter; each call to parseFilters
     * replaces the whole set.
     */
    private Vector filterPatterns;

    /**
     * Both stay false when the property lookup in the constructor throws, so neither Windows nor
     * non-Windows specific branches run then.
     */
    private boolean isWindows;
    private boolean isNotWindows;
    /**
     * Selects which separator character changeDirectory and setSelectedFileName normalize, and how
     * the top-level listing is built in refreshFileList.
     */
    private boolean usesSlashPaths;

    /**
     * When true, refreshFileList fills size and date columns and shows three columns unless
     * TransferAppletBase.flag is nonzero.
     */
    private boolean showDetails;
    /**
     * Maps a lower-case file extension to the icon shown for such files; extensions with no entry
     * fall back to fileIcon.
     */
    private Hashtable extensionIcons;

    private ActionButton okButton;
    private ActionButton createFolderButton;
    private ActionButton cancelNewFolderButton;
    private ActionButton cancelButton;
    private ActionButton upButton;
    private ActionButton detailsOffButton;
    private ActionButton detailsOnButton;
    private ActionButton newFolderButton;

    private TextField pathField;
    private TextField newFolderField;
    private Label directoryLabel;
    private Label folderLabel;

    private FileList fileList;
    private Choice filterChoice;
    private TextField fileNameField;
    private Label fileTypeLabel;
    private Label fileNameLabel;
    private Panel filterPanel;
    /**
     * When true, OK confirms a directory rather than a typed file name, and getTypedPath returns
     * null.
     */
    private boolean directoriesOnly;

    /**
     * When true, selected directory and drive rows count as choices: getSelectedPath returns them
     * and getSelectedFiles expands directories recursively.
     */
    private boolean selectFiles;
    /**
     * When true, refreshFileList leaves ordinary files out of the listing, and updateFileName may
     * then clear the name field.
     */
    private boolean showAllFiles;
    private GridHelper mainPanel;
    private GridHelper newFolderPanel;
    private GridHelper pathPanel;
    private GridHelper newFolderInputPanel;
    /**
     * Listeners notified by fireActionPerformed; add and remove are synchronized on the frame.
     */
    private transient Vector actionListeners;
    /**
     * Chooses which of the two fixed top-level name lists refreshFileList shows.
     */
    public boolean extendedFilters = false;
		/**
		 * When true, a fixed name is listed as a directory entry even though no such file exists.
		 */
		public boolean showParentLink = false;
		private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		/**
		 * Key passed to ImageLoader.getInstance for every icon, string and trial check, so it must
		 * be set before buildLayout runs.
		 */
		private Integer instanceKey = null;
	
    /**
     * Opens in normal mode: files are chosen and directory rows are only navigated into.
     */
    public FileChooser(String title, Integer instanceKey) {
		this(title, false, false, instanceKey);
    }

    /**
     * All state used by buildLayout (instanceKey, filterPatterns, directoriesOnly) is assigned
     * before it is called at the end.
     */
    public FileChooser(String title, boolean directoriesOnly, boolean selectFiles, Integer instanceKey) {
	      super(title);
		  this.instanceKey = instanceKey;
	      currentDirectory = "";
	      filterPatterns = new Vector();
	      showDetails = false;
	      extensionIcons = new Hashtable();
	      actionListeners = new Vector();
	      this.directoriesOnly = directoriesOnly;
	      this.selectFiles = selectFiles;
	      this.showAllFiles = false;
	      // A thrown lookup, or a null property value making startsWith fail, is swallowed and
	      // leaves both OS flags false.
	      try {
	      this.isWindows =
	        System.getProperty(decodeText("")).
		    startsWith(decodeText(""));
	      this.isNotWindows =
	        !System.getProperty(decodeText("")).
		    startsWith(decodeText(""));
	      }
	      catch (Exception e) {
	      }
	      this.usesSlashPaths = File.separator.equals("");
	      buildLayout();
    }

    /**
     * Routes each UI action by comparing the event source against the frame's own components.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == okButton) {
                    // A name without '*' is treated as a choice; one with '*' becomes the new
                    // filter set, e.g. typing "*.log" replaces the patterns and relists only .log
                    // files.
                    if (fileNameField.getText().indexOf("*") == -1) {
                // In directory mode with no selected path OK does nothing; otherwise a typed name
                // must match a filter, e.g. "notes.txt" against "*.txt" (prefix "", suffix ".txt")
                // matches and finishes.
                if (isDirectoriesOnly() && getSelectedPath().length() <= 0);
			else {
			    if (isDirectoriesOnly() || matchesFilter(fileNameField.getText()))
				finishSelection();
			}
		    }
		    else {
			String text = fileNameField.getText();
			parseFilters(text);
                refreshFileList();
            }
        }
        else if (actionEvent.getSource() == createFolderButton) {
            createFolder();
        }
        else if (actionEvent.getSource() == cancelNewFolderButton) {
            showFileView();
        }
        else if (actionEvent.getSource() == newFolderButton) {
            showNewFolderPanel();
        }
        else if (actionEvent.getSource() == detailsOnButton) {
            showDetails = true;
            detailsOnButton.setActive(false);
            detailsOffButton.setActive(true);
            refreshFileList();
            this.repaint();
        }
        else if (actionEvent.getSource() == detailsOffButton) {
            showDetails = false;
            detailsOnButton.setActive(true);
            detailsOffButton.setActive(false);
            refreshFileList();
            this.repaint();
        }
        else if (actionEvent.getSource() == cancelButton) {
            // Cancel fires the same kind of event as a finished selection through
            // completeSelection.
            completeSelection();
        }
        else if (actionEvent.getSource() == upButton) {
            // Cuts the path at its last separator, e.g. "C:\data\logs" becomes "C:\data"; a path
            // with no separator goes to the top level "".
            int separatorLoc =
              currentDirectory.lastIndexOf(File.separator);
            if (separatorLoc != -1) {
                changeDirectory(currentDirectory.substring(
                  0, separatorLoc));
            }
            else {
                changeDirectory("");
            }
        }
        else if (actionEvent.getSource() == pathField) {
            // pathField is read-only, so this only re-navigates to the displayed path when Enter
            // is pressed in it.
            changeDirectory(pathField.getText());
        }
        else if (actionEvent.getSource() == fileList) {
            // The list's action command carries the activated row index as a decimal string.
            FileEntry fileEntry =
              fileList.getEntry(
              Integer.parseInt(actionEvent.getActionCommand()));
            // Directory and drive rows are entered; any other row confirms the selection.
            if ((fileEntry.getIcon() == dirIcon) ||
              (fileEntry.getIcon() == driveIcon)) {
                // At the top level on slash-path systems the name is appended with no separator in
                // between.
                if (currentDirectory.equals("") && usesSlashPaths)
                    changeDirectory(currentDirectory + fileEntry.getName());
                else
                {
                    changeDirectory(currentDirectory +
                                    File.separator + fileEntry.getName());
                }
            }
            else {
                finishSelection();
            }
        }
        else if (actionEvent.getSource() == filterChoice) {
            parseFilters(filterChoice.getSelectedItem());
            refreshFileList();
        }
    }

    public synchronized void addActionListener(ActionListener actionListener) {
        actionListeners.addElement(actionListener);
    }

    /**
     * Synchronized so notifyAll holds the frame's monitor, waking any thread waiting on the frame;
     * the wait cursor set here is reset when setVisible(false) is called.
     */
    private synchronized void completeSelection() {
        setCursor(Cursor.getPredefinedCursor(
          Cursor.WAIT_CURSOR));
        fireActionPerformed(new ActionEvent(
          this, ActionEvent.ACTION_PERFORMED, decodeText("")));
        notifyAll();
    }

    /**
     * Swaps the path row for the folder-name row inside newFolderPanel and disables the list and
     * OK so nothing is chosen while a name is typed; showFileView undoes this.
     */
    private void showNewFolderPanel() {
        setCursor(Cursor.getPredefinedCursor(
          Cursor.WAIT_CURSOR));
        fileList.setEnabled(false);
        okButton.setEnabled(false);
        newFolderPanel.removeAll();
        newFolderField.setText("");
        newFolderPanel.addComponent(newFolderInputPanel,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH,
                                 new Insets(0, 0, 0, 0),
                                 GridBagConstraints.NORTHWEST, 1, 0);
        newFolderPanel.validate();
        newFolderField.requestFocus();
        setCursor(Cursor.getPredefinedCursor(
          Cursor.DEFAULT_CURSOR));
    }

    /**
     * Detaches the frame from every control it listens to before releasing the window.
     */
    public void dispose() {
        fileList.removeActionListener(this);
        fileList.removeItemListener(this);
        upButton.removeActionListener(this);
        newFolderButton.removeActionListener(this);
        detailsOffButton.removeActionListener(this);
        detailsOnButton.removeActionListener(this);
        createFolderButton.removeActionListener(this);
        cancelNewFolderButton.removeActionListener(this);
        fileNameField.removeKeyListener(this);
        okButton.removeActionListener(this);
        filterChoice.removeItemListener(this);
        cancelButton.removeActionListener(this);
        super.dispose();
    }

    /**
     * Splits the text, starting at a fixed marker, into tokens on fixed delimiters and keeps each
     * token as a pattern; previous patterns are dropped first.
     */
    private void parseFilters(String text) {
        filterPatterns.removeAllElements();
        StringTokenizer tokenizer =
          new StringTokenizer(
          text.substring(text.indexOf("")), decodeText(""));
        String patternString;
        while (tokenizer.hasMoreTokens()) {
            patternString = tokenizer.nextToken();
            filterPatterns.addElement(patternString);
        }
    }

    /**
     * Iterates over a clone so a listener may add or remove listeners during dispatch without
     * disturbing the loop; listeners run on the caller's thread in the order added.
     */
    protected void fireActionPerformed(ActionEvent event) {
        Vector listeners = (Vector)actionListeners.clone();
        for (int i = 0; i < listeners.size(); i++) {
            ((ActionListener)
              listeners.elementAt(i)).actionPerformed(event);
        }
   }

    /**
     * Used to build File objects that point inside a directory; on Windows only the separator is
     * appended, elsewhere a further fixed suffix follows it.
     */
    private String withTrailingSeparator(String path) {
        if (isWindows)
            return path + File.separator;
        else
            return path + File.separator + "";
    }

    public String getOkText() {
        return okText;
    }

    /**
     * With selectFiles, scans selected rows from last to first and returns the first directory
     * (joined to currentDirectory) or drive (name alone), e.g. current "C:\a" with rows [x.txt,
     * sub] gives "C:\a\sub"; otherwise currentDirectory.
     */
    public String getSelectedPath() {
        if (selectFiles) {
            FileEntry[] fileEntries = fileList.getSelectedEntries();
            for (int i = fileEntries.length - 1; i >= 0; i--) {
                if (fileEntries[i].getIcon() == dirIcon) {
                    return currentDirectory + File.separator +
                      fileEntries[i].getName();
                }
                else if (fileEntries[i].getIcon() == driveIcon) {
                    return fileEntries[i].getName();
                }
            }
        }
        return currentDirectory;
    }

    /**
     * Joins the typed name to currentDirectory, or returns it alone at the top level; null in
     * directory mode.
     */
    public String getTypedPath() {
        if (isDirectoriesOnly()) {
            return null;
        }
        else {
            if (currentDirectory.length() == 0) {
                return fileNameField.getText();
            }
            else {
                return currentDirectory + File.separator +
                  fileNameField.getText();
            }
        }
    }

    /**
     * Plain files are joined to currentDirectory; directory and drive rows are expanded only when
     * selectFiles is set and are otherwise skipped.
     */
    public String[] getSelectedFiles() {
        // Asserts the SYSTEM permission through PolicyEngine before any file system access in this
        // call.
        PolicyEngine.assertPermission(PermissionID.SYSTEM);
        FileEntry[] fileEntries = fileList.getSelectedEntries();
        String[] fileList = new String[fileEntries.length];
        int fileEntriesLength = 0;
        for (int i = 0; i < fileEntries.length; i++) {
            if ((fileEntries[i].getIcon() == dirIcon) ||
                (fileEntries[i].getIcon() == driveIcon)) {
                if (selectFiles) {
                    String[] dirFiles;
                    // At the top level a drive row is expanded only if its name exists as a file,
                    // otherwise it contributes nothing.
                    if (currentDirectory.length() == 0) {
                        if (new File(fileEntries[i].getName()).exists())
                            dirFiles = listFilesRecursive(fileEntries[i].getName());
                        else
                            dirFiles = new String[0];
                    }
                    else {
                        dirFiles = listFilesRecursive(currentDirectory + File.separator + fileEntries[i].getName());
                    }
                    // Grows the array to the expansion size plus current capacity and copies only
                    // the used prefix, e.g. a.txt then a directory with two matches: capacity 2,
                    // used 1, then capacity 4, used 3.
                    if (dirFiles != null && dirFiles.length > 0) {
                        String[] tmpList = new String[dirFiles.length + fileList.length];
                        System.arraycopy(fileList, 0, tmpList, 0, fileEntriesLength);
                        System.arraycopy(dirFiles, 0, tmpList, fileEntriesLength, dirFiles.length);
                        fileEntriesLength += dirFiles.length;
                        fileList = tmpList;
                    }
                }
            }
            else {
                fileList[fileEntriesLength++] = currentDirectory + File.separator + fileEntries[i].getName();
            }

        }
        // Trims to the number of filled slots so callers never see null padding.
        String[] selFileList = new String[fileEntriesLength];
        if(fileEntriesLength > 0)
            System.arraycopy(fileList, 0, selFileList, 0, fileEntriesLength);
        return selFileList;
    }

    public boolean isDirectoriesOnly() {
        return directoriesOnly;
    }

    /**
     * List selection changes refresh the name field; other list state changes refresh it only for
     * file rows, and a filter choice change reparses and relists.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getSource() == fileList) {
            if ((itemEvent.getStateChange() == ItemEvent.SELECTED) ||
              (itemEvent.getStateChange() == ItemEvent.DESELECTED)) {
                updateFileName();
            }
            else {
                FileEntry fileEntry = (FileEntry)itemEvent.getItem();
                if ((fileEntry.getIcon() != dirIcon) &&
                  (fileEntry.getIcon() != driveIcon)) {
                    updateFileName();
                }
            }
        }
        else if (itemEvent.getSource() ==
          filterChoice) {
            parseFilters(filterChoice.getSelectedItem());
            refreshFileList();
        }
    }

    /**
     * Enter in the name field follows the same rules as the OK button after moving focus to the
     * next component.
     */
    public void keyPressed(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            transferFocus();
            if (fileNameField.getText().indexOf("*") == -1) {
                if (isDirectoriesOnly() && getSelectedPath().length() <= 0) {
                }
				else {
				    if (isDirectoriesOnly() || matchesFilter(fileNameField.getText()))
					finishSelection();
				}
		    }
		    else {
					String text = fileNameField.getText();
					parseFilters(text);
                refreshFileList();
            }
        }
    }

    public void keyReleased(KeyEvent keyEvent) {
    }

    public void keyTyped(KeyEvent keyEvent) {
    }

    /**
     * Every image comes from the ImageLoader instance for instanceKey under a fixed key; buttons
     * and the FileList built later take these images.
     */
    protected void loadIcons() {
        dirIcon =
            ImageLoader.getInstance(instanceKey).getImage(decodeText(""), this);
        fileIcon =
            ImageLoader.getInstance(instanceKey).getImage(decodeText(""), this);
        driveIcon =
            ImageLoader.getInstance(instanceKey).getImage(decodeText(""), this);
        upIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
        newFolderIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
        detailsOnIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
        detailsOffIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
        okIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
        cancelIcon =
            ImageLoader.getInstance(instanceKey).getImage(
              decodeText(""), this);
    }

    /**
     * Texts come from the same ImageLoader instance by fixed keys and are read by buildLayout for
     * labels, buttons, columns and the all-files choice.
     */
    protected void loadLabels() {
        directoryLabelText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        folderNameLabelText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        nameColumnText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        cancelText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        sizeColumnText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        dateColumnText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        fileNameLabelText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        fileTypeLabelText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        okText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        allFilesText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
        rootText =
            ImageLoader.getInstance(instanceKey).
          getString(decodeText(""));
    }

    /**
     * Puts the path row back, clears the folder name and re-enables the list and OK; setVisible
     * uses a disabled OK to detect that this is still needed.
     */
    private void showFileView() {
        setCursor(Cursor.getPredefinedCursor(
          Cursor.WAIT_CURSOR));
        newFolderPanel.removeAll();
        newFolderField.setText("");
        newFolderPanel.addComponent(pathPanel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
                                 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                 GridBagConstraints.NORTHWEST, 1, 0);
        newFolderPanel.validate();
        fileList.setEnabled(true);
        okButton.setEnabled(true);
        setCursor(Cursor.getPredefinedCursor(
          Cursor.DEFAULT_CURSOR));
    }

    /**
     * A blank name just returns to the file view without creating anything.
     */
    private void createFolder() {
        if (newFolderField.getText().trim().equals("")) {
            showFileView();
        }
        else {
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String suffix = newFolderField.getText().trim();
            // pathField normally ends with a separator, so e.g. "C:\data\" plus "new\" gives
            // "C:\data\new\"; mkdirs also creates missing parents and, on success, changeDirectory
            // strips the separator and enters the folder.
            if(!suffix.endsWith(File.separator))  suffix += File.separator;
            String path = pathField.getText() + suffix;
            File file = new File(path);
            boolean result = file.mkdirs();
            if(result) {
                changeDirectory(path);
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The file view is restored whether or not the folder was created.
            showFileView();
        }
    }

    /**
     * Synchronized for the same reason as completeSelection: notifyAll needs the frame's monitor.
     */
    private synchronized void finishSelection() {
        setCursor(Cursor.getPredefinedCursor(
          Cursor.WAIT_CURSOR));
        fireActionPerformed(new ActionEvent(
          this, ActionEvent.ACTION_PERFORMED, decodeText("")));
        notifyAll();
    }

    /**
     * Rebuilds the list for currentDirectory and returns false when the directory is missing or
     * anything throws; changeDirectory relies on that result to revert.
     */
    private boolean refreshFileList() {
		// TransferAppletBase.flag, read once per refresh, switches detail mode to one column and
		// changes how top-level names are turned into File objects.
		int flag = TransferAppletBase.flag;
        try {
            java.io.File file;
            setCursor(Cursor.getPredefinedCursor(
              Cursor.WAIT_CURSOR));

            PolicyEngine.assertPermission(
              PermissionID.SYSTEM);
            // The list is emptied before the directory is checked, so a false return leaves it
            // empty until the caller refreshes again.
            if (fileList.getCount() > 0) {
                fileList.removeAll();
            }
			String[] filteredStrings = { decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText(""),
			                             decodeText("") };
			String[] filteredStrings1 = { decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText(""),
			                              decodeText("") };
            // These fixed names form the top-level listing on slash-path systems; for a real
            // directory they are replaced by the directory's own contents.
            String[] fileNames = extendedFilters?filteredStrings:filteredStrings1;
            // On slash-path systems the top level shows rootText in the path field and keeps the
            // fixed names.
            if (currentDirectory.equals("") && usesSlashPaths) {
                pathField.setText(rootText);
            }
            else {
                if (isWindows) {
                    // On Windows an empty directory is replaced by the leading part of a system
                    // property's value, so the Windows listing never starts from an empty path.
                    if (currentDirectory.equals("")) {
                        PolicyEngine.assertPermission(PermissionID.SYSTEM);
                        String dir = System.getProperty(decodeText(""));
                        currentDirectory = dir.substring(0, dir.indexOf("", 1));
                        pathField.setText(currentDirectory+File.separator);
                    }
                }
                file = new java.io.File(
                  withTrailingSeparator(currentDirectory));
                if (file.exists()) {
                    pathField.setText(currentDirectory+File.separator);
                    fileNames = file.list();
                    // On slash-path systems a failed listing with the trailing suffix is retried
                    // with the bare directory path.
                    if (usesSlashPaths && fileNames == null) {
                        fileNames = new java.io.File(currentDirectory).list();
                        if (flag != 0){
                            pathField.setText(rootText);
                        }
                    }
                }
                else {
                    return false;
                }
            }
			// Sized for every name and filled only up to entryCount, then trimmed before being
			// handed to the list.
			FileEntry[] fileEntries = new FileEntry[fileNames.length];
			int entryCount = 0;
			for (int i = 0; i < fileNames.length; i++) {

				String[] line;
				if (showDetails)
					line = new String[(flag != 0) ? (1) : 3];
				else
					line = new String[1];

				// Top-level names become File objects as given, or under the root separator when
				// flag is nonzero on slash-path systems and always otherwise; deeper names resolve
				// inside currentDirectory.
				if (currentDirectory.equals(""))
	            	if (usesSlashPaths) {
	                	file = new java.io.File(fileNames[i]);
						if(flag!=0) file = new java.io.File(File.separator, fileNames[i]);
	            	}
	            	else {
	                	file = new java.io.File(File.separator, fileNames[i]);
					}
	            else {
	                file = new java.io.File(
                withTrailingSeparator(currentDirectory),
                fileNames[i]);
    		}
			if (showDetails) {
	        line[2] = (dateFormat.format(new Date(file.lastModified())));
			}
			// Text after the last '.', or the whole name when there is none, e.g. "report.PDF"
			// gives "PDF", looked up later in lower case.
			String ext = fileNames[i].substring(fileNames[i].lastIndexOf(".") + 1).trim();

		    // A row is a directory when it exists (or is the parent-link name with showParentLink)
		    // and is either at the top level or really a directory, so every existing top-level
		    // name lists as a directory or drive.
		    if (((file.exists() || (showParentLink && fileNames[i].equalsIgnoreCase(decodeText("")))) &&
		        (currentDirectory.equals("") || file.isDirectory())))
		      {
			line[0] = fileNames[i];
		          if (showDetails)
		              line[1] = "";
		          // Top-level rows on slash-path systems get driveIcon and a blank date; every
		          // other directory row gets dirIcon.
		          if (currentDirectory.equals("") && usesSlashPaths)
		          {
		          	   	if (showDetails) line[2]="";
				    fileEntries[entryCount++] = new FileEntry(line, driveIcon);
		      	  }
		          else
		          {
		          	fileEntries[entryCount++] = new FileEntry(line, dirIcon);
		    }
		      } 
		      else if ((file.exists() && !showAllFiles) &&
		          matchesFilter(fileNames[i])) {
			line[0] = fileNames[i];
		          if (showDetails) {
		              // Keeps at most two decimals by truncation, e.g. 1000 bytes gives
		              // "0.9765625" cut to "0.97", 1536 bytes gives "1.5", then a fixed unit
		              // suffix is appended.
		              String kbSize = String.valueOf((double)file.length() / 1024D);
		              int offset = kbSize.lastIndexOf(".") + 2;
		              int length = (offset < kbSize.length())?(kbSize.lastIndexOf(".") + 2):(kbSize.lastIndexOf(".") + 1);
		              line[1] = kbSize.substring(0, length + 1) + decodeText("");
		    	}

		          Image entryIcon = (Image)extensionIcons.get(ext.toLowerCase());
	            if (entryIcon == null){
	            entryIcon = fileIcon;
	            }
		          fileEntries[entryCount++] = new FileEntry(line, entryIcon);
		      }
            }
            FileEntry[] entries = new FileEntry[entryCount];
            System.arraycopy(fileEntries, 0, entries, 0, entryCount);
            // Three columns only in detail mode with a zero flag; otherwise only the name column
            // is shown.
            fileList.setEntries(entries);
            if (showDetails) {
                fileList.setVisibleColumns(3);
                if (flag != 0) {
                    fileList.setVisibleColumns(1);
                }
            }
            else {
                fileList.setVisibleColumns(1);
            }
            fileList.scrollTo(0);
            // In directory or selectFiles mode the name field is resynchronized with whatever the
            // list now selects.
            if (isDirectoriesOnly() || selectFiles) {
                updateFileName();
            }
            System.gc();

            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            setCursor(Cursor.getPredefinedCursor(Cursor. DEFAULT_CURSOR));
        }
    }

    /**
     * A pattern equal to a fixed token matches every name; otherwise a pattern matches when the
     * name starts with the text before its first '*' and ends with the text after its last '*',
     * ignoring case.
     */
    private boolean matchesFilter(String fileName) {
        for (int i = 0; i < filterPatterns.size(); i++) {
            if (((String)filterPatterns.elementAt(i)).equals(decodeText(""))) {
                return true;
            }
        }
        for (int i = 0; i < filterPatterns.size(); i++) {
            String nextPattern = (String)filterPatterns.elementAt(i);
            String prefix = nextPattern.substring(0, nextPattern.indexOf("*"));
            String suffix = nextPattern.substring(nextPattern.lastIndexOf("*") + 1);
            
                // E.g. "data*.csv" against "DATA_01.CSV": prefix "DATA" and suffix ".CSV" both
                // hold; anything between the first and last '*' is ignored, and an empty pattern
                // set matches nothing.
                if (((fileName.toUpperCase()).startsWith(prefix.toUpperCase())) && ((fileName.toUpperCase()).endsWith(suffix.toUpperCase()))) {
                    return true;
                }

        }
        return false;
    }

    /**
     * Returns matching file paths under a directory, descending into every entry that is not a
     * plain file; null when the path cannot be listed.
     */
    public String[] listFilesRecursive(String directory) {
    PolicyEngine.assertPermission(PermissionID.SYSTEM);
        java.io.File dir = new java.io.File(directory);
        String[] files = dir.list();
        if (files == null)
        return null;
        String[] fileList = new String[files.length];
        int fileEntryIndex = 0;
        for(int i=0; i< files.length; i++)
        {
        File f= new File(directory + File.separator + files[i]);
        
        // Only files that pass matchesFilter are collected; directory names themselves are never
        // returned.
        if(f.isFile())
        {
            if (matchesFilter(files[i]))
        {
            fileList[fileEntryIndex++] = f.getPath();
        }
        }
        else
        {
        String[] dirFiles = listFilesRecursive( directory  + File.separator + files[i]);
            // A null result from an entry that cannot be listed is skipped; otherwise the array
            // grows the same way as in getSelectedFiles.
            if (dirFiles != null) {
            String[] tmpList = new String[dirFiles.length + fileList.length];
            System.arraycopy(fileList, 0, tmpList, 0, fileEntryIndex);
            System.arraycopy(dirFiles, 0, tmpList, fileEntryIndex, dirFiles.length);
            fileEntryIndex += dirFiles.length;
                fileList = tmpList;
            }
        }
        }
    // Trimmed copy with exactly fileEntryIndex paths.
    String[] selFileList = new String[fileEntryIndex];
    if(fileEntryIndex > 0)
        System.arraycopy(fileList, 0, selFileList, 0, fileEntryIndex);
        return selFileList;
    }

    public synchronized void removeActionListener(ActionListener l) {
        if (actionListeners.contains(l)) {
            actionListeners.removeElement(l);
        }
    }

    public void setSelectFiles(boolean selectFiles) {
        this.selectFiles = selectFiles;
    }

    /**
     * Normalizes the path, relists, and on failure returns to the previous directory, or to the
     * top level when the failing path equals the previous one, then relists once more.
     */
    public void changeDirectory(String directory) {
        String oldDir = currentDirectory;
        String newDir;
    	// Depending on usesSlashPaths every backslash or every forward slash becomes
    	// File.separatorChar, e.g. with '/' as separator "home\docs\" becomes "home/docs/", then
    	// "home/docs" after the trailing separator is removed.
    	if(!usesSlashPaths)
	        newDir = directory.replace('\\', File.separatorChar);
    	else
	        newDir = directory.replace('/', File.separatorChar);

        if (newDir.endsWith(File.separator))
            newDir =
            newDir.substring(0, newDir.length() - 1);

        currentDirectory = newDir;
        if (!refreshFileList()) {
            if (oldDir.equals(newDir)) {
            currentDirectory = "";
            }
            else {
            currentDirectory = oldDir;
            }
            refreshFileList();
        }
    }

    /**
     * Applies the cursor to the list as well, so the wait cursor also shows over the file rows.
     */
    public synchronized void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        fileList.setCursor(cursor);
    }

    /**
     * Sets the default file name.
     */
    public void setSelectedFileName(String directory) {
        // An empty argument only clears the name field.
        if (directory.equals("")) {
            fileNameField.setText(directory);
            return;
            }
    	if(!usesSlashPaths)
    		directory = directory.replace('\\', File.separatorChar);
    	else
    		directory = directory.replace('/', File.separatorChar);
        // A path ending with a separator only changes directory; one containing a separator
        // changes to its parent and puts the trimmed last part into the field selected; a bare
        // name changes nothing.
        if (directory.endsWith(File.separator))
            changeDirectory(directory.substring(0,
            directory.length() - 1));
        else {
            int sepLoc = directory.lastIndexOf(File.separator);
            if (sepLoc != -1) {
            changeDirectory(directory.substring(0, sepLoc));
            String fileName = directory.substring(sepLoc + 1).trim() ;
            fileNameField.setText(fileName);
            fileNameField.selectAll();
            }
        }
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.showAllFiles = showAllFiles;
    }

    public void setExtensionIcons(Hashtable extensionIcons) {
        this.extensionIcons = extensionIcons;
    }

    /**
     * Resets the patterns to the first filter choice, then lets a name containing a fixed marker
     * replace them; getItem(0) relies on the choice never being empty, which buildLayout and
     * setFilterChoices keep.
     */
    public void setInitialName(String name) {
        parseFilters(filterChoice.getItem(0));
        if (name.indexOf("") != -1) {
            parseFilters(name);
        }
        if (name.length() > 0) fileNameField.setText(name);
    }

    /**
     * Builds a fresh Choice so old items and the old listener are dropped, and moves the item
     * listener to it; an empty vector yields a single all-files entry.
     */
    public void setFilterChoices(Vector filterVector) {
        filterChoice.removeItemListener(this);
        filterChoice = new Choice();
        filterChoice.addItemListener(this);
        filterPanel.removeAll();
        filterPanel.add(decodeText(""),filterChoice);
        Enumeration choices = filterVector.elements();
        while (choices.hasMoreElements()) {
            filterChoice.addItem ((String)choices.nextElement());
        }
        if (filterChoice.getItemCount() == 0) {
            filterChoice.addItem(new StringBuffer(allFilesText).append(decodeText("")).toString());
        }
        // Patterns are reset to the first new choice so filtering matches what the control shows.
        parseFilters(filterChoice.getItem(0));
    }


    /**
     * Skips the list update when the mode does not change.
     */
    public void setDirectoriesOnly(boolean directoriesOnly) {
        if (this.directoriesOnly == directoriesOnly) {
            return;
        }
        this.directoriesOnly = directoriesOnly;
        fileList.setDirectoryMode(directoriesOnly);
    }

    /**
     * In trial mode a fixed prefix is placed before the title; buildLayout reapplies the
     * constructor title through this method so it gets the prefix too.
     */
    public synchronized void setTitle(String title) {
			if (ImageLoader.getInstance(instanceKey).isTrial()) {
		    super.setTitle(new StringBuffer(decodeText("")).append(title).toString());
			} else {
		    super.setTitle(title);
		  }
    }

    /**
     * Icons and labels must be loaded first because every component below is built from them.
     */
    private void buildLayout() {
        // Build the GridBagLayout.
        loadIcons();
        loadLabels();
        setTitle(getTitle());
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        // Creates the native peer before the components are added and before the button minimum
        // sizes are read below.
        addNotify();
        mainPanel = new GridHelper();
        newFolderPanel = new GridHelper();
        pathPanel = new GridHelper();
        directoryLabel = new Label(
          directoryLabelText, Label.LEFT);
        directoryLabel.setBackground(Color.lightGray);
        pathPanel.addComponent(directoryLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        pathField = new TextField();
        pathField.setEditable(false);
        pathPanel.addComponent(pathField, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 1, 0);
        upButton = new ActionButton(upIcon);
        upButton.addActionListener(this);
        pathPanel.addComponent(upButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        newFolderButton = new ActionButton(newFolderIcon);
        newFolderButton.addActionListener(this);
        pathPanel.addComponent(newFolderButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        detailsOffButton = new ActionButton(detailsOffIcon);
        detailsOffButton.addActionListener(this);
        pathPanel.addComponent(detailsOffButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        detailsOffButton.setActive(false);
        detailsOnButton = new ActionButton(detailsOnIcon);
        detailsOnButton.addActionListener(this);
        pathPanel.addComponent(detailsOnButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        newFolderInputPanel = new GridHelper();
        folderLabel = new Label(folderNameLabelText, Label.LEFT);
        folderLabel.setBackground(Color.lightGray);
        newFolderInputPanel.addComponent(folderLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        newFolderField = new TextField();
        newFolderField.setEditable(true);
        newFolderInputPanel.addComponent(newFolderField, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 1, 0);
        createFolderButton = new ActionButton(okIcon, okText);
        createFolderButton.addActionListener(this);
        newFolderInputPanel.addComponent(createFolderButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        cancelNewFolderButton = new ActionButton(cancelIcon, cancelText);
        cancelNewFolderButton.addActionListener(this);
        newFolderInputPanel.addComponent(cancelNewFolderButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        newFolderPanel.addComponent(pathPanel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0),
                                    GridBagConstraints.NORTHWEST, 1, 0);
        mainPanel.addComponent(newFolderPanel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0),
          GridBagConstraints.NORTHWEST, 1, 0);
        // Name, size and date columns sharing the width 60/20/20; the prototypes give the list one
        // sample value of each column's type.
        String[] titles = { nameColumnText, sizeColumnText, dateColumnText};
        int[] justifications = { 0, 2, 0};
        Object[] prototypes = { decodeText(""), Double.valueOf("0"), new java.util.Date()};
        float[] relativeWidths = { 0.6f, 0.2f, 0.2f};
        fileList = new FileList(titles, justifications, relativeWidths, prototypes, dirIcon, false);
        
        
        fileList.addActionListener(this);
        fileList.addItemListener(this);
        fileList.setDirectoryMode(directoriesOnly);
        mainPanel.addComponent(fileList, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 1, 1);
        fileNameLabel = new Label(fileNameLabelText,
          Label.LEFT);
        fileNameLabel.setBackground(Color.lightGray);
        mainPanel.addComponent(fileNameLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, GridBagConstraints.RELATIVE, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        fileNameField = new TextField("");
        fileNameField.setBackground(Color.white);
        fileNameField.addKeyListener(this);
        mainPanel.addComponent(fileNameField, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 1, 0);
        okButton = new ActionButton(okIcon, okText);
        okButton.addActionListener(this);
        mainPanel.addComponent(okButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        fileTypeLabel = new Label(fileTypeLabelText,
          Label.LEFT);
        fileTypeLabel.setBackground(Color.lightGray);
        mainPanel.addComponent(fileTypeLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, GridBagConstraints.REMAINDER, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        filterChoice = new Choice();
        filterPanel = new Panel();
        filterPanel.setLayout(new GridLayout(1, 1));
        filterPanel.add(decodeText(""), filterChoice);
        mainPanel.addComponent(filterPanel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 1, 0);
        // The initial all-files choice is parsed at once so filterPatterns is set before the first
        // listing.
        filterChoice.addItem(new StringBuffer(allFilesText).append(decodeText("")).toString());
        filterChoice.setBackground(Color.white);
        parseFilters(filterChoice.getItem(0));
        filterChoice.addItemListener(this);
        cancelButton = new ActionButton(cancelIcon, cancelText);
        cancelButton.addActionListener(this);
        mainPanel.addComponent(cancelButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, GridBagConstraints.NONE,
          new Insets(4, 4, 4, 4),
          GridBagConstraints.NORTHWEST, 0, 0);
        setBackground(Color.lightGray);
        fileList.setBackground(Color.white);
        // OK and Cancel both get the larger width and larger height of the two, e.g. OK 60x24 and
        // Cancel 70x20 both become 70x24.
        Dimension cancelSize = cancelButton.getMinimumSize();
        Dimension okSize = okButton.getMinimumSize();
        if (okSize.width > cancelSize.width) {
            cancelSize.width = okSize.width;
        }
        if (okSize.height > cancelSize.height) {
            cancelSize.height = okSize.height;
        }
        cancelButton.setSize(cancelSize);
        okButton.setSize(cancelSize);
        ImageLoader.placeInGrid(this, mainPanel, 0, 0, 1, 1, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), GridBagConstraints.CENTER,
          1, 1, layout, constraints);
        // pack lays out the components and the fixed size is applied afterwards.
        pack();
        setSize(400, 322);
    }

    /**
     * Hiding resets the wait cursor left by a finished or cancelled choice; both showing and
     * hiding center the frame on the screen first.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            setCursor(Cursor.getPredefinedCursor(
              Cursor.DEFAULT_CURSOR));
        }
        Dimension screenSize =
          getToolkit().getScreenSize();
        Dimension thisSize = getSize();
        this.setLocation(
          (screenSize.width - thisSize.width)/2,
          (screenSize.height - thisSize.height)/2);
        super.setVisible(visible);

        try {
            this.wait(200);
        }
        catch (Exception e) {
        }

        // On show, leaves new-folder mode if OK is still disabled, relists the current directory
        // and focuses the name field.
        if (visible) {
            if (!okButton.isEnabled())
                showFileView();
            refreshFileList();
            fileNameField.requestFocus();
            toFront();
        }
    }

    /**
     * Copies the list selection into the name field in a form that depends on directoriesOnly and
     * selectFiles.
     */
    private void updateFileName() {
        FileEntry[] fileEntries = fileList.getSelectedEntries();
	    // Outside directory mode a single name is used: the first selected row with selectFiles,
	    // or the first selected row only when it is a file without it.
	    if (!isDirectoriesOnly() && (fileEntries.length > 0) && selectFiles) {
            fileNameField.setText(fileEntries[0].getName());
	    }
	    else if (!isDirectoriesOnly() && (fileEntries.length > 0) && !selectFiles && (fileEntries[0].getIcon() != dirIcon) && (fileEntries[0].getIcon() != driveIcon)) { 
	        fileNameField.setText(fileEntries[0].getName());
	    }
    	else {
    		// Otherwise builds one string with each name preceded by a space; directory and drive
    		// names are wrapped in fixed markers and included only with selectFiles.
    		String fileNames = "";
    		char delim = ' ';
    		for (int i = 0; i < fileEntries.length; i++) {
    			if(fileEntries[i].getIcon() == dirIcon || fileEntries[i].getIcon() == driveIcon) {
    				if(selectFiles)  
    				   fileNames += delim + decodeText("") + fileEntries[i].getName() + decodeText("");
    			}
    			else {
    				    fileNames += delim + "" + fileEntries[i].getName() + "";
    			}
    		
    		}
    		// The field is overwritten when names were collected, or when not in plain directory
    		// mode and its text lacks a fixed marker, and only if showAllFiles, directory mode or
    		// a non-empty result allows it.
    		if ((fileNames.length() > 0 || (!isDirectoriesOnly() || selectFiles) && fileNameField.getText().indexOf("") == -1)
    				&& (showAllFiles || isDirectoriesOnly() || !fileNames.equals("")))
    			fileNameField.setText(fileNames);
    	}
    }

    /**
     * Restores fixed strings by XOR-ing each character with a key value chosen by its position
     * modulo 5; applying it twice gives back the input.
     */
    private static String decodeText(String s) {
        char[] cs = s.toCharArray();
        int dl, i, v;

        for (i = 0, dl = cs.length; i < dl; i++) {
            switch (i % 5) {
                case 0: v = '>'; break;
                case 1: v = '\002'; break;
                case 2: v = 'f'; break;
                case 3: v = '6'; break;
                default: v = '9';
            }

            cs[i] ^= v;
        }

        return new String(cs);
    }

}
