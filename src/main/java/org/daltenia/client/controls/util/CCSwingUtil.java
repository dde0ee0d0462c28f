/*
 * Static Swing and AWT helpers for the client UI. They walk component parent chains to find
 * enclosing windows, scroll areas, grids and page browsers, and they build message dialogs that
 * switch event blocking off while shown. They keep popups on the monitor they belong to, scale,
 * shear, capture and encode images, defer work on the AWT event queue, and add a copy-to-clipboard
 * entry to popup menus. Several methods share static state: s_currentMessageText suppresses
 * duplicate message popups, s_beepSound caches the beep, s_rh holds saved rendering hints and
 * s_defaultLocale holds the saved locale. Because of that state, the prepare/unprepare and
 * begin/end method pairs must be called in order and must not be nested.
 */
package org.daltenia.client.controls.util;

import com.jhlabs.image.PerspectiveFilter;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.CCMenuItem;
import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.controls.impl.ImageCutter;
import org.daltenia.client.controls.impl.ImageCutter.IListener;
import org.daltenia.client.controls.impl.ServerSideScrollingArea;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.page.EventBlocker;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.page.RecordingEventQueue;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.ClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager.HotKeyInfo;

import sun.awt.image.ImageFormatException;

public class CCSwingUtil {
	
	/**
	 * Scroll modes are indexes into SWING_HORIZONTALSCROLLMODES and SWING_VERTICALSCROLLMODES, so
	 * each value must stay within 0..3.
	 */
	public static int SCROLLMODE_AUTO = 0;
	public static int SCROLLMODE_ALWAYS = 1;
	public static int SCROLLMODE_HIDDEN = 2;
	public static int SCROLLMODE_AUTOWITHRESIZE = 3;
	
	/**
	 * Read by initializeJPopupMenu for every popup menu it prepares; false makes Swing use
	 * heavyweight popup windows.
	 */
	public static boolean s_lightweightpopupmenus = false;
	
	/**
	 * Indexed by a SCROLLMODE_* value; index 3 maps to the same Swing policy as index 0, so both
	 * give scrollbars as needed.
	 */
	public static int[] SWING_HORIZONTALSCROLLMODES = 
		{
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		};

	public static int[] SWING_VERTICALSCROLLMODES = 
		{
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
		};
	
	/**
	 * Distinct dialog type returned by showMessageFrame; it adds no behaviour of its own.
	 */
	public static class MessageFrame extends JDialog {

	}

