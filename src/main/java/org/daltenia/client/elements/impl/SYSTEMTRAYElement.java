/*
 * Puts an icon with a popup menu into the desktop system tray and lets page properties drive it:
 * the tooltip, the icon image, a message frame, and hiding or showing the client window. Setters
 * store a value and raise a change flag, and applyComponentData consumes each flag once, applying
 * tooltip and image at once and scheduling message, hide and show with invokeLater. Menu items of
 * child SYSTEMTRAYMENUITEMElement elements are appended to the popup menu after creation and after
 * every child update. m_isVisible is shared by hideClient, showClient, updateMenuItemStatus and
 * showMessage, and destroyElement takes the icon out of the tray again.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementPopup;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Element that can be used to create a icon at the system tray.
 * 
 * If there is an active modal popup then the "hideClient" method is not
 * executed and a message is opened instead - the user has to close the modal
 * popup before the "hide client" method is executed. 
 */
public class SYSTEMTRAYElement extends PageElement {
	String m_image;

	String m_text;

	String m_messagetrigger;

	String m_messagetext;

	String m_messageimage;

	String m_messagebgpaint;

	String m_messagecontenttype = "text/plain";

	/**
	 * Milliseconds a message frame stays open before its MessageCloser closes it.
	 */
	long m_messageshowduration = 5000;

	String m_triggerhide;

	String m_triggershow;

	/**
	 * Change flags are raised by the setters and cleared in applyComponentData, so each set value
	 * is applied exactly once; setting the same trigger value again raises the flag again and
	 * repeats the action.
	 */
	boolean m_changeText = false;
	boolean m_changeImage = false;
	boolean m_changeMessagetrigger = false;
	boolean m_changeTriggershow = false;
	boolean m_changeTriggerhide = false;

	/**
	 * Starts true and is changed only by hideClient and showClient when a top window is found; it
	 * chooses which menu item is enabled and whether a message gets an action that reopens the
	 * client.
	 */
	boolean m_isVisible = true;

	MenuItem m_menuItemHide;

	MenuItem m_menuItemShow;

	PopupMenu m_popupMenu;

	/**
	 * Child menu items now in m_popupMenu, kept so they can be removed before the menu is rebuilt.
	 */
	List<MenuItem> m_additionalMenuItems = new ArrayList<MenuItem>();

	TrayIcon m_trayIcon;

	/**
	 * Registers itself as heartbeat listener on construction and checks the elapsed time on each
	 * heartbeat; once the duration is exceeded it closes the frame and unregisters, so no caller
	 * needs to keep a reference.
	 */
	class MessageCloser implements IHeartbeatListener {
		CCSwingUtil.MessageFrame i_messageFrame;

		long i_startedMillis;

		public MessageCloser(CCSwingUtil.MessageFrame messageFrame,
				long startedMillis) {
			i_messageFrame = messageFrame;
			i_startedMillis = startedMillis;
			ClientMessageGenerator.getInstance().addHeartbeatListener(this);
		}

		/**
		 * Moves the start time by the reported delta so the elapsed time keeps being measured from
		 * the shifted start.
		 */
		public void reactOnReset(long delta) {
			i_startedMillis += delta;
		}

		public void reactOnHeartbeat() {
			long difference = System.currentTimeMillis() - i_startedMillis;
			// Example: started at 10000, duration 5000; a heartbeat at 15000 gives 5000 and does
			// nothing, one at 15001 gives 5001 and closes the frame.
			if (difference > m_messageshowduration) {
				try {
					// Only a still displayable frame is hidden and disposed; any exception while
					// doing so is ignored.
					if (i_messageFrame.isDisplayable()) {
						i_messageFrame.setVisible(false);
						i_messageFrame.dispose();
						i_messageFrame = null;
					}
				} catch (Throwable t) {
				}
				// Unregistering happens once the duration is exceeded, whether or not the frame
				// could still be closed.
				ClientMessageGenerator.getInstance()
						.removeHeartbeatListener(this);
			}
		}
	}

	// =================================================PROPERTIES ===========
	public void setText(String value) {
		m_text = value;
		m_changeText = true;
	}

	public String getText() {
		return m_text;
	}

	public void setImage(String value) {
		m_image = value;
		m_changeImage = true;
	}

	public String getImage() {
		return m_image;
	}

	public void setMessagetrigger(String value) {
		m_messagetrigger = value;
		m_changeMessagetrigger = true;
	}

	public String getMessagetrigger() {
		return m_messagetrigger;
	}

	public void setMessagetext(String value) {
		m_messagetext = value;
	}

	public String getMessagetext() {
		return m_messagetext;
	}

	public void setMessagecontenttype(String value) {
		m_messagecontenttype = value;
	}

	public String getMessagecontenttype() {
		return m_messagecontenttype;
	}

	public void setMessageimage(String value) {
		m_messageimage = value;
	}

	public String getMessageimage() {
		return m_messageimage;
	}

