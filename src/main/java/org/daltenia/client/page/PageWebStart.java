package org.daltenia.client.page;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.util.log.CLog;

/**
 * Allows the start of the pagebrowser in a WebStart context.
 */
public class PageWebStart {

	PageBrowser m_pageBrowser;
	String m_codeBase;
	String m_page;
	JFrame m_frame;

	/**
	 * Thread that calls the garbage collection every 5 seconds.
	 *
	 */
	public static class GCCaller extends Thread {
		/**
		 * Calls garbage collection
		 */
		@Override
		public void run() {
			for (;;) {
				try {
					Thread.sleep(5000);
					CLog.L.log(CLog.LL_INF, "Invoking Garbage Collection - begin");
					System.gc();
					CLog.L.log(CLog.LL_INF, "Invoking Garbage Collection - end");
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Main of the WebStart.
	 * 
	 * @param args
	 *            Arguments for the main call of the class.
	 */
	public static void main(final String[] args) {
			// The whole start runs on the Swing event thread.
			CCSwingUtil.invokeLater(new Runnable() {

				public void run() {
					mainExecute(args);
				}
			});
	}

	/**
	 * Expects args[0] as code base and args[1] as page.
	 */
	private static void mainExecute(String[] args) {
		System.out.println("args[0]: " + args[0]);
		System.out.println("args[1]: " + args[1]);

		try {
			UIManager.setLookAndFeel(CaptainCasaLookAndFeel.class.getName());
			CLog.L.info("using Look and Feel " + UIManager.getLookAndFeel().getName());

		} catch (Exception e) {
		}

		String codeBase = args[0];
		String page = args[1];

		CLog.L.log(CLog.LL_INF, "Codebase: " + codeBase);
		CLog.L.log(CLog.LL_INF, "Page: " + page);

		// split into server address and path
		String urlAddress = codeBase + page;
		int index = urlAddress.indexOf("://");
		index = urlAddress.indexOf("/", index + 3);
		args[0] = urlAddress.substring(0, index);
		args[1] = urlAddress.substring(index);

		LocalClientConfiguration.initClientType("webstart");

		// The rewritten args array is passed on as server address and path.
		PageBrowser.main(args);
	}

}
