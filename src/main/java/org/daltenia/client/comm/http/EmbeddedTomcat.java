package org.daltenia.client.comm.http;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.daltenia.client.util.log.CLog;

/*****************************************************************************************
 * Runs the web application of the client parameter "embeddedwebappdir" inside the client's
 * process. Servers named "embedded://..." are reached through it: the connector listens on a
 * free port of the loopback address only. The context path is the directory name ("ROOT" gives
 * the root context), e.g. directory ".../demo" serves "/demo/faces/...".
 */
public class EmbeddedTomcat
{
    static String s_embeddedWebAppDir = null;

    public static void initializeEmbeddedWebAppDir(String embeddedWebAppDir)
    {
        s_embeddedWebAppDir = embeddedWebAppDir;
    }

    Tomcat m_tomcat;

    int m_port;

    /**
     * Starts the web application; created by EmbeddedTomcatFactory only.
     */
    EmbeddedTomcat() throws Exception
    {
        if (s_embeddedWebAppDir == null)
        {
            throw new IllegalStateException("Embedded server requested, but client parameter embeddedwebappdir is not set");
        }
        File webAppDir = new File(s_embeddedWebAppDir).getAbsoluteFile();
        String contextPath = "/" + webAppDir.getName();
        if (contextPath.equals("/ROOT"))
        {
            contextPath = "";
        }
        CLog.L.log(CLog.LL_INF, "Starting embedded Tomcat, web app " + webAppDir + ", context path " + contextPath);
        m_tomcat = new Tomcat();
        m_tomcat.setBaseDir(Files.createTempDirectory("embeddedtomcat").toString());
        m_tomcat.setPort(0);
        m_tomcat.getConnector().setProperty("address", "127.0.0.1");
        // No JSP engine is available: only the default servlet is added to what web.xml declares.
        m_tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = m_tomcat.addWebapp(contextPath, webAppDir.getPath());
        Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
        context.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(context);
        // the web app brings its own classes: the client's class path is not scanned
        if (context.getJarScanner() instanceof StandardJarScanner)
        {
            ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        }
        m_tomcat.start();
        m_port = m_tomcat.getConnector().getLocalPort();
        CLog.L.log(CLog.LL_INF, "Embedded Tomcat is listening on port " + m_port);
    }

    /**
     * "embedded://host/ctx/faces/p.jsp" becomes "http://127.0.0.1:PORT/ctx/faces/p.jsp"; the
     * host part is ignored.
     */
    String convertToHttpURL(String url)
    {
        String rest = url.substring("embedded://".length());
        int slashIndex = rest.indexOf('/');
        rest = slashIndex < 0 ? "" : rest.substring(slashIndex);
        return "http://127.0.0.1:" + m_port + rest;
    }

    public void shutdown()
    {
        try
        {
            m_tomcat.stop();
            m_tomcat.destroy();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when shutting down embedded Tomcat", t);
        }
    }
}
