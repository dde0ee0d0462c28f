package org.daltenia.client.comm.http;

/*****************************************************************************************
 * Holds the one embedded Tomcat of the client; it is started with the first request.
 */
public class EmbeddedTomcatFactory
{
    static EmbeddedTomcat s_embeddedTomcat = null;

    public static synchronized EmbeddedTomcat getEmbeddedTomcat()
    {
        if (s_embeddedTomcat == null)
        {
            try
            {
                s_embeddedTomcat = new EmbeddedTomcat();
            }
            catch (RuntimeException re)
            {
                throw re;
            }
            catch (Exception e)
            {
                throw new RuntimeException("Embedded Tomcat could not be started", e);
            }
        }
        return s_embeddedTomcat;
    }
}
