/*
 * Runs a download applet that lists remote files with local target paths, lets a page script edit
 * that list, and then downloads the list through a FileDownloader. onSetup turns numbered applet
 * parameters into URL/path pairs in the files vector, and init passes that vector to a
 * FileListPanel. startTransfer sends the panel's current entries to the downloader, enqueues the
 * transfer and starts the progress dialog's worker. updateUi reports the outcome with an error
 * page, a message, a summary or a final URL, then resets the transfer. Most public methods check
 * isInitialized, so calls made before init finishes return false, null, 0 or -1 instead of
 * touching the panel.
 */
package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Cursor;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import quadazo.transfer.fetch.FileDownloader;
import quadazo.transfer.util.ImageLoader;
import quadazo.transfer.util.MessageDialogs;

public class DownloadUI extends TransferAppletBase
{
    /**
     * Holds String[2] entries of source URL text and local path, filled by onSetup and passed to
     * the panel through getFileEntries.
     */
    private Vector files;
    private boolean shouldShowFullSourcePath;
    private boolean isAllowedToRenameFiles;
    private FileListPanel fileList;
    /**
     * Stays null until init creates it, which is why destroy and stop test it before use.
     */
    private DownloadFrame progressDialog;

    public DownloadUI()
	{
        // The base class keeps this downloader as the transfer, and later code casts getTransfer()
        // back to FileDownloader on the strength of this call.
        super(new FileDownloader());
        isAllowedToRenameFiles = true;
        files = new Vector();
        fileList = null;
        progressDialog = null;
    }

    /**
     * Selects the new entry by default and returns false before init or when the name or path is
     * null.
     */
    public synchronized boolean addFileToDownload(String name, String path)
    {
        if(isInitialized() && name != null && path != null)
            return fileList.addFile(name, path, true);
        else
            return false;
    }

    public synchronized boolean addFileToDownload(String name, String path, boolean select)
    {
        if(isInitialized() && name != null && path != null)
            return fileList.addFile(name, path, select);
        else
            return false;
    }

    /**
     * Releases the progress dialog and the list window before the base teardown runs.
     */
    public void destroy()
    {
        if(progressDialog != null)
            progressDialog.dispose();
        if(fileList != null)
            fileList.close();
        super.destroy();
    }

    public String getAppletInfo()
    {
        // Builds the text from a decoded prefix followed by the inherited label field.
        StringBuffer stringbuffer = new StringBuffer(decryptString(""));
        stringbuffer.append(label);
        return stringbuffer.toString();
    }

    /**
     * Passes the index to the panel unchanged, with no bounds check here.
     */
    public String getDestinationFileName(int i)
    {
        if(isInitialized())
            return fileList.getPathAt(i);
        else
            return null;
    }

    /**
     * Returns -1 before init, so callers can tell an uninitialized applet from an empty list.
     */
    public int getFileCount()
    {
        if(isInitialized())
            return fileList.getCount();
        else
            return -1;
    }

    protected Vector getFileEntries()
    {
        return files;
    }

    public boolean getIsAllowedToRenameFiles()
    {
        return isAllowedToRenameFiles;
    }

    public int getPercentComplete()
    {
        if(isInitialized())
            return progressDialog.getProgressPercent();
        else
            return 0;
    }

    /**
     * Turns the panel's zero-based indices into one-based numbers, so a selection of {0, 2} comes
     * back as {1, 3}.
     */
    public int[] getSelectedFiles()
    {
        if(isInitialized())
        {
            int indices[] = fileList.getSelectedIndices();
            int numbers[] = new int[indices.length];
            for(int i = 0; i < indices.length; i++)
                numbers[i] = indices[i] + 1;

            return numbers;
        } else
        {
            return null;
        }
    }

    public boolean getShouldShowFullSourcePath()
    {
        return shouldShowFullSourcePath;
    }

    /**
     * Passes i to the panel unchanged, unlike the one-based numbers that getSelectedFiles returns.
     */
    public String getSourceFileName(int i)
    {
        if(isInitialized())
        {

            return fileList.getNameAt(i);
        } else
        {
            return null;
        }
    }

