/*
 * Stand-in for pintexx.framework.ccf.CCFLibrary (commercial word processor component). Only the
 * members CCFEDITElement calls, plus the constructor and component the missing CCCCFEditor needs to
 * embed it: the word processor is this panel, a Swing JEditorPane. Document type 3 is RTF (Swing's
 * RTFEditorKit), any other type is plain UTF-8 text.
 */
package pintexx.framework.ccf;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class CCFLibrary extends JPanel
{
    /** Document type RTF, as used by CCFEDITElement. */
    private static final int TYPE_RTF = 3;

    /** Told about every saved document together with its bytes. */
    public interface CCFSaveInterface
    {
        void CCFSaveData(String fileName, int type, byte[] data);
    }

    JEditorPane m_editorPane;

    List<CCFSaveInterface> m_saveListeners = new ArrayList<CCFSaveInterface>();

    public CCFLibrary()
    {
        super(new BorderLayout());
        m_editorPane = new JEditorPane();
        m_editorPane.setEditorKit(new RTFEditorKit());
        add(new JScrollPane(m_editorPane), BorderLayout.CENTER);
    }

    public void addSaveListener(CCFSaveInterface listener)
    {
        m_saveListeners.add(listener);
    }

    /** Loads the document from the bytes in the given type. */
    public void documentOpen(byte[] data, int type) throws Exception
    {
        if (type == TYPE_RTF)
        {
            RTFEditorKit kit = new RTFEditorKit();
            m_editorPane.setEditorKit(kit);
            Document doc = kit.createDefaultDocument();
            kit.read(new ByteArrayInputStream(data), doc, 0);
            m_editorPane.setDocument(doc);
        }
        else
        {
            m_editorPane.setContentType("text/plain");
            m_editorPane.setText(new String(data, "UTF-8"));
        }
        m_editorPane.setCaretPosition(0);
    }

    /**
     * Writes the document in the given type to the file and hands the bytes to the save
     * listeners; they get the bytes even when the file cannot be written.
     */
    public void documentSave(String fileName, int type)
    {
        byte[] data;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Document doc = m_editorPane.getDocument();
            if (type == TYPE_RTF)
                new RTFEditorKit().write(bos, doc, 0, doc.getLength());
            else
                bos.write(doc.getText(0, doc.getLength()).getBytes("UTF-8"));
            data = bos.toByteArray();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Document could not be saved: " + fileName, e);
        }
        try
        {
            OutputStream os = new FileOutputStream(fileName);
            os.write(data);
            os.close();
        }
        catch (Exception e)
        {
            System.err.println("CCFLibrary: file not written: " + fileName + ": " + e);
        }
        for (CCFSaveInterface listener : new ArrayList<CCFSaveInterface>(m_saveListeners))
            listener.CCFSaveData(fileName, type, data);
    }

    /** Ends the editor's work: listeners are dropped and the editor is closed for input. */
    public void disconnect()
    {
        m_saveListeners.clear();
        m_editorPane.setEditable(false);
    }
}
