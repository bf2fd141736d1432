package quadazo.transfer.fetch;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.util.ImageLoader;

/**
 * Base class for file transfer operations.
 *
 * <p>Holds the transfer state, headers, form fields, byte counters and the JavaScript
 * object of the page, and runs {@link #performTransfer()} on a worker thread.</p>
 *
 * <p>Subclasses must implement {@link #performTransfer()} for specific transfer logic.</p>
 */
public abstract class TransferBase implements Runnable {
    public static final String EMPTY = "";
    /** Constant indicating that the content length is unknown. */
    public static final long UNKNOWN_LENGTH = -1L;
    /** Constant representing a carriage return followed by a line feed. */
    public static final String CRLF = "\r\n";
    public static final String BOUNDARY_DASHES = "--------";
    public static final String DEFAULT_EMPTY = "";
    private boolean proxyEnabled;
    private URL serverUrl;
    private URL errorUrl;
    private Hashtable headers;
    private Hashtable formFields;
    private long sessionBytes;
    private boolean urlConnectionMode;
    private long totalSize;
    public int priority;

    /** State set by {@link #finish()}. */
    public final int STATE_FINISHED = 1;
    /** State set by {@link #fail(String)}. */
    public final int STATE_FAILED = 2;
    /** State set when the transfer is queued. */
    public final int STATE_WAITING = 3;
    /** State set by {@link #pause()}. */
    public final int STATE_PAUSED = 4;
    /** State set by {@link #cancel()}. */
    public final int STATE_CANCELLED = 5;

    private int state = 0;    // 0 is the idle state
    private int bufferSize;
    private String filePath;
    private int fileIndex;
    private long bytesDownloaded;
    private String statusLine;
    private String finalUrl;
    private Vector cookies;
    /** The worker thread for this transfer. */
    protected Thread worker;
    /** The last error message encountered during transfer. */
    protected String lastError;
    private boolean followRedirects;
    protected String lastStatus;
    /** The character set for text encoding. */
    protected String charset;
    private JSObject scriptObject;
    /** The referer URL. */
    protected URL referer;
    /** Flag indicating if the transfer should be aborted. */
    protected boolean abortRequested = false;
    /** Debug flag. */
    protected boolean debug = false;
    private boolean stopRequested = false;
    private boolean wakeRequested = false;
    /** The session ID for ImageLoader instances. */
    protected Integer sessionId;
    private int socketTimeout;
    public static boolean debugEnabled;

    public TransferBase() {
        this.sessionBytes = 0L;
        this.formFields = new Hashtable();
        this.headers = new Hashtable();
        this.cookies = new Vector();
        this.totalSize = 0L;
        this.filePath = null;
        this.bytesDownloaded = 0L;
        this.bufferSize = 2048;
    }

    /**
     * Adds a header and its value to the pending HTTP headers.
     * @param header name of an HTTP header
     * @param value the value of the header
     */
    public void addHeader(String header, String value) {
        if (header == null || value == null) {
            this.log(decodeString(""));
            return;
        }
        Hashtable hashtable = this.getHeaders();
        if (!hashtable.containsKey(header)) {
            hashtable.put(header, new Vector());
        }
        ((Vector)hashtable.get(header)).addElement(value);
        this.log(new StringBuffer(decodeString("")).append(header).append(decodeString("")).append(value).toString());
    }

    /**
     * Adds a key and value pair to the form fields, only while idle.
     * Appends the value to a vector housed at the key,
     * so multiple values per key are permitted.
     * @param key name of choice
     * @param value value of choice
     */
    public void addFormField(String key, String value) {
        if (!this.isIdle()) {
            return;
        }
        if (key == null || value == null) {
            this.log(decodeString(""));
            return;
        }
        Hashtable hashtable = this.getFormFields();
        if (!hashtable.containsKey(key)) {
            hashtable.put(key, new Vector());
        }
        ((Vector)hashtable.get(key)).addElement(value);
        this.log(new StringBuffer(decodeString("")).append(key).append(decodeString("")).append(value).toString());
    }

    /**
     * Increments the file's and the session's download counters by a specified number of bytes.
     * @param bytes the number of bytes downloaded since a previous call
     */
    protected void addBytesTransferred(long bytes) {
        this.addSessionBytes(bytes);
        this.bytesDownloaded += bytes;
    }

    /**
     * Increments the session's byte counter by a specified number of bytes.
     * @param bytes the number of bytes downloaded since a previous call
     */
    protected void addSessionBytes(long bytes) {
        this.sessionBytes += bytes;
    }

