package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.NumberFormat;

import quadazo.transfer.fetch.TransferBase;
import quadazo.transfer.util.ActionButton;
import quadazo.transfer.util.ImageLoader;
import quadazo.transfer.util.ProgressBar;

/**
 * The TransferFrame is a frame window that opens to report the
 * progress of transfer operations.
 *
 */
public abstract class TransferFrame extends Frame implements Runnable, ActionListener, ComponentListener {
    private TransferBase transfer;

    /**
     * The TransferAppletBase that opened this TransferFrame.
     */
    protected TransferAppletBase applet;
    /**
     * Displays the file name (URL) source of the update.
     */
    protected Label fileLabel;
    /**
     * Displays the current file number and the file count.
     */
    protected Label sizeLabel;
    /**
     * Displays the approximate wait time for the current file transfer.
     */
    protected Label timeLabel;
    /**
     * Displays a graphic progress indicator.
     */
    protected ProgressBar progressBar;
    /**
     * Displays the Pause button.
     */
    protected ActionButton pauseButton;

    /**
     * Displays the Cancel button.
     */
    protected ActionButton cancelButton;
    /**
     * Displays the Start button.
     */
    protected ActionButton startButton;
    /**
     * Number of the current file being transferred in this session.
     */
    protected int fileIndex;
    /**
     * Holds the start time.
     */
    protected long startTime;
    /**
     * Holds the last update time.
     */
    protected long lastUpdate;
    /**
     * Holds the total file size in this session.
     */
    protected long totalSize;
    /**
     * Holds the pause time.
     */
    protected long resumeTime;
    /**
     * The total elapsed paused time.
     */
    protected long pausedTime;
    /**
     * If true, the display is not updated.
     */
    protected boolean paused;
    /**
     * Cached value equal to the transfer buffer size.
     */
    protected int blockSize;
    /**
     * The label for the file name.
     */
    protected String sourceCaption;
    /**
     * The default value for the file name.
     */
    protected String sourceValue;
    /**
     * The label for the file size.
     */
    protected String sizeCaption;
    /**
     * The default value for the file size.
     */
    protected String sizeValue;
    /**
     * The label for the estimated time remaining.
     */
    protected String timeCaption;
    /**
     * The default value for the estimated time remaining.
     */
    protected String timeValue;
    /**
     * Text added to the window title when paused.
     */
    protected String pausedSuffix;
    /**
     * Text added to the window title when inactive.
     */
    protected String readySuffix;
    /**
     * Text added to the window title when resumed.
     */
    protected String resumedSuffix;
    /**
     * Spare string read from the resources.
     */
    protected String spareText;
    /**
     * Text added to the window title when aborted.
     */
    protected String cancelledSuffix;
    /**
     * The base title of the frame.
     */
    protected String baseTitle;
    /**
     * The label for the pause button.
     */
    protected String pauseButtonText;
    /**
     * The label for the cancel button.
     */
    protected String cancelButtonText;
    /**
     * The label for the start button.
     */
    protected String startButtonText;
    /**
     * Text placed between a count and its total.
     */
    protected String ofText;
    /**
     * Optional text read from the resources.
     */
    protected String optionalText;
    /**
     * The unit appended to sizes given in kilobytes.
     */
    protected String unitText;
    /**
     * The bitmap containing the window's icon image.
     */
    protected Image icon;
    /**
     * True if the checked system property does not start with the expected prefix.
     */
    protected boolean propertyMismatch;

    /**
     *If true, the worker thread should stop.
     */
    protected volatile boolean cancelRequested = false;

    /**
     * The worker thread.
     */
    protected Thread worker;

    /**
     * Shared number format with at most two fraction digits.
     */
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Initializes the instance variables and builds the visual
     * layout of the frame window.
     *
     * @param transfer The owning transfer.
     * @param applet the parent applet
     */
    public TransferFrame(TransferBase transfer, TransferAppletBase applet) {
        pausedTime = 0;
        paused = false;
        this.transfer = transfer;
        worker = null;
        this.applet = applet;

        try {
            String propertyValue = System.getProperty(decode(""));
            propertyMismatch = !propertyValue.startsWith(decode(""));
        } catch (Exception e) {
        }

        // build it
        buildLayout();
    }

