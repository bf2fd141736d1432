/*
 * Shows a message frame with a header image, one label per message line, optional text input and a
 * row of buttons, and blocks the calling thread until it is closed. The constructor stores its
 * arguments, checks the image style, loads images and texts from the ImageLoader for instanceKey,
 * and then derives the button captions from the layout, so the texts must be loaded before
 * setButtonLayout runs. setVisible(true) centers the frame and waits on its monitor; a button
 * press or the window's close box calls the synchronized closeDialog, which disposes it and wakes
 * the waiting thread. The result is the Integer index of the pressed button or null, and
 * showDialog turns that into an int with NONE_VALUE as the fallback.
 */
package quadazo.transfer.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

public class MessageDialogs extends Frame implements ActionListener,
		WindowListener {

	public static final String EMPTY_TEXT = "";

	protected transient Image headerImage;

	protected transient String message;

	protected transient String[] choices;

	protected transient int defaultIndex;

	public static final int NONE_VALUE = -1;

	public static final int ERROR_MESSAGE = 0;

	public static final int INFORMATION_MESSAGE = 1;

	public static final int WARNING_MESSAGE = 2;

	protected int imageStyle;

	public static final int YES_NO_OPTION = 0;

	public static final int YES_NO_CANCEL_OPTION = 1;

	public static final int OK_CANCEL_OPTION = 2;

	public static final int SELECT_0 = 0;

	public static final int SELECT_NONE = -1;

	public static final int IMAGE_0 = 0;

	public static final int IMAGE_1 = 1;

	public static final int IMAGE_2 = 2;

	public static final int QUESTION_MESSAGE = 3;

	public static final int SELECT_DEFAULT = -1;

	protected int buttonLayout;

	/**
	 * Starts as a String, so showDialog returns NONE_VALUE unless a button stored an Integer.
	 */
	protected transient Object result;

	protected boolean hasInput;

	protected TextField inputField;

	protected Component initialFocus;

	/**
	 * Selects the ImageLoader instance that supplies images and texts.
	 */
	private Integer instanceKey; 
	   
	Image bannerImage;

	Image logoImage;

	Image shadowImage;

	Image iconImage;

	String textSkip;

	String textOk;

	String textYes;

	String textNo;

	public MessageDialogs(String title, String message, int imageStyle,
			int buttonLayout, Image headerImage, String[] choices,
			int defaultIndex, boolean hasInput, Integer instanceKey) {
		super(title);
		
		this.instanceKey = instanceKey;
		
		this.message = message;
		
		this.choices = choices;
		
		this.defaultIndex = defaultIndex;
		
		this.headerImage = headerImage;
		
		this.hasInput = hasInput;
		// Validated before loadImages, which picks the header image by style.
		setImageStyle(imageStyle);
		result = unscramble("");
		loadImages();
		// Must precede setButtonLayout, which copies these texts into choices.
		loadTexts();
		setButtonLayout(buttonLayout);
		buildLayout();
	}

	boolean focusRequested = false;
	protected ActionButton[] buttons;

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof ActionButton) {
			// the pressed button, not its label: the labels can be alike
			for (int i = 0; i < choices.length; i++) {
				if (buttons[i] == e.getSource()) {
					// The result is the index into choices, e.g. with YES_NO_OPTION "No" gives 0
					// and "Yes" gives 1.
					setResult(new Integer(i));
				}
			}
			closeDialog();
			return;
		}
	}

	/**
	 * Synchronized because notifyAll needs the monitor that setVisible waits on; after dispose,
	 * isDisplayable is false and that wait loop ends.
	 */
	private synchronized void closeDialog() {
		dispose();
		notifyAll();
	}

	private void buildLayout() {
		boolean flag = ImageLoader.inverted;
		setBackground(Color.lightGray);
		setForeground(Color.black);
		setLayout(new GridLayout(0, 1));
		Container messagePanel = new Panel();
		Container headerPanel = new Panel();
		Container buttonPanel = new Panel();
		Container mergePanel = new Panel();
		mergePanel.setLayout(new GridLayout(0, 1));
		// Each newline-separated piece of the message gets its own Label row.
		StringTokenizer st = new StringTokenizer(message, "\n");
		int count = st.countTokens();
		messagePanel.setLayout(new GridLayout(count, 1));
		for (int i = 0; i < count; i++) {
			messagePanel.add(new Label(st.nextToken()));
		}

		int buttonWidth = 0;
		// When ImageLoader.inverted is set, no buttons or panels are added and no window listener
		// is registered.
		if (!flag) {
			buttons = new ActionButton[choices.length];
			for (int i = 0; i < choices.length; i++) {
				ActionButton button = new ActionButton(null, choices[i]);
				buttons[i] = button;
				// defaultIndex counts from 1, so SELECT_0 leaves no button focused and 1 focuses
				// the first.
				if (defaultIndex == i + 1) {
					initialFocus = button;
				}
				button.addActionListener(this);
				buttonPanel.add(button);
				if (button.getMinimumSize().width > buttonWidth) {
					buttonWidth = button.getMinimumSize().width;
				}
			}

			// all buttons get the width of the widest one
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setSize(new Dimension(buttonWidth, buttons[i]
						.getMinimumSize().height));
			}

			if (!flag) {
				if (headerImage != null) {
					headerPanel.add(new ImagePanel(headerImage));
					add(unscramble(""), headerPanel);
				}
				if (hasInput == true) {
					mergePanel.add(unscramble(""), messagePanel);
					inputField = new TextField(20);
					inputField.setBackground(Color.white);
					mergePanel.add(unscramble(""), inputField);
					if (flag) {
						mergePanel.add(unscramble(""), messagePanel);
					}
				} else {
					mergePanel.add(unscramble(""), messagePanel);
				}
				add(unscramble(""), mergePanel);
				add(unscramble(""), buttonPanel);
				setResizable(false);
				pack();
				// The size is at least the 200 by 50 from getMinimumSize.
				int w = getPreferredSize().width < getMinimumSize().width ? getMinimumSize().width
						: getPreferredSize().width;
				int h = getPreferredSize().height < getMinimumSize().height ? getMinimumSize().height
						: getPreferredSize().height;
				setSize(new Dimension(w, h));
				// Registered only here, so window events reach this frame only after a full layout
				// build.
				addWindowListener(this);
				return;
			}
		}
	}

	public void dispose() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].removeActionListener(this);
			}
			buttons = null;
		}
		super.dispose();
	}

	public Object getInputText() {
		// inputField exists only when hasInput was true during buildLayout; a null text or a
		// single space gives the fallback value.
		if (inputField.getText() != null && !inputField.getText().equals(" ")) {
			return inputField.getText();
		}
		return unscramble("");
	}

	public Dimension getMinimumSize() {
		return new Dimension(200, 50);
	}

	public Object getResult() {
		return result;
	}

	protected void loadImages() {
		// A matching style replaces any header image passed to the constructor; NONE_VALUE keeps
		// it.
		if (imageStyle == ERROR_MESSAGE) {
			headerImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		}
		if (imageStyle == INFORMATION_MESSAGE) {
			headerImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		}
		if (imageStyle == WARNING_MESSAGE) {
			headerImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		}
		if (imageStyle == QUESTION_MESSAGE) {
			headerImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		}
		bannerImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		logoImage =ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		iconImage = ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
		shadowImage =ImageLoader.getInstance(instanceKey).getImage(unscramble(""), this);
	}

	protected void loadTexts() {		
		textSkip = ImageLoader.getInstance(instanceKey).getString(unscramble(""));		
		textOk = ImageLoader.getInstance(instanceKey).getString(unscramble(""));		
		textYes = ImageLoader.getInstance(instanceKey).getString(unscramble(""));		
		textNo =  ImageLoader.getInstance(instanceKey).getString(unscramble(""));		
	}

	public void requestInitialFocus() {
		if (initialFocus != null) {
			initialFocus.requestFocus();
		}
	}

	public void setDefaultIndex(int a_defaultIndex) {
		defaultIndex = a_defaultIndex;
	}

	public void setImageStyle(int a_style) {
		// Only the four message styles and NONE_VALUE are accepted; anything else throws.
		if (a_style != ERROR_MESSAGE && a_style != INFORMATION_MESSAGE && a_style != WARNING_MESSAGE
				&& a_style != QUESTION_MESSAGE && a_style != NONE_VALUE) {
			throw new RuntimeException(unscramble(""));
		}
		imageStyle = a_style;
	}

	public void setButtonLayout(int a_layout) {
		if (a_layout != NONE_VALUE && a_layout != YES_NO_OPTION
				&& a_layout != YES_NO_CANCEL_OPTION && a_layout != OK_CANCEL_OPTION) {
			throw new RuntimeException(unscramble(""));
		}
		buttonLayout = a_layout;
		// NONE_VALUE keeps caller-supplied choices and falls back to one OK button only when none
		// were given; every other layout replaces any given choices.
		if (buttonLayout == NONE_VALUE && choices == null) {
			choices = new String[1];
			choices[0] = textOk;
		}
		if (buttonLayout == YES_NO_OPTION) {
			choices = new String[2];
			choices[0] = textNo;
			choices[1] = textYes;
		}
		if (buttonLayout == YES_NO_CANCEL_OPTION) {
			choices = new String[3];
			choices[0] = textNo;
			choices[1] = textYes;
			choices[2] = textSkip;
		}
		if (buttonLayout == OK_CANCEL_OPTION) {
			choices = new String[2];
			choices[0] = textOk;
			choices[1] = textSkip;
		}
	}

	public void setResult(Object a_result) {
		result = a_result;
	}

	public synchronized void setVisible(boolean visibility) {
		// Beeps on hiding as well as on showing.
		Toolkit.getDefaultToolkit().beep();
		if (visibility) {
			Dimension screenSize = getToolkit().getScreenSize();
			setLocation((screenSize.width - getSize().width) / 2,
					(screenSize.height - getSize().height) / 2);
		}
		super.setVisible(visibility);
		try {
			// A short pause that also releases the monitor, letting closeDialog run.
			wait(200L);
		} catch (Exception e) {
		}
		if (!visibility) {
			return;
		}
		toFront();
		// blocks until the dialog is closed
		try {
			// Loops because wait can return before the dialog is disposed.
			while (isDisplayable())
				wait();
			return;
		} catch (InterruptedException _ex) {
			return;
		}
	}

	public static int showChoice(String title, String message,
			int buttonLayout, int imageStyle, Image headerImage,
			Integer instanceKey) {
		return showDialog(title, message, buttonLayout, imageStyle, headerImage,
				null, SELECT_0, instanceKey);
	}

	public static void showMessage(String title, String message,
			int imageStyle, Image headerImage, Integer instanceKey) {
		showDialog(title, message, NONE_VALUE, imageStyle, headerImage,
				null, SELECT_0, instanceKey);
	}

	public static void showWithDefault(String title, String message, int imageStyle,
			Integer instanceKey) {
		showMessage(title, message, imageStyle, null, instanceKey);
	}

	public static void showSimple(String title, String message,
			Integer instanceKey) {
		showWithDefault(title, message, INFORMATION_MESSAGE, instanceKey);
	}

	public static int showDialog(String title, String message,
			int buttonLayout, int imageStyle, Image headerImage,
			String[] choices, int defaultIndex, Integer instanceKey) {
		MessageDialogs dialog = new MessageDialogs(title, message, imageStyle,
				buttonLayout, headerImage, choices, defaultIndex, false, instanceKey);
		dialog.setDefaultIndex(defaultIndex);
		// Runs before the frame is shown; windowActivated requests focus again once it appears.
		dialog.requestInitialFocus();
		dialog.setVisible(true);
		Object result = dialog.getResult();
		if (result == null) {
			return NONE_VALUE;
		}
		if (result instanceof Integer) {
			return ((Integer) result).intValue();
		}
		return NONE_VALUE;
	}

	public void windowActivated(WindowEvent e) {
		if (!focusRequested) {
			requestInitialFocus();
			focusRequested = true;
		}
	}

	public void windowClosed(WindowEvent windowevent) {
	}

	public void windowClosing(WindowEvent event) {
		// Closing by the window frame gives a null result, which showDialog maps to NONE_VALUE.
		setResult(null);
		closeDialog();
	}

	public void windowDeactivated(WindowEvent windowevent) {
		// Returning to the front on every deactivation keeps the dialog above other windows.
		toFront();
	}

	public void windowDeiconified(WindowEvent windowevent) {
	}

	public void windowIconified(WindowEvent windowevent) {

	}

	public void windowOpened(WindowEvent windowevent) {

	}

	// reverses the XOR scrambling of string constants
	private static String unscramble(String arg) {
		char[] data = arg.toCharArray();
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int j = i;
			char c = data[j];
			int k = 0;
			switch (i % 5) {
			case 0:
				k = 11;
				break;

			case 1:
				k = 15;
				break;

			case 2:
				k = 13;
				break;

			case 3:
				k = 22;
				break;

			default:
				k = 90;
				break;
			}
			data[j] = (char) (c ^ k);
		}

		return new String(data);
	}
}
