package org.daltenia.client.elements;

/**
 * Page element that can align its content; the value is the decoded "align" attribute.
 */
public interface IPageElementAlignable
{
    public void applyAllign(int align);
}
