/*
 * Base applet that reads its page parameters into a TransferBase and a FileChooser, then tracks a
 * small lifecycle state. init checks for system permission, and without it either opens a fallback
 * document or shows a status message. With permission, initialize runs a fixed sequence: obtain
 * the script window, set up logging, apply headers, read parameters, apply form fields, configure
 * the transfer, apply the server URL, call the onSetup hook, then apply defaults. Subclasses
 * supply the selected files and UI updates, and mark completion through setInitialized. Logging
 * and strings go through the ImageLoader instance tied to this applet's instanceKey.
 */
package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.fetch.TransferBase;
import quadazo.transfer.util.ImageLoader;

public abstract class TransferAppletBase extends Applet {

	/**
	 * Derived from hashCode in the constructor; keys this applet's ImageLoader instance and is
	 * passed to the transfer as its session id.
	 */
	protected Integer instanceKey;
	protected FileChooser fileDialog;
	protected JSObject window;
	protected boolean paused = false;
	protected Dimension size;
	protected String label;
	private String directory;
	private String appletTitle;
	private URL docURL;
	private Hashtable fileIcons;
	private Vector filters;
	private TransferBase transfer;
	private boolean destroyed;
	/**
	 * -1 means not ready, 0 means init finished and is waiting for a subclass, 1 means a subclass
	 * called setInitialized(true).
	 */
	private int initState = -1;
	private boolean allowedToSelectDirectories;
	private boolean allowedToShowFiles;
	private boolean allowedToShowCompleteDialog;
	private boolean allowedToShowTransferStatus;
	private boolean allowedToRemoveFiles;
	private boolean showTransferButton;

	/**
	 * Shared by all instances; any nonzero value makes readParameters skip icon loading and
	 * background colouring.
	 */
	static int flag;
	
	public TransferAppletBase()
	{
		super();
		
		instanceKey = new Integer(hashCode());

		label = decodeString("");

		allowedToShowFiles = false;
		allowedToRemoveFiles = true;

		filters = new Vector();
		fileIcons = new Hashtable();		
		directory = "";
		fileDialog = null;
		initState = -1;
		destroyed = false;
		docURL = null;
	}

	public TransferAppletBase(TransferBase a_transfer)
	{
		// Runs the no-argument constructor first so instanceKey exists before it is handed to the
		// transfer.
		this();

		a_transfer.setSessionId(instanceKey);
		transfer = a_transfer;
	}
	
	public void destroy()
	{
		logMessage(decodeString(""));
	
		destroyed = true;
		// Resetting to -1 makes isInitialized and isPending both false once the applet is torn
		// down.
		initState = -1;

		if (fileDialog != null)
			fileDialog.dispose();
		// Frees the per-applet ImageLoader entry, so logging after this point depends on
		// ImageLoader recreating it.
		ImageLoader.releaseInstance(instanceKey);
		super.destroy();		
	}

	Integer getInstanceKey()
	{
		return instanceKey;
	}

	public String getDirectory()
	{
		return directory;	
	}

	public String getErrorURL()
	{
		if (getTransfer().getErrorUrl() != null)
			return getTransfer().getErrorUrl().toString();
		else
			return null;
	}

	public Hashtable getFileIcons()
	{
		return fileIcons;	
	}	

	public Vector getFilters()
	{
		return filters;	
	}	

	public String getFinalURL()
	{
		if (getTransfer().getFinalUrl() != null)
			return getTransfer().getFinalUrl();
		else
			return null;
	}

	public boolean getIsAllowedToRemoveFiles()
	{
		return allowedToRemoveFiles;
	}	

	public boolean getIsAllowedToSelectDirectories()
	{
		return allowedToSelectDirectories;
	}	

	public boolean getIsAllowedToShowCompleteDialog()
	{
		return allowedToShowCompleteDialog;
	}	

	public boolean getIsAllowedToShowFiles()
	{
		return allowedToShowFiles;
	}	

	public boolean getIsAllowedToShowTransferStatus()
	{
		return allowedToShowTransferStatus;
	}	

