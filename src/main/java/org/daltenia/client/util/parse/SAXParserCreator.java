package org.daltenia.client.util.parse;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;

/**
 * Creator for SAX parser. Uses the preferred SAX parser factory of the
 * client context and falls back to the system's default.
 */
public class SAXParserCreator
{
    /**
     * Tries the client context's preferred SAXParserFactory class first, then the JDK default. The
     * caller gets either a parser or an Error, never null.
     */
    public static SAXParser createSAXParser()
    {
        try
        {
            String factoryClassName = CCStaticContext.getInstance().getPreferredSAXParserFactoryClassName();
            SAXParserFactory saxParserFactory = (SAXParserFactory)Class.forName(factoryClassName).newInstance();
            return saxParserFactory.newSAXParser();
        }
        catch (Throwable t)
        {
            //
            // first exception - remember this!
            //
            CLog.L.log(CLog.LL_WAR, "Could not create SAX parser - using the system's default. Reason: " + t.toString(), t);

            // now use the default from JDK
            try
            {
                // The first failure is only logged as a warning. Parsing still works with whatever
                // factory the JDK resolves.
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                return saxParserFactory.newSAXParser();
            }
            catch (Throwable th)
            {
                //
                // give up on parser case
                //
                CLog.L.log(CLog.LL_ERR, "Could not create SAX parser", th);
                // Both attempts failed, so an unchecked Error carrying the second cause ends
                // parsing for the caller.
                throw new Error(th);
            }
        }
    }
}
