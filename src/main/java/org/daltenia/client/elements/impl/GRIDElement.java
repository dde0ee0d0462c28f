/*
 * Displays grid rows as a Swing JTable whose cells hold the live components of child elements
 * rather than values. addChild sorts GRIDROWElement and GRIDCOLElement children into two lists,
 * and the table model takes its row and column counts from these lists. The shared renderer and
 * editor return, for cell (r, c), the component of column child c of row r. A mouse press opens
 * the editor at the clicked cell, so the child component itself receives the interaction.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;

public class GRIDElement extends PageElementColumn
{
    JScrollPane         m_scrollPane;
    JTable              m_table;
    MyTableModel        m_tableModel;

    public class MyMouseListener extends DefaultMouseListener
    {
        public void mousePressed(MouseEvent e)
        {
            // Clicks outside any row or column yield -1, for which JTable.editCellAt does nothing
            // and returns false.
            m_table.editCellAt(m_table.rowAtPoint(e.getPoint()), m_table.columnAtPoint(e.getPoint()));
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }
    }

    public class MyTableCellRenderer implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Precondition: every row must have at least as many children as there are grid
            // columns, otherwise get(column) throws; the value argument is ignored.
            GRIDROWElement gr = (GRIDROWElement) m_gridRows.get(row);
            PageElementColumn gc = (PageElementColumn) gr.getChildren().get(column);
            Component result = gc.getComponent();
            return result;
        }
    }

    public class MyTableCellEditor implements TableCellEditor
    {

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            GRIDROWElement gr = (GRIDROWElement) m_gridRows.get(row);
            PageElementColumn gc = (PageElementColumn) gr.getChildren().get(column);
            Component result = gc.getComponent();
            return result;
        }

        public void addCellEditorListener(CellEditorListener l)
        {

        }

        public void cancelCellEditing()
        {

        }

        /**
         * Editing never produces a value, and the model does not override setValueAt, so nothing
         * is written back through the table; the child component keeps its own state.
         */
        public Object getCellEditorValue()
        {
            return null;
        }

        public boolean isCellEditable(EventObject anEvent)
        {
            return true;
        }

        public void removeCellEditorListener(CellEditorListener l)
        {

        }

        public boolean shouldSelectCell(EventObject anEvent)
        {
            return true;
        }

        public boolean stopCellEditing()
        {
            return true;
        }

    }

    public class MyJTable extends JTable
    {
        /**
         * Both lookups are overridden per cell, so every cell uses the shared editor and renderer
         * regardless of its column class.
         */
        public TableCellEditor getCellEditor(int row, int column)
        {
            return m_tableCellEditor;
        }

        public TableCellRenderer getCellRenderer(int row, int column)
        {
            return m_tableCellRenderer;
        }
    }

    public class MyTableModel extends AbstractTableModel
    {

        public int getColumnCount()
        {
            return m_gridCols.size();
        }

        public int getRowCount()
        {
            return m_gridRows.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // This value is never displayed, because the renderer ignores it and shows the child
            // component instead.
            return "Harry";
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return true;
        }

    }

    List                    m_gridRows = new ArrayList();
    List                    m_gridCols = new ArrayList();

    MyTableCellRenderer     m_tableCellRenderer = new MyTableCellRenderer();
    MyTableCellEditor       m_tableCellEditor = new MyTableCellEditor();

    public GRIDElement()
    {

    }

    public Component getComponent()
    {
        return m_scrollPane;
    }

    public void createComponent()
    {
        m_table = new MyJTable();
        m_table.addMouseListener(new MyMouseListener());
        m_scrollPane = new JScrollPane(m_table);
        m_scrollPane.setOpaque(true);
    }

    public void applyComponentData()
    {
        // A fresh model makes the table re-read the row and column counts from the lists filled by
        // addChild.
        m_tableModel = new MyTableModel();
        m_table.setModel(m_tableModel);
        super.applyComponentData();
    }

    public JTable getTable()
    {
        return m_table;
    }

    public void addChild(PageElement child)
    {
        super.addChild(child);
        // Other child types are only passed to the superclass and count neither as rows nor as
        // columns.
        if (child instanceof GRIDROWElement)
        {
            m_gridRows.add(child);
        }
        else if (child instanceof GRIDCOLElement)
        {
            m_gridCols.add(child);
        }
    }

}
