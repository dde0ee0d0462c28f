/*
 * Collects client-wide settings that arrive as string attributes and pushes each changed one into
 * static settings held by other client classes (DataTransfer, LocalClientConfiguration,
 * PageBrowser, BackgroundPainter, Scale, CaptainCasaButtonUI and others). Every setter stores the
 * value and raises a matching change flag; a few setters return early when the new value equals
 * the stored one. applyComponentData then walks the flags in a fixed order, clears each one and
 * forwards the value. Changes to tooltip font, scale, orientation, timezone or font family and
 * size can request a deferred reload of the client parameters, which avoidclientreload can
 * suppress. Start position and size are applied to the window only on the first apply, and
 * notifyCallServer reports the JVM default locale when it differs from the stored language or
 * country.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JFrame;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.NoBorderGridEmptyBorder;
import org.daltenia.client.controls.util.RoundedButtonBorder;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.lookandfeel.CaptainCasaButtonUI;
import org.daltenia.client.page.ConfigScreen;
import org.daltenia.client.page.ImageLoader;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Client object config ...
 * 
 */
public class CLIENTCONFIGElement extends PageElement
{
    /**
     * Language and country as last set. setLanguage and setCountry ignore a value equal to the
     * stored one, so their flags rise only on a real change, and notifyCallServer compares the JVM
     * default locale against these two fields.
     */
    String m_language;

    String m_country;

    String m_languageofliterals;

    /**
     * Size scale as text, decoded to a float with fallback 1.0 when applied. m_scalefont on the
     * next field falls back to this value when it is still null at apply time.
     */
    String m_scale;

    String m_scalefont;

    String m_selectioncolor1;

    String m_selectioncolor2;

    String m_rollovercolor1;

    String m_rollovercolor2;

    String m_selectionbgpaint;

    String m_disabledcolor;

    /**
     * Only whether this is non-null matters: on a change, any non-null value clears the page image
     * buffer and the XML buffer, and null just drops the flag.
     */
    String m_clearbuffertrigger;

    String m_imagesortup;

    String m_imagesortdown;

    /**
     * Starts as true and is decoded with true as the fallback, so the sort image stays centered
     * unless the attribute decodes to false.
     */
    boolean m_sortimagecentered = true;

    String m_animate;

    String m_orientationrtl;

    String m_userhintfont;

    String m_hotkeyrowexecute;

    String m_tabonenter;

    String m_gridscrolldelay;

    String m_timezone;

    String m_title;

    String m_textselectionbackground;

    String m_textselectionforeground;

    String m_fontfamily;

    String m_fontsize;

    String m_dragdrophighlightcolor;

    /**
     * Parsed to a boolean when set, with false as the fallback, rather than kept as text like most
     * other fields.
     */
    boolean m_sendcookies = false;

    String m_jsessionidname;

    String m_renderscrollbararrows;

    String m_unfilledbuttonpressedbgpaint;

    String m_unfilledbuttonmouseoverbgpaint;

    String m_filledbuttoncolor1;

    String m_filledbuttoncolor2;

    String m_filledbuttonpressedcolor1;

    String m_filledbuttonpressedcolor2;

    String m_filledbuttonmouseovercolor1;

    String m_filledbuttonmouseovercolor2;

    /**
     * Decoded with 13 as the fallback when button rendering is applied.
     */
    String m_filledbuttonradius;

    String m_scrollbarbasesize;

    /**
     * startx, starty, startwidth, startheight and startmaximized share the single flag
     * m_changeWindowsize and are parsed only inside the deferred window-sizing task, where width
     * and height also accept "max".
     */
    String m_startx;

    String m_starty;

    String m_startwidth;

    String m_startheight;

    String m_startmaximized;

    String m_touchdialogsizefactor;

    String m_clientimagebufferversion;

    String m_errorscreen;

    String m_clienterrorscreen;

    String m_gridcellpadding;

    String m_configlanguages;

    String m_configcountries;

    String m_popupmenucopyclipboard;

    String m_popupmenucopyclipboardhotkey;

    String m_highlighttextbgpaint;

    String m_highlighttextcolor;

    String m_tooltipfont;

    /**
     * Starts at 1, and setNumberofreconnects passes 1 as the decodeInt fallback as well.
     */
    int m_numberofreconnects = 1;

    String m_connectionproblemmessage;

    /**
     * Has no initializer, so it stays false until setConnectionproblempopup decodes a value with
     * true as the fallback.
     */
    boolean m_connectionproblempopup;
    
    /**
     * Has no change flag: applyComponentData reads it directly at the end to decide whether a
     * requested reload is started.
     */
    boolean m_avoidclientreload = false;

    /**
     * Each m_change flag marks a value waiting to be forwarded. Its setter raises it, and
     * applyComponentData clears it just before forwarding, so each change is pushed out once.
     * Flags without an initializer also start as false.
     */
    boolean m_changeLanguage = false;

    boolean m_changeCountry = false;

    boolean m_changeLanguageofliterals = false;

    boolean m_changeSelectioncolor1;

    boolean m_changeSelectioncolor2;

    boolean m_changeRollovercolor1;

    boolean m_changeRollovercolor2;

    boolean m_changeSelectionbgpaint;

    boolean m_changeDisabledcolor;

    boolean m_changeClearbuffertrigger;

    boolean m_changeImagesortup = false;

    boolean m_changeImagesortdown = false;

    boolean m_changeAnimate = false;

    /**
     * Shared by setScale and setScalefont, so either change re-evaluates both the size factor and
     * the font factor.
     */
    boolean m_changeScale = false;