    /**
     * Fired by the run-time if a button is hit--either pause, cancel, or
     * start.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            cancelTransfer();
        } else if (e.getSource() == pauseButton) {
            pauseTransfer();
        } else if (e.getSource() == startButton) {
            startTransfer();
        }
    }

    /**
     * Cancels the pending transfer.
     */
    protected void cancelTransfer() {
        pauseButton.setEnabled(false);
        startButton.setEnabled(false);
        cancelButton.setEnabled(false);
        setTitle(getBaseTitle() + " " + cancelledSuffix);
        getTransfer().cancel();
    }

    /**
     * Null method.
     *
     * @param e the component event
     */
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Null method.
     *
     * @param e the component event
     */
    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Null method.
     *
     * @param e the component event
     */
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Lays out the components on the frame.  This method must be
     * implemented by the subclass.
     */
    protected abstract void buildLayout();

    /**
     * Disposes of transfers, listeners, etc.
     */
    public void dispose() {
        stopWorker();

        startButton.removeActionListener(this);
        cancelButton.removeActionListener(this);
        pauseButton.removeActionListener(this);
        applet = null;
        transfer = null;
        super.dispose();
    }

    /**
     * Returns the number of bytes to be transferred in this session.
     *
     * @return the total size of the transfer
     */
    protected long getTotalSize() {
        // lazy evaluation

        if (totalSize == 0)
            totalSize = getTransfer().getTotalSize();
        return totalSize;
    }

    /**
     * Returns the cached transfer buffer block size in bytes.
     *
     * @return the block size
     */
    protected long getBlockSize() {
        if (blockSize == 0)
            blockSize = getTransfer().getBufferSize();
        return blockSize;
    }

    /**
     * Returns the TransferAppletBase associated with this frame.
     *
     * @return the host applet
     */
    protected TransferAppletBase getHost() {
        return applet;
    }

