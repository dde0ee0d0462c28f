package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Reading of system and environment properties.
 * 
 * The result is registered once as dirty information of this element: a
 * CSV-encoded list of alternating keys and values.
 **/
public class SYSTEMPROPERTYREADERElement extends PageElement {
	/**
	 * Set on the first updateComponentAfterCreation call, so the property string is registered
	 * only once per element instance, even if the element is updated again.
	 */
	boolean m_dataTransferred = false;
	// ==========================================================================
	// PageElementInterface
	// ==========================================================================
	
	public void createComponent() {
	}

	public Component getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {
	}

	public void updateComponentAfterCreation() {
		super.updateComponentAfterCreation();
		
		// do run only once
		if ( m_dataTransferred == false ) {
		m_dataTransferred = true;
				// The collection work is queued through invokeMuchLater instead of running inside
				// the creation pass. This work includes the print service lookups.
				CCSwingUtil.invokeMuchLater ( new Runnable () {
					public void run () {
						registerDirtyInformation(getId(), buildSystemPropertyString());
					}
				});	
		}
	}

	/**
	 * Builds a flat key, value, key, value list and encodes it as one CSV line, e.g.
	 * ["java.version","17","daltenia-tempdirectory","/tmp/x"]. If any unguarded step throws, the
	 * error is logged and null is returned, so null is what gets registered.
	 */
	private String buildSystemPropertyString () {
		try {
			// build as List of String of keys and values, then the ValueManager
			// encode routine builds the comma separated string

			// add properties into list
			Properties ps = System.getProperties();
			List<String> ls = new ArrayList<String>();
			for ( Object key: ps.keySet()) {
				ls.add(key.toString());
				ls.add(ps.getProperty(key.toString()));
			}
			
			// add environment properties into list
			Map<String,String> envs = System.getenv();
			for ( String key: envs.keySet()) {
				// Null keys are skipped.
				if ( key == null ) {
					continue;
				}
				String value = envs.get(key);
				ls.add(key);
				ls.add(value);
			}
			
			// add temp directory
			try {
			   // Each directory lookup is guarded on its own. The key is added only after its
			   // lookup succeeded, so a failure drops the pair and the rest of the list is still
			   // built.
			   String s = FileUtil.getClientTempDirectory();
			   ls.add ( "daltenia-tempdirectory" );
			   ls.add ( s );
			} catch ( Throwable e ) {}
			
			// add local directory
			try {
				   String s = LocalClientConfiguration.getLocalDirectory();
				   ls.add ( "daltenia-localdirectory" );
				   ls.add ( s );
			} catch ( Throwable e ) {}
			
			// transfer start client parameters
			Map<String,String> startClientParameters = LocalClientConfiguration.getStartClientParameters();
			if ( startClientParameters != null ) {
				for ( String key: startClientParameters.keySet() ) {
					String value = startClientParameters.get(key);
					// Parameters with a null value are left out. Keys get a prefix, e.g. "user"
					// becomes "cc.clientparameter.user".
					if ( value != null ) {
					  ls.add("cc.clientparameter." + key);
					  ls.add(value);
					}
				}
			}
			
			// accept names of local printers
			int counter=0;
			// Printers are numbered from 0 in lookup order: "cc.localprinter.0",
			// "cc.localprinter.1", and so on. With no printers, no entries are added.
			for ( String localPrinterName: findLocalPrinterNames() ) {
				  ls.add("cc.localprinter." + counter);
				  ls.add(localPrinterName);
				  counter++;
			}
			String defaultPrinterName = findDefaultLocalPrinterName();
			if ( defaultPrinterName != null ) {
				  ls.add("cc.defaultlocalprinter");
				  ls.add(defaultPrinterName);
			}
			
			// encode into final line
			return ValueManager.encodeCSV(ls);
		} catch ( Throwable t ) {
			CLog.L.log(CLog.LL_ERR, "Problem when building system property string", t);
			return null;
		}
	}
	
	/**
	 * Names of all print services. The list is empty if there are none or the lookup throws.
	 */
	public static List<String> findLocalPrinterNames () {
		List<String> result = new ArrayList<String>();
		try {
			PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
			for ( PrintService service: services ) {
				result.add(service.getName());
			}
		} catch ( Throwable t ) {
			return result;
		}
		return result;		
	}
	
	/**
	 * Name of the default print service, or null when there is none or the lookup throws.
	 */
	public static String findDefaultLocalPrinterName () {
		try {
			PrintService service = PrintServiceLookup.lookupDefaultPrintService(); 
			return service.getName();
		} catch ( Throwable t ) {
			return null;
		}		
	}
	
	

}
