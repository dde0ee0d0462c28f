/*
 * Checkbox element whose setters store values and raise change flags, which applyComponentData
 * consumes in this order: images, selection with triple state, text, and finally the base data.
 * With triple state on and a null selection, the current icons are saved, the box is forced to
 * selected, and all four state icons are swapped for a triple-state image. That image depends on
 * the look and feel, unless null images are configured. A later non-null selection, or a user
 * click, restores the saved icons. Clicks reach the server through the action listener and
 * processSelection as "true" or "false". The inner MyCheckBox is always transparent and paints a
 * configurable background. When it has no text, a focus frame is added to its post background
 * paint.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultItemListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Checkbox control. Differences to regular swing checkbox are follwoing:
 * <ul>
 * <li>Triple state: a null selection is rendered with a separate "undefined"
 * image until the user clicks the checkbox</li>
 * <li>Images: possibility to define images for the complete control box, for
 * the "checked" state only, for the rollover state, the pressed state ...</li>
 * </ul>
 */

public class CHECKBOXElement extends PageElementColumn implements IPageElementAlignable
{

    // checkbox component
    MyCheckBox m_checkBox;

    // various values set
    String m_selected;

    /**
     * Label shown next to the box; an empty text also switches on the focus frame in
     * MyFocusListener.
     */
    String m_text;

    /**
     * Decoded with a default of false, so getTriplestate always returns "true" or "false".
     */
    boolean m_triplestate;

    // images
    String m_imagetrue;

    String m_imagefalse;

    /**
     * Used for both the selected and unselected icon while the selection is null; it is not loaded
     * in the regular image step.
     */
    String m_imagenull;

    String m_imagedisabledtrue;

    String m_imagedisabledfalse;

    String m_imagedisablednull;

    String m_imagepressed;

    String m_imagerollover;

    // indicators if changed
    boolean m_changeSelected;

    boolean m_changeText;

    boolean m_changeTriplestate;

    /**
     * Shared by all image setters, so changing any one image reapplies every configured image.
     */
    boolean m_changeImage;

    public void setSelected(String value)
    {
        m_selected = value;
        m_changeSelected = true;
    }

    public String getSelected()
    {
        return m_selected;
    }

    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setTriplestate(String value)
    {
        // A null value falls back to false.
        m_triplestate = ValueManager.decodeBoolean(value, false);
        m_changeTriplestate = true;
    }

    public String getTriplestate()
    {
        return m_triplestate + "";
    }

    // beanmanager: setter+getter for imageurls
    public void setImagetrue(String value)
    {
        m_imagetrue = value;
        m_changeImage = true;
    }

    public String getImagetrue()
    {
        return m_imagetrue;
    }

    public void setImagefalse(String value)
    {
        m_imagefalse = value;
        m_changeImage = true;
    }

    public String getImagefalse()
    {
        return m_imagefalse;
    }

    public void setImagedisabledtrue(String value)
    {
        m_imagedisabledtrue = value;
        m_changeImage = true;
    }

    public String getImagedisabledtrue()
    {
        return m_imagedisabledtrue;
    }

    public void setImagedisabledfalse(String value)
    {
        m_imagedisabledfalse = value;
        m_changeImage = true;
    }

    public String getImagedisabledfalse()
    {
        return m_imagedisabledfalse;
    }

    public void setImagepressed(String value)
    {
        m_imagepressed = value;
        m_changeImage = true;
    }

    public String getImagepressed()
    {
        return m_imagepressed;
    }

    public void setImagerollover(String value)
    {
        m_imagerollover = value;
        m_changeImage = true;
    }

    public String getImagerollover()
    {
        return m_imagerollover;
    }

    public void setImagenull(String value)
    {
        m_imagenull = value;
        m_changeImage = true;
    }

    public String getImagenull()
    {
        return m_imagenull;
    }

    public void setImagedisablednull(String value)
    {
        m_imagedisablednull = value;
        m_changeImage = true;
    }

    public String getImagedisablednull()
    {
        return m_imagedisablednull;
    }

    @Override
    public void createComponent()
    {
        //
        // checkbox control
        m_checkBox = new MyCheckBox();

        //
        // define listeners
        m_checkBox.addItemListener(new MyItemListener());
        m_checkBox.addActionListener(new MyActionListener());
        m_checkBox.addFocusListener(new MyFocusListener());

    }