	public boolean getIsURLTransfer()
	{
		return getTransfer().isUrlConnectionMode();
	}	

	protected TransferBase getTransfer()
	{
		return transfer;	
	}									

	public String[][] getParameterInfo()
	{
		return new String[][] {
			{ decodeString(""), decodeString(""), decodeString("") }
		};
	}

	public abstract int[] getSelectedFiles();

	public String getSelectedFilesAsString()
	{
		String l_returnValue = "";
		int[] selectedFiles = getSelectedFiles();

		// No selection available is passed on as null
		if (selectedFiles == null)
		{
			return null;
		}

		// An empty selection gives an empty string
		if (selectedFiles.length == 0)
		{
			return l_returnValue;
		}
		
		// Otherwise, start our return string with the value of the first one...
		l_returnValue = l_returnValue + selectedFiles[0];
		
		// ...and now loop through the list, adding each
		for (int i = 1; i < selectedFiles.length; ++i)
		{
			l_returnValue = l_returnValue + "," + selectedFiles[i];
		}
		
		return l_returnValue;
	}

	public void init()
	{
		System.out.print(getAppletInfo());

		initLogging();

		boolean hasPermission = false;

		try
		{
			PolicyEngine.assertPermission(PermissionID.SYSTEM);
			hasPermission = true;
		}
		catch (Exception ex)
		{
			logError(decodeString(""), ex);
		}

		// Without permission the method returns early, so initState stays -1 and none of the
		// transfer setup runs.
		if (!hasPermission)
		{
			// Without system permission, redirect or show a status message
			docURL = getUrlParam(decodeString(""), null);

			if (docURL == null)
			{
				getAppletContext().showStatus(ImageLoader.getInstance(instanceKey).getString(decodeString("")));
			}
			else
			{
				getAppletContext().showDocument(docURL, decodeString(""));
			}

			return;
		}

		PolicyEngine.assertPermission(PermissionID.FILEIO);
		PolicyEngine.assertPermission(PermissionID.SYSTEM);

		initialize();

		// The dialog is created only once, so a repeated init keeps the existing chooser and its
		// settings.
		if (fileDialog == null)
		{
			String dialogTitle = getStringParam(decodeString(""), ImageLoader.getInstance(instanceKey).getString(decodeString("")));

			fileDialog = new FileChooser(dialogTitle, true, getIsAllowedToSelectDirectories(), instanceKey);
			fileDialog.extendedFilters = getBooleanParam(decodeString(""), false);
			fileDialog.showParentLink = getBooleanParam(decodeString(""), false);
		}

		getTransfer().setReferer(getDocumentBase());

		// Any exception from the system property lookups is logged, and init still goes on to mark
		// the applet pending.
		try
		{
			getTransfer().setDebug(System.getProperty(decodeString("")).startsWith(decodeString("")));

			if (System.getProperty(decodeString("")) != null && System.getProperty(decodeString("")).equalsIgnoreCase(decodeString("")))
			{
				getTransfer().setCharset(decodeString(""));
			}
			else
			{
				getTransfer().setCharset(System.getProperty(decodeString("")));
			}
		}
		catch (Exception ex)
		{
			logError(decodeString(""), ex);
		}

		// Only the pending state is set here; a subclass must call setInitialized(true) to reach
		// the initialized state.
		initState = 0;
	}
	
	protected boolean isDestroyed()
	{
		return destroyed;	
	}
	
	public boolean isFileDialogOpen()
	{
		return fileDialog != null && fileDialog.isShowing();
	}	
	
	public boolean isInitialized()
	{
		if (initState != 1)
			return false;
		else
			return true;	
	}

	protected boolean isPending()
	{
		if (initState != 0)
			return false;
		else
			return true;		
	}			
						
	protected boolean isTransferCancelled()
	{
		return getTransfer().isStopped();
	}		
	
	public boolean isTransferring()
	{
		if (getTransfer().isIdle())
			return false;
		else
			return true;	
	}

	protected abstract void updateUi();

