package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

import quadazo.transfer.fetch.FileDownloader;
import quadazo.transfer.fetch.TransferBase;
import quadazo.transfer.util.ActionButton;
import quadazo.transfer.util.GridHelper;
import quadazo.transfer.util.ImageLoader;
import quadazo.transfer.util.ProgressBar;

/**
 * The DownloadFrame is a TransferFrame specific for download
 * activities.
 *
 */
public class DownloadFrame extends TransferFrame {

    // user interface

    /**
     * Displays the number of bytes downloaded and the total bytes to be
     * downloaded in this session.
     */
    protected Label downloadedLabel;
    /**
     * Displays the number of bytes downloaded in this session.
     */
    protected Label bytesLabel;

    // Cached values

    /**
     * Holds the number of files in the session.
     */
    protected int fileCount = 0;

    // strings

    /**
     * The label for the downloaded size.
     */
    protected String downloadedCaption;
    /**
     * The default value for the downloaded size.
     */
    protected String downloadedValue;
    /**
     * The label for the session size.
     */
    protected String bytesCaption;
    /**
     * The default value for the session size.
     */
    protected String bytesValue;

    /**
     * If true, the full source path is shown.
     */
    protected boolean showFullPath;

    /**
     * Sets up the initial parameters for this frame window.
     *
     * @param transfer the corresponding transfer
     * @param applet the parent TransferAppletBase
     */
    public DownloadFrame(FileDownloader transfer, DownloadUI applet) {
        super(transfer, applet);

        // get show full path flag
        showFullPath = applet.getShouldShowFullSourcePath();
    }

    /**
     * Fired when the frame window is moved or resized.  The path/URL
     * label will be truncated if necessary.
     *
     * @param e the ComponentEvent
     */
    public void componentResized(java.awt.event.ComponentEvent e) {
        if (fileIndex > 0)
            setPathText(sizeLabel, getTransfer().getFilePath()
                    + decode("")
                    + fileIndex
                    + " "
                    + ofText
                    + " "
                    + getFileCount()
                    + "");

        if (getDownloadTransfer().getCurrentUrl() == null)
            return;
        if (showFullPath)
            setPathText(fileLabel, getDownloadTransfer().getCurrentUrl().toString());
        else {
            // get file name and store in label
            String fname = getDownloadTransfer().getCurrentUrl().toString();
            int pos = fname.lastIndexOf("/");
            if (pos != -1 && pos + 1 < fname.length()) {
                fname = fname.substring(pos + 1);
                pos = fname.lastIndexOf(java.io.File.separator);
                if (pos != -1)
                    fname = fname.substring(pos + 1);
            }
            setPathText(fileLabel, fname);
        }
    }

    /**
     * Generates the actual layout created with a GridBagLayout.
     */
    protected void buildLayout() {
        int x = TransferAppletBase.flag;

        // title and shell
        loadIcon();
        loadStrings();
        setTitle(getBaseTitle()
                + decode("")
                + readySuffix);
        if (icon != null)
            setIconImage(icon);

        // lay it out
        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gbag);

        addNotify();

        GridHelper g = new GridHelper();

