/*
 * Maps download URLs to local files and runs the download on the worker thread that TransferBase
 * starts. A caller fills the queue with setPendingFiles, then performTransfer waits for the
 * waiting state and turns each queued pair into a URL-to-file entry. It then checks the server
 * settings and hands the work to a UrlConnectionDownloader or SocketDownloader built with this
 * instance. The package-level methods enumerateUrls, getFile, updateCurrentUrl and
 * getCompletedFileList expose the shared mappings and lists to other classes in the package.
 */
package quadazo.transfer.fetch;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import quadazo.transfer.util.ImageLoader;
import quadazo.transfer.util.MessageDialogs;

/**
 * Batch file downloads.
 *
 * <p>This class extends {@link TransferBase} and keeps URL-to-file mappings
 * for the files to download.</p>
 *
 * @see TransferBase
 */
public class FileDownloader extends TransferBase implements Runnable {
    /**
     * Holds the caller's String[] pairs of URL text and file path, which registerPendingFiles
     * reads on each run.
     */
    private Vector downloadQueue;
    private Hashtable urlToFile;
    /**
     * Keeps the URLs in the order they were first mapped, since Hashtable enumeration order is
     * unspecified.
     */
    private Vector urlList;
    private URL currentUrl;
    private Vector completedFiles;
    /**
     * Set once the trial notice is shown, and reset does not clear it, so the notice appears at
     * most once per instance.
     */
    private boolean notifiedDownload = false;

    /**
     * Constructs a new FileDownloader instance.
     */
    public FileDownloader() {
        this.urlToFile = new Hashtable();
        this.urlList = new Vector();
        this.downloadQueue = new Vector();
        this.completedFiles = new Vector();
    }

    private void mapUrlToFile(URL url, File file) {
        // A null URL or file is logged and ignored, leaving both collections unchanged.
        if (url == null || file == null) {
            this.log(decodeString(""));
            return;
        }
        // When Downloader.abort is false, a URL already present only has its file replaced, so
        // urlList keeps one entry for it. For example, mapping u to a and then u to b leaves {u=b}
        // and [u].
        if (this.urlToFile.containsKey(url)) {
            this.urlToFile.remove(url);
            this.urlToFile.put(url, file);
            if (Downloader.abort) {
                this.urlToFile.put(url, file);
                this.urlList.addElement(url);
            }
        } else {
            this.urlToFile.put(url, file);
            this.urlList.addElement(url);
        }
        this.log(new StringBuffer(decodeString("")).append(url.toString()).append(decodeString("")).append(file.toString()).toString());
    }

    /**
     * @return the URL currently being fetched
     */
    public URL getCurrentUrl() {
        return this.currentUrl;
    }

    private Enumeration getUrlEnumeration() {
        return this.urlList.elements();
    }

    private File findFile(URL url) {
        return (File) this.urlToFile.get(url);
    }

    /**
     * @return list of saved files
     */
    public Vector getCompletedFiles() {
        return this.completedFiles;
    }

    /**
     * @return number of map entries
     */
    public int getMappingCount() {
        return this.urlToFile.size();
    }

    /**
     * Returns false only when a proxy is enabled but no server URL is set, which is the same test
     * validateServer makes.
     */
    private boolean isServerConfigured() {
        if (this.isProxyEnabled() && this.getServerUrl() == null) {
            return false;
        }
        return true;
    }

    /**
     * Clears the mappings and the queue, then resets the base state.
     */
    public void reset() {
        // These fields are replaced before super.reset, which sets the idle state and wakes
        // waiting threads, so a woken worker sees empty mappings. completedFiles is kept.
        this.currentUrl = null;
        this.urlToFile = new Hashtable();
        this.urlList = new Vector();
        this.downloadQueue = new Vector();
        super.reset();
    }

    private void setCurrentUrl(URL url) {
        this.currentUrl = url;
    }