    @Override
    public void applyComponentData()
    {
        // Only images that are set replace an icon; setting an image name back to null leaves the
        // previous icon in place.
        if (m_changeImage)
        {
            m_changeImage = false;
            //
            // standard icons
            ImageIcon ii = loadImageIcon(m_imagefalse);
            if (ii != null)
                m_checkBox.setIcon(ii);
            ii = loadImageIcon(m_imagetrue);
            if (ii != null)
                m_checkBox.setSelectedIcon(ii);
            //
            // disabled icons
            ii = loadImageIcon(m_imagedisabledfalse);
            if (ii != null)
                m_checkBox.setDisabledIcon(ii);
            ii = loadImageIcon(m_imagedisabledtrue);
            if (ii != null)
                m_checkBox.setDisabledSelectedIcon(ii);
            //
            // pressed and rollover
            ii = loadImageIcon(m_imagepressed);
            if (ii != null)
                m_checkBox.setPressedIcon(ii);
            ii = loadImageIcon(m_imagerollover);
            if (ii != null)
                m_checkBox.setRolloverIcon(ii);

            // handle layout/size change
            notifyChangeOfControlSize(this);
        }
        // Handled together because the null rendering depends on both the selection value and the
        // triple-state setting.
        if (m_changeSelected || m_changeTriplestate)
        {
            m_changeSelected = false;
            m_changeTriplestate = false;
            //
            // selection (treatment of null-selection to particularly done for triple
            // state)
            boolean selected = ValueManager.decodeBoolean(m_selected, false);
            m_checkBox.setSelected(selected);
            if (m_triplestate)
            {
                // Example: with triple state on and selected null, the box shows the triple image.
                // A click unselects it, and processSelection registers "false" and restores the
                // saved icons.
                if (m_selected == null)
                {
                    //
                    // store icons in memory that where before the null-setting
                    if (!m_currentlyNull)
                    {
                        m_iconSelectedBeforeNull = m_checkBox.getSelectedIcon();
                        m_iconDisabledSelectedBeforeNull = m_checkBox.getDisabledSelectedIcon();
                        m_iconBeforeNull = m_checkBox.getIcon();
                        m_iconDisabledBeforeNull = m_checkBox.getDisabledIcon();
                    }
                    //
                    // make the checkbox true
                    m_checkBox.setSelected(true);
                    //
                    // set the "triple" state images first: they will then be inplace in case no
                    // other null-images were define
                    if (UIManager.getLookAndFeel() instanceof CaptainCasaLookAndFeel)
                    {
                        m_checkBox.setSelectedIcon(TRIPLESTATE_ICON);
                        m_checkBox.setDisabledSelectedIcon(TRIPLESTATE_ICON_DISABLED);
                        m_checkBox.setIcon(TRIPLESTATE_ICON);
                        m_checkBox.setDisabledIcon(TRIPLESTATE_ICON_DISABLED);
                    }
                    else
                    {
                        m_checkBox.setSelectedIcon(TRIPLESTATE_ICON_WINDOWS);
                        m_checkBox.setDisabledSelectedIcon(TRIPLESTATE_ICON_DISABLED_WINDOWS);
                        m_checkBox.setIcon(TRIPLESTATE_ICON_WINDOWS);
                        m_checkBox.setDisabledIcon(TRIPLESTATE_ICON_DISABLED_WINDOWS);
                    }
                    // Configured null images override the built-in triple images set just above.
                    if (m_imagenull != null)
                        m_checkBox.setSelectedIcon(loadImageIcon(m_imagenull));
                    if (m_imagedisablednull != null)
                        m_checkBox.setDisabledSelectedIcon(loadImageIcon(m_imagedisablednull));
                    if (m_imagenull != null)
                        m_checkBox.setIcon(loadImageIcon(m_imagenull));
                    if (m_imagedisablednull != null)
                        m_checkBox.setDisabledIcon(loadImageIcon(m_imagedisablednull));
                    //
                    // rollover pressed and so on do not have effect in this case
                    m_checkBox.setBgpaint("");
                    m_checkBox.setPostBgpaint("");
                    //
                    // remember state lively for next toggle process
                    m_currentlyNull = true;
                }
                else
                {
                    // A non-null selection ends the null state by restoring the icons saved on
                    // entry.
                    if (m_currentlyNull)
                    {

                        m_checkBox.setIcon(m_iconBeforeNull);
                        m_checkBox.setDisabledIcon(m_iconDisabledBeforeNull);
                        m_checkBox.setSelectedIcon(m_iconSelectedBeforeNull);
                        m_checkBox.setDisabledSelectedIcon(m_iconDisabledSelectedBeforeNull);
                        m_currentlyNull = false;
                    }
                }
            }

        }
        if (m_changeText)
        {
            m_changeText = false;
            //
            // set the text
            m_checkBox.setText(m_text);
            // handle layout/size change
            notifyChangeOfControlSize(this);
        }

        // always apply component data at end of the method
        super.applyComponentData();
    }

    // loads an image icon via the page, null if no image is defined

    private ImageIcon loadImageIcon(String image)
    {
        // A null name gives a null icon, so callers skip the setter and keep the current icon.
        if (image == null)
            return null;
        return getPage().loadImageIcon(image);
    }

    @Override
    public Component getComponent()
    {
        return m_checkBox;
    }

    /**
     * Passes the alignment straight to the checkbox's horizontal alignment.
     */
    public void applyAllign(int align)
    {
        m_checkBox.setHorizontalAlignment(align);
    }

    /**
     * Returning false tells the base element not to shade this checkbox when it is disabled.
     */
    @Override
    protected boolean checkIfShadedWhenDisabled()
    {
        return false;
    }