    boolean m_changeOrientationrtl = false;

    boolean m_changeUserhintfont = false;

    boolean m_changeHotkeyrowexecute = false;

    boolean m_changeTabonenter = false;

    boolean m_changeGridscrolldelay = false;

    boolean m_changeTimezone = false;

    boolean m_changeTitle = false;

    boolean m_changeTextselectionbackground = false;

    boolean m_changeTextselectionforeground = false;

    /**
     * Shared by setFontfamily and setFontsize, so both values are always forwarded together in one
     * call.
     */
    boolean m_changeFontfamilyOrsize = false;

    boolean m_changeDragdrophighlightcolor = false;

    boolean m_changeSendcookies = false;

    boolean m_changeJsessionidname = false;

    boolean m_changeRenderscrollbararrows = false;

    /**
     * Shared by all nine filled and unfilled button setters; applying it rewrites every non-null
     * button value, not only the one that changed.
     */
    boolean m_changeButtonRendering = false;

    boolean m_changeScrollbarbasesize = false;

    /**
     * Cleared only inside the first-apply branch. If start attributes are set after the first
     * apply, it stays raised but is ignored because m_firstApply is then false.
     */
    boolean m_changeWindowsize = false;

    boolean m_changeTouchdialogsizefactor = false;

    boolean m_changeClientimagebufferversion = false;

    boolean m_changeErrorscreen = false;

    boolean m_changeClienterrorscreen = false;

    boolean m_changeGridcellpadding = false;

    boolean m_changeConfiglanguages = false;

    boolean m_changeConfigcountries = false;

    boolean m_changePopupmenucopyclipboard = false;

    boolean m_changePopupmenucopyclipboardhotkey = false;

    boolean m_changeHighlighttextbgpaint = false;

    boolean m_changeHighlighttextcolor = false;

    boolean m_changeTooltipfont = false;

    boolean m_changeSortimagecentered = false;

    boolean m_changeNumberofreconnects = false;

    boolean m_changeConnectionproblemmessage = false;

    boolean m_changeConnectionproblempopup = false;
    
    /**
     * True until the end of the first applyComponentData call. It limits window positioning and
     * sizing to that first pass.
     */
    boolean m_firstApply = true;

    public void setNumberofreconnects(String numberofreconnects)
    {
        // Anything decodeInt cannot turn into an int leaves the count at its fallback of 1.
        m_numberofreconnects = ValueManager.decodeInt(numberofreconnects, 1);
        m_changeNumberofreconnects = true;
    }

    public String getNumberofreconnects()
    {
        // Returns decimal text, for example "1" when nothing was set.
        return "" + m_numberofreconnects;
    }

    public void setConnectionproblemmessage(String connectionproblemmessage)
    {
        m_connectionproblemmessage = connectionproblemmessage;
        m_changeConnectionproblemmessage = true;
    }

    public String getConnectionproblemmessage()
    {
        return m_connectionproblemmessage;
    }

    public void setConnectionproblempopup(String connectionproblempopup)
    {
        // true is the fallback, so an undecodable attribute turns the popup on.
        m_connectionproblempopup = ValueManager.decodeBoolean(connectionproblempopup, true);
        m_changeConnectionproblempopup = true;
    }

    public String getConnectionproblempopup()
    {
        return "" + m_connectionproblempopup;
    }

    public void setAvoidclientreload(String avoidclientreload)
    {
        // Raises no flag. The value only matters when a later applyComponentData has requested a
        // reload.
        m_avoidclientreload = ValueManager.decodeBoolean(avoidclientreload, false); 
    }

    public String getAvoidclientreload()
    {
        return "" + m_avoidclientreload;
    }
    public void setTooltipfont(String tooltipfont)
    {
        m_tooltipfont = tooltipfont;
        m_changeTooltipfont = true;
    }

    public String getTooltipfont()
    {
        return m_tooltipfont;
    }

    public void setHighlighttextcolor(String highlighttextcolor)
    {
        m_highlighttextcolor = highlighttextcolor;
        m_changeHighlighttextcolor = true;
    }

    public String getHighlighttextcolor()
    {
        return m_highlighttextcolor;
    }

    public void setHighlighttextbgpaint(String highlighttextbgpaint)
    {
        m_highlighttextbgpaint = highlighttextbgpaint;
        m_changeHighlighttextbgpaint = true;
    }

    public String getHighlighttextbgpaint()
    {
        return m_highlighttextbgpaint;
    }

    public void setPopupmenucopyclipboard(String popupmenucopyclipboard)
    {
        m_popupmenucopyclipboard = popupmenucopyclipboard;
        m_changePopupmenucopyclipboard = true;
    }

    public String getPopupmenucopyclipboard()
    {
        return m_popupmenucopyclipboard;
    }

    public void setPopupmenucopyclipboardhotkey(String popupmenucopyclipboardhotkey)
    {
        m_popupmenucopyclipboardhotkey = popupmenucopyclipboardhotkey;
        m_changePopupmenucopyclipboardhotkey = true;
    }

    public String getPopupmenucopyclipboardhotkey()
    {
        return m_popupmenucopyclipboardhotkey;
    }

    public void setConfigcountries(String configcountries)
    {
        m_configcountries = configcountries;
        m_changeConfigcountries = true;
    }

    public String getConfigcountries()
    {
        return m_configcountries;
    }

    public void setConfiglanguages(String configlanguages)
    {
        m_configlanguages = configlanguages;
        m_changeConfiglanguages = true;
    }