	/**
	 * Checks c itself first and then each parent, and returns the first Window met, or null when
	 * the chain ends without one; a null c fails on getParent.
	 */
	public static Window findWindowOfComponent(Component c) {
		Component current = c;
		do {
			if (current instanceof Window) {
				return (Window) current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}

	/**
	 * Like findWindowOfComponent, but a Window that is neither a Dialog nor a Frame is passed over
	 * and the walk goes on from its parent.
	 */
	public static Window findDialogOrFrameOfComponent(Component c) {
		Component current = c;
		do {
			if (current instanceof Dialog) {
				return (Window) current;
			}
			if (current instanceof Frame) {
				return (Window) current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}

	/**
	 * Jumps from window to window: a Frame is returned at once, an application-modal dialog is
	 * returned, and any other dialog is skipped by continuing from its parent; the loop has no
	 * null exit of its own.
	 */
	public static Window findFrameOrModalDialogOfComponent(Component c) {
		Component current = c;
		do {
			current = findWindowOfComponent(current);
			if (current instanceof Frame) {
				return (Window) current;
			}
			if (current instanceof Dialog) {
				if (((Dialog) current).getModalityType() == ModalityType.APPLICATION_MODAL) {
					return (Window) current;
				}
			}
			current = current.getParent();
		} while (true);
	}

	/**
	 * The walk starts at the parent, so a JScrollPane passed in is never returned itself, and it
	 * gives up at the first Window, which includes any Frame.
	 */
	public static JScrollPane findScrollPaneOfComponent(Component c) {
		Component current = c;
		do {
			current = current.getParent();
			if (current == null) {
				return null;
			}
			if (current instanceof Frame) {
				return null;
			}
			if (current instanceof Window) {
				return null;
			}
			if (current instanceof JScrollPane) {
				return (JScrollPane) current;
			}
		} while (true);
	}
	
	/**
	 * Same walk as findScrollPaneOfComponent, but a ServerSideScrollingArea also counts, and
	 * whichever of the two kinds is nearest is returned.
	 */
	public static Component findScrollableComponent(Component c) {
		Component current = c;
		do {
			current = current.getParent();
			if (current == null) {
				return null;
			}
			if (current instanceof Frame) {
				return null;
			}
			if (current instanceof Window) {
				return null;
			}
			if (current instanceof JScrollPane) {
				return current;
			}
			if (current instanceof ServerSideScrollingArea) {
				return current;
			}
		} while (true);
	}

	/**
	 * Returns the root of the parent chain only if that root is a Window; a component not yet
	 * added to a window yields null.
	 */
	public static Window findTopWindow(Component c) {
		Component current = c;
		do {
			if (current.getParent() == null) {
				if (current instanceof Window) {
					return (Window) current;
				}
				return null;
			}
			current = current.getParent();
		} while (true);
	}

	/**
	 * Finds the nearest FlexGridContainer above c, excluding c itself, and stops with null at any
	 * window.
	 */
	public static FlexGridContainer findGridForComponent(Component c) {
		Component current = c;
		do {
			current = current.getParent();
			if (current == null) {
				return null;
			}
			if (current instanceof Frame) {
				return null;
			}
			if (current instanceof Window) {
				return null;
			}
			if (current instanceof FlexGridContainer) {
				return (FlexGridContainer) current;
			}
		} while (true);
	}

	/**
	 * All comparisons use screen coordinates, so c and every ancestor checked must be showing,
	 * since getLocationOnScreen throws otherwise. Each ancestor up to the first Window or Applet
	 * is checked in three ways: viewport corners, a collapsed split pane side, and plain bounds.
	 * Example: a viewport at (100,100) sized 200x150 ends at y 250, so a component at (150,240)
	 * that is 20 high has its bottom corners at y 260 and is reported hidden.
	 */
	public static boolean checkIfComponentIsHiddenDueToScrolling(Component c) {
		if (c == null) {
			return false;
		}
		Point cPoint = c.getLocationOnScreen();
		Component current = c.getParent();
		do {
			if (current == null) {
				return false;
			}
			if (current instanceof Window) {
				return false;
			}
			if (current instanceof Applet) {
				return false;
			}
			if (current instanceof JScrollPane) {
				JViewport sp = ((JScrollPane) current).getViewport();
				Point spPoint = sp.getLocationOnScreen();
				Dimension spDim = sp.getSize();
				Rectangle spRect = new Rectangle(spPoint.x, spPoint.y,
						spDim.width, spDim.height);
				// Every one of the four corners must lie in the viewport rectangle; the test
				// counts the right and bottom edges as inside, so a component ending exactly on
				// the edge is still visible.
				if (!checkIfPointIsInside(cPoint, spRect)
						|| !checkIfPointIsInside(new Point(cPoint.x
								+ c.getWidth(), cPoint.y), spRect)
						|| !checkIfPointIsInside(new Point(cPoint.x,
								cPoint.y + c.getHeight()), spRect)
						|| !checkIfPointIsInside(new Point(cPoint.x
								+ c.getWidth(), cPoint.y + c.getHeight()),
								spRect)) {
					return true;
				}
			}

			// Scrolling within split pane
			
			if (current.getParent() != null && current.getParent() instanceof JSplitPane) {
				JSplitPane splitPane = (JSplitPane) current.getParent();
				// A left or top component is fully collapsed when the divider sits at 0; a right
				// component is collapsed when the divider is pushed to the pane width minus the
				// divider size.
				if (splitPane.getLeftComponent() == current
						|| splitPane.getTopComponent() == current) {
					if (splitPane.getDividerLocation() == 0) {
						return true;
					}
				} else if (splitPane.getRightComponent() == current) {
					if (splitPane.getDividerLocation() >= splitPane.getWidth()
							- splitPane.getDividerSize()) {
						return true;
					}
				}
			}

			// Generic containment check: any edge of c that sticks out of the current ancestor's
			// screen rectangle means part of c is clipped away.
			Point cuPoint = current.getLocationOnScreen();
			if (cuPoint.x > cPoint.x) {
				return true;
			}
			if (cuPoint.y > cPoint.y) {
				return true;
			}
			if (cuPoint.x + current.getWidth() < cPoint.x + c.getWidth()) {
				return true;
			}
			if (cuPoint.y + current.getHeight() < cPoint.y + c.getHeight()) {
				return true;
			}

			current = current.getParent();

		} while (true);
	}

	/**
	 * Text of the message that showMessagePopup currently has open; while set, a second call with
	 * equal text returns false, and it is cleared once the modal dialog returns.
	 */
	static String s_currentMessageText = null;

	/**
	 * Builds an application-modal dialog owned by the window of refComponent, placed at its screen
	 * position and clamped onto the screen; the dialog is not shown, so the caller must call
	 * setVisible. refComponent must be showing.
	 */
	public static JDialog createDialog(Component refComponent,
			Component dialogComponent, int width, int height) {
		Window w = findWindowOfComponent(refComponent);
		JDialog d = new JDialog(w, ModalityType.APPLICATION_MODAL);
		d.add(dialogComponent);
		d.setSize(width, height);
		d.setLocation(refComponent.getLocationOnScreen());
		CCSwingUtil.ensurePopupIsOnScreen(d);
		return d;
	}
	
	/**
	 * The dialog is application-modal, so setVisible(true) blocks until the cutter's OK or Cancel
	 * hides it; only then is the cutter returned for the caller to read. The dialog is hidden, not
	 * disposed.
	 */
	public static ImageCutter showImageCutterDialog(Image image, Component refComponent) {
		Window w = findWindowOfComponent(refComponent);
		JDialog d = new JDialog(w, ModalityType.APPLICATION_MODAL);
		ImageCutter imageCutter = new ImageCutter(null);
		imageCutter.setOriginalImage(image);
		d.add(imageCutter);
		d.setSize(Scale.calculateScaledSize(600), Scale.calculateScaledSize(450));
		d.setLocation(refComponent.getLocationOnScreen());
		CCSwingUtil.ensurePopupIsOnScreen(d);
		imageCutter.setListener(new IListener() {

			@Override
			public void reactOnOK(ImageCutter source) {
				d.setVisible(false);
			}

			@Override
			public void reactOnCancel(ImageCutter source) {
				d.setVisible(false);
			}
			
		});
		d.setVisible(true);
		return imageCutter;
	}

	/**
	 * The no-argument JDialog constructor gives a modeless dialog, so setVisible(true) returns at
	 * once and the frame is returned while still on screen. The content is a FlexTableContainer
	 * with a title row, a scrollable text row and a button row.
	 */
	public static MessageFrame showMessageFrame(String title,
			String text, String contentType, final URL baseUrl,
			final Runnable openRunnable, String messagebgpaint, IImageLoader imageLoader) {

		final MessageFrame d = new MessageFrame();
		
		d.setUndecorated(true);
		d.setBackground(ValueManager.decodeColor("#FFFFFF"));
		
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(ValueManager.decodeFont("weight:bold"));
		
		final JScrollPane scrollPane = new JScrollPane();

		// A null or "text/plain" content type gives a word-wrapping JTextArea; any other type goes
		// to a JTextPane that interprets the text with that content type.
		if (contentType == null || contentType.equals("text/plain")) {
			JTextArea textArea = new JTextArea(text);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setEditable(false);
			textArea.setBackground(null);
			textArea.setForeground(ValueManager.decodeColor("#000080"));
			textArea.setFocusable(false);
			textArea.setOpaque(false);
			textArea.setMargin(new Insets(0, 0, 0, 0));
			
			scrollPane.setViewportView(textArea);
			scrollPane.setBorder(null);
			scrollPane.setPreferredSize(new Dimension(-100, -100));
			scrollPane.getViewport().setBackground(ValueManager.decodeColor("#FFFFFF00"));
			scrollPane.setOpaque(false);
			scrollPane.setFocusable(false);
			scrollPane.getViewport().setFocusable(false);
			// The text area and scroll pane are non-opaque, so the viewport is repainted after key
			// and mouse interaction to redraw the area behind the text.
			textArea.addKeyListener(new DefaultKeyListener() {
				@Override
				public void keyPressed(KeyEvent e) {
					scrollPane.getViewport().repaint();
				}
				@Override
				public void keyReleased(KeyEvent e) {
					scrollPane.getViewport().repaint();
				}
			});
			textArea.addMouseListener(new DefaultMouseListener(){
				@Override
				public void mouseClicked(MouseEvent e) {
					scrollPane.getViewport().repaint();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					scrollPane.getViewport().repaint();
				}
			});
		}
		else {
			JTextPane textArea = new JTextPane();
			textArea.setContentType(contentType);
			textArea.setText(text);
			textArea.setEditable(false);
			textArea.setBackground(null);
			textArea.setForeground(ValueManager.decodeColor("#000080"));
			textArea.setFocusable(false);
			textArea.setOpaque(false);
			textArea.setMargin(new Insets(0, 0, 0, 0));
			
			scrollPane.setViewportView(textArea);
			scrollPane.setBorder(null);
			scrollPane.setPreferredSize(new Dimension(-100, -100));
			scrollPane.getViewport().setBackground(ValueManager.decodeColor("#FFFFFF00"));
			scrollPane.setOpaque(false);
			scrollPane.setFocusable(false);
			scrollPane.getViewport().setFocusable(false);
			// For HTML, the document base lets relative URLs in the markup resolve against
			// baseUrl; the cast fails if the pane's document is not an HTMLDocument, and that
			// failure is only logged. The body stylesheet rule is applied afterwards.
			if ("text/html".equals(contentType)) {
				try {
					HTMLDocument htmlDoc  = (HTMLDocument) textArea.getDocument();
					htmlDoc.setBase(baseUrl);
				}
				catch (Throwable t) {
					CLog.L.log(CLog.LL_ERR, "Problem when setting document base", t);
				}
				applyFontToTextPane(textArea, DefaultFontManager.getNullFont(), null);
			}
			textArea.addKeyListener(new DefaultKeyListener() {
				@Override
				public void keyPressed(KeyEvent e) {
					scrollPane.getViewport().repaint();
				}
				@Override
				public void keyReleased(KeyEvent e) {
					scrollPane.getViewport().repaint();
				}
			});
			textArea.addMouseListener(new DefaultMouseListener(){
				@Override
				public void mouseClicked(MouseEvent e) {
					scrollPane.getViewport().repaint();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					scrollPane.getViewport().repaint();
				}
			});
		}
		
		// Closing hides and disposes the frame. Dispose fires windowClosed, which the listener
		// further down relies on to turn event blocking back on.
		JButton closeButton = new JButton(ClientLiterals.getLit("close"));
		closeButton.setContentAreaFilled(false);
		closeButton.setBorder(null);
		closeButton.setCursor(CursorUtil.CURSOR_HAND);
		closeButton.setPreferredSize(new Dimension(Scale.calculateScaledSize(80),
				Integer.MIN_VALUE));
		
		closeButton.addActionListener (new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					d.setVisible(false);
					d.dispose();
				} catch (Throwable t) {

				}
			}			
		});
		closeButton.setFocusable(false);
		
		final JButton openButton;
		if (openRunnable != null) {
			openButton = new JButton(ClientLiterals.getLit("open"));
			openButton.setContentAreaFilled(false);
			openButton.setBorder(null);
			openButton.setCursor(CursorUtil.CURSOR_HAND);
			openButton.setPreferredSize(new Dimension(Scale.calculateScaledSize(80),
					Integer.MIN_VALUE));

			// The frame is disposed before openRunnable runs, so the runnable never sees the
			// message frame still open.
			openButton.addActionListener (new DefaultActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						d.setVisible(false);
						d.dispose();
					} catch (Throwable t) {

					}
	               openRunnable.run();
				}			
			});
			openButton.setFocusable(false);
		}
		else {
			openButton = null;
		}
		
		
		JPanel distance = new JPanel();
		distance.setPreferredSize(new Dimension(-100, 0));
		distance.setBackground(null);
		distance.setOpaque(false);
		distance.setFocusable(false);

		FlexTableContainer pane = new FlexTableContainer (imageLoader, "message popup");
		// A null paint falls back to a vertical gradient over the full pane.
		if (messagebgpaint == null) {
			messagebgpaint = "rectangle(0,0,100%,100%,#FFFFB0,#FFFFF0,vertical)";
		}
		pane.setBgpaint(messagebgpaint);
		pane.setRowdistance(5);
		pane.setPadding(5);
		pane.setRowdistance(5);
		pane.setBorder(ValueManager.decodeBorder("#00000030"));
		Row r;
		r = pane.addRow("title");
		pane.addComponent(r, titleLabel);
		r = pane.addRow("text");
		pane.addComponent(r, scrollPane);
		r = pane.addRow("button");
		// The empty "distance" panel takes up the free width in the button row, which pushes the
		// buttons to the row's end.
		pane.addComponent(r, distance);
		if (openButton != null) {
		   pane.addComponent(r, openButton);
		}
		pane.addComponent(r, closeButton);
		
		// Blocking is switched off with a key that contains the message text and is switched back
		// on with the identical key when the frame is closed, so the two calls pair up by text.
		EventBlocker.switchOffBlocking("FORMATTEDFIELD-Message: " + text);
		d.addWindowListener(new DefaultWindowListener() {
			@Override
			public void windowClosed(WindowEvent e) {
				EventBlocker.switchOnBlocking("FORMATTEDFIELD-Message: " + text);
			}
		});
		
		d.setTitle(ClientLiterals.getLit("message"));
		d.add(pane);
		d.setSize(Scale.calculateScaledSize(250), Scale.calculateScaledSize(100));
		Rectangle rect = CCSwingUtil.findDefaultScreenRect();
		// Places the frame 80 pixels in from the bottom-right corner of the default screen; for a
		// 1920x1080 screen at the origin and a 250x100 frame this gives (1590, 900).
		d.setLocation(rect.x + rect.width - d.getWidth() - 80, rect.y + rect.height - d.getHeight() - 80);
		CCSwingUtil.ensurePopupIsOnScreen(d);
		d.setVisible(true);

		return d;

	}
	
	/**
	 * Only acts on HTML panes: it writes a body CSS rule into the document's stylesheet and
	 * returns the declarations it used, null for non-HTML panes or on any failure. Example: 12pt
	 * bold Arial and a colour give "font-family:Arial;font-size:12pt;font-style:bold;color:"
	 * followed by the ValueManager encoding of the colour. Bold wins over italic when both are
	 * set. With both arguments null it adds an empty body rule and returns "".
	 */
	public static String applyFontToTextPane(JTextPane textPane, Font font, Color color) {
		try {
			if (!"text/html".equals(textPane.getContentType())) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			if (font != null) {
				sb.append("font-family:" + font.getFamily());
				sb.append(";font-size:" + font.getSize() + "pt");
				if (font.isBold()) {
					sb.append(";font-style:bold");
				}
				else if (font.isItalic()) {
					sb.append(";font-style:italic");
				}
				else {
					sb.append(";font-style:normal");
				}
			}
			if (color != null) {
				String colorString = ValueManager.encodeColor(color);
				if (sb.length() != 0) {
					sb.append(";");
				}
				sb.append("color:" + colorString);
			}
			HTMLDocument htmlDoc  = (HTMLDocument) textPane.getDocument();
			StyleSheet css = htmlDoc.getStyleSheet();
			String explicitBodyStyle = "body { " + sb.toString() + " }";
			css.addRule(explicitBodyStyle);
			return sb.toString();
		}
		catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem when passing default font / color", t);
			return null;
		}
	}

	/**
	 * Returns false only when a popup with equal text is already open. Because the dialog is
	 * application-modal, setVisible blocks until the user closes it with OK, Escape, Enter or a
	 * mouse press on the text; the method then restores event blocking and clears
	 * s_currentMessageText before returning true.
	 */
	public static boolean showMessagePopup(String text, Component reference) {
		// add current message text for avoiding multiple messages popping up
		if (s_currentMessageText != null && s_currentMessageText.equals(text)) {
			return false;
		}
		s_currentMessageText = text;

		if (!reference.isShowing()) {
			CLog.L.log(CLog.LL_WAR,
					"Component to show message is not showing");
		}
		Window window = CCSwingUtil.findWindowOfComponent(reference);

		// show message dialog
		JDialog d = new JDialog(window, ModalityType.APPLICATION_MODAL);

		JTextArea textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setBorder(null);
		textArea.setBackground(null);
		textArea.setBorder(ValueManager
				.decodeBorder("left:10;right:10;top:10;bottom:10;color:#FFFFFF00"));
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		final JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setBorder(null);
		scrollPane.setPreferredSize(new Dimension(-100, -100));
		scrollPane.getViewport().setBackground(ValueManager.decodeColor("#FFFFFF"));
		scrollPane.setOpaque(false);
		scrollPane.setFocusable(false);
		scrollPane.getViewport().setFocusable(false);
		scrollPane.setBorder(ValueManager.decodeBorder("#C0C0C0"));
		
		JButton closeButton = new JButton(ClientLiterals.getLit("ok"));
		closeButton.setPreferredSize(new Dimension(Scale.calculateScaledSize(80),
				Integer.MIN_VALUE));
		closeButton.addActionListener (new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					d.setVisible(false);
					d.dispose();
				} catch (Throwable t) {

				}
			}			
		});
		closeButton.setFocusable(false);
		
		JPanel distance = new JPanel();
		distance.setPreferredSize(new Dimension(-100, 0));
		distance.setBackground(null);
		distance.setOpaque(false);
		distance.setFocusable(false);

		FlexTableContainer pane = new FlexTableContainer (null, "message popup");
		pane.setRowdistance(5);
		pane.setPadding(5);
		pane.setRowdistance(5);
		Row r;
		r = pane.addRow("text");
		pane.addComponent(r, scrollPane);
		r = pane.addRow("button");
		pane.addComponent(r, distance);
		pane.addComponent(r, closeButton);
		
		EventBlocker.switchOffBlocking("FORMATTEDFIELD-Message: " + text);
		
		d.setTitle(ClientLiterals.getLit("message"));
		d.add(pane);
		// A reference that is not showing has no screen location, so the top-left of the default
		// screen is used instead.
		Point absReferencePoint = reference.isShowing() ? reference.getLocationOnScreen()
				: CCSwingUtil.findDefaultScreenRect().getLocation();
		// Windows and page browsers get the popup near their centre; the offsets of 150 and 125
		// are half of the unscaled 300x250 popup size. Any other reference gets the popup directly
		// below it.
		if (reference instanceof Window || reference instanceof PageBrowser) {
			d.setLocation(absReferencePoint.x + reference.getWidth()/2 - 150, absReferencePoint.y + reference.getHeight()/2 - 125);
		}
		else {
			d.setLocation(absReferencePoint.x, absReferencePoint.y + reference.getHeight());
		}
		// The size is set after the location but before ensurePopupIsOnScreen, so the clamping
		// below uses the final size.
		d.setSize(Scale.calculateScaledSize(300), Scale.calculateScaledSize(250));
		d.addKeyListener(new DefaultKeyListener(){
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
					try {  
						d.setVisible(false);
						d.dispose();
					} catch (Throwable t) {

					}
				}				
			}
		});
		textArea.addMouseListener(new DefaultMouseListener(){
			@Override
			public void mousePressed(MouseEvent e) {
				try {
					d.setVisible(false);
					d.dispose();
				} catch (Throwable t) {

				}
			}
		});
		CCSwingUtil.ensurePopupIsOnScreen(d);
		// When a recording event queue is active, the message text is also written to its event
		// log.
		if (RecordingEventQueue.getCurrentInstance() != null) {
			RecordingEventQueue.getCurrentInstance().getEventLogger().logClientMessage(text);
		}
		d.setVisible(true);
		
		// Only reached after the modal dialog has closed, so the popup is never shown with
		// blocking switched on.
		EventBlocker.switchOnBlocking("FORMATTEDFIELD-Message: " + text);
		
		s_currentMessageText = null;
		return true;
	}

	/**
	 * Moves the window into its screen's work area, with task-bar insets excluded. Right and
	 * bottom overflow are corrected first and left and top after, so a window larger than the
	 * screen ends up aligned to the top-left. Example: with a work area of (0,0,1920,1040), a
	 * 300x250 window at (1800,900) moves to (1620,790). Failures are logged and the window is left
	 * where it was.
	 */
	public static void ensurePopupIsOnScreen(Window popupWindow) {
		try {
			boolean repositioninngRequired = false;
			Rectangle screenRect = findScreenRectForComponent(popupWindow);
			Point windowPoint = popupWindow.getLocation();
			if (windowPoint.x + popupWindow.getWidth() > screenRect.x
					+ screenRect.width) {
				windowPoint.x = screenRect.x + screenRect.width - popupWindow.getWidth();
				repositioninngRequired = true;
			}
			if (windowPoint.y + popupWindow.getHeight() > screenRect.y
					+ screenRect.height) {
				windowPoint.y = screenRect.y + screenRect.height - popupWindow.getHeight();
				repositioninngRequired = true;
			}
			if (windowPoint.x < screenRect.x) {
				windowPoint.x = screenRect.x;
				repositioninngRequired = true;
			}
			if (windowPoint.y < screenRect.y) {
				windowPoint.y = screenRect.y;
				repositioninngRequired = true;
			}
			if (repositioninngRequired) {
				popupWindow.setLocation(windowPoint.x, windowPoint.y);
			}
		} catch (Throwable t) {
			CLog.L
					.log(CLog.LL_ERR,
							"Problem occurred when ensuring that window fits to screen");
		}
	}
	
	/**
	 * Full bounds of the default screen device, insets not removed; findScreenRectDefault returns
	 * the same rectangle.
	 */
	public static Rectangle findDefaultScreenRect() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		return gd.getDefaultConfiguration().getBounds();
	}

	/**
	 * The screen is chosen by the component's top-left corner. The bounds are copied before the
	 * insets are subtracted so that only the copy changes, and if the insets cannot be read the
	 * full screen bounds are returned. Example: 1920x1080 with a 40-pixel bottom inset gives
	 * (0,0,1920,1040).
	 */
	public static Rectangle findScreenRectForComponent(Component c) {
		GraphicsDevice gd = findScreenForComponent(c);
		Rectangle result = gd.getDefaultConfiguration().getBounds();
		result = new Rectangle(result.x, result.y, result.width, result.height);
		try {
			Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gd.getDefaultConfiguration());
			result.x += ins.left;
			result.width -= (ins.right + ins.left); // do not extrude into the task-bar		
			result.y += ins.top;
			result.height -= (ins.bottom + ins.top); // do not extrude into the task-bar
		}
		catch (Throwable t) {
		}		
		return result;
	}

	public static Rectangle findMaximizedScreenRectForComponent(Component c) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
		GraphicsDevice gd = findScreenForComponent(c);
		// Only for the default device does the environment report the maximum window bounds; any
		// other screen returns its full configuration bounds.
		if (gd == defaultDevice ) {
			return env.getMaximumWindowBounds();
		}
		else {
			return gd.getDefaultConfiguration().getBounds();
		}
	}

	/**
	 * Returns the first device whose bounds, shifted 20 pixels up and left, contain the
	 * component's top-left corner; the accepted x range is [x-20, x+width-20]. Example: with
	 * screens spanning 0..1920 and 1920..3840, a point at x 1905 misses the first (limit 1900) and
	 * matches the second. If no device matches, or the component is null or not showing, the
	 * default device is returned.
	 */
	public static GraphicsDevice findScreenForComponent(Component c) {
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		try {
			int tolerance = 20;
			Point cPoint = c.getLocationOnScreen();
			GraphicsDevice[] gds = ge.getScreenDevices();
			for (GraphicsDevice gd : gds) {
				Rectangle gdRect = gd.getDefaultConfiguration().getBounds();
				if (gdRect.x-tolerance > cPoint.x) {
					continue;
				}
				if (gdRect.x + gdRect.width < cPoint.x+tolerance) {
					continue;
				}
				if (gdRect.y-tolerance > cPoint.y) {
					continue;
				}
				if (gdRect.y + gdRect.height < cPoint.y+tolerance) {
					continue;
				}
				return gd;
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when finding graphics device for component => returning default one");
			if (c != null) {
				CLog.L.log(CLog.LL_INF, "Problem when finding graphics device for component => the component is: " + c.getClass().getName());
			}
			else {
				CLog.L.log(CLog.LL_INF, "Problem when finding graphics device for component => the component is null");
			}			
		}
		return ge.getDefaultScreenDevice();

	}

	/**
	 * Same rectangle as findDefaultScreenRect: the default device bounds without insets.
	 */
	public static Rectangle findScreenRectDefault() {
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		return gd.getDefaultConfiguration().getBounds();

	}

	/**
	 * All four bounds are inclusive, so points on the right or bottom edge count as inside.
	 */
	private static boolean checkIfPointIsInside(Point p, Rectangle outer) {
		if (p.x < outer.x) {
			return false;
		}
		if (p.x > outer.x + outer.width) {
			return false;
		}
		if (p.y < outer.y) {
			return false;
		}
		if (p.y > outer.y + outer.height) {
			return false;
		}
		return true;
	}
	
	/**
	 * Enlarges/reduced image by editing its size information, the aspect ratio
	 * is not kept.
	 */
	public static ImageIcon adaptImageSizeWithoutKeepingRatio(ImageIcon original,
			int toWidth, int toHeight) {
		// Returns the same icon when the size already matches. AWT's getScaledInstance derives a
		// negative target dimension from the image's ratio, so a negative argument still keeps
		// proportions.
		if (original == null) {
			return null;
		}
		Image image = original.getImage();
		int imageHeight = original.getIconHeight();
		int imageWidth = original.getIconWidth();
		if (imageWidth == toWidth && imageHeight == toHeight) {
			return original;
		}
		Image newImage = image.getScaledInstance(toWidth, toHeight, Image.SCALE_FAST);
		ImageIcon newIcon = new ImageIcon(newImage);
		return newIcon;
	}

	/**
	 * Enlarges/reduced image by editing its size information, the aspect ratio is kept
	 * and the image fits into the given size.
	 */
	public static ImageIcon adaptImageSizeKeepingRatio(ImageIcon original,
			int toWidth, int toHeight) {
		if (original == null) {
			return null;
		}
		Image image = original.getImage();
		int imageHeight = original.getIconHeight();
		int imageWidth = original.getIconWidth();
		if (imageWidth == toWidth && imageHeight == toHeight) {
			return original;
		}
		
		// Fits the image inside the box. Example: 400x200 into 100x100 gives height
		// round(200*100/400)=50, which fits, so 100x50; 200x400 gives height 200, too tall, so
		// height 100 and width 50. A negative target skips this and is passed to getScaledInstance
		// unchanged.
		if (toWidth >= 0 && toHeight >= 0) {
			int newWidth = toWidth;
			int newHeight = Math.round((float) imageHeight * toWidth
					/ imageWidth);
			if (newHeight > toHeight) {
				newHeight = toHeight;
				newWidth = Math.round((float) imageWidth * toHeight
						/ imageHeight);
			}
			Image newImage = image.getScaledInstance(newWidth, newHeight, Image.SCALE_FAST);
			ImageIcon newIcon = new ImageIcon(newImage);
			return newIcon;
		}
		
		Image newImage = image.getScaledInstance(toWidth, toHeight, Image.SCALE_FAST);
		ImageIcon newIcon = new ImageIcon(newImage);
		return newIcon;

	}

	/**
	 * Enlarges/reduced image by editing its size information (scaling
	 * down/up), the aspect ratio is kept and the image is centered within
	 * an image of the given size.
	 */
	public static ImageIcon adaptImageSizeKeepingRatioAndSize(ImageIcon original,
			int toWidth, int toHeight) {
		// A negative dimension delegates to adaptImageSizeKeepingRatio, so no fixed canvas is
		// produced in that case.
		if (toWidth < 0 || toHeight < 0) {
			return adaptImageSizeKeepingRatio(original, toWidth, toHeight);
		}
		if (original == null) {
			return null;
		}
		Image image = original.getImage();
		int imageHeight = original.getIconHeight();
		int imageWidth = original.getIconWidth();
		if (imageWidth == toWidth && imageHeight == toHeight) {
			return original;
		}
		
		// The scaled image is centred on a transparent canvas of exactly toWidth x toHeight.
		// Example: 400x200 into 100x100 scales to 100x50 at y offset 50-25=25, leaving empty bands
		// above and below.
		int newWidth = toWidth;
		int newHeight = Math.round((float) imageHeight * toWidth
				/ imageWidth);
		int newX = 0;
		int newY = toHeight/2 - newHeight/2;
		if (newHeight > toHeight) {
			newHeight = toHeight;
			newWidth = Math.round((float) imageWidth * toHeight
					/ imageHeight);
			newX = toWidth/2 - newWidth/2;
			newY = 0;
		}
		
		BufferedImage bim = new BufferedImage(toWidth, toHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bim.createGraphics();
		g2.drawImage(image, newX, newY, newWidth, newHeight, null);
		ImageIcon newIcon = new ImageIcon(bim);
		return newIcon;
	}
	
	/**
	 * Unlike the ImageIcon variant, the result has only the fitted size with no padding. Example:
	 * 800x600 into at most 200x200 gives 200x150.
	 */
	public static BufferedImage adaptImageSizeKeepingRatioAndSize(BufferedImage original, int maxToWidth, int maxToHeight) {
		if (original == null) {
			return null;
		}
		int imageHeight = original.getHeight();
		int imageWidth = original.getWidth();
		if (imageWidth == maxToWidth && imageHeight == maxToHeight) {
			return original;
		}
		int newWidth = maxToWidth;
		int newHeight = Math.round((float) imageHeight * maxToWidth / imageWidth);
		if (newHeight > maxToHeight) {
			newHeight = maxToHeight;
			newWidth = Math.round((float) imageWidth * maxToHeight / imageHeight);
		}
		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = result.createGraphics();
		g2.drawImage(original, 0, 0, newWidth, newHeight, null);
		return result;		
	}

	public static ImageIcon adaptImageShear(ImageIcon original, int x1, int y1,
			int x2, int y2, int x3, int y3, int x4, int y4) {
		// Corner coordinates are pixels when positive. Negative values are percentages of the
		// image size: on a 200-pixel-wide image, -50 becomes round(-0.5*200)*-1 = 100.
		int oWidth = original.getIconWidth();
		int oHeight = original.getIconHeight();

		if (x1 < 0) {
			x1 = -1 * Math.round((((float) x1) / 100) * oWidth);
		}
		if (x2 < 0) {
			x2 = -1 * Math.round((((float) x2) / 100) * oWidth);
		}
		if (x3 < 0) {
			x3 = -1 * Math.round((((float) x3) / 100) * oWidth);
		}
		if (x4 < 0) {
			x4 = -1 * Math.round((((float) x4) / 100) * oWidth);
		}
		if (y1 < 0) {
			y1 = -1 * Math.round((((float) y1) / 100) * oHeight);
		}
		if (y2 < 0) {
			y2 = -1 * Math.round((((float) y2) / 100) * oHeight);
		}
		if (y3 < 0) {
			y3 = -1 * Math.round((((float) y3) / 100) * oHeight);
		}
		if (y4 < 0) {
			y4 = -1 * Math.round((((float) y4) / 100) * oHeight);
		}

		// The destination image is as wide and tall as the largest corner coordinates, so every
		// corner lies inside it.
		int highestX = x1;
		if (x2 > highestX) {
			highestX = x2;
		}
		if (x3 > highestX) {
			highestX = x3;
		}
		if (x4 > highestX) {
			highestX = x4;
		}
		int highestY = y1;
		if (y2 > highestY) {
			highestY = y2;
		}
		if (y3 > highestY) {
			highestY = y3;
		}
		if (y4 > highestY) {
			highestY = y4;
		}

		BufferedImage source = new BufferedImage(oWidth, oHeight,
				BufferedImage.TYPE_INT_ARGB);
		source.getGraphics().drawImage(original.getImage(), 0, 0, oWidth,
				oHeight, null);
		BufferedImage dest = new BufferedImage(highestX, highestY,
				BufferedImage.TYPE_INT_ARGB);
		// PerspectiveFilter maps the whole source onto the quadrilateral given by the four
		// corners; pixels outside the quadrilateral stay transparent in the ARGB destination.
		PerspectiveFilter pf = new PerspectiveFilter();
		pf.setCorners(x1, y1, x2, y2, x3, y3, x4, y4);
		pf.filter(source, dest);
		ImageIcon result = new ImageIcon(dest);
		return result;

	}
	
	/**
	 * Recurses up the parent chain and ends at the first JFrame or JDialog, whose own visibility
	 * decides the result, or at a null parent, which counts as visible. A component lying fully
	 * left of or above its parent's origin, or starting beyond the parent's width or height, is
	 * not visible. A direct child of a JScrollPane skips the bounds checks against the scroll
	 * pane.
	 */
	public static boolean checkIfComponentIsVisible(Component component) {
		if (component instanceof JFrame) {
			return component.isVisible();
		}
		if (component instanceof JDialog) {
			return component.isVisible();
		}
		if (!component.isVisible()) {
			return false;
		}
		if (component.getX() + component.getWidth() <= 0) {
			return false;
		}
		if (component.getY() + component.getHeight() <= 0) {
			return false;
		}
		Component parent = component.getParent();
		if (parent == null) {
			return true;
		}
		if (parent instanceof JScrollPane) {
			return checkIfComponentIsVisible(parent);
		}
		if (component.getX() > parent.getWidth()) {
			return false;
		}
		if (component.getY() > parent.getHeight()) {
			return false;
		}
		return checkIfComponentIsVisible(parent);
	}
	
	/**
	 * Inclusive: a component counts as contained in itself. It also returns true when cont is any
	 * ancestor.
	 */
	public static boolean checkIfComponentIsContainedInContainer(Component comp, Component cont) {
		while (comp != null) {
			if (comp == cont) {
				return true;
			}
			comp = comp.getParent();
		}
		return false;
	}

	/**
	 * Alt, Shift and Control must match exactly, so Ctrl+Shift+S does not trigger a Ctrl+S hotkey;
	 * other modifiers are not compared.
	 */
	public static boolean checkIfMatches(HotKeyInfo hotKey, KeyEvent keyEvent) {
		if (hotKey.m_keyCode == keyEvent.getKeyCode()
				&& hotKey.m_isAltDown == keyEvent.isAltDown()
				&& hotKey.m_isShiftDown == keyEvent.isShiftDown()
				&& hotKey.m_isControlDown == keyEvent.isControlDown()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when sound is switched off in the local configuration; playback errors are
	 * logged and never thrown to the caller.
	 */
	public static void playSound(byte[] bytes) {
		try {
			if (!LocalClientConfiguration.getSound()) {
				return;
			}
			CCSwingUtilSound.playSound(bytes);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems playing sound", t);
		}
	}
	
	/**
	 * Beep sound bytes loaded from the classpath on the first playBeepSound call and kept after
	 * that; a null result is read again on the next call.
	 */
	static byte[] s_beepSound = null;
	
	public static void playBeepSound() {
		try {
			if (!LocalClientConfiguration.getSound()) {
				return;
			}
			if (s_beepSound == null) {
				s_beepSound = new ClassloaderReader().readFile("org/daltenia/client/resources/beep.wav", true);
			}
			playSound(s_beepSound);
		}
		catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems playing beep sound", t);
		}
	}
	
	
	/**
	 * "panedirect" paints a JComponent offscreen without the Robot. Otherwise the screen is
	 * captured, by default over the component's bounds, over the work area of its screen for
	 * "screen", or over the whole enclosing window for "window". A screen capture shows whatever
	 * is on top at that spot. Any failure, for example a component that is not showing, returns
	 * null.
	 */
	public static BufferedImage grabComponentImage(Component comp, String grabType)
	{
		try {
			if ("panedirect".equals(grabType) && (comp instanceof JComponent)) {
				return grabPaneAsImage((JComponent) comp);
			}
			Robot r = new Robot();
			Point p = comp.getLocationOnScreen();
			Rectangle rect = new Rectangle(p.x,p.y,comp.getWidth(),comp.getHeight());
			if ("screen".equals(grabType)) {
				rect = CCSwingUtil.findScreenRectForComponent(comp);
			}
			else if ("window".equals(grabType)) {
				Window w = CCSwingUtil.findWindowOfComponent(comp);
				p = w.getLocationOnScreen();
				rect = new Rectangle(p.x,p.y,w.getWidth(),w.getHeight());
			}
			BufferedImage bim = r.createScreenCapture(rect);
			return bim;
		}
		catch (Throwable t) {
			
		}
		return null;
	}
	
	/**
	 * Paints the component into an ARGB image of its current size; a width or height of 0 makes
	 * the BufferedImage constructor throw.
	 */
	public static BufferedImage grabPaneAsImage(JComponent panel)
	{
		int w,h;
		BufferedImage bi;
		Graphics2D g;

		w = panel.getWidth();
		h = panel.getHeight();
		bi = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		g = (Graphics2D) bi.createGraphics();
		g.setBackground(Color.WHITE);
		g.drawRect(0,0,w,h);
		panel.paint(g);
		return bi;
	}

	
	
	/**
	 * If ImageIO has no writer for this image and format, write returns false and the returned
	 * array is empty rather than an exception being thrown.
	 */
	public static byte[] convertBufferedImageToByteArrayJPEG(BufferedImage img) throws ImageFormatException, IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(img,"jpeg",os);
		return os.toByteArray();
	}
	
	public static byte[] convertBufferedImageToByteArrayPNG(BufferedImage img) throws ImageFormatException, IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(img,"png",os);
		return os.toByteArray();
	}
	
	/**
	 * A null border is treated as a real border and returns false; a CompoundBorder counts only
	 * when both its outside and inside parts are NoBorder.
	 */
	public static boolean checkIfNoBorder(Border b) {
		if (b == null) {
			return false;
		}
		if (b == ValueManager.BORDER_NOBORDER) {
			return true;
		}
		if (b instanceof NoBorder) {
			return true;
		}
		if (b instanceof CompoundBorder) {
			CompoundBorder cb = (CompoundBorder)b;
			if (cb.getOutsideBorder() instanceof NoBorder && cb.getInsideBorder() instanceof NoBorder) {
			   return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the inside part of a CompoundBorder is checked; a plain NoBorder on its own returns
	 * false here.
	 */
	public static boolean checkIfInnerNoBorder(Border b) {
		if (b == null) {
			return false;
		}
		if (b instanceof CompoundBorder) {
			CompoundBorder cb = (CompoundBorder)b;
			if (cb.getInsideBorder() instanceof NoBorder) {
			   return true;
		    }
		}
		return false;
	}
	
	/**
	 * invokeevent must not be null. "click" takes a single click of any button, "leftclick" a
	 * single left click, "rightclick" a single click of any non-left button including the middle
	 * one, and "doubleclick" exactly two left clicks. "leftanyclick" takes the left button with
	 * any click count, so a triple click matches only that; unknown names return false.
	 */
	public static boolean checkIfMouseEventMatchesInvokeevent(String invokeevent, MouseEvent mouseEvent) {
		if (mouseEvent.getClickCount() == 1 && invokeevent.equals("click")) {
			return true;
		}
		if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton() == 1 && invokeevent.equals("leftclick")) {
			return true;
		}
		if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton() != 1 && invokeevent.equals("rightclick")) {
			return true;
		}
		if (mouseEvent.getClickCount() == 2 && mouseEvent.getButton() == 1 && invokeevent.equals("doubleclick")) {
			return true;
		}
		if (mouseEvent.getButton() == 1 && invokeevent.equals("leftanyclick")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Toggles between maximized and normal. The window found must be a JFrame; a modal dialog
	 * fails the cast and the attempt is logged at info level.
	 */
	public static void executeMaximize(Component c) {
		try {
			JFrame f = (JFrame)findFrameOrModalDialogOfComponent(c);
			Rectangle r = findMaximizedScreenRectForComponent(c);
			// Explicit maximized bounds are set only for a screen whose work area starts at (0,0);
			// on other screens null leaves the maximized size to the platform.
			if (r.x == 0 && r.y == 0) {
				f.setMaximizedBounds(r);
			}
			else {
				f.setMaximizedBounds(null);				
			}
		    if (f.getExtendedState() == Frame.MAXIMIZED_BOTH) {
		      f.setExtendedState(Frame.NORMAL);
		    }
		    else {
		      f.setExtendedState(Frame.MAXIMIZED_BOTH);
		      f.setLocation(r.x, r.y);
		    }
		}
		catch (Throwable t)	{
			CLog.L.log(CLog.LL_INF, "Maximize not possible: " + t.toString()); 
		}
	}
	
	public static void executeMinimize(Component c) {
		try {
			JFrame f = (JFrame)findFrameOrModalDialogOfComponent(c);
		    f.setExtendedState(Frame.ICONIFIED);
		}
		catch (Throwable t)	{
			CLog.L.log(CLog.LL_INF, "Minimize not possible: " + t.toString()); 
		}
	}
	
	/**
	 * The WINDOW_CLOSING event is handed straight to each registered listener rather than
	 * dispatched through the window, so only those listeners react; the window is neither hidden
	 * nor disposed by this method.
	 */
	public static void executeClose(Component c) {
		try {
			Window w = findWindowOfComponent(c);
			WindowListener[] wls = w.getWindowListeners();
			for (WindowListener wl: wls) {
				wl.windowClosing(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		}
		catch (Throwable t)	{
			CLog.L.log(CLog.LL_INF, "Close not possible: " + t.toString()); 
		}
	}
	
	public static void invokeLater(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}
	
	/**
	 * The runnable runs only after 50 relay passes through the event queue, so events already
	 * queued, and events those post, are handled first; invokeMuchMuchLater uses 1000 passes.
	 */
	public static void invokeMuchLater(Runnable runnable) {
		invokeMuchLater(runnable, 50);
	}

	public static void invokeMuchMuchLater(Runnable runnable) {
		invokeMuchLater(runnable, 1000);
	}

	/**
	 * Each call starts its own thread that sleeps for delay milliseconds and then posts the
	 * runnable to the event queue; an interrupted sleep still posts it.
	 */
	public static void invokeWithDelay(final Runnable runnable, final long delay) {
		Runnable tr = new Runnable() {
			public void run() {
				try {
					Thread.sleep(delay);
				}
				catch (Throwable t) {
					
				}
				invokeLater(runnable);
			}
		};
		new Thread(tr).start();
	}
	
	/**
	 * Each relay task re-posts itself with counter minus one. With counter 2, two relay tasks run
	 * before the runnable is posted and then run.
	 */
	private static void invokeMuchLater(final Runnable runnable, final int counter) {
		if (counter > 0) {
			invokeLater(new Runnable() {
				public void run() {
					invokeMuchLater(runnable, counter-1);
				}
			});
		}
		else {
			invokeLater(runnable);
		}
	}
	
	/**
	 * One shared slot: prepare saves the current hints here and unprepare restores them, so calls
	 * must pair up without nesting, or the outer saved hints are lost.
	 */
	static RenderingHints s_rh;
	
	public static void prepareGraphics2DForRoundedRectangle(Graphics2D g2) {
		s_rh = g2.getRenderingHints();
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}
	
	public static void unprepareGraphics2DForRoundedRectangle(Graphics2D g2) {
		g2.setRenderingHints(s_rh);
	}
	
	/**
	 * Recurses through nested compound borders, checking the outside part before the inside part.
	 */
	public static boolean checkIfBorderContainsRoundedButtonBorder(Border border) {
		if (border == null) {
			return false;
		}
		if (border instanceof RoundedButtonBorder) {
			return true;
		}
		if (border instanceof CompoundBorder) {
			Border border1 = ((CompoundBorder)border).getOutsideBorder();
			boolean result1 = checkIfBorderContainsRoundedButtonBorder(border1);
			if (result1) {
				return true;
			}
			Border border2 = ((CompoundBorder)border).getInsideBorder();
			boolean result2 = checkIfBorderContainsRoundedButtonBorder(border2);
			if (result2) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Depth-first preorder search that tests the component itself before its children; visibility
	 * and enabled state are not considered.
	 */
	public static Component findFocusableComponent(Component component) {
		if (component.isFocusable()) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				Component childResult = findFocusableComponent(child);
				if (childResult != null) {
					return childResult;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Adds the listener to every descendant at all depths but not to the component itself;
	 * children added later do not get it.
	 */
	public static void drillDownMouseListenerAdd(Component component, MouseListener listener) {
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				child.addMouseListener(listener);
				drillDownMouseListenerAdd(child, listener);
			}
			return;
		}
		else {
			return;
		}
	}
	
	/**
	 * Mirrors drillDownMouseListenerAdd, removing the listener from every descendant while leaving
	 * the component itself untouched.
	 */
	public static void drillDownMouseListenerRemove(Component component, MouseListener listener) {
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				child.removeMouseListener(listener);
				drillDownMouseListenerRemove(child, listener);
			}
			return;
		}
		else {
			return;
		}
	}

	/**
	 * Same descendant-only walk as drillDownMouseListenerAdd, applied to mouse-motion listeners.
	 */
	public static void drillDownMouseMotionListenerAdd(Component component, MouseMotionListener listener) {
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				child.addMouseMotionListener(listener);
				drillDownMouseMotionListenerAdd(child, listener);
			}
			return;
		}
		else {
			return;
		}
	}
	
	public static void drillDownMouseMotionListenerRemove(Component component, MouseMotionListener listener) {
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				child.removeMouseMotionListener(listener);
				drillDownMouseMotionListenerRemove(child, listener);
			}
			return;
		}
		else {
			return;
		}
	}
	
	public static void observeTextInputMaxLength(Component textComponent, String text, int maxlength) {
		observeTextInputMaxLength(textComponent, text, null, maxlength);
	}
	
	/**
	 * Expects text to be longer than maxlength and cuts the overflow from the end of the changed
	 * range. Example: text "abXYcde" after inserting "XY" at offset 2 with maxlength 5 gives
	 * endOfChange 4 and difference 2, so "ab"+"cde"="abcde" with the caret at 2. The component
	 * update is posted to the event queue because a document may not be changed inside its own
	 * change notification.
	 */
	public static String reduceTextToMaxLength(final JTextComponent textComponent, DocumentEvent event, String text, final int maxlength) {
		try {
			String reducedText;
			final int endOfChange = event.getOffset() + event.getLength();
			final int difference = text.length() - maxlength;
			reducedText = text.substring(0, endOfChange - difference) + text.substring(endOfChange);
			if (!ValueManager.checkIfStringsAreEqual(text, reducedText)) {
				final String finalReducedText = reducedText;
				invokeLater(new Runnable() {
					public void run() {
						textComponent.setText(finalReducedText);
						textComponent.setCaretPosition ( endOfChange - difference );
					}
				});
			}
			return reducedText;
		}
		catch (Throwable t) {
			// When the cut position falls outside the text, the first maxlength characters are
			// kept instead and the caret stays where it was.
			String reducedText;
			reducedText = text.substring(0, maxlength);			
			final String finalReducedText = reducedText;
			invokeLater(new Runnable() {
				public void run() {
					int caretPosition = textComponent.getCaretPosition ();
					textComponent.setText(finalReducedText);
					setCaretPosition(textComponent, caretPosition);
				}
			});
			return reducedText;
		}
	}
	
	/**
	 * Only signals overflow with a beep and does not shorten the text. It is skipped when the
	 * component is not showing, the text is null or maxlength is negative, and the check itself
	 * honours the given format.
	 */
	public static void observeTextInputMaxLength(Component textComponent, String text, String format, int maxlength) {
		if (!textComponent.isShowing()) {
			return;
		}
		if (text != null && maxlength >= 0) {
			if (ValueManager.checkIfStringExceedsMaxLength(text, format, maxlength)) {
				playToolkitBeep();
			}
		}
	}	
	
	private static void playToolkitBeep() {
		if (!LocalClientConfiguration.getSound()) {
			return;
		}
		Toolkit.getDefaultToolkit().beep();
	}
	
	/**
	 * At scale 1.0 the same instance is returned; otherwise each field is rounded on its own, so
	 * (10,10,15,15) at 1.5 becomes (15,15,23,23).
	 */
	public static Rectangle calculateScaledRectangle(Rectangle r, double scale) {
		if (scale == 1.0) {
			return r;
		}
		Rectangle result = new Rectangle();
		result.x = (int)Math.round(((double)r.x)*scale);
		result.y = (int)Math.round(((double)r.y)*scale);
		result.width = (int)Math.round(((double)r.width)*scale);
		result.height = (int)Math.round(((double)r.height)*scale);
		return result;
	}

	public static void initializeJPopupMenu(JPopupMenu popupMenu) {
		try {
			CLog.L.log(CLog.LL_INF, "Initializing JPopupMenu - s_lightweightpopupmenus: " + s_lightweightpopupmenus);
			popupMenu.setLightWeightPopupEnabled(s_lightweightpopupmenus);
		}
		catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "", t);
		}
	}

	/**
	 * Menu item that copies the text it holds; the action reads i_copyText when clicked, so a
	 * later updateCopyText changes what is copied. The configured hotkey is only shown as the
	 * item's comment, and a hotkey that cannot be decoded is ignored.
	 */
	static public class CCCopyTextMenutItem extends CCMenuItem {
		String i_copyText;

		public CCCopyTextMenutItem(String copyText) {
			super(null);
			updateCopyText(copyText);
			if (LocalClientConfiguration.getPopupmenucopyclipboardforeground() != null) {
				setForeground(ValueManager
						.decodeColor(LocalClientConfiguration.getPopupmenucopyclipboardforeground()));
			}
			if (LocalClientConfiguration.getPopupmenucopyclipboardbackground() != null) {
				setBackground(ValueManager
						.decodeColor(LocalClientConfiguration.getPopupmenucopyclipboardbackground()));
			}
			addActionListener(new DefaultActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					copyTextToClipboard(i_copyText);
				}
			});
			if (LocalClientConfiguration.getPopupmenucopyclipboardhotkey() != null) {
				try {
					HotKeyInfo hki = ValueManager.decodeHotKey(LocalClientConfiguration
							.getPopupmenucopyclipboardhotkey());
					String comment = ValueManager.createHotKeyString(hki);
					setComment(comment);
				} catch (Throwable t) {

				}
			}
		}

		/**
		 * Stores the text with HTML tags removed and labels the item with the "CopyTextMenuItem"
		 * literal plus the text. The label is cut to its first 30 characters plus "...", so a
		 * 40-character label becomes 33 characters.
		 */
		public void updateCopyText(String copyText) {
			if (ValueManager.checkIfStringsAreEqual(i_copyText, copyText)) {
				return;
			}
			i_copyText = copyText;
			i_copyText = ValueManager.removeAllHtmlTagsIfHtmlString(i_copyText);
			String displayText = ClientLiterals.getLit("CopyTextMenuItem") + " " + i_copyText;
			if (displayText.length() > 30) {
				displayText = displayText.substring(0, 30) + "...";
			}
			setText(displayText);
		}

		@Override
		public Dimension getPreferredSize() {
			return super.getPreferredSize();
		}
	}

	/**
	 * Marker type that lets enhancePopupMenu find and remove the separator it added before.
	 */
	static public class CCCopyTextSeparator extends JSeparator {

	}

	/**
	 * The event source must be a Component. No menu opens unless the source or an ancestor
	 * implements IAccessComponentContent, but a menu is still shown even when enhancePopupMenu
	 * added nothing to it.
	 */
	public static void openCopyClipboardPopupMenu(MouseEvent event) {
		try {
			Component component = (Component) event.getSource();
			IAccessComponentContent accessComponent = findAccessComponentContent(component);
			if (accessComponent == null) {
				return;
			}
			JPopupMenu result = new JPopupMenu();
			CCSwingUtil.initializeJPopupMenu(result);
			enhancePopupMenu(result, component);
			result.setVisible(true);
			result.show(component, event.getX(), event.getY());
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem in openCopyClipboardPopupMenu", t);
		}
	}

	/**
	 * Removes earlier copy items and separators so that repeated calls do not pile them up; the
	 * loop runs backwards so removals do not shift the indexes still to visit. The separator is
	 * added only when other entries remain and the configuration asks for it, and the copy item
	 * always goes last.
	 */
	public static void enhancePopupMenu(JPopupMenu popupMenu, Component component) {
		if (!LocalClientConfiguration.getPopupmenucopyclipboard()) {
			return;
		}
		int maxCount = popupMenu.getComponentCount();
		for (int i = maxCount - 1; i >= 0; i--) {
			Component c = popupMenu.getComponent(i);
			if (c instanceof CCCopyTextMenutItem) {
				popupMenu.remove(c);
			}
			if (c instanceof CCCopyTextSeparator) {
				popupMenu.remove(c);
			}
		}
		IAccessComponentContent accessComponent = findAccessComponentContent(component);
		if (accessComponent == null) {
			return;
		}
		String content = accessComponent.getContentAsPlainText();
		if (content == null || content.length() == 0) {
			return;
		}
		if (popupMenu.getComponentCount() > 0
				&& LocalClientConfiguration.getPopupmenucopyclipboardwithseparator()) {
			popupMenu.add(new CCCopyTextSeparator());
		}
		popupMenu.add(new CCCopyTextMenutItem(content));
	}

	/**
	 * Checks c itself first and returns null when the chain ends without an
	 * IAccessComponentContent.
	 */
	public static IAccessComponentContent findAccessComponentContent(Component c) {
		do {
			if (c instanceof IAccessComponentContent) {
				return (IAccessComponentContent) c;
			}
			c = c.getParent();
			if (c == null) {
				return null;
			}
		} while (true);
	}

	/**
	 * Null components and null or empty content are ignored; HTML tags are removed before copying,
	 * and failures are logged at info level.
	 */
	public static void copyComponentTextToClipboard(Component c) {
		try {
			if (c == null) {
				return;
			}
			IAccessComponentContent accessComponent = CCSwingUtil.findAccessComponentContent(c);
			if (accessComponent != null) {
				String content = accessComponent.getContentAsPlainText();
				if (content != null && content.length() > 0) {
					content = ValueManager.removeAllHtmlTagsIfHtmlString(content);
					copyTextToClipboard(content);
				}
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Could not copy component content to clipboard: " + t.toString());
		}
	}

	/**
	 * The selection is registered both as the clipboard contents and as its owner.
	 */
	static void copyTextToClipboard(String text) {
		MyStringSelection strSel = new MyStringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, strSel);
	}
	
	/**
	 * Advertises one extra flavor after the flavors of StringSelection; getTransferData is
	 * inherited unchanged.
	 */
	static public class MyStringSelection extends StringSelection {

		public MyStringSelection(String data) {
			super(data);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] superResult = super.getTransferDataFlavors();
			DataFlavor[] result = new DataFlavor[superResult.length + 1];
			for (int i = 0; i < superResult.length; i++) {
				result[i] = superResult[i];
			}
			DataFlavor xmlDF = new DataFlavor(String.class, "XML Spreadsheet");
			result[superResult.length] = xmlDF;
			return result;
		}

	}
	
	/**
	 * Locale saved by overrideDefaultLocaleBegin and restored by overrideDefaultLocaleEnd, so End
	 * must follow a Begin; a second Begin before End saves the already overridden locale.
	 */
	private static Locale s_defaultLocale;
	
	public static void overrideDefaultLocaleBegin() {
		s_defaultLocale = Locale.getDefault();
		Locale.setDefault(LocalClientConfiguration.getLocaleOfLiterals());
		JComponent.setDefaultLocale(LocalClientConfiguration.getLocaleOfLiterals());
	}
	
	public static void overrideDefaultLocaleEnd() {
		Locale.setDefault(s_defaultLocale);
		JComponent.setDefaultLocale(s_defaultLocale);
	}

	/**
	 * Keeps the rectangle when its top-left corner lies on some screen, using the same 20-pixel
	 * test as findScreenForComponent. Otherwise it centres the rectangle on the default screen,
	 * moves it right or down to the screen origin if needed, and shrinks it to the screen size.
	 * Example: an 800x600 rectangle at (5000,0) on a 1920x1080 default screen becomes
	 * (560,240,800,600).
	 */
	public static Rectangle checkFramePosition(Rectangle screenRect) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			Point cPoint = new Point(screenRect.x, screenRect.y);
			int tolerance = 20;
			GraphicsDevice[] gds = ge.getScreenDevices();
			for (GraphicsDevice gd : gds) {
				Rectangle gdRect = gd.getDefaultConfiguration().getBounds();
				if (gdRect.x-tolerance > cPoint.x) {
					continue;
				}
				if (gdRect.x + gdRect.width < cPoint.x+tolerance) {
					continue;
				}
				if (gdRect.y-tolerance > cPoint.y) {
					continue;
				}
				if (gdRect.y + gdRect.height < cPoint.y+tolerance) {
					continue;
				}
				return screenRect;
			}
		} catch (Throwable t) {
		}
		Rectangle ger = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		Rectangle result = new Rectangle();
		result.height = screenRect.height;
		result.width = screenRect.width;
		result.x = ger.width/2 + ger.x - screenRect.width/2;
		result.y = ger.height/2 + ger.y - screenRect.height/2;
		if (result.x < ger.x) result.x = ger.x;
		if (result.y < ger.y) result.y = ger.y;
		if (result.width > ger.width) result.width = ger.width;
		if (result.height > ger.height) result.height = ger.height;
		return result;
	}
	
	/**
	 * Sets the caret now and again after events already queued have run, so a caret move made by
	 * those events is overridden. A null field or a negative position is ignored, and any
	 * exception is swallowed.
	 */
	public static void setCaretPosition(final IField field, final int position) {
		try {
			if (field == null) {
				return;
			}
			if (position < 0) {
				return;
			}
			field.setCaretPosition(position);
			invokeLater(new Runnable() {
				public void run() {
					field.setCaretPosition(position);
				}
			});
		}catch (Throwable e) {
		}
	}
	
	/**
	 * JTextComponent version of the same double set; a position past the document end makes
	 * setCaretPosition throw, and that exception is swallowed.
	 */
	public static void setCaretPosition(final JTextComponent field, final int position) {
		try {
			if (field == null) {
				return;
			}
			if (position < 0) {
				return;
			}
			field.setCaretPosition(position);
			invokeLater(new Runnable() {
				public void run() {
					field.setCaretPosition(position);
				}
			});
		}catch (Throwable e) {
		}
	}
	
	/**
	 * Returns the whole document text, or "" if reading it fails.
	 */
	public static String getPlainTextOutOfDocument(Document document)
	{
		try {
			String result = document.getText(0, document.getLength());
			return result;
		} catch (Throwable t) {
			return "";
		}
	}
	
	/**
	 * Walks the owner chain of potencialChild, excluding the child itself, and returns true for a
	 * direct or indirect owner.
	 */
	public static boolean checkIfWindowIsOwnerOfWindow(Window potencialOwner, Window potencialChild) {
		if (potencialOwner == null) {
			return false;
		}
		if (potencialChild == null) {
			return false;
		}
		Window currentWindow = potencialChild.getOwner();
		while (currentWindow != null) {
			if (currentWindow == potencialOwner) {
				return true;
			}
			currentWindow = currentWindow.getOwner();
		}
		return false;
	}
	
	/**
	 * Ancestors ordered from nearest to root, without node itself; a null node or a root gives an
	 * empty list.
	 */
	public static List<Component> findParentComponents(Component node) {
		List<Component> result = new ArrayList<Component>();
		if (node != null) {
			while (node.getParent() != null) {
				node = node.getParent();
				result.add(node);
			}
			return result;
		}
		else {
			return result;
		}
	}
	
	public static void logLocaleInfo(String comment) {
		logLocaleInfo(comment, null);
	}
	
	/**
	 * A null locale is replaced by the JVM default before country, language and variant are
	 * logged.
	 */
	public static void logLocaleInfo(String comment, Locale l) {
		if (l == null) {
			l = Locale.getDefault();
		}
		CLog.L.log(CLog.LL_INF, "##### LOCALE: " + comment + ", " + l.getCountry() + "/" + l.getLanguage() + "/" + l.getVariant());
		
	}
	
	/**
	 * On Windows the file goes to rundll32's FileProtocolHandler, with a path containing a double
	 * space passed as a file URI instead. Desktop.open is used when launching that command throws,
	 * and on every other OS. Errors are logged, not thrown.
	 */
	public static void showFile(File f) {
		try	{
			if (f == null) {
				return;
			}
			CLog.L.log(CLog.LL_INF, "opening file via desktop API");
			CLog.L.log(CLog.LL_INF, "file is: " + f.getAbsolutePath());
			String osName = ValueManager.toLowerCaseId(System.getProperty("os.name"));
			CLog.L.log(CLog.LL_INF, "osName: " + osName);
	        if ((osName.contains("windows"))) {
				try	{
					String fileName = f.getAbsolutePath();
					if (fileName.contains("  ")) {
						fileName = f.toURI().toString();
					}
					final String cmd = "rundll32 url.dll,FileProtocolHandler \"" +  fileName + "\"";
					Runtime.getRuntime().exec(cmd);
				}
				catch (Throwable t) {
					Desktop.getDesktop().open(f);
				}
			}
			else {
				Desktop.getDesktop().open(f);
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Error when opening file: ", t);
		}
	}	
	
	/**
	 * Does nothing when c is not inside a PageBrowser.
	 */
	public static void openSizingDialog(Component c) {
		PageBrowser pb = findPageBrowser(c);
		if (pb != null) {
			pb.openClientConfigurationSizingDialog();
		}
	}
	
	/**
	 * Inclusive search: c itself is returned when it is a PageBrowser.
	 */
	public static PageBrowser findPageBrowser(Component c) {
		Component current = c;
		do {
			if (current instanceof PageBrowser) {
				return (PageBrowser) current;
			}
			current = current.getParent();
			if (current == null) {
				return null;
			}
		} while (true);
	}
	
	/**
	 * Returns a menu position relative to ref: just below it by default, or minHeight above its
	 * top when the content's minimum height would run past the bottom of the screen's work area.
	 * Example: with a work-area bottom of 1040, ref at y 1000 that is 20 high and minHeight 100,
	 * the check 1120 > 1040 gives (0,-100). Any failure keeps the position below ref.
	 */
	public static Point findMenuPosition(Component ref, Component content) {
		Point result = new Point(0, ref.getHeight());
		try {
			int minHeight = content.getMinimumSize().height;
			Rectangle r = CCSwingUtil.findScreenRectForComponent(ref);
			Point p = ref.getLocationOnScreen();
			if (p.y + ref.getHeight() + minHeight > r.y + r.height) {
				result.y = -1*minHeight;
			}
		}
		catch (Throwable t) {
			
		}
		return result;
	}


}