    public class MyCheckBox extends JCheckBox implements IBgpaint, IAlignableInsideRow,
            IAccessComponentContent
    {

        // background picture
        String i_bgpaint;

        // background pre and post paint
        String i_preBgpaint;

        String i_postBgpaint;

        public MyCheckBox()
        {
            // set opaque to false for background paint
            super.setBackground(null);
            super.setOpaque(false);

            // focus listener darkening the background paint
            this.addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        // setBackground and setOpaque are fixed: background is always transparent
        public void setBackground(Color value)
        {
        }

        public void setOpaque(boolean value)
        {
        }

        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        public void setPostBgpaint(String value)
        {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }

        /**
         * Reports that default shading does not apply to this checkbox.
         */
        public boolean checkIfDefaultShading()
        {
            return false;
        }

        /**
         * Defaults to true and is exposed through checkIfToDrawFocusBorder.
         */
        boolean i_drawFocusBorder = true;

        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;

            //
            // background painter
            BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
            super.paintComponent(g);
        }

        // IAllignableInsideRow
        int m_rowAlignmentY = 0;

        public int getRowAlignmentY()
        {
            return m_rowAlignmentY;
        }

        public void setRowAlignmentY(int value)
        {
            m_rowAlignmentY = value;
        }

        public Object getContent()
        {
            // Returns the selection as a Boolean.
            return isSelected();
        }

        public String getContentAsPlainText()
        {
            return getText();
        }
    }

    //
    // LISTENERS
    //

    class MyItemListener extends DefaultItemListener
    {
        /**
         * Swing's setSelected fires item events but not action events, so server-driven selection
         * changes in applyComponentData are not sent back.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            // selection changes are registered by the action listener
        }
    }

    class MyActionListener extends DefaultActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Swing has already toggled the selection by the time the action fires, so this is the
            // new value.
            boolean selected = m_checkBox.isSelected();
            processSelection(selected);
            // if the state was currently "null": the null state shall be
            // taken out
        }
    }

    // shows when the checkbox received the focus

    class MyFocusListener extends DefaultFocusListener
    {
        @Override
        public void focusGained(FocusEvent e)
        {

            String bgpaint = m_checkBox.getPostBgpaint();

            // in case there is no text in the checkbox: put a postBgpaint to draw
            // a focus frame
            if (m_checkBox.getText() == null || m_checkBox.getText().equals(""))
            {
                // A null post paint is treated as empty, so gaining focus yields ";focus()". A
                // paint of "x" becomes "x;focus()".
                if (bgpaint == null)
                    bgpaint = "";
                bgpaint = bgpaint + ";focus()";
                m_checkBox.setPostBgpaint(bgpaint);
            }
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            String bgpaint = m_checkBox.getPostBgpaint();

            if (m_checkBox.getText() == null || m_checkBox.getText().equals(""))
            {
                if (bgpaint == null)
                    bgpaint = "";
                // Every occurrence of ";focus()" is removed, including any left over from repeated
                // focus gains.
                bgpaint = bgpaint.replace(";focus()", "");
                m_checkBox.setPostBgpaint(bgpaint);
            }
        }
    }

    //
    // IMAGES
    //

    static ImageIcon TRIPLESTATE_ICON = new SwingClassloaderReader().readImage(
            "org/daltenia/client/resources/checkbox_triple.png", true);

    static ImageIcon TRIPLESTATE_ICON_DISABLED = new SwingClassloaderReader().readImage(
            "org/daltenia/client/resources/checkbox_triple_disabled.png", true);

    static ImageIcon TRIPLESTATE_ICON_WINDOWS = new SwingClassloaderReader().readImage(
            "org/daltenia/client/resources/checkbox_triple_windows.png", true);

    static ImageIcon TRIPLESTATE_ICON_DISABLED_WINDOWS = new SwingClassloaderReader().readImage(
            "org/daltenia/client/resources/checkbox_triple_disabled_windows.png", true);

    // icons in use before the null state was set
    Icon m_iconBeforeNull;

    Icon m_iconDisabledBeforeNull;

    Icon m_iconSelectedBeforeNull;

    Icon m_iconDisabledSelectedBeforeNull;

    //
    // STATE
    //

    boolean m_currentlyNull = false;

    //
    // reaction on selection (click)
    //

    private void processSelection(boolean value)
    {
        //
        // is currently null: change state of check box back to normal
        if (m_currentlyNull)
        {
            CLog.L.log(CLog.LL_INF, "Triple state null is taken back - normal checkbox is rendered");
            m_currentlyNull = false;
            m_checkBox.setIcon(m_iconBeforeNull);
            m_checkBox.setDisabledIcon(m_iconDisabledBeforeNull);
            m_checkBox.setSelectedIcon(m_iconSelectedBeforeNull);
            m_checkBox.setDisabledSelectedIcon(m_iconDisabledSelectedBeforeNull);
        }

        //
        // send changed selection value to server
        CLog.L.log(CLog.LL_INF, "CHECKBOX: registering changed value: " + value);
        // The boolean becomes "true" or "false" as the dirty value under the element id.
        registerDirtyInformation(getId(), value + "");

    }

}
