/*
 * Loads images for AWT components by a string key, caches them, and keeps a per-instance string
 * table and a trial flag. getInstance hands out one loader per Integer key; getImage checks the
 * image cache, else maps the key through the string table to a file name, reads it from the
 * classpath or the applet code base, and waits on it with a MediaTracker. verifyLicense is the
 * only place the applet is attached, so it must run before code-base loading or the properties
 * merge can happen. It also clears the trial flag when the fetched key passes its digit checks.
 */
package quadazo.transfer.util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ImageLoader
{
  /**
   * Loaders keyed by caller-chosen Integer numbers; getInstance and releaseInstance are the only
   * code here that touches it.
   */
  protected static Hashtable instances = new Hashtable();
  protected Hashtable strings;
  protected boolean debug = false;
  protected Hashtable imageCache;
  static boolean inverted;
  /**
   * Starts true in the constructor and is only set false by a passing verifyLicense; nothing here
   * sets it back.
   */
  private boolean trial = false;
  protected Applet applet;

  private ImageLoader()
  {
	trial = true;
	applet = null;
  }

  /**
   * Fills every field of the shared constraints object before registering it, so values left by an
   * earlier call never leak into this one. The int alignment arguments become double weights, so 1
   * gives the cell a full share of extra space and 0 none.
   */
  public static void placeInGrid(Container con, Component comp, int x, int y,
			  int w, int h, int fill, Insets ins, int anc, int xAlign,
 			  int yAlign,  GridBagLayout gb, GridBagConstraints gc) {
     	gc.gridx = x;
     	gc.gridy = y;
     	gc.gridwidth = w;
     	gc.gridheight = h;
     	gc.fill = fill;
     	gc.insets = ins;
     	gc.anchor = anc;
     	gc.weightx = xAlign;
     	gc.weighty = yAlign;
     	gb.setConstraints(comp, gc);
     	con.add(comp);
	}

  public Image getImage(final String ident, Component comp)
  {
	// A hit returns the cached image without touching the string table or reloading.
	Image ret = (Image)getImageCache().get(ident);
	if(ret != null) return ret;
	String fileName = (String)getStrings().get(ident);
	// Keys with no file-name entry return null and are not cached, so a later call looks them up
	// again.
	if(fileName == null) return null;
	ret = waitForImage(readImage(fileName, comp), comp);
	// A null image is never put in the cache, so failed loads are retried on the next call.
	if(ret == null) return null;
	getImageCache().put(ident, ret);
	return ret;
  }
  
  private Image readImage(String fileName, Component comp)
  {
	Image ret = null;
	logDebug(decode("")+fileName);
  	try
  	{
  	  // The path is resolved through the class of the given component, so a relative name is
  	  // looked up next to that class's package.
  	  InputStream input = comp.getClass().getResourceAsStream(fileName);
  	  if(input != null)
  	  {
  		byte buff[] = input.readAllBytes();
  		input.close();
  		ret = Toolkit.getDefaultToolkit().createImage(buff);
  	  }
  	  // Falls back to the applet code base only when the classpath gave no image and an applet has
  	  // been attached.
  	  if(ret==null && applet!=null)
  	  {
  		// Backslashes become forward slashes because URL paths relative to the code base need
  		// them.
  		fileName = fileName.replace('\\','/');
		URL iurl = new URL(applet.getCodeBase(), fileName);
		ret = applet.getAppletContext().getImage(iurl);
  	  }
  	}
  	catch(Exception e)
  	{
  	  // Any failure is only printed in debug mode; the method then returns whatever image it had,
  	  // which may be null.
  	  logDebug(decode("")+fileName);
  	}
	return ret;
  }
  
  protected Hashtable getImageCache()
  {
	if(imageCache == null)
	{
	  imageCache = new Hashtable();
	}
    return imageCache;
  }
  
  protected Hashtable getStrings()
  {
	// The table is filled once; later calls return the same Hashtable.
	if(strings==null)
	{
	  strings = new Hashtable();
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  strings.put(decode(""), decode(""));
	  // Runs after the built-in entries are put, so a property with the same key replaces the
	  // built-in value. If this first call happens before verifyLicense, no applet is set and the
	  // file is never merged later.
	  loadProperties();
	}
	return strings;
  }

  public boolean isDebug()
  {
	return debug;
  }

  public static ImageLoader getInstance(Integer instanceNumber)
  {
	if(instances.get(instanceNumber) == null)
	{
	  instances.put(instanceNumber, new ImageLoader());
	}
	return (ImageLoader)instances.get(instanceNumber);
  }
  
  public String getString(String key)
  {
	return (String)getStrings().get(key);
  }
  
  public final boolean isTrial()
  {
  	return trial;
  }
  
  public Image loadImage(String name, Component c)
  {
    return waitForImage(readImage(name, c), c);
  }
  
  // Merges a properties file named by an applet parameter into the string table.
  private boolean loadProperties()
  {
	// Without an attached applet or the parameter, nothing is merged and false is returned.
	String pf = applet == null ? null : applet.getParameter(decode(""));
	if(pf == null)
	{
	  return false;
	}
	try
	{
	  URL url = new URL( applet.getCodeBase(), decode("") + pf + decode("") );
	  URLConnection connection = url.openConnection();
	  InputStream is = connection.getInputStream();
	  Properties props = new Properties();
	  props.load(is);
	  is.close();
	  Enumeration en = props.propertyNames();
	  while(en.hasMoreElements())
	  {
		String t = (String)en.nextElement();
		// Writes straight to the field, which getStrings has already assigned before calling this.
		strings.put(t, props.get(t));
	  }
	}
	catch(Exception e)
	{
	  logDebug(decode("")+e);
	  return false;
	}
	return true;
  }
  
  public static Image waitForImage( Image im, Component comp )
  {
	MediaTracker mt = new MediaTracker(comp);
	// Every image is tracked under id 0, so waitForID blocks until this one image finishes loading
	// or fails.
	mt.addImage(im, 0);
	try
	{
	  mt.waitForID(0);
	}
	catch (Exception e)
	{
	}
	// The image is returned whether or not loading succeeded; callers must check it themselves.
	if(im==null) System.out.println(decode(""));
	return im;
  }
  
  public static void releaseInstance(Integer instanceNumber)
  {
	if(instances.get(instanceNumber) != null)
	{
	  ((ImageLoader)instances.get(instanceNumber)).applet = null;
	  instances.remove(instanceNumber);
	}
  }
  
  public void logDebug(String msg)
  {
	if(isDebug())
	{
	  System.out.println(msg);
	}
  }
  
  public void logError(String msg, Exception e)
  {
	// Both message and stack trace are silent unless debug is on.
	if(isDebug())
	{
	  System.out.println(msg);
	  e.printStackTrace();
	}
  }
  
  public void setDebug(boolean debug)
  {
	this.debug = debug;
  }
  
  public final void verifyLicense(Applet app)
  {
  	// The applet is attached before the check, so image and properties loading from the code base
  	// work even when the key fails.
  	applet = app;
  	FilterInputStream in = null;
  	URLConnection conn;
	try{
		// The response is read in 1024-byte chunks and appended as text until the stream reports
		// end of data.
		byte[] b = new byte[1024];
		String ret = "";
		URL url = new URL( app.getCodeBase(), decode("") );
		conn = url.openConnection();
		conn.setUseCaches( false );
		conn.setDoInput(true);
		conn.setDoOutput(false);
		in = new BufferedInputStream(conn.getInputStream());
		int cnt = 0;
		while(true)
		{
			cnt = in.read(b);
			if(cnt==-1)
			{
				try{in.close();}catch(Exception e){}
				in = null;
				break;
			}
			ret+=new String(b,0,cnt);
		}
		StringTokenizer st = new StringTokenizer( ret, decode("") );
		// Fewer than three tokens leaves the trial flag set.
		if( st.countTokens() >= 3 )
		{
			// Three five-digit groups; the digits must satisfy these checksums.
			int sk[] = new int[16];
			// Group i, digit j lands at index i*5+j, so the fifteen digits fill indices 1 to 15
			// and index 0 stays unused. A non-digit character throws and ends in the catch with
			// the flag unchanged.
			for( int i=0; i<3; i++ ) {
				ret = st.nextToken();
				if( ret.length() != 5 ) return;
				for( int j=1; j<=5; j++ ) {
					sk[ i*5+j ] = Integer.parseInt( ret.substring( j-1, j ) );
				}
			}
			// Digits 4, 6, 8, 11 and 15 are free and the other ten must follow from them; for
			// example with digit 4 = 3 and digit 6 = 9, digit 1 must be (3+9+2)%10 = 4. Any
			// mismatch returns with the trial flag still set.
			if(!(( sk[ 1 ] == ( sk[ 4 ] + sk[ 6 ] + 2 ) % 10 ) &&
					( sk[ 2 ] == ( sk[ 4 ] * sk[ 8 ] + sk[ 11 ] + 4 ) % 10 ) &&
					( sk[ 3 ] == ( sk[ 15 ] + sk[ 11 ] * sk[ 4 ] + 8 ) % 10 ) &&
					( sk[ 5 ] == ( 3 * sk[ 4 ] + sk[ 8 ] + 29 ) % 10 ) &&
					( sk[ 7 ] == ( sk[ 8 ] * sk[ 11 ] + sk[ 4 ] + 2 ) % 10 ) &&
					( sk[ 9 ] == ( sk[ 4 ] + sk[ 6 ] + sk[ 8 ] + sk[ 11 ] + sk[ 15 ] + 7 ) % 10 ) &&
					( sk[ 10 ] == ( 2 * sk[ 8 ] + 3 * sk[ 15 ] + 3 ) % 10 ) &&
					( sk[ 12 ] == ( sk[ 6 ] * sk[ 8 ] + sk[ 15 ] + 6 ) % 10 ) &&
					( sk[ 13 ] == ( sk[ 11 ] + 2 * sk[ 15 ] + 3 * sk[ 8 ] + 4 * sk[ 6 ] +
				    9 ) % 10 ) && ( sk[ 14 ] == ( sk[ 6 ] * sk[ 8 ] + sk[ 4 ] + 1 )
					% 10 ) )) return;
					trial = false;
		}
	}
	catch(Exception e)
	{
	  logError(decode(""), e);
	  // The close is wrapped so a stream that is null or fails to close is ignored.
	  try{in.close();}catch(Exception e2){}
	  in = null;
	}
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String val)
  {
  	char[] b = val.toCharArray();
  	int mask[] = {124,106,7,116,103};
  	for(int i=0; i<b.length; i++)
  		b[i] = (char)(b[i] ^ mask[i%5]);
  	return new String(b);
  }
}
