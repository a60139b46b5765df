// Stand-in for the web page that embeds DownloadApplet in a browser with the Java Plug-in, which runs on no machine
// here. It does the host's part alone: it hands the applet its parameters, given as name=value arguments, and calls
// init(), browse() and download() as the page's script and buttons do.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletPage implements AppletStub
{
    private final Map<String, String> parameters = new HashMap<String, String>();

    public AppletPage(String... arguments)
    {
        for (String argument : arguments)
        {
            int equals = argument.indexOf('=');
            parameters.put(argument.substring(0, equals), argument.substring(equals + 1));
        }
    }

    public static void main(String[] args)
    {
        DownloadApplet applet = new DownloadApplet();
        applet.setStub(new AppletPage(args));
        applet.init();
        applet.browse();
        // The page offers Download only once it has been told of a folder.
        for (String script : JSObject.getWindow(applet).scripts)
            if (script.startsWith("selected("))
            {
                applet.download();
                return;
            }
    }

    @Override
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public URL getDocumentBase()
    {
        return null;
    }

    @Override
    public URL getCodeBase()
    {
        return null;
    }

    @Override
    public AppletContext getAppletContext()
    {
        return null;
    }

    @Override
    public void appletResize(int width, int height)
    {
    }
}
