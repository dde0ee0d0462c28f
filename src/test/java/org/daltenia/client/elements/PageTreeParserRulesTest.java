package org.daltenia.client.elements;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

import org.daltenia.client.elements.impl.T3PROBEElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.page.PageReplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of PageParserInit and PageParserUpdate that the elements rely on, watched through test
 * elements (tag t3probe) that log their calls. The server answers come from the client's replay
 * mode: the first builds the page, the second answers the click on "go".
 */
public class PageTreeParserRulesTest
{
    @TempDir
    File m_dir;

    static final String FORM = "<form id=\"ccform\" action=\"/demo/faces/t3_rules.jsp;jsessionid=R1\"><page id=\"p\"><row id=\"r\">"
            + "<button id=\"go\" text=\"Go\" width=\"60\"/>";

    static final String END = "</row></page></form>";

    /** Replay state is static, read once per program start; each test here is a new start. */
    @BeforeEach
    @AfterEach
    void reset()
    {
        T3PROBEElement.s_log.clear();
        PageReplay.initialize();
    }

    Page open(String first, String second) throws Exception
    {
        File log = new File(m_dir, "replay.log");
        // the second answer names another session in the form's action
        String form2 = FORM.replace("jsessionid=R1", "jsessionid=R2");
        Files.write(log.toPath(), (FORM + first + END + "\n" + form2 + second + END + "\n").getBytes(StandardCharsets.UTF_8));
        Page page = openPageAt("replay://local", "/demo/faces/t3_rules.jsp?replayfile=" + log.getAbsolutePath());
        AbstractButton go = onEdt(() -> find(element(page, "go").getComponent(), AbstractButton.class));
        waitFor(() -> go.isShowing());
        return page;
    }

    /** The server's second answer: the user clicks "go" and the page processes the answer. */
    void update(Page page) throws Exception
    {
        int size = T3PROBEElement.s_log.size();
        AbstractButton go = onEdt(() -> find(element(page, "go").getComponent(), AbstractButton.class));
        onEdt(() ->
        {
            click(go);
            return null;
        });
        waitFor(() -> T3PROBEElement.s_log.size() > size && !page.isJustProcessingXML());
    }

    static List<String> log(String... ids)
    {
        List<String> result = new ArrayList<String>();
        synchronized (T3PROBEElement.s_log)
        {
            for (String entry : T3PROBEElement.s_log)
                for (String id : ids)
                    if (entry.startsWith(id + ":"))
                        result.add(entry);
        }
        return result;
    }

    @Test
    public void buildingRunsTheLifeCycleInOrder() throws Exception
    {
        open("<t3probe id=\"A\" v1=\"a1\" v2=\"a2\"><t3probe id=\"A1\" v1=\"x\"/></t3probe>", "");
        List<String> log = log("A", "A1");
        // id, parent and page are known before createComponent
        int create = log.indexOf("A:create parent=r page=true");
        assertTrue(create > log.indexOf("A:setId") && create > log.indexOf("A:setParent"), log.toString());
        // setters after createComponent, then the children completely, then apply, register, after creation
        assertEquals(Arrays.asList("A:create parent=r page=true", "A:v1=a1", "A:v2=a2"), log.subList(create, create + 3), log.toString());
        int child = log.indexOf("A1:create parent=A page=true");
        assertTrue(child > create + 2, log.toString());
        assertEquals(Arrays.asList("A1:v1=x", "A1:apply", "A1:register", "A1:afterCreation", "A:apply", "A:register", "A:afterCreation"),
                log.subList(child + 1, log.size()), log.toString());
    }

    @Test
    public void updateTakesPostUrlMatchesByIdResetsVanishedAttributesAndReplacesChangedOnes() throws Exception
    {
        Page page = open("<t3probe id=\"A\" v1=\"a1\" v2=\"a2\"><t3probe id=\"A1\" v1=\"x\"/><t3probe v1=\"p\"/><t3probe v1=\"q\"/></t3probe>"
                + "<t3probe id=\"B\"><t3probe id=\"B1\"/></t3probe><label id=\"L\" text=\"l\" width=\"20\"/>",
                "<t3probe id=\"A\" v1=\"a2\"><t3probe id=\"N\" v1=\"n\"/><t3probe id=\"A1\" v1=\"x\"/><t3probe v1=\"p2\"/><t3probe v1=\"q2\"/></t3probe>"
                        + "<t3probe id=\"L\"/>");
        PageElement a = element(page, "A");
        PageElement a1 = element(page, "A1");
        PageElement b = element(page, "B");
        PageElement label = element(page, "L");
        List<PageElement> before = new ArrayList<PageElement>(a.getChildren());
        assertEquals("R1", page.getJSessionId());
        update(page);
        // the form's action is the new post URL
        assertEquals("R2", page.getJSessionId());
        List<String> log = log("A", "A1", "N", "B", "B1", "L", "null");
        // matched by id: same objects, only the setters run; v2 vanished and is reset with null
        assertSame(a, element(page, "A"));
        assertSame(a1, element(page, "A1"));
        List<String> updateA = log("A");
        updateA = updateA.subList(updateA.indexOf("A:afterCreation") + 1, updateA.size());
        assertTrue(updateA.containsAll(Arrays.asList("A:v1=a2", "A:v2=null", "A:afterChildUpdate", "A:move N to 0")), updateA.toString());
        assertFalse(updateA.stream().anyMatch(s -> s.startsWith("A:create") || s.startsWith("A:register")), updateA.toString());
        // the parent applies its data after its children
        assertTrue(log.lastIndexOf("A:apply") > log.lastIndexOf("A1:apply") && log.lastIndexOf("A:apply") > log.lastIndexOf("N:afterCreation"), log.toString());
        assertFalse(log.contains("A1:afterChildUpdate"), log.toString());
        // new element in place, elements without id matched in their order
        List<PageElement> after = a.getChildren();
        assertEquals(Arrays.asList(element(page, "N"), a1, before.get(1), before.get(2)), after);
        assertTrue(log.containsAll(Arrays.asList("null:v1=p2", "null:v1=q2")), log.toString());
        // dropped: children are destroyed before their parent
        assertTrue(b.isDestroyed());
        assertTrue(log.indexOf("B1:destroy") >= 0 && log.indexOf("B1:destroy") < log.indexOf("B:destroy"), log.toString());
        assertNull(element(page, "B"));
        // same id, other tag: the old element goes, a new one of the new class comes
        assertTrue(label.isDestroyed());
        assertTrue(element(page, "L") instanceof T3PROBEElement);
        assertTrue(log.contains("L:register"), log.toString());
    }

    @Test
    public void faultyElementsAreLeftOutAndTheRestIsBuilt() throws Exception
    {
        Page page = open("<t3probe id=\"boom\"/><nosuchtag id=\"x\"/><t3probe id=\"ok\" v1=\"1\" nosetter=\"z\"/>",
                "<t3probe id=\"boom\"/><nosuchtag id=\"x\"/><t3probe id=\"ok\" v1=\"2\" nosetter=\"z\"/>");
        PageElement ok = element(page, "ok");
        assertTrue(log("ok").containsAll(Arrays.asList("ok:v1=1", "ok:afterCreation")), log("ok").toString());
        assertNull(element(page, "x"));
        assertNull(element(page, "boom"));
        update(page);
        waitFor(() -> log("ok").contains("ok:v1=2"));
        assertSame(ok, element(page, "ok"));
        assertNull(element(page, "boom"));
    }
}
