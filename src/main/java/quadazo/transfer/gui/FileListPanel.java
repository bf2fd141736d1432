/*
 * Shows a list of source-name and target-path pairs, with buttons to rename one target, move every
 * target to a directory, remove rows and start a transfer. The panel runs either in its own Frame
 * or inside the DownloadUI container, and each `window != downloadUI` test picks which. Rename and
 * move open the shared FileChooser in save or open mode and record the mode in addMode. When the
 * chooser fires an action back here, applyDirectory rewrites either currentEntry or every entry,
 * and the buttons are re-enabled. removeSelection, removeFile and replaceFile refuse to act while
 * downloadUI reports a transfer in progress.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import quadazo.transfer.util.ActionButton;
import quadazo.transfer.util.FileEntry;
import quadazo.transfer.util.FileList;
import quadazo.transfer.util.GridHelper;
import quadazo.transfer.util.ImageLoader;

public class FileListPanel extends Panel
    implements ActionListener, ItemListener
{

    /**
     * Holds either a new Frame (titled constructor) or downloadUI itself, and every `window !=
     * downloadUI` check uses this to tell the two modes apart.
     */
    public Container window;
    public DownloadUI downloadUI;
    public FileChooser chooser;
    /**
     * Chooses which character addFile and replaceFile treat as foreign and convert to
     * File.separatorChar.
     */
    public boolean separatorBlank;
    public ActionButton transferButton;
    public ActionButton renameButton;
    public ActionButton moveButton;
    public ActionButton removeButton;
    public FileList fileList;
    protected Image listIcon;
    protected Image fileIcon;
    protected Image removeIcon;
    protected Image renameIcon;
    protected Image transferIcon;
    protected Image moveIcon;
    /**
     * Column headers and button texts are filled by loadLabels before buildUi creates the list and
     * buttons that use them.
     */
    protected String sourceColumn;
    protected String targetColumn;
    protected String titleLabel;
    protected String transferLabel;
    protected String renameLabel;
    protected String removeLabel;
    protected String moveLabel;
    /**
     * Entry that a save dialog was opened for, set by renameSelected or selectSingle and read by
     * applyDirectory when the chooser reports back outside add mode.
     */
    private FileEntry currentEntry;
    protected String title;
    /**
     * True while the chooser was opened by showOpenDialog (retarget all), false for showSaveDialog
     * (retarget one); the action handler relies on it to decide how to apply the chosen path.
     */
    private boolean addMode;

    /**
     * Own-frame mode: title is kept for refreshTitle, and downloadUI must be assigned before
     * buildUi because icon and label loading read its instance key.
     */
    public FileListPanel(String title, Vector vector, DownloadUI downloadUi, FileChooser fileChooser)
    {
        addMode = false;
        this.title = title;
        downloadUI = downloadUi;
        window = new Frame(title);
        chooser = fileChooser;
        separatorBlank = File.separator.equals("");
        buildUi(vector);
    }

    /**
     * Embedded mode: title stays null, which is harmless because updateTitle ignores titles when
     * window is downloadUI.
     */
    public FileListPanel(Vector vector, DownloadUI downloadUi, FileChooser fileChooser)
    {
        addMode = false;
        downloadUI = downloadUi;
        window = downloadUi;
        chooser = fileChooser;
        separatorBlank = File.separator.equals("");
        buildUi(vector);
    }

    public void actionPerformed(ActionEvent event)
    {
        if(event.getSource() == renameButton)
        {
            // The wait cursor covers renameSelected, which configures and shows the chooser, and
            // is reset once that returns.
            downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            renameSelected();
            downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else
        if(event.getSource() == moveButton)
        {
            downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            showOpenDialog();
            downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else
        if(event.getSource() == removeButton)
        {
            removeSelection();
        } else
        if(event.getSource() == chooser)
        {
            // Targets are rewritten and the directory stored on downloadUI only when the command
            // matches a decoded constant; any other command just closes the chooser.
            if(event.getActionCommand().equals(decrypt("")))
            {
                applyDirectory(chooser.getTypedPath());
                downloadUI.setDirectory(chooser.getSelectedPath());
            }
            // Hiding the chooser must come before updateButtons, which returns early while the
            // chooser is still showing.
            chooser.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            chooser.setVisible(false);
            updateButtons();
            // The dialogs disable the transfer button when they open, so it is re-enabled here
            // whatever the chooser's outcome.
            if(transferButton != null)
                transferButton.setEnabled(true);
        } else
        if(event.getSource() == transferButton)
            beginTransfer();
    }

    /**
     * Returns false without change when either argument is null; otherwise converts separators,
     * appends a row and can select it as the new last index. Example on a '/' platform: path
     * "dir\\a.txt" is stored as "dir/a.txt".
     */
    public boolean addFile(String name, String path, boolean select)
    {
        if(name != null && path != null)
        {
            if(!separatorBlank)
                path = path.replace('\\', File.separatorChar);
            else
                path = path.replace('/', File.separatorChar);
            File file = new File(path);
            Vector row = buildRow(name, file);
            fileList.addEntry(new FileEntry(row, fileIcon));
            if(select)
                fileList.setSelectedIndex(fileList.getCount() - 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Detaches every listener and disposes the list, plus the frame in own-frame mode; downloadUI
     * and chooser are nulled afterwards, so close must be the last call on this panel.
     */
    public void close()
    {
        chooser.removeActionListener(this);
        renameButton.removeActionListener(this);
        moveButton.removeActionListener(this);
        removeButton.removeActionListener(this);
        fileList.removeItemListener(this);
        fileList.dispose();
        if(transferButton != null)
            transferButton.removeActionListener(this);
        if(window != downloadUI)
        {
            ((Frame)window).dispose();
            window = null;
        }
        downloadUI = null;
        chooser = null;
    }

    private void beginTransfer()
    {
        downloadUI.startTransfer();
    }

    /**
     * Builds a row of two String[2] cells, index 0 holding the full value and index 1 the shown
     * text. Unless downloadUI asks for full source paths, the shown source is cut after the last
     * '/' and then after the last File.separator: "dir/sub/a.txt" shows "a.txt", while "dir/"
     * keeps its full text because nothing follows the slash.
     */
    protected Vector buildRow(String source, File file)
    {
        Vector row = new Vector();
        String sourceCell[] = new String[2];
        sourceCell[0] = source;
        sourceCell[1] = source;
        if(!downloadUI.getShouldShowFullSourcePath())
            try
            {
                int i = source.lastIndexOf("/");
                if(i != -1)
                    if(i + 1 < source.length())
                    {
                        source = source.substring(i + 1);
                        i = source.lastIndexOf(File.separator);
                        if(i != -1)
                            source = source.substring(i + 1);
                    }
                sourceCell[1] = source;
            }
            catch(Exception exception)
            {
                // On any exception the shown text falls back to whatever source held at that
                // point.
                sourceCell[1] = source;
            }
        row.addElement(sourceCell);
        String targetCell[] = new String[2];
        targetCell[0] = file.toString();
        targetCell[1] = file.toString();
        row.addElement(targetCell);
        return row;
    }

    /**
     * Indices are 1-based: 0 or anything above getCount returns null, and i maps to list entry i -
     * 1; the result is the target path in column 1.
     */
    public String getPathAt(int i)
    {
        if(i > 0 && i <= getCount())
        {
            FileEntry entry = fileList.getEntry(i - 1);
            return entry.getValueAt(1);
        } else
        {
            return null;
        }
    }

    public int getCount()
    {
        return fileList.getCount();
    }

    /**
     * Same 1-based rule as getPathAt, but returns the entry's name.
     */
    public String getNameAt(int i)
    {
        if(i > 0 && i <= getCount())
        {
            FileEntry entry = fileList.getEntry(i - 1);
            return entry.getName();
        } else
        {
            return null;
        }
    }

    /**
     * Copies each entry into a fresh String[2] of name and target path, the same two-string layout
     * buildUi reads from its input vector.
     */
    public synchronized Vector getEntries()
    {
        int count = fileList.getCount();
        Vector vector = new Vector();
        String row[] = null;
        for(int i = 0; i < count; i++)
        {
            row = new String[2];
            row[0] = fileList.getEntry(i).getName();
            row[1] = fileList.getEntry(i).getValueAt(1);
            vector.addElement(row);
        }

        return vector;
    }

    public int[] getSelectedIndices()
    {
        return fileList.getSelectedIndices();
    }

    /**
     * Selection changes in the list re-evaluate which buttons are enabled.
     */
    public void itemStateChanged(ItemEvent event)
    {
        if(event.getSource() == fileList)
            updateButtons();
    }

    /**
     * Each image comes from the ImageLoader instance keyed by downloadUI, using a decoded resource
     * key.
     */
    protected void loadIcons()
    {
        listIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
        fileIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
        removeIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
        renameIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
        transferIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
        moveIcon = ImageLoader.getInstance(downloadUI.getInstanceKey()).getImage(decrypt(""), this);
    }

    protected void loadLabels()
    {
        titleLabel = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        transferLabel = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        renameLabel = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        moveLabel = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        removeLabel = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        sourceColumn = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
        targetColumn = ImageLoader.getInstance(downloadUI.getInstanceKey()).getString(decrypt(""));
    }

    /**
     * If a save dialog is already up, it is brought to front; if an open dialog is up, or a
     * transfer is running, nothing happens. Otherwise all buttons are disabled until the chooser's
     * action handler re-enables them, and the chooser starts in downloadUI's directory, pre-filled
     * with fileName.
     */
    public void showSaveDialog(String fileName)
    {
        if(!addMode && chooser.isShowing())
        {
            chooser.toFront();
            return;
        }
        if(addMode && chooser.isShowing())
            return;
        if(downloadUI.isTransferring())
            return;
        addMode = false;
        downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        renameButton.setEnabled(false);
        moveButton.setEnabled(false);
        removeButton.setEnabled(false);
        if(transferButton != null)
            transferButton.setEnabled(false);
        chooser.setFilterChoices(downloadUI.getFilters());
        chooser.setDirectoriesOnly(false);
        chooser.setSelectFiles(false);
        chooser.setShowAllFiles(false);
        chooser.changeDirectory(downloadUI.getDirectory());
        chooser.setSelectedFileName(fileName);
        chooser.setVisible(true);
        downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Returns true when an open dialog was shown or already showing, false when a save dialog is
     * up or a transfer is running. Unlike the save dialog, it allows file selection, shows all
     * files and starts with an empty file name.
     */
    public boolean showOpenDialog()
    {
        if(addMode && chooser.isShowing())
        {
            chooser.toFront();
            return true;
        }
        if(!addMode && chooser.isShowing())
            return false;
        if(downloadUI.isTransferring())
            return false;
        addMode = true;
        downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        renameButton.setEnabled(false);
        moveButton.setEnabled(false);
        removeButton.setEnabled(false);
        if(transferButton != null)
            transferButton.setEnabled(false);
        chooser.setFilterChoices(downloadUI.getFilters());
        chooser.setDirectoriesOnly(false);
        chooser.setSelectFiles(true);
        chooser.setShowAllFiles(true);
        chooser.changeDirectory(downloadUI.getDirectory());
        chooser.setSelectedFileName("");
        chooser.setVisible(true);
        downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    /**
     * Unlike removeSelection, this does not check isTransferring; the title and buttons are
     * refreshed even when the list was already empty.
     */
    public void removeAll()
    {
        if(getCount() > 0)
            fileList.removeAll();
        refreshTitle();
        updateButtons();
    }

    /**
     * Removes the current selection without the transfer check that removeSelection applies.
     */
    public void removeSelected()
    {
        if(getCount() > 0)
            fileList.removeIndices(fileList.getSelectedIndices());
        refreshTitle();
        updateButtons();
    }

    /**
     * Button handler: ignored during a transfer, and the title and buttons refresh only when
     * something was actually selected.
     */
    private void removeSelection()
    {
        if(downloadUI.isTransferring())
            return;
        int indices[] = fileList.getSelectedIndices();
        if(indices.length > 0)
        {
            fileList.removeIndices(indices);
            refreshTitle();
            updateButtons();
        }
    }

    /**
     * Removes only the first entry whose name matches, as located by indexOfName; false means
     * transferring, a null name or no match.
     */
    public boolean removeFile(String name)
    {
        if(downloadUI.isTransferring() || name == null)
            return false;
        int i = fileList.indexOfName(name);
        if(i != -1)
        {
            fileList.remove(i);
            refreshTitle();
            updateButtons();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Takes the first selected entry; updateButtons enables the rename button only when exactly
     * one row is selected.
     */
    private void renameSelected()
    {
        FileEntry entries[] = fileList.getSelectedEntries();
        currentEntry = entries[0];
        String target = currentEntry.getValueAt(1);
        showSaveDialog(target);
    }

    /**
     * The matching row is removed and a rebuilt row appended at the end, so the entry moves to the
     * last position and loses its icon; the count is unchanged, so the title is not refreshed.
     */
    public boolean replaceFile(String name, String path)
    {
        if(downloadUI.isTransferring() || name == null || path == null)
            return false;
        if(!separatorBlank)
            path = path.replace('\\', File.separatorChar);
        else
            path = path.replace('/', File.separatorChar);
        int i = fileList.indexOfName(name);
        if(i != -1)
        {
            fileList.remove(i);
            File file = new File(path);
            Vector row = buildRow(name, file);
            fileList.addEntry(new FileEntry(row, null));
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Opens the save dialog only when the list holds exactly one entry, returning false otherwise.
     */
    public boolean selectSingle()
    {
        FileEntry entries[] = fileList.getEntries();
        if(entries.length != 1)
            return false;
        currentEntry = entries[0];
        String target = currentEntry.getValueAt(1);
        showSaveDialog(target);
        return true;
    }

    /**
     * Besides this panel, the cursor is pushed to the list and, in own-frame mode, to the frame.
     */
    public void setCursor(Cursor cursor)
    {
        super.setCursor(cursor);
        fileList.setCursor(cursor);
        if(window != downloadUI)
            window.setCursor(cursor);
    }

    public void setIcon(Image image)
    {
        if(window != downloadUI)
            ((Frame)window).setIconImage(image);
    }

    /**
     * Only own-frame mode has a title to set; trial instances get a decoded prefix before the
     * text.
     */
    public void updateTitle(String text)
    {
        if(window != downloadUI)
            if(ImageLoader.getInstance(downloadUI.getInstanceKey()).isTrial())
                ((Frame)window).setTitle((new StringBuffer(decrypt(""))).append(text).toString());
            else
                ((Frame)window).setTitle(text);
    }

    /**
     * Loads icons and labels first, since the buttons and column headers below use them. All three
     * edit buttons are always created, even when not laid out, so updateButtons can enable them
     * unconditionally. The transfer button exists only when downloadUI asks for it, which is why
     * other methods null-check it.
     */
    private void buildUi(Vector vector)
    {
        int flag = TransferAppletBase.flag;
        loadIcons();
        loadLabels();
        if(window != downloadUI)
            ((Frame)window).addWindowListener(new DialogCloseListener(this));
        chooser.addActionListener(this);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        window.setLayout(layout);
        GridHelper grid = new GridHelper();
        renameButton = new ActionButton(renameIcon, renameLabel);
        renameButton.addActionListener(this);
        moveButton = new ActionButton(moveIcon, moveLabel);
        moveButton.addActionListener(this);
        removeButton = new ActionButton(removeIcon, removeLabel);
        removeButton.addActionListener(this);
        if(window != downloadUI)
        {
            window.setSize(400, 200);
            window.setBackground(Color.lightGray);
            if(flag != 0)
                setFont(window.getFont());
        } else
        {
            setFont(window.getFont());
        }
        String columns[] = {
            sourceColumn, targetColumn
        };
        int columnModes[] = {
            0, 0
        };
        Object columnValues[] = {
            decrypt(""), decrypt("")
        };
        fileList = new FileList(columns, columnModes, null, columnValues, listIcon, false);
        fileList.addItemListener(this);
        fileList.setMultipleSelect(true);
        // The list takes the remaining rows and all extra space (weights 1, 1), while each button
        // below claims the rest of its own row with zero weight, stacking the buttons in a column.
        grid.addComponent(fileList, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 1, 1);
        if(downloadUI.getIsAllowedToRenameFiles())
        {
            grid.addComponent(renameButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
            grid.addComponent(moveButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
        }
        if(downloadUI.getIsAllowedToRemoveFiles())
            grid.addComponent(removeButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
        if(downloadUI.shouldShowTransferButton())
        {
            transferButton = new ActionButton(transferIcon, transferLabel);
            transferButton.addActionListener(this);
            grid.addComponent(transferButton, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
        }
        // Each element of vector must be a String[] holding at least a source at 0 and a path at
        // 1.
        FileEntry entries[] = new FileEntry[vector.size()];
        Enumeration enumeration = vector.elements();
        int j = 0;
        while(enumeration.hasMoreElements())
        {
            String item[] = (String[])enumeration.nextElement();
            File file = new File(item[1]);
            Vector row = buildRow(item[0], file);
            entries[j] = new FileEntry(row, null);
            j++;
        }
        fileList.setEntries(entries);
        fileList.setBackground(Color.white);
        fileList.setForeground(Color.black);
        // Size the buttons uniformly to the largest minimum size
        Dimension size = removeButton.getMinimumSize();
        Dimension renameSize = renameButton.getMinimumSize();
        Dimension moveSize = moveButton.getMinimumSize();
        if(renameSize.width > size.width)
            size.width = renameSize.width;
        if(moveSize.width > size.width)
            size.width = moveSize.width;
        if(renameSize.height > size.height)
            size.height = renameSize.height;
        if(moveSize.height > size.height)
            size.height = moveSize.height;
        removeButton.setSize(size);
        renameButton.setSize(size);
        moveButton.setSize(size);
        if(downloadUI.shouldShowTransferButton())
        {
            // The transfer button's minimum size is not part of the comparison above; it simply
            // receives the shared size.
            transferButton.getMinimumSize();
            transferButton.setSize(size);
        }
        ImageLoader.placeInGrid(window, grid, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, layout, constraints);
    }

    /**
     * In embedded mode hiding does nothing and showing only updates the buttons. In own-frame mode
     * the frame is centred: a 400x200 frame on a 1280x1024 screen goes to (440, 412). Its size is
     * reapplied after it is shown.
     */
    public void setVisible(boolean visible)
    {
        if(!visible)
        {
            if(window != downloadUI)
            {
                downloadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                window.setVisible(visible);
            }
        } else
        {
            if(window != downloadUI)
            {
                refreshTitle();
                updateButtons();
                Dimension size = window.getSize();
                window.setLocation((getToolkit().getScreenSize().width - size.width) / 2, (getToolkit().getScreenSize().height - size.height) / 2);
                window.setVisible(visible);
                window.setSize(size);
            } else
            {
                updateButtons();
            }
        }
    }

    private void applyDirectory(String directory)
    {
        // An empty path leaves every entry unchanged.
        if(directory.equals(""))
            return;
        // Add mode moves every row: each target keeps its file name and takes the new directory,
        // adding a separator when needed. On a '/' platform, "/old/a.txt" with "/new" becomes
        // "/new/a.txt". The loop leaves currentEntry on the last row.
        if(addMode)
        {
            int count = getCount();
            for(int j = 1; j <= count; j++)
            {
                currentEntry = fileList.getEntry(j - 1);
                String target = currentEntry.getValueAt(1);
                target = target.substring(target.lastIndexOf(File.separator) + 1);
                if(directory.endsWith(File.separator))
                    target = (new StringBuffer(directory)).append(target).toString();
                else
                    target = (new StringBuffer(directory)).append(File.separator).append(target).toString();
                currentEntry.setValueAt(1, target);
                currentEntry.setTargetAt(1, target);
            }

        } else
        {
            // Save mode: a path ending in a separator keeps the entry's file name ("/new/" with
            // "/old/a.txt" gives "/new/a.txt"); any other path becomes the whole new target.
            if(directory.endsWith(File.separator))
            {
                String fileName = currentEntry.getValueAt(1);
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                directory = (new StringBuffer(directory)).append(fileName).toString();
            }
            currentEntry.setValueAt(1, directory);
            currentEntry.setTargetAt(1, directory);
        }
        // The list is redrawn once after all values and targets are set.
        fileList.refresh();
    }

    private void refreshTitle()
    {
        // Joins title, a decoded separator and the entry count, then one of two decoded suffixes
        // chosen by whether the count is exactly 1.
        updateTitle((new StringBuffer(String.valueOf(title))).append(decrypt("")).append(fileList.getCount()).append(fileList.getCount() == 1 ? decrypt("") : decrypt("")).toString());
    }

    private void updateButtons()
    {
        // While the chooser is showing, the buttons stay disabled as the dialog methods left them.
        if(chooser.isShowing())
            return;
        // With no selection only move is enabled, one selected row enables all three, and several
        // rows enable everything except rename.
        int selected = fileList.getSelectedIndices().length;
        switch(selected)
        {
        case 0:
            renameButton.setEnabled(false);
            removeButton.setEnabled(false);
            moveButton.setEnabled(true);
            break;

        case 1:
            renameButton.setEnabled(true);
            moveButton.setEnabled(true);
            removeButton.setEnabled(true);
            break;

        default:
            renameButton.setEnabled(false);
            moveButton.setEnabled(true);
            removeButton.setEnabled(true);
            break;
        }
    }

    // XOR-decodes an encoded string constant
    private static String decrypt(String s)
    {
        // Each character is XORed with a key picked by its index modulo 5, so the key repeats
        // every five characters; applying the routine twice returns the input.
        char ac[] = s.toCharArray();
        int i = ac.length;
        for(int j = 0; j < i; j++)
        {
            int k = j;
            char c = ac[k];
            int i1 = j % 5;
            int l = 0;
            switch(i1)
            {
            case 0:
                l = 82;
                break;

            case 1:
                l = 9;
                break;

            case 2:
                l = 24;
                break;

            case 3:
                l = 23;
                break;

            default:
                l = 9;
                break;
            }
            ac[k] = (char)(c ^ l);
        }

        return new String(ac);
    }
}