    public String getConfiglanguages()
    {
        return m_configlanguages;
    }

    public void setGridcellpadding(String gridcellpadding)
    {
        m_gridcellpadding = gridcellpadding;
        m_changeGridcellpadding = true;
    }

    public String getGridcellpadding()
    {
        return m_gridcellpadding;
    }

    public void setStartx(String startx)
    {
        m_startx = startx;
        // Every start setter raises the same flag, so setting just one of them still repositions
        // the window, using defaults for the others.
        m_changeWindowsize = true;
    }

    public String getStartx()
    {
        return m_startx;
    }

    public void setStarty(String starty)
    {
        m_starty = starty;
        m_changeWindowsize = true;
    }

    public String getStarty()
    {
        return m_starty;
    }

    public void setStartwidth(String startwidth)
    {
        m_startwidth = startwidth;
        m_changeWindowsize = true;
    }

    public String getStartwidth()
    {
        return m_startwidth;
    }

    public void setStartheight(String startheight)
    {
        m_startheight = startheight;
        m_changeWindowsize = true;
    }

    public String getStartheight()
    {
        return m_startheight;
    }

    public void setStartmaximized(String startmaximized)
    {
        m_startmaximized = startmaximized;
        m_changeWindowsize = true;
    }

    public String getStartmaximized()
    {
        return m_startmaximized;
    }

    public String getScrollbarbasesize()
    {
        return m_scrollbarbasesize;
    }

    public void setScrollbarbasesize(String scrollbarbasesize)
    {
        m_scrollbarbasesize = scrollbarbasesize;
        m_changeScrollbarbasesize = true;
    }

    public String getUnfilledbuttonpressedbgpaint()
    {
        return m_unfilledbuttonpressedbgpaint;
    }

    public void setUnfilledbuttonpressedbgpaint(String unfilledbuttonpressedbgpaint)
    {
        m_unfilledbuttonpressedbgpaint = unfilledbuttonpressedbgpaint;
        // Any button setter raises the shared flag, so the next apply writes all non-null button
        // values to their statics again.
        m_changeButtonRendering = true;
    }

    public String getUnfilledbuttonmouseoverbgpaint()
    {
        return m_unfilledbuttonmouseoverbgpaint;
    }