    /**
     * Returns 1 when the name at i is in the downloader's completed list, -1 while a transfer is
     * running or before init, and 0 otherwise.
     */
    public int getSourceFileStatus(int i)
    {
        if(isInitialized())
        {
            FileDownloader filedownloader = (FileDownloader)getTransfer();
            if(filedownloader.getCompletedFiles().indexOf(fileList.getNameAt(i)) != -1)
                return 1;
            return !isTransferring() ? 0 : -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Acts only when the base init leaves the applet pending, and asserts the SYSTEM permission
     * before it builds any windows.
     */
    public void init()
    {
        super.init();
        if(isPending())
        {
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
            String s;
            // When files may be shown and flag is 0, this keeps a visible panel built from the
            // entries. Otherwise it shrinks the applet to 1x1 and replaces the panel with a titled
            // one that has an icon, the title coming from a parameter whose default is an
            // ImageLoader string.
            setupList:
            {
                if(getIsAllowedToShowFiles())
                {
                    fileList = new FileListPanel(getFileEntries(), this, fileDialog);
                    fileList.setVisible(true);
                    if(TransferAppletBase.flag == 0)
                        break setupList;
                }
                resize(1, 1);
                s = getStringParam(decryptString(""), ImageLoader.getInstance(instanceKey).getString(decryptString("")));
                fileList = new FileListPanel(s, getFileEntries(), this, fileDialog);
                fileList.setIcon(ImageLoader.getInstance(instanceKey).getImage(decryptString(""), this));
            }
            progressDialog = new DownloadFrame((FileDownloader)getTransfer(), this);
            fileDialog.setIconImage(ImageLoader.getInstance(instanceKey).getImage(decryptString(""), this));
            fileDialog.setTitle(getStringParam(decryptString(""), ImageLoader.getInstance(instanceKey).getString(decryptString(""))));
            // Marked last, so the guarded public methods stay inert until every component exists.
            setInitialized(true);
        }
    }

    public boolean isFileListShown()
    {
        return fileList.window.isShowing();
    }

    protected void updateUi()
    {
        // Snapshots flag once so that the later URL branch uses a single value.
        int mode = TransferAppletBase.flag;
        boolean shown = false;
        String status = getTransfer().getStatusLine();
        String finalUrl = getTransfer().getFinalUrl();
        // Returns with nothing to report while the transfer runs without a status line.
        if(!getTransfer().isFinished() && status == null)
            return;
        int fileCount = fileList.getEntries().size();
        int doneCount = ((FileDownloader)getTransfer()).getCompletedFiles().size();
        // Puts the completed count before the total, each followed by a decoded separator, so 3
        // done of 5 gives 3, separator, 5, separator.
        String summary = (new StringBuffer("")).append(doneCount).append(decryptString("")).append(fileCount).append(decryptString("")).toString();
        try
        {
            try
            {
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
                // An unfinished transfer with a status line shows the error URL when there is one,
                // otherwise a message with the status text.
                if(!getTransfer().isFinished())
                {
                    if(getTransfer().getErrorUrl() != null)
                    {
                        getAppletContext().showDocument(getTransfer().getErrorUrl(), decryptString(""));
                        shown = true;
                        return;
                    }
                    MessageDialogs.showSimple(ImageLoader.getInstance(instanceKey).getString(decryptString("")), status, instanceKey);
                    shown = true;
                    return;
                }
                // With no final URL, the completion dialog appears only if allowed, but shown is
                // set either way so the finally block does not show it again.
                if(finalUrl == null)
                {
                    if(getIsAllowedToShowCompleteDialog())
                    {
                        StringBuffer message = new StringBuffer(summary);
                        message.append(ImageLoader.getInstance(instanceKey).getString(decryptString("")));
                        MessageDialogs.showSimple(ImageLoader.getInstance(instanceKey).getString(decryptString("")), message.toString(), instanceKey);
                    }
                    shown = true;
                    return;
                }
                appendCounts:
                {
                    if(finalUrl.indexOf("") != -1)
                    {
                        finalUrl = (new StringBuffer(finalUrl)).append(decryptString("")).append(fileCount).append(decryptString("")).append(doneCount).toString();
                        if(mode == 0)
                            break appendCounts;
                    }
                    finalUrl = (new StringBuffer(finalUrl)).append(decryptString("")).append(fileCount).append(decryptString("")).append(doneCount).toString();
                }
                // A malformed URL leaves shown false, so the finally block falls back to the
                // summary dialog.
                try
                {
                    URL url = new URL(finalUrl);
                    shown = true;
                    getAppletContext().showDocument(url, decryptString(""));
                }
                catch(MalformedURLException malformedurlexception)
                {
                    shown = false;
                }
            }
            catch(Exception exception)
            {
                // Logs the failure, and the finally block still decides from shown whether to show
                // the summary.
                logError(decryptString(""), exception);
            }
        }
        finally
        {
            // Show the summary only when no page or message was shown
            if(getIsAllowedToShowCompleteDialog() && !shown && getTransfer().isFinished())
            {
                StringBuffer message = new StringBuffer(summary);
                message.append(ImageLoader.getInstance(instanceKey).getString(decryptString("")));
                MessageDialogs.showSimple(ImageLoader.getInstance(instanceKey).getString(decryptString("")), message.toString(), instanceKey);
            }
            // Runs after every outcome, including the early returns inside the try block.
            resetTransfer();
        }
    }

    public boolean openSaveAllDialog()
    {
        if(isInitialized())
            return fileList.showOpenDialog();
        else
            return false;
    }

    public boolean openSaveAsDialog()
    {
        if(isInitialized())
            return fileList.selectSingle();
        else
            return false;
    }

    /**
     * Walks parameter indices from 1 and stops at the first index where either of the two name
     * lookups is missing. An entry is added only when the URL parameter for that index gives a
     * non-null URL.
     */
    protected void onSetup()
    {
        super.onSetup();
        for(int i = 1; getStringParam((new StringBuffer(decryptString(""))).append(i).toString(), null) != null
                && getStringParam((new StringBuffer(decryptString(""))).append(i).toString(), null) != null; i++)
        {
            String label = getStringParam((new StringBuffer(decryptString(""))).append(i).toString(), null);
            String path;
            // Makes separators match the platform, so docs\a.txt becomes docs/a.txt on Unix and
            // forward slashes become backslashes on Windows.
            if(File.separatorChar != '\\')
                path = label.replace('\\', File.separatorChar);
            else
                path = label.replace('/', File.separatorChar);

            URL u = getUrlParam((new StringBuffer(decryptString(""))).append(i).toString(), null);
            if (u != null)
            {
                String[] s = new String[2];
                s[0] = u.toString();
                s[1] = path;
                files.addElement(s);
            }
        }
    }

    protected void readParameters()
    {
        super.readParameters();
        // Both settings default to true when the parameter is absent.
        isAllowedToRenameFiles = getBooleanParam(decryptString(""), true);
        shouldShowFullSourcePath = getBooleanParam(decryptString(""), true);
    }

    /**
     * Synchronized like the add methods, so list changes made through the applet run one at a time
     * on the applet's monitor.
     */
    public synchronized void removeAll()
    {
        if(isInitialized())
            fileList.removeAll();
    }

    public synchronized void removeAllSelected()
    {
        if(isInitialized())
            fileList.removeSelected();
    }

    public synchronized boolean removeFileFromDownload(String name)
    {
        if(isInitialized())
            return fileList.removeFile(name);
        else
            return false;
    }

    public synchronized boolean renameFileToDownload(String name, String path)
    {
        if(isInitialized())
            return fileList.replaceFile(name, path);
        else
            return false;
    }

    /**
     * Also sets the cursor on the list, so fileList must already exist.
     */
    public synchronized void setCursor(Cursor cursor)
    {
        super.setCursor(cursor);
        fileList.setCursor(cursor);
    }

    public void showFileList()
    {
        // Calls super.setCursor, so only the applet shows the wait cursor and the list does not.
        super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if(isInitialized())
            fileList.setVisible(true);
        super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void start()
    {
        logMessage(decryptString(""));
        // Shows the list again if it was hidden, before the base start runs.
        if(getIsAllowedToShowFiles() && !fileList.isShowing())
            fileList.setVisible(true);
        super.start();
    }

    /**
     * Refuses to start unless the transfer is idle, the applet is not destroyed and init has
     * finished. Any exception is logged and gives false.
     */
    public boolean startTransfer()
    {
        if(!getTransfer().isIdle() || isDestroyed() || !isInitialized())
            return false;
        // Goes through the overriding setCursor, so the list shows the wait cursor too, and the
        // finally block restores it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean started;
        try
        {
            Thread.yield();
            if(fileDialog.isShowing())
                fileDialog.setVisible(false);
            // Hands the files to the downloader before enqueue so the queued transfer has its
            // list.
            passFilesToSession();
            getTransfer().enqueue();
            if(getIsAllowedToShowTransferStatus())
                progressDialog.setVisible(true);
            // The worker starts whether or not the progress dialog is visible.
            progressDialog.startWorker();
            started = true;
        }
        catch(Exception exception)
        {
            logError(decryptString(""), exception);
            started = false;
        }
        finally
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        return started;
    }

    public void stop()
    {
        logMessage(decryptString(""));
        // Hides the windows without disposing them, so start can show the list again.
        if(progressDialog != null)
            progressDialog.setVisible(false);
        if(fileList != null)
            fileList.setVisible(false);
        super.stop();
    }

    protected void passFilesToSession()
    {
        ((FileDownloader)getTransfer()).setPendingFiles(fileList.getEntries());
    }

    // Decodes a string literal by XOR with a five-value key cycle
    private static String decryptString(String s)
    {
        // Each char is XORed with a key picked by its position modulo 5, so index 7 uses the case
        // 2 value. XOR reverses itself, and the length stays the same.
        char ac[] = s.toCharArray();
        int i = 0;
        for(int j = ac.length; i < j; i++)
        {
            int pos = i;
            char c = ac[pos];
            char c1;
            switch(i % 5)
            {
            case 0:
                c1 = '\004';
                break;

            case 1:
                c1 = '\022';
                break;

            case 2:
                c1 = '\032';
                break;

            case 3:
                c1 = 'Q';
                break;

            default:
                c1 = '#';
                break;
            }
            // XOR of two char values stays within the char range, so the cast loses nothing.
            ac[pos] = (char)(c ^ c1);
        }

        return new String(ac);
    }
}