    /**
     * Returns the estimated number of blocks that will be needed for the pending transfer.
     *
     * @return the number of file blocks
     */
    protected int getBlockCount() {
        long count = getTotalSize() / getBlockSize() + 1;
        if (count <= Integer.MAX_VALUE)
            return (int) count;
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the assocated transfer.
     *
     * @return the transfer
     */
    protected TransferBase getTransfer() {
        return transfer;
    }

    /**
     * Returns the base frame title.
     *
     * @return the base title
     */
    public String getBaseTitle() {
        return baseTitle;
    }

    /**
     * Returns the progress bar percentage value.
     * @return the value percentage
     */
    public int getProgressPercent() {
        return (int) Math.round(100.0 * progressBar.getFraction());
    }

    /**
     * Resets the frame UI to the default settings when no transfers are pending.
     */
    protected void resetUi() {
        // initialize the layout

        // labels
        fileLabel.setText(sourceValue);
        sizeLabel.setText(sizeValue);
        timeLabel.setText(timeValue);
        // title
        setTitle(getBaseTitle() + decode("") + readySuffix);
        // progress bar
        progressBar.reset();

        // instance variables
        startTime = 0;
        lastUpdate = 0;
        totalSize = 0;
        fileIndex = 0;
        resumeTime = 0;
        pausedTime = 0;
        blockSize = 0;

        // buttons
        pauseButton.setEnabled(false);
        startButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    /**
     * Hook for loading the frame icon; does nothing here.
     */
    protected void loadIcon() {
    }

    /**
     * Reads the string constants from the resources.
     */
    protected void loadStrings() {
        int x = TransferAppletBase.flag;

        sizeCaption = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        sizeValue = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        sourceCaption = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        sourceValue = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        timeCaption = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        timeValue = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        pauseButtonText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        startButtonText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        cancelButtonText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        pausedSuffix = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));

        readySuffix = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        resumedSuffix = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        spareText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        cancelledSuffix = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));

        ofText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));
        optionalText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));

        unitText = ImageLoader.getInstance(applet.getInstanceKey()).getString(decode(""));

        if (TransferBase.debugEnabled) {
            x++;
            TransferAppletBase.flag = x;
        }
    }

    /**
     * Updates the display from the transfer state.
     */
    protected abstract void updateProgress();

    /**
     * Converts a number for the minutes and seconds display.
     *
     * @param number the number
     * @return the converted number
     */
    protected String padNumber(int number) {
        if (number < 10)
            return "0" + String.valueOf(number);
        else
            return String.valueOf(number);
    }

    /**
     * Handles the start button: notifies the transfer, marks the frame
     * as paused and records the time.
     */
    protected void startTransfer() {
        startButton.setEnabled(false);
        getTransfer().pause();
        setTitle(getBaseTitle() + decode("") + resumedSuffix);
        paused = true;
        pauseButton.setEnabled(true);
        resumeTime = System.currentTimeMillis();
    }

    /**
     * Handles the pause button: notifies the transfer, clears the paused
     * flag and adds the elapsed paused time.
     */
    protected void pauseTransfer() {
        pauseButton.setEnabled(false);
        getTransfer().resume();
        setTitle(getBaseTitle() + decode("") + pausedSuffix);
        paused = false;
        startButton.setEnabled(true);
        pausedTime += (System.currentTimeMillis() - resumeTime);
    }

    /**
     * Sets text on the frame, taking into account the current
     * font size and the control's width.  If the string
     * does not fit (it is too long), the text is shortened to its
     * first path segment and its last one, joined by a separator string.
     *
     * @param control the control whose text is being changed
     * @param value the text
     */
    protected void setPathText(Label control, String value) {
        Graphics g = getGraphics();
        FontMetrics fm = g.getFontMetrics();
        g.dispose();

        int max = control.getSize().width / fm.charWidth('0');

        if (value.length() > max) {
            // truncate: grab the first part plus the last part
            char ch = java.io.File.separatorChar;
            int left = value.indexOf(ch, 1);
            if (left == -1) {
                ch = ('/');
                left = value.indexOf(ch, 1);
            }
            int right = value.lastIndexOf(ch);
            if (left == right) {
                right = 0;
            }

            value = value.substring(0, left + 1) + decode("") + value.substring(right);
        }
        control.setText(value);
    }

    /**
     * Sets the title bar of the frame window.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        if (ImageLoader.getInstance(applet.getInstanceKey()).isTrial())
            super.setTitle(decode("") + title);
        else
            super.setTitle(title);
    }

    /**
     * Hides or shows the frame window.
     *
     * @param visibility true=show, false=hide
     */
    public void setVisible(boolean visibility) {
        if (visibility) {
            super.setVisible(visibility);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            toFront();
        }
        // zap thread
        else {
            worker = null;
            super.setVisible(visibility);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }

            // restore the host's cursor
            if (getHost() != null)
                getHost().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Starts the transfer update operation.
     *
     */
    public void startWorker() {
        if (worker != null)
            return;

        resetUi();
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Stops the update thread.
     */
    public void stopWorker() {
        if (worker != null) {
            cancelRequested = true;
            worker = null;

            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }

            // restore the host's cursor
            if (getHost() != null)
                getHost().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The run method for the threaded operation.
     */

    public abstract void run();

    /**
     * Fired when the frame window is moved or resized.  The path/URL
     * label will be truncated if necessary.
     *
     * @param e the component event
     */
    public abstract void componentResized(ComponentEvent e);

    private static String decode(String sEnc) {

        char[] chars = sEnc.toCharArray();
        int len = chars.length;

        for (int n = 0; n < len; n++) {
            int pos = (n % 5);
            switch (pos) {
                case 0:
                    chars[n] ^= 0x41;
                    break;
                case 1:
                    chars[n] ^= 0x57;
                    break;
                case 2:
                    chars[n] ^= 0x7d;
                    break;
                case 3:
                    chars[n] ^= 0x40;
                    break;
                default:
                    chars[n] ^= 0x5;
                    break;
            }
        }

        return new String(chars);

    }
}