	protected boolean getBooleanParam(String name, boolean defValue)
	{
		String sParam = getParameter(name);

		if (sParam != null)
		{
			// Boolean's string constructor yields true only for "true" in any case, so every other
			// value, such as "yes" or "1", gives false.
			return (new Boolean(sParam).booleanValue());
		}

		return defValue;
	}

	protected Color getColorParam(String name, Color defValue)
	{
		String sParam = getParameter(name);

		// Only a seven-character value is accepted; the six characters after the first are read as
		// hexadecimal RGB, so a value ending in FF8000 gives red 255, green 128, blue 0.
		if (sParam != null && sParam.length() == 7 && sParam.startsWith(""))
		{
			try
			{
				return new Color(Integer.parseInt(sParam.substring(1), 16));
			}
			catch (NumberFormatException ex)
			{
			}
		}

		return defValue;
	}

	protected int getIntParam(String name, int defValue)
	{
		String sParam = getParameter(name);

		// A present but unparsable value such as "12a" falls back to the default in the same way
		// as a missing value.
		if (sParam != null)
			try
			{
				return Integer.parseInt(sParam);
			}
			catch (Exception ex)
			{
			}

		return defValue;
	}

	protected long getLongParam(String name, long defValue)
	{
		String sParam = getParameter(name);

		if (sParam != null)
			try
			{
				return Long.parseLong(sParam);
			}
			catch (Exception ex)
			{
			}

		return defValue;
	}	

	protected String getStringParam(String name, String defValue)
	{
		String sParam = getParameter(name);

		if (sParam != null)
		{
			return sParam;
		}
		else
		{
			return defValue;
		}
	}

	/**
	 * Tries the text as an absolute URL first, then resolves it against the document base, so
	 * "up/x" on a page in /app/ becomes /app/up/x; it returns null only when both attempts fail.
	 */
	protected URL parseUrl(String a_url)
	{
		if (a_url != null)
		{					
			try
			{
				return new URL(a_url);
			}
			catch (MalformedURLException ex)
			{

			}

			try
			{
				return new URL(getDocumentBase(), a_url);
			}
			catch (MalformedURLException ex)
			{
			}
		}
	
		return null;
	}

	/**
	 * Resolves URLs in the same two steps as parseUrl, but returns the caller's default when the
	 * parameter is missing or cannot be resolved.
	 */
	protected URL getUrlParam(String name, URL defValue)
	{
		String sParam = getParameter(name);

		if (sParam != null)
		{					
			try
			{
				return new URL(sParam);
			}
			catch (MalformedURLException ex)
			{

			}

			try
			{
				return new URL(getDocumentBase(), sParam);
			}
			catch (MalformedURLException ex)
			{
			}
		}
	
		return defValue;
	}

	protected void configureTransfer()
	{
		// Socket mode defaults to on, with a timeout default of 300000 and a buffer default of
		// 2048; the timeout is passed to the transfer only in socket mode.
		boolean useSockets = getBooleanParam(decodeString(""), true);
		int socketTimeout = getIntParam(decodeString(""), 300000);

		if (useSockets)
		{
			getTransfer().setSocketTimeout(socketTimeout);
		}

		// URL connection mode is always set to the opposite of socket mode, so exactly one of the
		// two is active.
		getTransfer().setUrlConnectionMode(!useSockets);

		int bufferSize = getIntParam(decodeString(""), 2048);

		getTransfer().setBufferSize(bufferSize);
	}	

	protected void applyHeaders()
	{
		String sParam;
		int separator;

		// Numbered parameters are read from 1 upward until the first missing number, so a gap such
		// as 1, 2, 4 stops after 2.
		for (int i = 1;
		 (sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
			null)) != null; i++)
		{
			sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
				null);

