/*
 * Shows a CCFileChooser in a dialog and returns the files chosen for upload, or null on cancel.
 * startFileChooser reads m_closedViaOnUpload straight after setVisible(true), so it relies on that
 * call returning only once a listener has hidden the dialog. The parent directory of the last
 * chosen file is kept in a static field and reused when no start directory is given. On close,
 * destroy stores the dialog size and divider positions through CCFileChooserClientLogic and
 * releases the chooser.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.resources.ClientLiterals;

public class CCFileChooserStarter {
	
	JDialog m_dialog;
	
	CCFileChooser m_fileChooser;
	
	/**
	 * Set by the listener just before hiding the dialog; it tells upload apart from cancel.
	 */
	boolean m_closedViaOnUpload;
	
	class MyFileChooserListener implements CCFileChooser.IListener {
		public void reactOnCancel() {
			m_closedViaOnUpload = false;
			m_dialog.setVisible(false);
		}
		public void reactOnUpload() {
			m_closedViaOnUpload = true;
			m_dialog.setVisible(false);
		}		
	}
	
	/**
	 * Shared by all instances, so a later chooser starts where the last upload came from.
	 */
	static String s_lastUploadPath = null;
		
	public List<File> startFileChooser(Window owner, String startDirectory, String extensionsCSV, long maxUploadSize, long maxSingleUploadSize, int maxnumberoffiles, String title) {
		
		if ( startDirectory == null || startDirectory.length() == 0 ) {
			startDirectory = s_lastUploadPath;
		}
		
		m_fileChooser = new CCFileChooser(startDirectory, extensionsCSV, maxUploadSize, maxSingleUploadSize, maxnumberoffiles, new MyFileChooserListener());
		// The dialog size is restored from the values destroy saved the last time.
		m_dialog = CCSwingUtil.createDialog(owner, m_fileChooser, CCFileChooserClientLogic.readClientWidth(), CCFileChooserClientLogic.readClientHeight());
		if ( title == null ) {
			m_dialog.setTitle(ClientLiterals.getLit("fch_title"));
		}
		else {
			m_dialog.setTitle(title);
		}
		m_dialog.setVisible(true);
		
		if ( m_closedViaOnUpload ) {
			List<File> result = m_fileChooser.getSelectedFiles();
			File lastFile = result.get(result.size()-1);
			lastFile = lastFile.getParentFile();
			s_lastUploadPath = lastFile.getAbsolutePath();
			destroy();
			return result;
		}
		else {
			destroy();
			return null;
		}
		
		
	}

	private void destroy() {
		
		// Saves the size and divider positions before the fields are cleared, so the next dialog
		// reopens with them.
		CCFileChooserClientData cd = CCFileChooserClientLogic.readClientData();
		cd.setWidth(m_dialog.getWidth());
		cd.setHeight(m_dialog.getHeight());
		cd.setSplitLeft(m_fileChooser.getSplitLeft());
		cd.setSplitTop(m_fileChooser.getSplitTop());
		CCFileChooserClientLogic.updateClientData(cd);
		
		m_fileChooser.destroy();
		m_dialog.removeAll();
		m_fileChooser = null;
		m_dialog = null;
		
	}
	
}