	public void setTriggershow(String value) {
		m_triggershow = value;
		m_changeTriggershow = true;
	}

	public String getTriggershow() {
		return m_triggershow;
	}

	public void setTriggerhide(String value) {
		m_triggerhide = value;
		m_changeTriggerhide = true;
	}

	public String getTriggerhide() {
		return m_triggerhide;
	}

	public void setMessageshowduration(String value) {
		// Falls back to 5000 as the default handed to decodeLong.
		m_messageshowduration = ValueManager.decodeLong(value, 5000);
	}

	public String getMessageshowduration() {
		return "" + m_messageshowduration;
	}

	public void setMessagebgpaint(String value) {
		m_messagebgpaint = value;
	}

	public String getMessagebgpaint() {
		return m_messagebgpaint;
	}

	// ======================================================ELEMENT METHODS
	public void createComponent() {
		try {
			ImageIcon defaultIcon = new SwingClassloaderReader()
					.readImage("org/daltenia/client/resources/icon.png", true);
			m_popupMenu = new PopupMenu();
			// For the applet client type no hide and show items are created, so both stay null and
			// updateMenuItemStatus does nothing; the menu then holds only child items.
			if (!"applet".equals(LocalClientConfiguration.getClientType())) {
				m_menuItemHide = new MenuItem(ClientLiterals
						.getLit("systemtray_hide"));
				m_menuItemHide.addActionListener(new DefaultActionListener() {
					public void actionPerformed(ActionEvent e) {
						hideClient();
					}
				});
				m_popupMenu.add(m_menuItemHide);
				m_menuItemShow = new MenuItem(ClientLiterals
						.getLit("systemtray_show"));
				m_menuItemShow.addActionListener(new DefaultActionListener() {
					public void actionPerformed(ActionEvent e) {
						showClient();
					}
				});
				m_popupMenu.add(m_menuItemShow);
				m_trayIcon = new TrayIcon(defaultIcon.getImage(),
						"CaptainCasa Enterprise Client", m_popupMenu);
			} else {
				m_trayIcon = new TrayIcon(defaultIcon.getImage(),
						"CaptainCasa Enterprise Client", m_popupMenu);
			}
			// A failure anywhere in creation, including on a platform without a tray, is only
			// logged at info level, so the page still works without the icon.
			SystemTray tray = SystemTray.getSystemTray();
			tray.add(m_trayIcon);
			updateMenuItemStatus();
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when opening the system tray icon",
					t);
		}
	}

	public void applyComponentData() {
		if (m_changeText) {
			m_changeText = false;
			if (m_trayIcon != null) {
				m_trayIcon.setToolTip(m_text);
			}
		}
		if (m_changeImage) {
			m_changeImage = false;
			if (m_trayIcon != null && m_image != null) {
				// The image is loaded through the page, and only a non-null image reference
				// replaces the default icon.
				ImageIcon ii = getPage().loadImageIcon(m_image);
				m_trayIcon.setImage(ii.getImage());
			}
		}
		super.applyComponentData();
		if (m_changeMessagetrigger) {
			m_changeMessagetrigger = false;
			// The message needs both a trigger value and m_text, which becomes the frame's title;
			// message text, image and content type are read when the deferred runnable runs, not
			// when it is scheduled.
			if (m_messagetrigger != null && m_text != null) {
				CCSwingUtil.invokeLater(new Runnable() {
					public void run() {
						showMessage(m_text, m_messagetext, m_messageimage);
					}
				});
			}
		}
		if (m_changeTriggerhide) {
			m_changeTriggerhide = false;
			// Any non-null trigger value hides the client, deferred so it runs after the current
			// update.
			if (m_triggerhide != null) {
				CCSwingUtil.invokeLater(new Runnable() {
					public void run() {
						hideClient();
					}
				});
			}
		}
		if (m_changeTriggershow) {
			m_changeTriggershow = false;
			if (m_triggershow != null) {
				CCSwingUtil.invokeLater(new Runnable() {
					public void run() {
						showClient();
					}
				});
			}
		}
	}

	public Component getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {
	}

	public void destroyElement() { // override because within createComponent a system-level object is
		                          // created that has to be removed again on destroyElement
		super.destroyElement();
		try {
			if (m_trayIcon != null) {
				// Without this removal the icon would stay in the tray after the element is gone;
				// a failure here is swallowed.
				SystemTray.getSystemTray().remove(m_trayIcon);
				m_trayIcon = null;
			}
		} catch (Throwable t) {
			// this should not happen - but to be sure ...
		}

	}

	public void updateComponentAfterCreation() {
		super.updateComponentAfterCreation();
		createAdditionalMenutItems();
	}

	public void updateComponentAfterChildUpdate() {
		super.updateComponentAfterChildUpdate();
		createAdditionalMenutItems();
	}

	/**
	 * Removes the previously added child items and appends those of the current children in child
	 * order, so the menu follows added and removed children; they always come after the hide and
	 * show items.
	 */
	private void createAdditionalMenutItems() {
		for (MenuItem menuItem : m_additionalMenuItems) {
			m_popupMenu.remove(menuItem);
		}
		m_additionalMenuItems.clear();
		for (PageElement pe : getChildren()) {
			if (pe instanceof SYSTEMTRAYMENUITEMElement) {
				CLog.L.log(CLog.LL_INF, "Adding SYSTEMTRAYMENUTITEM "
						+ ((SYSTEMTRAYMENUITEMElement) pe).getText());
				CLog.L.log(CLog.LL_INF, "Adding SYSTEMTRAYMENUTITEM "
						+ ((SYSTEMTRAYMENUITEMElement) pe).getText());
				CLog.L.log(CLog.LL_INF, "Adding SYSTEMTRAYMENUTITEM "
						+ ((SYSTEMTRAYMENUITEMElement) pe).getText());
				CLog.L.log(CLog.LL_INF, "Adding SYSTEMTRAYMENUTITEM "
						+ ((SYSTEMTRAYMENUITEMElement) pe).getText());
				CLog.L.log(CLog.LL_INF, "Adding SYSTEMTRAYMENUTITEM "
						+ ((SYSTEMTRAYMENUITEMElement) pe).getText());
				// The child's MenuItem is the one built in its createComponent.
				MenuItem newItem = ((SYSTEMTRAYMENUITEMElement) pe)
						.getMenuItem();
				m_popupMenu.add(newItem);
				m_additionalMenuItems.add(newItem);
			}
		}
	}

	private void hideClient() {
		if ("applet".equals(LocalClientConfiguration.getClientType())) {
			CLog.L.log(CLog.LL_INF,
					"Running in applet mode - hiding and showing is not supported");
		} else {
			// If any modal popup is open the client is not hidden: a message is shown over that
			// popup and the method returns without touching the visibility state or menu items.
			Set<PageElementPopup> currentPopups = getPage().getPopups();
			for (PageElementPopup currentPopup : currentPopups) {
				if (currentPopup instanceof MODALPOPUPElement) {
					CCSwingUtil.showMessagePopup(ClientLiterals
							.getLit("systemtray_modalactive"), currentPopup
							.getComponent());
					return;
				}
			}

			// Hides the top window of the page's owning dialog and, of the page's popup windows,
			// only those that are Frames.
			Window topWindow = CCSwingUtil.findTopWindow(getPage()
					.getOwningDialog());
			if (topWindow != null) {
				topWindow.setVisible(false);
				Set<Window> popupWindows = getPage().getPopupWindows();
				for (Window popupWindow : popupWindows) {
					if (popupWindow instanceof Frame) {
						popupWindow.setVisible(false);
					}
				}
				m_isVisible = false;
			}
			// Runs even when no top window was found, keeping the menu items in line with
			// m_isVisible.
			updateMenuItemStatus();
		}
	}

	private void showClient() {
		if ("applet".equals(LocalClientConfiguration.getClientType())) {
			CLog.L.log(CLog.LL_INF,
					"Running in applet mode - hiding and showing is not supported");
		} else {
			Window topWindow = CCSwingUtil.findTopWindow(getPage()
					.getOwningDialog());
			if (topWindow != null) {
				topWindow.setVisible(true);
				Set<Window> popupWindows = getPage().getPopupWindows();
				for (Window popupWindow : popupWindows) {
					// Unlike hiding, showing makes every popup window visible, not only Frames.
					popupWindow.setVisible(true);
				}
				m_isVisible = true;
			}
			updateMenuItemStatus();
		}
	}

	private void updateMenuItemStatus() {
		// Both items are null in applet mode or when createComponent failed before building them.
		if (m_menuItemHide == null) {
			return;
		}
		if (m_menuItemShow == null) {
			return;
		}
		if (m_isVisible) {
			m_menuItemHide.setEnabled(true);
			m_menuItemShow.setEnabled(false);
		} else {
			m_menuItemHide.setEnabled(false);
			m_menuItemShow.setEnabled(true);
		}
	}

	private void showMessage(String title, String text, String image) {
		Runnable openRunnable = null;
		// A hidden client gets an open action in the message frame that shows it again; in applet
		// mode the action stays null because showing is not supported there.
		if (m_isVisible == false) {
			if (!"applet".equals(LocalClientConfiguration.getClientType())) {
				openRunnable = new Runnable() {

					public void run() {
						showClient();
					}

				};
			}
		}
		try {
			// The URL of the webapp root "/" is handed to showMessageFrame as its base URL.
			URL baseUrl = new URL(getPage().convertWebappReferenceToURL("/"));
			CCSwingUtil.MessageFrame messageFrame = CCSwingUtil.showMessageFrame(title,
					text, m_messagecontenttype, baseUrl, openRunnable,
					m_messagebgpaint, getPage());
			// The closer registers itself with the heartbeat source, so the new object needs no
			// variable.
			new MessageCloser(messageFrame, System.currentTimeMillis());
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem opening tray message window", t);
		}
	}

}
