/*
 * A row element that lays out its column children in a FlexLineContainer, which places them in
 * successive lines with configurable padding, row gap and column gap. Registering, unregistering
 * and moving children are mirrored on the container, and getContainer is overridden so inherited
 * code works against that same container. Setters store values and flag them; applyComponentData,
 * which needs createComponent to have run, pushes each flagged value into the container and
 * reports a size change. The container calls back when it needs a relayout, which clears cached
 * sizes up to the top element.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexLineContainer;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.elements.PageElementRow;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Multi-column element providing a FlexLineContainer instance. Column children are placed
 * sequentially in a flow of lines.
 * 
 */
public class ROWFLEXLINECONTAINERElement extends PageElementRow {

	FlexLineContainer m_flexLineContainer; 
		
	String m_padding; 
	boolean m_changePadding = false; 

	public void setPadding(String value) {
		m_padding = value; 
		m_changePadding = true; 
	}
	public String getPadding() {
		return m_padding; 
	}

	int m_coldistance = 0;

	boolean m_changeColdistance = false;

	public void setColdistance(String value) {
		m_coldistance = ValueManager.decodeSize(value, 0);
		m_changeColdistance = true;
	}

	public String getColdistance() {
		return "" + m_coldistance;
	}
	
	int m_rowdistance = 0;

	boolean m_changeRowdistance = false;

	public void setRowdistance(String value) {
		m_rowdistance = ValueManager.decodeSize(value, 0);
		m_changeRowdistance = true;
	}

	public String getRowdistance() {
		return "" + m_rowdistance;
	}
	
	public ROWFLEXLINECONTAINERElement() {
		// Disables the superclass's row-level handling of children; registerChild below places
		// column children into the line container instead.
		m_elementChildManagementOnRowLevel = false; 
	}
	
	public void createComponent() {
		super.createComponent();
		// The listener forwards the container's relayout requests to relayoutRequired.
		m_flexLineContainer = new FlexLineContainer(
				new FlexLineContainer.IListener() {

					public void reactOnRelayoutRequired() {
						relayoutRequired();
					}

				}, getPage(), getId());
		// Uses super.getContainer because this class's own getContainer returns the line container
		// itself.
		super.getContainer().addComponent(m_row, m_flexLineContainer);
	}

	public Component getComponent() {
		return m_flexLineContainer;
	}

	public void applyComponentData() {
		
		if (m_changePadding) {
			m_changePadding = false; 
			// The padding string is decoded only here, not in the setter.
			Padding padding = ValueManager.decodePadding(m_padding); 
			m_flexLineContainer.setPadding(padding); 
		
			notifyChangeOfControlSize(this);
		}
		
		if (m_changeRowdistance) {
			m_changeRowdistance = false;
			m_flexLineContainer.setRowdistance(m_rowdistance);
			notifyChangeOfControlSize(this);
		}

		if (m_changeColdistance) {
			m_changeColdistance = false;
			m_flexLineContainer.setColdistance(m_coldistance);
			notifyChangeOfControlSize(this);
		}

		super.applyComponentData();
	}
	
	/**
	 * Column children are added as line components to the flex line container.
	 */
	public void registerChild(PageElement child) {
		super.registerChild(child); 
		if (child instanceof PageElementColumn) {
			// Only column children become line components; other children are registered without
			// being added to the container.
			m_flexLineContainer.addLineComponent(child.getComponent());
		} 
	}

	/**
	 * Upon unregistration child removes itself from the flex line container
	 */
	public void unregisterChild(PageElement child) {
		// The component leaves the container before the superclass unregisters the child.
		if (child instanceof PageElementColumn) {
			m_flexLineContainer.removeLineComponent(child.getComponent());
		}
		super.unregisterChild(child);
	}

	/**
	 * Ensure that movement within child hierarchy is reflected by movement in graphical hierarchy.
	 * For further details see FlexLineContainer.moveLineComponent
	 */
	public void moveChildElement(PageElement child, int idx) {
		super.moveChildElement(child, idx);
		// A child that is not a column fails the cast. Because the hierarchy move has already
		// happened, the failure is logged rather than thrown.
		try {
			Component component = ((PageElementColumn) child).getComponent();
			m_flexLineContainer.moveLineComponent(component, idx);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems when moving component within hierarchy", t); 
		}
	}

	public void destroyElement() {
		super.destroyElement();
		// Runs after the superclass destroy and then drops the container, so getComponent and
		// getContainer return null afterwards.
		m_flexLineContainer.removeAllRows();
		m_flexLineContainer = null;
	}

	/**
	 * Overriding PageElementRow.getContainer here to provide the flex line container.
	 *
	 */
	public FlexContainer getContainer() {
		return m_flexLineContainer;
	}

	public void invalidateLayoutSizeBuffer() {
		// Clears the container's own size cache before the inherited invalidation.
		m_flexLineContainer.invalidateSizeBuffer();
		super.invalidateLayoutSizeBuffer();
	}

	private void relayoutRequired() {		
		invalidateLayoutSizeBufferUpToTop();
		notifyChangeOfControlSize(this);
	}
   
}