			// Entries without '=' are skipped and the loop goes on; the split uses the first '=',
			// so "a=b=c" gives name "a" and value "b=c".
			if (sParam.indexOf("=") != -1)
			{
				separator = sParam.indexOf("=");

				getTransfer().addHeader(sParam.substring(0, separator), sParam.substring(separator + 1));
			}
		}
	}

	protected void initLogging()
	{
		ImageLoader.getInstance(instanceKey).setDebug(getBooleanParam(decodeString(""), false));
	}

	protected void onSetup()
	{
	}

	protected void readParameters()
	{
		String sParam = null;
		int i = 0;

		allowedToSelectDirectories = getBooleanParam(decodeString(""), true);
		allowedToShowFiles = getBooleanParam(decodeString(""), true);
		allowedToShowCompleteDialog = getBooleanParam(decodeString(""), true);
		allowedToShowTransferStatus = getBooleanParam(decodeString(""), true);

		directory = getStringParam(decodeString(""), "");

		// A directory that does not exist is logged and cleared unless the boolean parameter
		// checked first is true.
		if (!getBooleanParam(decodeString(""), false) && !directory.equals("")
			&& !new File(directory).isDirectory())
		{
			logMessage(new StringBuffer(decodeString("")).append(directory).toString());
			directory = "";
		}

		allowedToRemoveFiles = getBooleanParam(decodeString(""), true);

		// Filters are collected in parameter order, stopping at the first missing number.
		for (i = 1;
		 (sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
			null)) != null; i++)
		{
			filters.addElement(getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
				null));		
		}

		if (flag == 0)
		for (i = 1; true; i++)
		{
			if (((sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
				null)) != null))
			{
				sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
					null);

				// The text before the separator is loaded as the image; the rest is split into
				// extensions, and each one is lowercased and mapped to that same Image.
				Image icon = ImageLoader.getInstance(instanceKey).loadImage(sParam.substring(0, sParam.indexOf("")).trim(), this);

				// Extensions are only mapped when the icon could be loaded
				if (icon != null)
				{
					StringTokenizer extensions = new StringTokenizer(sParam.substring(sParam.indexOf("")), decodeString(""));

					while (extensions.hasMoreTokens())
					{
						sParam = extensions.nextToken().toLowerCase();
						fileIcons.put(sParam, icon);
					}
				}
			}
			else
				break;
		}

		Color clr = getColorParam(decodeString(""), null);

		// An explicit colour parameter wins; otherwise the colour is read from the script window,
		// which initialize obtains before calling this method.
		if (flag == 0)
		if (clr != null)
		{
			setBackground(clr);
		}
		else
		{
			try
			{
				sParam = (String) ((JSObject) window.getMember(decodeString(""))).getMember(decodeString(""));
				setBackground(new Color(Integer.parseInt(sParam.substring(1), 16)));
			}
			catch (Exception ex)
			{
				// This also covers a null window when the script object could not be obtained,
				// leaving the background unchanged.
				logError(decodeString(""), ex);
			}
		}

		showTransferButton = getBooleanParam(decodeString(""), true);
	}	

	protected void applyFormParams()
	{
		String sParam;
		int separator;

		for (int i = 1;
		 (sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
			null)) != null; i++)
		{
			sParam = getStringParam(new StringBuffer(decodeString("")).append(i).toString(),
				null);

			if (sParam.indexOf("=") != -1)
			{
				separator = sParam.indexOf("=");

				getTransfer().addFormField(sParam.substring(0, separator), sParam.substring(separator + 1));
			}
		}
	}

	protected void initialize()
	{
		PolicyEngine.assertPermission(PermissionID.FILEIO);
		PolicyEngine.assertPermission(PermissionID.SYSTEM);

		try
		{
			// The window must be set before readParameters runs, because the background fallback
			// reads from it.
			window = JSObject.getWindow(this);
			getTransfer().setScriptObject(window);
		}
		catch (Exception ex)
		{
			logError(decodeString(""), ex);
		}

		initLogging();

		ImageLoader.getInstance(instanceKey).verifyLicense(this);

		applyHeaders();
		readParameters();
		applyFormParams();
		configureTransfer();
		applyCustomUrl();

		onSetup();

		// Runs after onSetup, so values read from parameters here override anything the subclass
		// set in the hook.
		applyDefaults();
	}

	protected void applyCustomUrl()
	{
		String sParam = null;
		URL serverUrl = getUrlParam(decodeString(""), null);

		if ((serverUrl) != null)
		{
			getTransfer().setServerUrl(serverUrl);
		}

		getTransfer().setProxyEnabled(getBooleanParam(decodeString(""), false));

		try
		{
			// When the system property matches, the server URL from the parameter is replaced by
			// one built from the host and port properties, and the proxy is enabled.
			if (System.getProperty(decodeString("")) != null &&
				System.getProperty(decodeString("")).equals(decodeString("")))
			{

				String host = System.getProperty(decodeString(""));
				// The port is parsed through Double, so "8080.0" is accepted and truncated to
				// 8080.
				int port = Double.valueOf(System.getProperty(decodeString(""))).intValue();

				sParam = host + "" + port;

				getTransfer().setServerUrl(new URL(new StringBuffer(decodeString("")).append(sParam).toString()));
				getTransfer().setProxyEnabled(true);
			}
		}
		catch (Exception ex)
		{
			logError(decodeString(""), ex);
		}
	}

	protected void applyDefaults()
	{
		URL auxUrl = null;

		auxUrl = getUrlParam(decodeString(""), null);

		if ((auxUrl) != null)
		{
			getTransfer().setErrorUrl(auxUrl);
		}

		auxUrl = getUrlParam(decodeString(""), null);

		if ((auxUrl) != null)
		{
			getTransfer().setFinalUrl(auxUrl.toString());
		}

		if (getStringParam(decodeString(""), null) != null)
		{
			getTransfer().setLastStatus(getStringParam(decodeString(""), null));
		}

		// The same document URL that init uses as its fallback page is stored here.
		docURL = getUrlParam(decodeString(""), null);
	}

	protected void logMessage(String message)
	{
		ImageLoader.getInstance(instanceKey).logDebug(message);
	}

	protected void logError(String message, Exception ex)
	{
		ImageLoader.getInstance(instanceKey).logError(message, ex);
	}

	protected void resetTransfer()
	{
		getTransfer().reset();	
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;	
	}

	/**
	 * Returns false for null or unresolvable text; otherwise returns whatever the transfer reports
	 * for the resolved URL.
	 */
	public boolean setErrorURL(String a_url)
	{
		if (a_url != null)
		{
			URL errorUrl = parseUrl(a_url);

			if (errorUrl != null) 
				return getTransfer().setErrorUrl(errorUrl);
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	public void setFileDialogTitle(String text)
	{
		// Before a subclass marks the applet initialized, the title change is silently dropped.
		if (isInitialized())
			fileDialog.setTitle(text);
	}	

	public boolean setFinalURL(String a_url)
	{
		if (a_url != null)
		{
			URL finalUrl = parseUrl(a_url);

			if (finalUrl != null) 
				return getTransfer().setFinalUrl(finalUrl.toString());
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	protected void setInitialized(boolean initialized)
	{
		// Only 1 or -1 can be set here, so the pending state 0 is reachable only through init.
		initState = (initialized ? 1 : -1);
	}			
	
	public boolean shouldShowTransferButton()
	{		
		return showTransferButton;
	}

	public void start()
	{
		getTransfer().start();
		super.start();
	}

	public void stop()
	{
		logMessage(decodeString(""));

		if (fileDialog != null)
			fileDialog.setVisible(false);

		// The transfer is reset before it is stopped, and the window reference is dropped so a
		// later init obtains it again.
		getTransfer().reset();
		getTransfer().stop();		

		window = null;

		super.stop();
	}	

	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, so the length is
	 * kept, applying it twice returns the input, and an empty input gives an empty result.
	 */
	private static String decodeString(String a_value)
	{
		char[] chars = a_value.toCharArray();

		for (int i = 0, len = chars.length; i < len; ++i)
		{
			int key;

			switch (i % 5)
			{
				case 0:
					key = 0x20;
					break;
				case 1:
					key = 0x1e;
					break;
				case 2:
					key = 0x33;
					break;
				case 3:
					key = 0x7e;
					break;
				case 4:
				default:
					key = 0x45;
					break;
			}

			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}	
}
