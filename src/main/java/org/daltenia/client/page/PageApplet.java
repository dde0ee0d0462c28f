package org.daltenia.client.page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IMessageBus;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Applet that runs the page browser inside an HTML page.
 */
public class PageApplet extends JApplet implements CLogConstants {
	/**
	 * Stores the current page browser.
	 */
	PageBrowser m_pageBrowser;
	/**
	 * Lets the anonymous Runnables in initGUI pass the applet itself, since "this" inside them is
	 * the Runnable.
	 */
	PageApplet m_this = this;
	/**
	 * Stays true until the page browser has been added; while true, paint draws the splash image.
	 */
	boolean m_showWaitImage = true;
	ImageIcon m_waitImage = null;
	Map<String, String> m_paramMap = new HashMap<String, String>();
	volatile boolean m_paramsReady = false;
	boolean m_splashLoaded = false;
	/**
	 * The start values are kept in fields so the deferred Runnables and the splash loading in
	 * paint can read them.
	 */
	String m_startProtocol;
	String m_startHost;
	int m_startPort;
	String m_startContextRoot;
	String m_startPage;

	/**
	 * Standard constructor.
	 */
	public PageApplet() {
		try {
			CLog.L.log(CLog.LL_INF, "Applet was created");
			// Runs in the constructor so the look and feel is set before any Swing component of
			// the page browser is created. A failure is only printed, and the applet goes on with
			// the default look and feel.
			UIManager.setLookAndFeel(CaptainCasaLookAndFeel.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the <code>Applet</code> into an initialized state.
	 */
	@Override
	public void init() {
		super.init();
	}

	/**
	 * Activates the <code>Applet</code>.
	 */
	@Override
	public void start() {
		System.out.println("start() is called in PageApplet");
		super.start();
		try {
			// Runs on every start(), so a restarted applet builds a fresh page browser. Any
			// failure is only printed and start() returns normally.
			initGUI();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Suspends the <code>Applet</code>.
	 */
	@Override
	public void stop() {
		CLog.L.log(CLog.LL_INF, "Applet is stopped");
		// stopGUI dereferences the page browser, so it only runs when one is present.
		if (m_pageBrowser != null) {
			stopGUI();
		}
		super.stop();
	}

	/**
	 * Passes a message coming from JavaScript to the client's message bus.
	 */
	public void passMessageToClient(String message) {
		try {
			IMessageBus messageBus = MessageBusFactory.getInstance();
			// Any failure is logged and never reaches the calling JavaScript.
			messageBus.sendMessage(message);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems when processing JavaScript message: " + message, t);
		}
	}

	/**
	 * Defines CaptainCasa calls to the containing HTML page.
	 * 
	 * @param message
	 *            Incoming message from the locally running PageBrowser.
	 * @param withError
	 *            Whether an error can be thrown up towards the PageBrowser.
	 * @return result of the JavaScript call, or null if the call failed and
	 *         no error is thrown
	 */
	public Object passMessageToJavaScript(Message message, boolean withError) {
		try {
			CLog.L.log(CLog.LL_INF, "Calling JavaScript: " + message);
			// The message command is the name of the JavaScript function to call, and the message
			// parameters become its arguments.
			String methodName = message.getCommand();
			String[] params = message.getParameters();
			// getWindow(Applet) comes from the browser plug-in's JSObject; elsewhere the lookup fails into the catch.
			JSObject win = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this);
			Object result = win.call(methodName, params);
			CLog.L.log(CLog.LL_INF, "Calling JavaScript: finshed");
			return result;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems when calling JavaScript: " + message, t);
			// With withError the failure is wrapped in an Error for the caller; without it the
			// caller only gets null.
			if (withError)
				throw new Error(t);
			else
				return null;
		}
	}

	private Frame findParentFrame() {
		// Walks up the container chain and returns the first Frame, which becomes the owner frame
		// of the page browser.
		Component c = this.getParent();
		for (;;) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
			c = c.getParent();
		}
	}

	/**
	 * Init of the GUI components
	 * 
	 */
	private void initGUI() {
		System.out.println("initGUI() is called in PageApplet");
		// Removes a browser left over from an earlier start, so the applet never holds two.
		if (m_pageBrowser != null) {
			System.out.println("stopGUI() is called in PageApplet");
			stopGUI();
			System.out.println("stopGUI() is finished");
		}

		CLog.initialize();

		VersionCheck.checkJavaVersion(this);

		ClientMessageGenerator.initialize();

		String protocol = "http://";
		if (this.getCodeBase().getProtocol().startsWith("https")) {
			protocol = "https://";
		}
		String host = this.getCodeBase().getHost();

		int port = this.getCodeBase().getPort();
		// getPort() returns -1 when the code base has no explicit port. The default is then 443
		// for https and 80 otherwise.
		if (port < 0 && "https://".equals(protocol)) {
			port = 443;
		}
		if (port < 0) {
			port = 80;
		}
		String contextRoot = this.getCodeBase().getPath();
		CLog.L.log(CLog.LL_INF, "Context root: " + contextRoot);
		// Normalizes the path to have a leading and a trailing slash, e.g. "app" becomes "/app/".
		// The page name is appended directly to it.
		if (!contextRoot.startsWith("/")) {
			contextRoot = "/" + contextRoot;
		}
		if (!contextRoot.endsWith("/")) {
			contextRoot += "/";
		}
		String page = this.getParameter("page");
		String[] paramNames = { "loglevel", "fontfamily", "fontsize", "sizefactor", "fontfactor", "imagefactor", "touchdialogsizefactor", "orientation",
				"language", "country", "lookandfeel", "lookandfeelcheckduringruntime", "selectioncolor1", "selectioncolor2", "selectionbgpaint", "rollovercolor1",
				"rollovercolor2", "disabledcolor", "headerline", "footerline", "footerlinereload", "footerlinetools", "footerlineduration", "errorscreen",
				"errorscreentimeout", "errorscreenproviderclassname", "clienterrorscreen", "clienterrorscreenreloadbuttonhotkey", "restrictedconfig", "clientlogfile",
				"clientlogcount", "clientloglimit", "imagebuffersize", "sendcookies", "jsessionidname", "bigicons", "imagesortup", "imagesortdown",
				"sortimagecentered", "animate", "sound", "clientid", "confirmexit", "touch", "maximized", "focusdarkbgpaint", "focuslightbgpaint", "regexerrorbgpaint",
				"errorbgpaint", "errorbgpaintcombo", "mandatorybgpaint", "mandatorybgpaintcombo", "imagetreenodeopened", "imagetreenodeclosed", "imagetreenodeendnode",
				"downloadopenimmediately", "numberofreconnects", "reconnectpopup", "errorscreenproviderclassName", "timezone", "transferxmlinputupdate", "focusdrawing",
				"focusdrawingcontrols", "focusdrawingcolors", "focusdevmodeshowall", "focusbackgrounddrawing", "unfilledbuttonpressedbgpaint", "unfilledbuttonmouseoverbgpaint",
				"filledbuttoncolor1", "filledbuttoncolor2", "filledbuttonpressedcolor1", "filledbuttonpressedcolor2", "filledbuttonmouseovercolor1",
				"filledbuttonmouseovercolor2", "filledbuttonradius", "splashimage", "splashimagehttp", "showsplashurl", "dateresolutionintopast", "century19resolution",
				"touchlayouturl", "hotkeyrowexecute", "tabonenter", "gridscrolldelay", "gridcellpadding", "userhintfont", "textselectionforeground", "textselectionbackground",
				"reloadonsessiontimeout", "dragdrophighlightcolor", "renderscrollbararrows", "scrollbarbasesize", "splashdelay", "clientexitlistener",
				"urlconnectiontimeoutconnect", "urlconnectiontimeoutread", "lightweightpopupmenus", "errortextskeepingserversession", "configlanguages", "configcountries",
				"popupmenucopyclipboard", "popupmenucopyclipboardhotkey", "popupmenucopyclipboardwithseparator", "popupmenucopyclipboardforeground",
				"popupmenucopyclipboardbackground", "highlighttextbgpaint", "highlighttextcolor", "tooltipfont", "showblockcursor", "showcursor", "asynchronousdatatransfer",
				"flatmode", "flatmodeborderframe", "flatmodeborderdialogmodal", "flatmodeborderdialogmodeless", "flatmodetitlebgpaintframe", "flatmodetitlebgpaintdialogmodal",
				"flatmodetitlebgpaintdialogmodeless", "flatmodetitleforeground", "flatmodetitlefont", "flatmodetitleborder", "scrollbarrounding", "scrollbarcolorthumb",
				"scrollbarcolorthumb2", "scrollbarcolorthumbrollover", "scrollbarcolorthumb2rollover", "scrollbarcolortrack", "scrollbarcolorborder",
				"scrollbarcolorborderrollover", "scrollbarcolorarrow", "scrollbarcolorfocsuarrow", "scrollbarcolorbutton", "avoidmodalpopupdialogs",
				"checkclasspathforimages", "nagleresponsesize", "httplibrary", "flatmodeiconclose", "flatmodeiconmaximize", "flatmodeiconminimize",
				"clientliteralsextensionclassname", "loadclientliteralsfromserver" };
		m_paramMap = new HashMap<String, String>();
		// Only the names listed above are taken from the applet tag. Absent parameters get no map
		// entry.
		for (String paramName : paramNames) {
			String value = this.getParameter(paramName);
			if (value != null) {
				m_paramMap.put(paramName, value);
			}
		}
		m_startProtocol = protocol;
		m_startHost = host;
		m_startPort = port;
		m_startContextRoot = contextRoot;
		m_startPage = page;

		// Parameters carried in the page URL are merged into the same map after the applet tag
		// values.
		ValueManager.addURLClientParametersToParameterMap(m_startPage, m_paramMap);
		m_paramsReady = true;
		// A splash painted before the parameters were ready is painted again with them.
		repaint();

		CLog.L.log(CLog.LL_INF, "Starting Pagebrowser through EventQueue");
		System.out.println("Starting Pagebrowser through EventQueue");

		// Two nested event-queue steps. The first sets up client parameters and the client type,
		// and the browser is only built in a later event, after that setup has run.
		CCSwingUtil.invokeLater(new Runnable() {

			public void run() {
				PageBrowser.initClientParameters(m_paramMap);

				CLog.L.log(CLog.LL_INF, "Called from: " + m_startHost + "|" + m_startPort + "|" + m_startContextRoot);
				LocalClientConfiguration.initClientType("applet");

				CCSwingUtil.invokeLater(new Runnable() {

					public void run() {
						m_pageBrowser = new PageBrowser(m_startProtocol + m_startHost + ":" + m_startPort, m_startContextRoot + m_startPage, 0, findParentFrame(), m_this,
								LocalClientConfiguration.s_headerline, LocalClientConfiguration.s_footerline);
						// Turns off the splash painting now that the browser is shown.
						m_showWaitImage = false;
						add(m_pageBrowser);
					}
				});
			}
		});
	}

	/**
	 * Stopping of the GUI.
	 */
	private void stopGUI() {
		CLog.L.log(CLog.LL_INF, "stopGUI() is called on applet level - client is closed");
		try {
			// A failure while destroying the page is ignored, so the browser is still removed and
			// the exit listeners are still notified.
			m_pageBrowser.getPage().destroy();
		} catch (Throwable t) {
		}
		remove(m_pageBrowser);
		m_pageBrowser.notifyClientExitListener();
		m_pageBrowser = null;

		// Temporary files are removed only after the browser is gone.
		FileUtil.removeTempFiles();
	}

	/**
	 * Frees all resources used by this PageApplet.
	 * <p>
	 * To ensure that an applet's resources are freed, an applet must free its
	 * resources during the execution of this callback. If an applet does not
	 * use this method to cleanup, resources from each instance of that applet
	 * might accumulate, possibly causing system failure. An applet must not
	 * initialize any resources after this method is called.
	 */
	@Override
	public void destroy() {
		super.destroy();

		CLog.L.log(CLog.LL_INF, "destroy() of PageApplet is processed");

		// Logging is shut down last, after the log entry above.
		ClientMessageGenerator.destroy();
		GlobalEventHandler.destroy();
		CLog.destroy();
	}

	/**
	 * Paints the splash image in the center of the PageApplet while the page
	 * browser is not yet shown.
	 * 
	 * @param g
	 *            The graphics object that is used
	 */
	@Override
	public void paint(Graphics g) {

		// paint can run before start() has initialized logging, so logging is set up here if
		// needed.
		if (CLog.L == null) {
			CLog.initialize();
		}

		super.paint(g);
		try {
			if (m_showWaitImage) {
				// The splash image is loaded again once the parameters are ready, then kept. The built-in image is the default. A
				// "splashimage" classpath resource replaces it, and a non-empty HTTP response for
				// "splashimagehttp" replaces both. Each override fails on its own and keeps the
				// previous image.
				if (m_waitImage == null || (!m_splashLoaded && m_paramsReady)) {
					boolean paramsReady = m_paramsReady;
					m_splashLoaded = paramsReady;
					m_waitImage = new SwingClassloaderReader().readImage("org/daltenia/client/resources/splash.png", true);
					try {
						String splashScreenName = paramsReady ? m_paramMap.get("splashimage") : null;
						CLog.L.log(CLog.LL_INF, "Splash image is: " + splashScreenName);
						if (splashScreenName != null) {
							CLog.L.log(CLog.LL_INF, "Loading image - begin");
							m_waitImage = new SwingClassloaderReader().readImage(splashScreenName, true);
							CLog.L.log(CLog.LL_INF, "Loading image - end");
						}
					} catch (Throwable th) {
						CLog.L.log(CLog.LL_WAR, "Problems loading splash image: " + m_paramMap.get("splashimage"));
					}
					try {
						String splashImageHttp = paramsReady ? m_paramMap.get("splashimagehttp") : null;
						if (splashImageHttp != null) {
							String url = m_startProtocol + m_startHost + ":" + m_startPort + m_startContextRoot + splashImageHttp;
							CLog.L.log(CLog.LL_INF, "Reading splash image from URL: " + url);
							DataTransfer dt = new DataTransfer(null, null, null);
							dt.readBytesFromURL(url);
							byte[] imageBytes = dt.getResponseBytes();
							if (imageBytes != null && imageBytes.length != 0) {
								m_waitImage = new ImageIcon(imageBytes);
							}
						}
					} catch (Throwable th) {
						CLog.L.log(CLog.LL_WAR, "Problems loading splash image via http: " + m_paramMap.get("splashimagehttp"), th);
					}
				}
				g.setColor(Color.red);
				int imageWidth = m_waitImage.getIconWidth();
				int imageHeight = m_waitImage.getIconHeight();
				// Centers the image, e.g. an 800x600 applet and a 200x100 image draw at 300,250.
				g.drawImage(m_waitImage.getImage(), getWidth() / 2 - imageWidth / 2, getHeight() / 2 - imageHeight / 2, null);
			}
		} catch (Throwable t) {
			// If logging itself fails, both stack traces go to the console instead.
			try {
				CLog.L.log(CLog.LL_ERR, "Error occurred when painting background spash screen", t);
			} catch (Throwable tt) {
				t.printStackTrace();
				System.out.println("Problem occurred during logging:");
				tt.printStackTrace();
			}
		}
	}
}