    /**
     * Set the pending file list.
     * @param files pairs of URL and file path
     */
    public void setPendingFiles(Vector files) {
        // Stores the given vector itself, and each element must be a String[] of URL text then
        // file path, because registerPendingFiles casts it that way.
        this.downloadQueue = files;
        this.completedFiles = new Vector();
    }

    /**
     * Carries out the download of the pending files.
     */
    protected void performTransfer() {
        // Blocks while the state is idle, paused or finished, then returns early unless the state
        // is now waiting, for example after a cancel or a failure.
        if (!this.waitUntilReady()) {
            return;
        }
        this.registerPendingFiles();
        // The boolean result, which is false when no value could be read from the page object, is
        // not checked.
        this.loadScriptHeaders();
        // A proxy without a server URL ends the run: the state becomes failed, the message from
        // lastError is shown and reset returns the transfer to idle.
        if (!this.validateServer()) {
            this.fail(null);
            MessageDialogs.showSimple(ImageLoader.getInstance(this.sessionId).getString(decodeString("")), this.lastError, this.sessionId);
            this.reset();
            return;
        }
        if (!this.notifiedDownload && ImageLoader.getInstance(this.sessionId).isTrial()) {
            MessageDialogs.showSimple(decodeString(""), decodeString(""), this.sessionId);
            this.notifiedDownload = true;
        }
        // A proxy server URL using the protocol that isSecureProtocol checks forces URL connection
        // mode.
        if (this.isSecureProtocol()) {
            this.setUrlConnectionMode(true);
        }
        Downloader downloader = this.isUrlConnectionMode() ? new UrlConnectionDownloader(this) : new SocketDownloader(this);
        // The state is checked again because another thread may have paused or cancelled the
        // transfer in the meantime.
        if (!this.isWaiting()) {
            return;
        }
        try {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            downloader.prepare();
            if (this.isWaiting()) {
                downloader.download();
            }
        } catch (Exception exception) {
            // Any exception fails the transfer with its localized message, but fail does nothing
            // once the transfer is cancelled.
            this.fail(new StringBuffer(decodeString("")).append(exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : decodeString("")).toString());
        } finally {
            // Streams are closed on success, failure and exception alike.
            downloader.closeStreams();
        }
    }

    private void registerPendingFiles() {
        boolean bl = Downloader.abort;
        Enumeration enumeration = this.downloadQueue.elements();
        boolean checkNext = !bl;
        while (true) {
            if (checkNext && !enumeration.hasMoreElements()) {
                if (!bl) {
                    return;
                }
                continue;
            }
            // Index 0 holds the URL text and index 1 the file path. A malformed URL is logged and
            // its pair is skipped.
            String[] stringArray = (String[])enumeration.nextElement();
            try {
                this.mapUrlToFile(new URL(stringArray[0]), new File(stringArray[1]));
            } catch (MalformedURLException malformedURLException) {
                this.log(new StringBuffer(decodeString("")).append(stringArray[0]).toString());
            }
            checkNext = true;
        }
    }

    /**
     * @return the URLs that have been mapped to local files
     */
    final Enumeration enumerateUrls() {
        return this.getUrlEnumeration();
    }

    /**
     * @param url a mapped URL
     * @return the file mapped to the URL, or <B>null</B> if the URL is unknown
     */
    final File getFile(URL url) {
        return this.findFile(url);
    }

    /**
     * @param url the URL currently being fetched
     */
    final void updateCurrentUrl(URL url) {
        this.setCurrentUrl(url);
    }

    /**
     * @return list of saved files
     */
    final Vector getCompletedFileList() {
        return this.completedFiles;
    }

    /**
     * XORs each character with a five-entry key chosen by the index modulo 5, so applying the
     * method twice restores the input.
     */
    private static String decodeString(String source) {
        char[] arr = source.toCharArray();
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            arr[i] = (char) (arr[i] ^ new int[] {96, 58, 7, 116, 18}[i % 5]);
        }
        return new String(arr);
    }
}
