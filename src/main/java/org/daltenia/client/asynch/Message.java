package org.daltenia.client.asynch;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * A bus message parsed from its text form "command(param1,param2,...)", as written by
 * ValueManager.encodeMethod. "command()" has no parameters.
 */
public class Message
{
    String m_command;

    String[] m_parameters;

    /**
     * @throws IllegalArgumentException if the text is not of the form "command(...)"
     */
    public Message(String i_message)
    {
        if (i_message == null)
        {
            throw new IllegalArgumentException("Message is null");
        }
        String message = i_message.trim();
        int open = message.indexOf('(');
        if (open <= 0 || !message.endsWith(")"))
        {
            throw new IllegalArgumentException("Message is not of the form command(...): " + i_message);
        }
        m_command = ValueManager.decodeMethodName(message);
        m_parameters = ValueManager.decodeMethodParams(message);
    }

    public String getCommand()
    {
        return m_command;
    }

    public String[] getParameters()
    {
        return m_parameters;
    }
}
