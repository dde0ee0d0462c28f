package org.daltenia.client.controls.layout;

/**
 * Component that tells how it is placed vertically inside a row that is higher than the
 * component: 1 = top, 3 = bottom, any other value = centered.
 */
public interface IAlignableInsideRow
{
    public int getRowAlignmentY();

    public void setRowAlignmentY(int value);
}