    /**
     * Marks the transfer as cancelled.
     */
    public void cancel() {
        this.setState(this.STATE_CANCELLED);
        this.log(decodeString(""));
    }

    /**
     * Marks the transfer as failed, unless it was cancelled.
     * @param message readable error message, or null
     */
    protected void fail(String message) {
        if (this.isStopped()) {
            return;
        }
        if (message != null) {
            this.log(message);
            this.setStatusLine(this.getErrorUrl() != null ? this.getErrorUrl().toString() : message);
        }
        this.setState(this.STATE_FAILED);
    }

    /**
     * Queues the transfer if it is idle or paused.
     */
    protected void queue() {
        if (this.getState() != this.STATE_PAUSED && this.getState() != 0) {
            return;
        }
        this.setState(this.STATE_WAITING);
        this.log(decodeString(""));
    }

    /**
     * Marks the transfer as finished.
     */
    protected void finish() {
        this.setState(this.STATE_FINISHED);
        this.log(decodeString(""));
    }

    /**
     * Creates a string containing all specified HTTP headers and their values.
     * @return concatenated headers
     */
    protected String encodeHeaders() {
        boolean bl;
        Hashtable hashtable = this.getHeaders();
        Enumeration enumeration = hashtable.keys();
        StringBuffer stringBuffer = new StringBuffer(hashtable.size() * 20);
        bl = true;
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            Enumeration enumeration2 = ((Vector)this.getHeaders().get(string)).elements();
            while (enumeration2.hasMoreElements()) {
                if (!bl) {
                    stringBuffer.append(decodeString(""));
                } else {
                    bl = false;
                }
                stringBuffer.append(string);
                stringBuffer.append("=");
                stringBuffer.append((String)enumeration2.nextElement());
            }
        }
        return stringBuffer.toString();
    }

    /**
     * @return total number of bytes downloaded
     */
    public long getBytesDownloaded() {
        return this.bytesDownloaded;
    }

    /**
     * Gets the hashtable of HTTP headers.
     * @return table of headers
     */
    private Hashtable getHeaders() {
        return this.headers;
    }

    /**
     * @return the path of the current file, or null if none was set
     */
    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @return the number of the current file
     */
    public int getFileIndex() {
        return this.fileIndex;
    }

    /**
     * @return total number of bytes in source file
     */
    public long getTotalSize() {
        return this.totalSize;
    }

    /**
     * @return the page to show when the transfer fails
     */
    public URL getErrorUrl() {
        return this.errorUrl;
    }

    /**
     * @return The size of the memory buffer used by the read and write operations, in bytes
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @return the page to show when the transfer is finished
     */
    public String getFinalUrl() {
        return this.finalUrl;
    }

    /**
     * @return a boolean value controlling the HTTP redirect feature
     */
    public boolean isFollowRedirects() {
        return this.followRedirects;
    }

    /**
     * Gets the hashtable of form fields.
     * @return table of form fields
     */
    private Hashtable getFormFields() {
        return this.formFields;
    }

    /**
     * @return <B>true</B> if the proxy is enabled
     */
    public boolean isProxyEnabled() {
        return this.proxyEnabled;
    }

    /**
     * @return <B>true</B> if files are fetched through URL connections instead of sockets
     */
    public boolean isUrlConnectionMode() {
        return this.urlConnectionMode;
    }

    /**
     * @return the host of the server URL when a proxy is enabled, else null
     */
    protected String getProxyHost() {
        if (!this.isProxyEnabled() || this.getServerUrl() == null) {
            return null;
        }
        return this.getServerUrl().getHost();
    }

    /**
     * @return the server port, 80 if the URL has none, or -1 if there is no server URL
     */
    protected int getServerPort() {
        if (this.getServerUrl() == null) {
            return -1;
        }
        int n = this.getServerUrl().getPort();
        if (n != -1) {
            return n;
        }
        return 80;
    }

    /**
     * @return the server URL
     */
    public URL getServerUrl() {
        return this.serverUrl;
    }

    /**
     * @return the socket timeout, in milliseconds
     */
    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    /**
     * @return the cookies vector
     */
    public Vector getCookies() {
        return this.cookies;
    }

    /**
     * @return the status line
     */
    public String getStatusLine() {
        return this.statusLine;
    }

    /**
     * @return one of the constants describing this transfer's current state
     */
    protected synchronized int getState() {
        return this.state;
    }

    /**
     * @return total number of bytes downloaded in this session
     */
    public long getSessionBytes() {
        return this.sessionBytes;
    }

    /**
     * @param text source
     * @return number of bytes the string requires for UTF-8 encoding
     */
    public int utf8Length(String text) {
        int n = text.length();
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            char c = text.charAt(i);
            if (c >= '\u0001' && c <= '\u007f') {
                ++n2;
                continue;
            }
            if (c > '\u07ff') {
                n2 += 3;
                continue;
            }
            n2 += 2;
        }
        return n2;
    }

    /**
     * @return the JavaScript object of the page
     */
    protected JSObject getScriptObject() {
        return this.scriptObject;
    }

    /**
     * @return a vector of form fields, each stored as an array of two elements, the name and value
     */
    protected Vector getFormFieldList() {
        Enumeration enumeration = this.getFormFields().keys();
        Vector<String[]> vector = new Vector<String[]>();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            Enumeration enumeration2 = ((Vector)this.getFormFields().get(string)).elements();
            while (enumeration2.hasMoreElements()) {
                String[] stringArray = new String[2];
                stringArray[0] = string;
                stringArray[1] = (String)enumeration2.nextElement();
                vector.addElement(stringArray);
            }
        }
        return vector;
    }

    /**
     * Increments the number of the current file.
     */
    protected void incrementFileIndex() {
        ++this.fileIndex;
    }

    /**
     * @return <CODE>true</CODE> if the state is waiting, paused or idle
     */
    public boolean isReady() {
        if (this.state == this.STATE_WAITING || this.state == this.STATE_PAUSED || this.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the state is idle
     */
    public boolean isIdle() {
        if (this.getState() == 0) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the transfer was cancelled
     */
    public boolean isStopped() {
        if (this.getState() == this.STATE_CANCELLED) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the state is {@link #STATE_FAILED}
     */
    public boolean isFailed() {
        if (this.getState() == this.STATE_FAILED) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the transfer is queued
     */
    public boolean isWaiting() {
        if (this.getState() == this.STATE_WAITING) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the transfer is paused
     */
    public boolean isPaused() {
        if (this.getState() == this.STATE_PAUSED) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if the transfer is finished
     */
    public boolean isFinished() {
        if (this.getState() == this.STATE_FINISHED) {
            return true;
        }
        return false;
    }

    /**
     * @return <CODE>true</CODE> if a proxy is enabled and the server URL uses the checked protocol
     */
    protected boolean isSecureProtocol() {
        if (!this.isProxyEnabled() || this.getServerUrl() == null || !this.getServerUrl().getProtocol().equals(decodeString(""))) {
            return false;
        }
        return true;
    }

    /**
     * Alerts all threads that this object may have changed states.
     */
    private synchronized void notifyStateChange() {
        this.notifyAll();
    }

    /**
     * Pauses a queued transfer.
     */
    public void pause() {
        if (this.getState() == this.STATE_WAITING) {
            this.setState(this.STATE_PAUSED);
            this.log(decodeString(""));
        }
    }

    /**
     * Clears the counters and cookies, wakes the worker and returns to the idle state.
     */
    public void reset() {
        this.filePath = null;
        this.fileIndex = 0;
        this.totalSize = 0L;
        this.sessionBytes = 0L;
        this.bytesDownloaded = 0L;
        this.cookies = new Vector();
        this.wakeRequested = true;
        this.setState(0);
        this.log(decodeString(""));
    }

    /**
     * Queues the transfer again if it is idle or paused.
     */
    public void resume() {
        if (this.getState() != this.STATE_PAUSED && this.getState() != 0) {
            return;
        }
        this.setState(this.STATE_WAITING);
        this.log(decodeString(""));
    }

    /**
     * @see java.lang.Runnable
     */
    public final void run() {
        while (!this.stopRequested) {
            this.performTransfer();
            this.awaitWork();
        }
        this.worker = null;
    }

    /**
     * Sets the session ID.
     * @param sessionId numeric ID of the ImageLoader instance
     */
    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sets the last status, only while idle.
     * @param status status value
     */
    public void setLastStatus(String status) {
        if (!this.isIdle()) {
            this.log(decodeString(""));
            return;
        }
        this.lastStatus = status;
        this.log(decodeString(""));
    }

    /**
     * @param message message to log
     */
    public void log(String message) {
        ImageLoader.getInstance(this.sessionId).logDebug(message);
    }

    /**
     * @param message message to log
     * @param exception exception to log
     */
    public void logError(String message, Exception exception) {
        ImageLoader.getInstance(this.sessionId).logError(message, exception);
    }

    /**
     * Set the total number of bytes this object has downloaded.
     * @param bytes byte count
     */
    protected void setBytesDownloaded(long bytes) {
        this.bytesDownloaded = bytes;
    }

    /**
     * @param path the path of the current file
     */
    protected void setFilePath(String path) {
        this.filePath = path;
    }

    /**
     * @param index the number of the current file
     */
    protected void setFileIndex(int index) {
        this.fileIndex = index;
    }

    /**
     * @param size size of the source file, in bytes
     */
    protected void setTotalSize(long size) {
        this.totalSize = size;
    }

    /**
     * Sets the URL of the referring page.
     * @param url referer URL
     */
    public void setReferer(URL url) {
        this.referer = url;
    }

    /**
     * Sets the page to show when the transfer fails, only while idle.
     * @param url error page URL
     * @return true if the value was set
     */
    public boolean setErrorUrl(URL url) {
        if (!this.isIdle()) {
            this.log(decodeString(""));
            return false;
        }
        this.errorUrl = url;
        this.log(new StringBuffer(decodeString("")).append(url).toString());
        return true;
    }

    /**
     * Sets the size of the memory buffer used by the read and write operations, in bytes.
     * Only applies while idle and for values between 1008 and 1048576, both exclusive.
     * @param size buffer size in bytes
     */
    public void setBufferSize(int size) {
        if (!this.isIdle()) {
            return;
        }
        if (size <= 1008 || size >= 1048576) {
            this.log(decodeString(""));
            return;
        }
        this.bufferSize = size;
        this.log(new StringBuffer(decodeString("")).append(size).toString());
    }

    /**
     * Sets the page to show when the transfer is finished, only while idle.
     * @param url final page URL
     * @return <CODE>true</CODE> if the value was set
     */
    public boolean setFinalUrl(String url) {
        if (!this.isIdle()) {
            this.log(decodeString(""));
            return false;
        }
        this.finalUrl = url;
        this.log(new StringBuffer(decodeString("")).append(url).toString());
        return true;
    }

    /**
     * @param enabled <B>true</B> to fetch files through URL connections instead of sockets
     */
    public void setUrlConnectionMode(boolean enabled) {
        this.urlConnectionMode = enabled;
        this.log(enabled ? decodeString("") : decodeString(""));
    }

    /**
     * @param enabled <B>true</B> to enable the proxy
     */
    public void setProxyEnabled(boolean enabled) {
        this.proxyEnabled = enabled;
        this.log(enabled ? decodeString("") : decodeString(""));
    }

    /**
     * Sets the abort flag.
     */
    public void abort() {
        this.abortRequested = true;
    }

    /**
     * @param enabled <B>true</B> to enable the debug mode
     */
    public void setDebug(boolean enabled) {
        this.debug = enabled;
    }

    /**
     * Sets the server URL, only while idle.
     * @param url a fully qualified server address
     */
    public void setServerUrl(URL url) {
        if (!this.isIdle()) {
            return;
        }
        this.serverUrl = url;
        this.log(new StringBuffer(decodeString("")).append(url).toString());
    }

    /**
     * Sets the socket timeout, only while idle.
     * @param timeout timeout in milliseconds
     * @return true if the timeout was set
     */
    public boolean setSocketTimeout(int timeout) {
        if (!this.isIdle()) {
            this.log(decodeString(""));
            return false;
        }
        this.socketTimeout = timeout;
        this.log(new StringBuffer(decodeString("")).append(timeout).append(decodeString("")).toString());
        return true;
    }

    /**
     * Set the HTTP redirect feature to on or off, only while idle.
     * @param enabled set <B>false</B> to prevent HTTP redirection
     * @return <B>false</B> if the value was not set
     */
    public boolean setFollowRedirects(boolean enabled) {
        if (!this.isIdle()) {
            this.log(decodeString(""));
            return false;
        }
        this.followRedirects = enabled;
        this.log(new StringBuffer(decodeString("")).append(enabled).toString());
        return true;
    }

    /**
     * Sets the status line and logs it if not null.
     * @param line the status line
     */
    protected void setStatusLine(String line) {
        this.statusLine = line;
        if (line != null) {
            this.log(decodeString(""));
            this.log(line);
        }
    }

    /**
     * Updates the state of this class.
     * This method notifies all threads to wake up and expect the new state.
     * @param state a state constant, or 0 for idle
     */
    protected synchronized void setState(int state) {
        this.state = state;
        this.notifyStateChange();
    }

    /**
     * @param charset the character set
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Stores the JavaScript object of the page, only while idle.
     * @param scriptObject JavaScript object
     */
    public void setScriptObject(JSObject scriptObject) {
        if (!this.isIdle()) {
            return;
        }
        this.scriptObject = scriptObject;
        this.log(decodeString(""));
    }

    /**
     * @return <CODE>false</CODE> once the state is waiting, failed or cancelled, or a stop was requested
     */
    protected boolean shouldContinue() {
        if (this.state == this.STATE_WAITING || this.state == this.STATE_FAILED || this.state == this.STATE_CANCELLED || this.stopRequested) {
            return false;
        }
        return true;
    }

    /**
     * Queues the transfer if it is idle or paused.
     */
    public synchronized void enqueue() {
        if (this.getState() != 0 && this.getState() != this.STATE_PAUSED) {
            return;
        }
        this.setState(this.STATE_WAITING);
        this.log(decodeString(""));
    }

    /**
     * Starts the worker thread if it is not running.
     */
    public synchronized void start() {
        if (this.worker == null) {
            this.stopRequested = false;
            this.wakeRequested = false;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Halts the worker thread.
     */
    public synchronized void stop() {
        this.stopRequested = true;
        this.wakeRequested = true;
        this.scriptObject = null;
        if (this.worker != null) {
            this.worker = null;
            this.notifyStateChange();
            try {
                this.wait(200L);  // Wait to die
            } catch (Exception exception) {
                // Nothing to do
            }
        }
    }

    /**
     * Carries out the transfer work on the worker thread.
     */
    protected abstract void performTransfer();

    /**
     * Reads header pairs from the script object and adds them as headers.
     * @return false if no value could be read
     */
    protected boolean loadScriptHeaders() {
        String string = null;
        boolean bl = Downloader.abort;
        try {
            string = (String)((JSObject)this.scriptObject.getMember(decodeString(""))).getMember(decodeString(""));
        } catch (Exception exception) {
            this.logError(decodeString(""), exception);
        }
        if (string == null) {
            return false;
        }
        StringTokenizer stringTokenizer = new StringTokenizer(string);
        boolean checkNext = !bl;
        while (true) {
            if (checkNext && !stringTokenizer.hasMoreTokens() && !bl) {
                return true;
            }
            String string2 = stringTokenizer.nextToken();
            int n = string2.indexOf("=");
            int n2 = n;
            while (n2 != -1) {
                String string3 = string2.substring(0, n);
                n2 = stringTokenizer.hasMoreTokens() ? 1 : 0;
                if (!bl) {
                    // All but the last token lose their trailing character
                    String string4 = n2 != 0 ? string2.substring(n + 1, string2.length() - 1) : string2.substring(n + 1, string2.length());
                    this.addHeader(string3, string4);
                    break;
                }
            }
            checkNext = true;
        }
    }

    /**
     * @return false if a proxy is enabled without a server URL
     */
    protected boolean validateServer() {
        if (!this.isProxyEnabled() || this.getServerUrl() != null) {
            return true;
        }
        this.lastError = ImageLoader.getInstance(this.sessionId).getString(decodeString(""));
        return false;
    }

    /**
     * Blocks until a stop or a wake-up is requested.
     */
    protected synchronized void awaitWork() {
        while (!this.stopRequested) {
            if (this.wakeRequested) break;
            try {
                this.wait();
            } catch (InterruptedException interruptedException) {
                // Ignore
            }
        }
        this.wakeRequested = false;
    }

    /**
     * Blocks while {@link #shouldContinue()} holds.
     * @return true if the transfer is then waiting
     */
    public synchronized boolean waitUntilReady() {
        while (this.shouldContinue()) {
            try {
                this.wait();
            } catch (InterruptedException interruptedException) {
                this.logError(decodeString(""), interruptedException);
            }
        }
        if (!this.isWaiting()) {
            return false;
        }
        return true;
    }

    private static String decodeString(String source) {
        char[] arr = source.toCharArray();
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            arr[i] = (char) (arr[i] ^ new int[] {60, 6, 53, 28, 13}[i % 5]);
        }
        return new String(arr);
    }
}