    public void setUnfilledbuttonmouseoverbgpaint(String unfilledbuttonmouseoverbgpaint)
    {
        m_unfilledbuttonmouseoverbgpaint = unfilledbuttonmouseoverbgpaint;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttoncolor1()
    {
        return m_filledbuttoncolor1;
    }

    public void setFilledbuttoncolor1(String filledbuttoncolor1)
    {
        m_filledbuttoncolor1 = filledbuttoncolor1;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttoncolor2()
    {
        return m_filledbuttoncolor2;
    }

    public void setFilledbuttoncolor2(String filledbuttoncolor2)
    {
        m_filledbuttoncolor2 = filledbuttoncolor2;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttonpressedcolor1()
    {
        return m_filledbuttonpressedcolor1;
    }

    public void setFilledbuttonpressedcolor1(String filledbuttonpressedcolor1)
    {
        m_filledbuttonpressedcolor1 = filledbuttonpressedcolor1;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttonpressedcolor2()
    {
        return m_filledbuttonpressedcolor2;
    }

    public void setFilledbuttonpressedcolor2(String filledbuttonpressedcolor2)
    {
        m_filledbuttonpressedcolor2 = filledbuttonpressedcolor2;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttonmouseovercolor1()
    {
        return m_filledbuttonmouseovercolor1;
    }

    public void setFilledbuttonmouseovercolor1(String filledbuttonmouseovercolor1)
    {
        m_filledbuttonmouseovercolor1 = filledbuttonmouseovercolor1;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttonmouseovercolor2()
    {
        return m_filledbuttonmouseovercolor2;
    }

    public void setFilledbuttonmouseovercolor2(String filledbuttonmouseovercolor2)
    {
        m_filledbuttonmouseovercolor2 = filledbuttonmouseovercolor2;
        m_changeButtonRendering = true;
    }

    public String getFilledbuttonradius()
    {
        return m_filledbuttonradius;
    }

    public void setFilledbuttonradius(String filledbuttonradius)
    {
        m_filledbuttonradius = filledbuttonradius;
        m_changeButtonRendering = true;
    }

    public void setRenderscrollbararrows(String renderscrollbararrows)
    {
        m_renderscrollbararrows = renderscrollbararrows;
        m_changeRenderscrollbararrows = true;
    }

    public String getRenderscrollbararrows()
    {
        return m_renderscrollbararrows;
    }

    public void setSendcookies(String sendcookies)
    {
        // Decoded right away with false as the fallback; getSendcookies then returns "true" or
        // "false".
        m_sendcookies = ValueManager.decodeBoolean(sendcookies, false);
        m_changeSendcookies = true;
    }

    public String getSendcookies()
    {
        return "" + m_sendcookies;
    }

    public void setJsessionidname(String jsessionidname)
    {
        m_jsessionidname = jsessionidname;
        m_changeJsessionidname = true;
    }

    public String getJsessionidname()
    {
        return m_jsessionidname;
    }

    public void setSelectionbgpaint(String selectionbgpaint)
    {
        m_selectionbgpaint = selectionbgpaint;
        m_changeSelectionbgpaint = true;
    }

    public String getSelectionbgpaint()
    {
        return m_selectionbgpaint;
    }

    public void setDragdrophighlightcolor(String dragdrophighlightcolor)
    {
        m_dragdrophighlightcolor = dragdrophighlightcolor;
        m_changeDragdrophighlightcolor = true;
    }

    public String getDragdrophighlightcolor()
    {
        return m_dragdrophighlightcolor;
    }

    public void setTitle(String title)
    {
        m_title = title;
        m_changeTitle = true;
    }

    public String getTitle()
    {
        return m_title;
    }

    @Override
    public void setTimezone(String timezone)
    {
        // Returning early on an equal value keeps the flag down, so repeating the current timezone
        // does not cause a timezone check or a reload.
        if (ValueManager.checkIfStringsAreEqual(timezone, m_timezone))
            return;
        m_timezone = timezone;
        m_changeTimezone = true;
    }

    @Override
    public String getTimezone()
    {
        return m_timezone;
    }

    public void setGridscrolldelay(String gridscrolldelay)
    {
        m_gridscrolldelay = gridscrolldelay;
        m_changeGridscrolldelay = true;
    }

    public String getGridscrolldelay()
    {
        return m_gridscrolldelay;
    }

    @Override
    public void setTabonenter(String tabonenter)
    {
        // Stored as raw text; when applied, only exactly "true" or "false" has an effect.
        m_tabonenter = tabonenter;
        m_changeTabonenter = true;
    }

    @Override
    public String getTabonenter()
    {
        return m_tabonenter;
    }

    public void setHotkeyrowexecute(String hotkeyrowexecute)
    {
        m_hotkeyrowexecute = hotkeyrowexecute;
        m_changeHotkeyrowexecute = true;
    }

    public String getHotkeyrowexecute()
    {
        return m_hotkeyrowexecute;
    }

    public void setAnimate(String animate)
    {
        m_animate = animate;
        m_changeAnimate = true;
    }

    public String getAnimate()
    {
        return m_animate;
    }

    public void setDisabledcolor(String disabledcolor)
    {
        m_disabledcolor = disabledcolor;
        m_changeDisabledcolor = true;
    }

    public String getDisabledcolor()
    {
        return m_disabledcolor;
    }

    @Override
    public void setLanguage(String language)
    {
        // Skipping equal values keeps ConfigScreen.disableLanguage and initLanguageCountry from
        // running when the same language is sent again.
        if (ValueManager.checkIfStringsAreEqual(language, m_language))
            return;
        m_language = language;
        m_changeLanguage = true;
    }

    @Override
    public String getLanguage()
    {
        return m_language;
    }

    @Override
    public void setCountry(String country)
    {
        if (ValueManager.checkIfStringsAreEqual(country, m_country))
            return;
        m_country = country;
        m_changeCountry = true;
    }

    @Override
    public String getCountry()
    {
        return m_country;
    }

    public void setLanguageofliterals(String languageofliterals)
    {
        m_languageofliterals = languageofliterals;
        // Unlike language and country, this setter raises its flag even for an unchanged value.
        m_changeLanguageofliterals = true;
    }

    public String getLanguageofliterals()
    {
        return m_languageofliterals;
    }

    public void setSelectioncolor1(String selectioncolor1)
    {
        m_selectioncolor1 = selectioncolor1;
        m_changeSelectioncolor1 = true;
    }

    public String getSelectioncolor1()
    {
        return m_selectioncolor1;
    }

    public void setSelectioncolor2(String selectioncolor2)
    {
        m_selectioncolor2 = selectioncolor2;
        m_changeSelectioncolor2 = true;
    }

    public String getSelectioncolor2()
    {
        return m_selectioncolor2;
    }

    public void setRollovercolor1(String rollovercolor1)
    {
        m_rollovercolor1 = rollovercolor1;
        m_changeRollovercolor1 = true;
    }

    public String getRollovercolor1()
    {
        return m_rollovercolor1;
    }

    public void setRollovercolor2(String rollovercolor2)
    {
        m_rollovercolor2 = rollovercolor2;
        m_changeRollovercolor2 = true;
    }

    public String getRollovercolor2()
    {
        return m_rollovercolor2;
    }

    public void setClearbuffertrigger(String clearbuffertrigger)
    {
        m_clearbuffertrigger = clearbuffertrigger;
        m_changeClearbuffertrigger = true;
    }

    public String getClearbuffertrigger()
    {
        return m_clearbuffertrigger;
    }

    public void setImagesortup(String imagesortup)
    {
        m_imagesortup = imagesortup;
        m_changeImagesortup = true;
    }

    public String getImagesortup()
    {
        return m_imagesortup;
    }

    public void setImagesortdown(String imagesortdown)
    {
        m_imagesortdown = imagesortdown;
        m_changeImagesortdown = true;
    }

    public String getImagesortdown()
    {
        return m_imagesortdown;
    }

    public void setSortimagecentered(String sortimagecentered)
    {
        m_sortimagecentered = ValueManager.decodeBoolean(sortimagecentered, true);
        m_changeSortimagecentered = true;
    }

    public String getSortimagecentered()
    {
        return "" + m_sortimagecentered;
    }

    public void setUserhintfont(String userhintfont)
    {
        m_userhintfont = userhintfont;
        m_changeUserhintfont = true;
    }

    public String getUserhintfont()
    {
        return m_userhintfont;
    }

    public void setTextselectionbackground(String textselectionbackground)
    {
        m_textselectionbackground = textselectionbackground;
        m_changeTextselectionbackground = true;
    }

    public String getTextselectionbackground()
    {
        return m_textselectionbackground;
    }

    public void setTextselectionforeground(String textselectionforeground)
    {
        m_textselectionforeground = textselectionforeground;
        m_changeTextselectionforeground = true;
    }

    public String getTextselectionforeground()
    {
        return m_textselectionforeground;
    }

    public void setFontfamily(String fontfamily)
    {
        // Equal values are ignored here and in setFontsize; the apply step also compares against
        // the values PageBrowser currently holds.
        if (ValueManager.checkIfStringsAreEqual(fontfamily, m_fontfamily))
            return;
        m_fontfamily = fontfamily;
        m_changeFontfamilyOrsize = true;
    }

    public String getFontfamily()
    {
        return m_fontfamily;
    }

    public void setFontsize(String fontsize)
    {
        if (ValueManager.checkIfStringsAreEqual(fontsize, m_fontsize))
            return;
        m_fontsize = fontsize;
        m_changeFontfamilyOrsize = true;
    }

    public String getFontsize()
    {
        return m_fontsize;
    }

    public void setScale(String scale)
    {
        // An equal scale is ignored. A new one raises the shared scale flag, which re-evaluates
        // both factors.
        if (ValueManager.checkIfStringsAreEqual(scale, m_scale))
            return;
        m_scale = scale;
        m_changeScale = true;
    }

    public String getScale()
    {
        return m_scale;
    }

    public void setScalefont(String scalefont)
    {
        if (ValueManager.checkIfStringsAreEqual(scalefont, m_scalefont))
            return;
        m_scalefont = scalefont;
        m_changeScale = true;
    }

    public String getScalefont()
    {
        return m_scalefont;
    }

    public void setOrientationrtl(String orientationrtl)
    {
        // An equal orientation is ignored; the apply step also compares against
        // ComponentOrientator's current orientation before changing it.
        if (ValueManager.checkIfStringsAreEqual(orientationrtl, m_orientationrtl))
            return;
        m_orientationrtl = orientationrtl;
        m_changeOrientationrtl = true;
    }

    public String getOrientationrtl()
    {
        return m_orientationrtl;
    }

    public void setTouchdialogsizefactor(String touchdialogsizefactor)
    {
        m_touchdialogsizefactor = touchdialogsizefactor;
        m_changeTouchdialogsizefactor = true;
    }

    public String getTouchdialogsizefactor()
    {
        return m_touchdialogsizefactor;
    }

    public void setClientimagebufferversion(String clientimagebufferversion)
    {
        m_clientimagebufferversion = clientimagebufferversion;
        m_changeClientimagebufferversion = true;
    }

    public String getClientimagebufferversion()
    {
        return m_clientimagebufferversion;
    }

    public void setErrorscreen(String errorscreen)
    {
        m_errorscreen = errorscreen;
        m_changeErrorscreen = true;
    }

    public String getErrorscreen()
    {
        return m_errorscreen;
    }

    public void setClienterrorscreen(String clienterrorscreen)
    {
        m_clienterrorscreen = clienterrorscreen;
        m_changeClienterrorscreen = true;
    }

    public String getClienterrorscreen()
    {
        return m_clienterrorscreen;
    }

    /**
     * No Swing component exists for this element, so creation does nothing and getComponent
     * returns null.
     */
    @Override
    public void createComponent()
    {
    }

    @Override
    public void updateComponentAfterCreation()
    {
        super.updateComponentAfterCreation();
        // Once the attributes are applied, the element registers the locale information that
        // notifyCallServer provides.
        notifyCallServer();
    }

    @Override
    public Component getComponent()
    {
        return null;
    }

    /**
     * With no component there is no layout size buffer to clear.
     */
    @Override
    public void invalidateLayoutSizeBuffer()
    {

    }

    @Override
    public void applyComponentData()
    {
        // The superclass applies its own data first, then the flags below are processed in order.
        super.applyComponentData();

        // Local to this call: set by any change that needs the client parameters reapplied, and
        // read once near the end.
        boolean reapplyRequired = false;

        // Each block follows the same rule: clear the flag first, then forward the value, so a
        // change is never forwarded twice.
        if (m_changeNumberofreconnects)
        {
            m_changeNumberofreconnects = false;
            DataTransfer.initializeNumberOfReconnects(m_numberofreconnects);
        }

        if (m_changeConnectionproblempopup)
        {
            m_changeConnectionproblempopup = false;
            DataTransfer.initializeReconnectPopup(m_connectionproblempopup);
        }

        if (m_changeConnectionproblemmessage)
        {
            m_changeConnectionproblemmessage = false;
            DataTransfer.initializeReconnectMessage(m_connectionproblemmessage);

        }

        // A new tooltip font is forwarded and also requests a reload, so existing components pick
        // it up.
        if (m_changeTooltipfont)
        {
            m_changeTooltipfont = false;
            LocalClientConfiguration.initTooltipFont(m_tooltipfont);
            reapplyRequired = true;
        }

        if (m_changeHighlighttextbgpaint)
        {
            m_changeHighlighttextbgpaint = false;
            PageBrowser.initClientParamHighlighttextbgpaint(m_highlighttextbgpaint);

        }

        if (m_changeHighlighttextcolor)
        {
            m_changeHighlighttextcolor = false;
            PageBrowser.initClientParamHighlighttextcolor(m_highlighttextcolor);

        }

        if (m_changePopupmenucopyclipboard)
        {
            m_changePopupmenucopyclipboard = false;
            LocalClientConfiguration.initPopupMenuCopyClipboard(m_popupmenucopyclipboard);
        }

        if (m_changePopupmenucopyclipboardhotkey)
        {
            m_changePopupmenucopyclipboardhotkey = false;
            LocalClientConfiguration.initPopupMenuCopyClipboardHotkey(m_popupmenucopyclipboardhotkey);
        }

        if (m_changeConfigcountries)
        {
            m_changeConfigcountries = false;
            LocalClientConfiguration.initConfigCountries(m_configcountries);
        }

        if (m_changeConfiglanguages)
        {
            m_changeConfiglanguages = false;
            LocalClientConfiguration.initConfigLanguages(m_configlanguages);
        }

        if (m_changeScrollbarbasesize)
        {
            m_changeScrollbarbasesize = false;
            // Decoded with 0 as the fallback before being passed to Scale.
            Scale.initScrollbarBaseSize(ValueManager.decodeInt(m_scrollbarbasesize, 0));
        }

        // Each non-null button value overwrites its static in CaptainCasaButtonUI,
        // RoundedButtonBorder or PageBrowser. A null leaves the previous static in place, and an
        // unparsable radius becomes 13.
        if (m_changeButtonRendering)
        {
            m_changeButtonRendering = false;
            String text;
            text = m_filledbuttoncolor1;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON = ValueManager.decodeColor(text);
            text = m_filledbuttoncolor2;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON2 = ValueManager.decodeColor(text);
            text = m_filledbuttonpressedcolor1;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON_PRESSED = ValueManager.decodeColor(text);
            text = m_filledbuttonpressedcolor2;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON2_PRESSED = ValueManager.decodeColor(text);
            text = m_filledbuttonmouseovercolor1;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON_ROLLOVER = ValueManager.decodeColor(text);
            text = m_filledbuttonmouseovercolor2;
            if (text != null)
                CaptainCasaButtonUI.COLOR_BUTTON2_ROLLOVER = ValueManager.decodeColor(text);
            text = m_filledbuttonradius;
            if (text != null)
                RoundedButtonBorder.RADIUS = ValueManager.decodeInt(text, 13);
            text = m_unfilledbuttonpressedbgpaint;
            if (text != null)
                PageBrowser.s_unfilledbuttonpressedbgpaint = text;
            text = m_unfilledbuttonmouseoverbgpaint;
            if (text != null)
                PageBrowser.s_unfilledbuttonmouseoverbgpaint = text;
        }

        if (m_changeGridcellpadding)
        {
            m_changeGridcellpadding = false;
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of gridcellpadding settings: " + m_gridcellpadding);
            NoBorderGridEmptyBorder.initEmptyBorder(m_gridcellpadding);
        }

        if (m_changeRenderscrollbararrows)
        {
            m_changeRenderscrollbararrows = false;
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of renderscrollbararrows settings: " + m_renderscrollbararrows);
            PageBrowser.initClientParamRenderScrollbarArrows(m_renderscrollbararrows);
        }

        if (m_changeSendcookies)
        {
            m_changeSendcookies = false;
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of sendcookies settings: " + m_sendcookies);
            DataTransfer.initializeSendCookies(m_sendcookies);
        }

        // A null or empty name is replaced by "jsessionid" and written back into the field, so
        // getJsessionidname returns that default afterwards.
        if (m_changeJsessionidname)
        {
            m_changeJsessionidname = false;
            if (m_jsessionidname == null || m_jsessionidname.length() == 0)
                m_jsessionidname = "jsessionid";
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of jsessionidname settings: " + m_jsessionidname);
            LocalClientConfiguration.s_jsessionidname = m_jsessionidname;
        }

        if (m_changeAnimate)
        {
            m_changeAnimate = false;
            // Decoded with true as the fallback, so an undecodable value keeps animation on.
            LocalClientConfiguration.initAnimate(ValueManager.decodeBoolean(m_animate, true));
        }
        // Changing the country or the language disables the matching choice on ConfigScreen, but
        // both flags are cleared only in the combined block below.
        if (m_changeCountry)
        {
            ConfigScreen.disableCountry();
        }
        if (m_changeLanguage)
        {
            ConfigScreen.disableLanguage();
        }
        // Language and country always go to LocalClientConfiguration together, even when only one
        // of them changed, for example a new country with the earlier language.
        if (m_changeCountry || m_changeLanguage)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of country/language settings: " + m_country + "/"
                    + m_language);

            m_changeCountry = false;
            m_changeLanguage = false;
            LocalClientConfiguration.initLanguageCountry(m_language, m_country);
        }
        if (m_changeLanguageofliterals)
        {
            m_changeLanguageofliterals = false;
            LocalClientConfiguration.initLanguageOfLiterals(m_languageofliterals);
        }
        // Colors, paint and image values are passed to BackgroundPainter as raw text; decoding
        // happens there.
        if (m_changeSelectioncolor1)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of selection color 1");
            m_changeSelectioncolor1 = false;
            BackgroundPainter.setCOLOR_SELECT1(m_selectioncolor1);
        }
        if (m_changeSelectioncolor2)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of selection color 2");
            m_changeSelectioncolor2 = false;
            BackgroundPainter.setCOLOR_SELECT2(m_selectioncolor2);
        }
        if (m_changeSelectionbgpaint)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of selection bgpaint");
            m_changeSelectionbgpaint = false;
            BackgroundPainter.setSELECTION_BGPAINT(m_selectionbgpaint);
        }
        if (m_changeRollovercolor1)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of rollover color 1");
            m_changeRollovercolor1 = false;
            BackgroundPainter.setCOLOR_ROLLOVER1(m_rollovercolor1);
        }
        if (m_changeRollovercolor2)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of rollover color 2");
            m_changeRollovercolor2 = false;
            BackgroundPainter.setCOLOR_ROLLOVER2(m_rollovercolor2);
        }
        if (m_changeImagesortup)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of imagesortup");
            m_changeImagesortup = false;
            BackgroundPainter.setIMAGE_SORT_UP(m_imagesortup);
        }
        if (m_changeImagesortdown)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of imagesortdown");
            m_changeImagesortdown = false;
            BackgroundPainter.setIMAGE_SORT_DOWN(m_imagesortdown);
        }

        if (m_changeSortimagecentered)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of sortimagecentered");
            m_changeSortimagecentered = false;
            LocalClientConfiguration.initSortImageCentered(m_sortimagecentered);
        }

        if (m_changeDisabledcolor)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of disabledcolor");
            m_changeDisabledcolor = false;
            BackgroundPainter.setCOLOR_DISABLED(m_disabledcolor);
        }
        if (m_changeClearbuffertrigger)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of clearbuffertrigger");
            m_changeClearbuffertrigger = false;
            // Clearing runs only for a non-null trigger. Changing it to null just clears the flag
            // and leaves both buffers as they are.
            if (m_clearbuffertrigger != null)
            {
                getPage().clearImageBuffer();
                DataTransfer.clearXMLBuffer();
            }
        }

        if (m_changeScale)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of scale: " + m_scale + "/" + m_scalefont);
            m_changeScale = false;
            // Undecodable or missing scale text decodes to 1.0.
            float newScale = ValueManager.decodeFloat(m_scale, 1.0f);
            // Without a font scale, the size scale is used for fonts too. For example, scale "1.5"
            // alone sets both factors to 1.5, and the copy is kept in m_scalefont.
            if (m_scalefont == null)
                m_scalefont = m_scale;
            float newscalefont = ValueManager.decodeFloat(m_scalefont, 1.0f);

            // True when the new factor lies outside the open band of 0.005 on each side of the
            // current one. With a current factor of 1.0, "1.004" is inside the band and changes
            // nothing, while "1.01" fails 1.005 > 1.01 and so sets the factor and requests a
            // reload.
            if (!(Scale.getFontFactor() - 0.005f < newscalefont) || !(Scale.getFontFactor() + 0.005f > newscalefont))
            {
                Scale.setFontFactor(newscalefont);
                reapplyRequired = true;
            }

            // Same 0.005 tolerance as the font factor, applied to the size factor.
            if (!(Scale.getSizeFactor() - 0.005f < newScale) || !(Scale.getSizeFactor() + 0.005f > newScale))
            {
                Scale.setSizeFactor(newScale);
                reapplyRequired = true;
            }
        }
        if (m_changeOrientationrtl)
        {
            m_changeOrientationrtl = false;
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of orientationrtl: " + m_orientationrtl);
            // The orientation is changed, and a reload requested, only when the text differs from
            // ComponentOrientator's current orientation string.
            if (!ValueManager.checkIfStringsAreEqual(m_orientationrtl, ComponentOrientator.getOrientationAsString()))
            {
                ComponentOrientator.setOrientation(m_orientationrtl);
                reapplyRequired = true;
            }
        }

        if (m_changeUserhintfont)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of userhintfont: " + m_userhintfont);
            m_changeUserhintfont = false;
            // A null hint font leaves PageBrowser's previous value in place.
            if (m_userhintfont != null)
                PageBrowser.s_userhintfont = m_userhintfont;
        }

        if (m_changeHotkeyrowexecute)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of hotkeyrowexecute: " + m_hotkeyrowexecute);
            m_changeHotkeyrowexecute = false;
            // Forwarded to a static initializer on FIXGRIDElement, so it affects grids generally
            // rather than one instance.
            FIXGRIDElement.initializeHotkeyrowexecute(m_hotkeyrowexecute);
        }

        if (m_changeTabonenter)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of tabtoenter: " + m_tabonenter);
            m_changeTabonenter = false;
            // Only exactly "true" or "false" changes the setting; any other text, null included,
            // leaves it as it was.
            if ("true".equals(m_tabonenter))
                PageElement.initializeTabonenter(true);
            else if ("false".equals(m_tabonenter))
                PageElement.initializeTabonenter(false);
        }

        if (m_changeGridscrolldelay)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of gridscrolldelay: " + m_gridscrolldelay);
            m_changeGridscrolldelay = false;
            LocalClientConfiguration.initClientParamGridscrolldelay(m_gridscrolldelay);
        }

        if (m_changeTimezone)
        {
            m_changeTimezone = false;
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of timezone: " + m_timezone);

            // Compared with the JVM default timezone ID. A matching value needs no change or
            // reload, while a null timezone never matches and is therefore forwarded.
            if (!TimeZone.getDefault().getID().equals(m_timezone))
            {
                LocalClientConfiguration.initClientParamTimezone(m_timezone);
                reapplyRequired = true;
            }
        }

        if (m_changeTitle)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of title: " + m_title);
            m_changeTitle = false;
            if (m_title != null)
            {
                // The title is set only when the owning frame is a JFrame; for any other owner it
                // is dropped, and the flag is already cleared.
                Object owningFrame = getPage().getOwningFrame();
                if (owningFrame instanceof JFrame)
                {
                    JFrame frame = (JFrame) owningFrame;
                    frame.setTitle(m_title);
                }
            }
        }

        if (m_changeTextselectionbackground)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of textselectionbackground: " + m_textselectionbackground);
            m_changeTextselectionbackground = false;
            PageBrowser.initClientParamTextSelectionBackground(m_textselectionbackground);
        }

        if (m_changeTextselectionforeground)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of textselectionforeground: " + m_textselectionforeground);
            m_changeTextselectionforeground = false;
            PageBrowser.initClientParamTextSelectionForeground(m_textselectionforeground);
        }

        if (m_changeFontfamilyOrsize)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of fontfamily: " + m_fontfamily);
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of fontsize: " + m_fontsize);
            m_changeFontfamilyOrsize = false;
            // Compared with the values PageBrowser holds, so a reload is requested only when the
            // family or the size really differs.
            if (!ValueManager.checkIfStringsAreEqual(m_fontfamily, PageBrowser.s_fontfamily) || !ValueManager.checkIfStringsAreEqual(m_fontsize, PageBrowser.s_fontsize))
            {
                PageBrowser.initClientParamFontfamily(m_fontfamily, m_fontsize);
                reapplyRequired = true;
            }
        }

        if (m_changeDragdrophighlightcolor)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of dragdrophighlightcolor: " + m_dragdrophighlightcolor);
            m_changeDragdrophighlightcolor = false;
            PageBrowser.initClientParamDragDropHighlichtColor(m_dragdrophighlightcolor);
        }

        if (m_changeTouchdialogsizefactor)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of touchdialogsizefactor: " + m_touchdialogsizefactor);
            m_changeTouchdialogsizefactor = false;
            TouchFieldGeneric.initializeTouchDialogSizeFactor(m_touchdialogsizefactor);
        }

        if (m_changeClientimagebufferversion)
        {
            CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: change of clientimagebufferversion: " + m_clientimagebufferversion);
            m_changeClientimagebufferversion = false;
            // The buffer version text is passed to ImageLoader for clearing its persistent image
            // buffer.
            ImageLoader.clearPersistentImageBuffer(m_clientimagebufferversion);
        }

        if (m_changeErrorscreen)
        {
            m_changeErrorscreen = false;
            // The server error screen goes through setErrorscreen, while the client error screen
            // below goes through initClientErrorScreen.
            LocalClientConfiguration.setErrorscreen(m_errorscreen);
        }

        if (m_changeClienterrorscreen)
        {
            m_changeClienterrorscreen = false;
            LocalClientConfiguration.initClientErrorScreen(m_clienterrorscreen);
        }

        if (reapplyRequired)
        {
            // With avoidclientreload true, changes already forwarded stay in effect, but no reload
            // is started.
            if (!m_avoidclientreload)
            {
                CLog.L.log(CLog.LL_INF, "CLIENTCONFIG: Reload of client is required.");
                reapplyRequired = false;
                // The reload is queued through invokeMuchLater instead of running here, so it
                // happens after the current apply pass has finished.
                CCSwingUtil.invokeMuchLater(new Runnable() {
                    public void run()
                    {
                        // Reapplies the client parameters and reloads via the page browser,
                        // passing true as its flag.
                        getPage().getPageBrowser().reapplyClientParametersAndReloadHeaderURL(true);
                    }
                });
            }
        }
        
        // Window placement happens only on the first apply and only if a start attribute was set;
        // later start values never move or resize the window.
        if (m_firstApply && m_changeWindowsize)
        {
            m_changeWindowsize = false;
            CCSwingUtil.invokeMuchLater(new Runnable() {
                public void run()
                {
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    // Position falls back to 0 for any coordinate that is missing or undecodable.
                    int startx = ValueManager.decodeInt(m_startx, 0);
                    int starty = ValueManager.decodeInt(m_starty, 0);
                    // The initial value is always overwritten. "max" takes the screen width, "800"
                    // gives 800, and anything undecodable gives 1024.
                    int startwidth = 1024;
                    if (m_startwidth != null && m_startwidth.equals("max"))
                        startwidth = screenSize.width;
                    else
                        startwidth = ValueManager.decodeInt(m_startwidth, 1024);
                    // This initial 1024 is also always overwritten: "max" takes the screen height,
                    // and undecodable text falls back to 768, not 1024.
                    int startheight = 1024;
                    if (m_startheight != null && m_startheight.equals("max"))
                        startheight = screenSize.height;
                    else
                        startheight = ValueManager.decodeInt(m_startheight, 768);
                    // Bounds are set on the owning dialog first, so a later maximize starts from
                    // these bounds.
                    getPage().getOwningDialog().setBounds(startx, starty, startwidth, startheight);
                    // Only exactly "true" maximizes. Any Throwable raised here, including a failed
                    // cast when the owner is not a JFrame, is swallowed and the bounds just set
                    // remain.
                    if ("true".equals(m_startmaximized))
                    {
                        try
                        {
                            JFrame frame = (JFrame) getPage().getOwningFrame();
                            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                        }
                        catch (Throwable t)
                        {
                            // ignore
                        }
                            
                    }
                    
                }
            });
        }

        // Cleared after every pass, so only the first apply can position the window.
        m_firstApply = false;
    }

    @Override
    public boolean notifyCallServer()
    {
        // Runs the superclass handling first and always returns true, whatever was registered.
        super.notifyCallServer();
        Locale locale = Locale.getDefault();
        // The JVM default locale's language is reported back under this element's id only when it
        // differs from the stored language. The same rule applies to the country below.
        if (!locale.getLanguage().equals(m_language))
            registerDirtyInformation(getId() + ".language", locale.getLanguage());
        // An empty default country never equals a stored country name, so in that case the empty
        // value is registered.
        if (!locale.getCountry().equals(m_country))
            registerDirtyInformation(getId() + ".country", locale.getCountry());
        return true;
    }

}
