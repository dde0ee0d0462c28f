/*
 * Creates an instance of a named class by reflection and hands it the message attribute each time
 * the trigger is set. applyComponentData copies the class name and message into a ClassCaller and
 * queues it through CCSwingUtil.invokeLater.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * This web page element can be used to call methods in class provided by
 * UI pages. 
 * 
 */
public class CLIENTMETHODCALLERElement extends PageElement {

    public void createComponent() {

    }

    @Override
    public Component getComponent() {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer() {

    }

    String m_message;

    public void setMessage(String value) {
        m_message = value;
    }

    public String getMessage() {
        return m_message;
    }

    String m_classname;

    public void setClassname(String value) {
        m_classname = value;
    }

    public String getClassname() {
        return m_classname;
    }
    
    String m_trigger;

    public void setTrigger(String value) {
        m_trigger = value;
        // Every call counts as a change, even with the same value, so the same trigger fires
        // again.
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }
    
    boolean m_changeTrigger = false;

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            m_changeTrigger = false;
            if (m_trigger != null) {
                CCSwingUtil.invokeLater(new ClassCaller(m_classname, m_message));
            }
        }
    }

    /**
     * Static and holding its own copies of the values, so attribute changes after queuing do not
     * affect a call already queued.
     */
    static class ClassCaller implements Runnable {
        String i_classname;

        String i_message;

        public ClassCaller(String classname, String message) {
            this.i_classname = classname;
            this.i_message = message;
        }

        public void run() {
            try {
                CLog.L.log(CLog.LL_INF, "Calling method in class " + i_classname);
                // The class needs a no-argument constructor that newInstance can call and must
                // implement ICLIENTMETHODCALLERTarget. A new instance is made for every call, so
                // no state carries over between messages. Any failure, including a null class
                // name, a missing class, a failed cast or an exception from
                // processMessageFromServer, is logged and not rethrown.
                Class c = Class.forName(i_classname);
                Object o = c.newInstance();
                ICLIENTMETHODCALLERTarget mct = (ICLIENTMETHODCALLERTarget) o;
                mct.processMessageFromServer(i_message);
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem when calling method " + i_classname, t);
            }
        }
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
    }
}