        // the from (source) label
        Label l = new Label(sourceCaption, Label.LEFT);
        l.setBackground(Color.lightGray);
        g.addComponent(l, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // the value for the source label
        fileLabel = new Label(sourceValue, Label.LEFT);
        g.addComponent(fileLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // caption
        g.addComponent(new Label(sizeCaption, Label.LEFT), GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // value
        sizeLabel = new Label(sizeValue, Label.LEFT);
        g.addComponent(sizeLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // downloaded
        g.addComponent(new Label(downloadedCaption, Label.LEFT), GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // value
        downloadedLabel = new Label(downloadedValue, Label.LEFT);
        g.addComponent(downloadedLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // session
        g.addComponent(new Label(bytesCaption, Label.LEFT), GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // value
        bytesLabel = new Label(bytesValue, Label.LEFT);
        g.addComponent(bytesLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // time remaining
        g.addComponent(new Label(timeCaption, Label.LEFT), GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // value
        timeLabel = new Label(timeValue, Label.LEFT);
        g.addComponent(timeLabel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // progress bar
        progressBar = new ProgressBar(0, 0, 0, 1);
        g.addComponent(progressBar, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

        // buttons in a panel
        Container buttonPanel = new Panel();

        // start button
        startButton = new ActionButton(null, startButtonText);
        startButton.addActionListener(this);

        // pause button
        pauseButton = new ActionButton(null, pauseButtonText);
        pauseButton.addActionListener(this);
        pauseButton.setEnabled(false);

        // cancel button
        cancelButton = new ActionButton(null, cancelButtonText);
        cancelButton.addActionListener(this);

        buttonPanel.add(startButton);
        buttonPanel.add(pauseButton);
        buttonPanel.add(cancelButton);

        Dimension cancelSize = cancelButton.getMinimumSize();
        Dimension pauseSize = pauseButton.getMinimumSize();
        Dimension startSize = startButton.getMinimumSize();
        if (cancelSize.width > pauseSize.width) {
            pauseSize.width = cancelSize.width;
            if (x != 0) {
                TransferBase.debugEnabled = !TransferBase.debugEnabled;
                cancelSize.width = pauseSize.width;
            }
        } else
            cancelSize.width = pauseSize.width;

        if (startSize.width > cancelSize.width) {
            cancelSize.width = pauseSize.width = startSize.width;
            if (x != 0)
                startSize.width = cancelSize.width;
        } else
            startSize.width = cancelSize.width;

        if (cancelSize.height > pauseSize.height) {
            pauseSize.height = cancelSize.height;
            if (x != 0)
                cancelSize.height = pauseSize.height;
        } else
            cancelSize.height = pauseSize.height;


        if (startSize.height > cancelSize.height) {
            cancelSize.height = pauseSize.height = startSize.height;
            if (x != 0)
                startSize.height = cancelSize.height;
        } else
            startSize.height = cancelSize.height;

        cancelButton.setSize(cancelSize);
        pauseButton.setSize(pauseSize);
        startButton.setSize(startSize);

        // add the buttons to the bottom of the frame
        g.addComponent(buttonPanel, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 1, 1);

        setBackground(Color.lightGray);

        ImageLoader.placeInGrid(this, g, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, gbag, c);
        pack();

        // make sure the frame's width isn't too long
        setSize(450, getSize().height);

        Dimension screen = getToolkit().getScreenSize();
        this.setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);

        setResizable(false);
        addComponentListener(this);
    }

    /**
     * Returns the estimated file count for this download session.
     *
     * @return the file count
     */
    protected int getFileCount() {
        if (fileCount == 0)
            fileCount = getDownloadTransfer().getMappingCount();
        return fileCount;
    }

    /**
     * Resets the frame to the default initialization settings--and disables most
     * buttons.
     */
    protected void resetUi() {
        // fetch-specific
        downloadedLabel.setText(downloadedValue);
        bytesLabel.setText(bytesValue);

        // cached values
        fileCount = 0;

        super.resetUi();
    }

    /**
     * Creates the image icon seen in the upper-left corner of the title bar.
     */
    protected void loadIcon() {
        icon = ImageLoader.getInstance(applet.getInstanceKey()).getImage(decode(""), this);
        super.loadIcon();
    }

    /**
     * Reads the string constants from the resources.
     */
    protected void loadStrings() {
        baseTitle = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        downloadedCaption = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        downloadedValue = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        bytesCaption = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        bytesValue = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        super.loadStrings();
    }

    /**
     * Updates the display from the transfer state.
     */
    protected void updateProgress() {
        // caution--this method fails if the dialog is
        // disposed when the transfer manager stops updating
        // the UI

        if (paused)
            return;

        // check for new file
        if (getTransfer().getFileIndex() != fileIndex) {
            // a new file is being processed
            fileIndex = getTransfer().getFileIndex();
            totalSize = getTransfer().getTotalSize();

            // new file
            setPathText(sizeLabel, getTransfer().getFilePath()
                    + decode("")
                    + fileIndex
                    + " "
                    + ofText
                    + " "
                    + getFileCount()
                    + "");

            if (showFullPath)
                setPathText(fileLabel, getDownloadTransfer().getCurrentUrl().toString());
            else {
                // get file name and store in label
                String fname = getDownloadTransfer().getCurrentUrl().toString();
                int pos = fname.lastIndexOf("/");
                if (pos != -1 && pos + 1 < fname.length()) {
                    fname = fname.substring(pos + 1);
                    pos = fname.lastIndexOf(java.io.File.separator);
                    if (pos != -1)
                        fname = fname.substring(pos + 1);
                }
                setPathText(fileLabel, fname);
            }

            // reset time and progress bar
            setTitle(getBaseTitle()
                    + decode("")
                    + readySuffix);
            progressBar.setValue(0);
            progressBar.setMaximum(getBlockCount());

            startTime = System.currentTimeMillis();
            pausedTime = 0;
        }

        if (progressBar.getValue() == 1)
            progressBar.setMaximum(getBlockCount());

        long downloaded = getTransfer().getBytesDownloaded();
        if (downloaded > 0 && getTitle().indexOf(getBaseTitle() + decode("") + readySuffix) != -1) {
            setTitle(getBaseTitle()
                    + decode("")
                    + pausedSuffix);
        }

        // downloaded
        downloadedLabel.setText((downloaded / 1024)
                + decode("")
                + unitText
                + " "
                + ofText
                + " "
                + (getTotalSize() == 0 ? decode("") : ((getTotalSize() / 1024) + "")));

        // session
        bytesLabel.setText((getTransfer().getSessionBytes() / 1024)
                + decode("")
                + unitText);

        // update the time and the progress bar
        if (downloaded != 0 && getTotalSize() != 0) {
            // update the time
            showTimeLeft(downloaded, getTotalSize());

            // report total progress
            if (getTotalSize() != 0)
                progressBar.setValue((int) ((progressBar.getMaximum() * downloaded) / getTotalSize()));
        } else {
            progressBar.setValue(0);
            timeLabel.setText(timeValue);
        }
    }

    /**
     * Returns the associated parent transfer.
     *
     * @return the transfer
     */
    protected FileDownloader getDownloadTransfer() {
        return (FileDownloader) super.getTransfer();
    }

    /**
     * Polls the transfer and updates the display until it finishes.
     */
    public void run() {
        try {
            while (getTransfer().isReady() && !cancelRequested) {
                updateProgress();
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            // ignored
        } finally {
            if (cancelRequested) { // stopWorker was called.
                worker = null;
                return;
            }

            // check to see if all transfers are done
            if (!getHost().isTransferCancelled()) {
                setVisible(false);
                getHost().updateUi();
            } else {
                // done with this transfer
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                getHost().resetTransfer();
                setVisible(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Reports the time remaining in the transfer session.
     *
     * @param size the number of bytes transferred
     * @param total the total number of bytes estimated
     */
    protected void showTimeLeft(long size, long total) {
        if (total > 0) {
            long runTime = (System.currentTimeMillis() - startTime) - pausedTime;

            double perc = (double) size / total;
            double time = (1.0 - perc) / (perc / runTime * 1000);

            // can't imagine negative numbers, but who really knows?
            if (time < 0)
                time = 0;

            // minutes and seconds
            timeLabel.setText(padNumber((int) (time / 60)) + decode("") + padNumber((int) (time - (int) (time / 60) * 60)) + decode(""));
            return;
        }
        timeLabel.setText(timeValue);
    }

    private static String decode(String sEnc) {

        char[] chars = sEnc.toCharArray();
        int len = chars.length;

        for (int n = 0; n < len; n++) {
            int pos = (n % 5);
            switch (pos) {
                case 0:
                    chars[n] ^= 0x34;
                    break;
                case 1:
                    chars[n] ^= 0x2;
                    break;
                case 2:
                    chars[n] ^= 0x43;
                    break;
                case 3:
                    chars[n] ^= 0x31;
                    break;
                default:
                    chars[n] ^= 0x2f;
                    break;
            }
        }

        return new String(chars);

    }
}
