package org.daltenia.client.controls.impl;

/**
 * Component whose background is drawn from paint strings: pre-bgpaint, bgpaint and post-bgpaint
 * are painted in this order.
 */
public interface IBgpaint
{
    public void setBgpaint(String value);

    public String getBgpaint();

    public void setPreBgpaint(String value);

    public String getPreBgpaint();

    public void setPostBgpaint(String value);

    public String getPostBgpaint();

    /**
     * True if the component is drawn with the default shading.
     */
    public boolean checkIfDefaultShading();

    public void setDrawFocusBorder(boolean value);

    public boolean checkIfToDrawFocusBorder();
}
