/*
 * Tests DownloadApplet against a local HTTP server and a folder dialog that is answered on the
 * event thread. Each test puts an applet on a stub page with name=value parameters and drives
 * init, browse and download. It then compares the scripts the applet sent to its page window, in
 * order, and the files it wrote. startServer runs before each test, so url is set before any
 * download, and the timeout rule bounds the polling in download.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;

public class DownloadAppletTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A download that never completes, or a dialog left open, fails rather than hangs
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private HttpServer server;

    /**
     * Ends in "/study/", so a test appends "{0}" and the applet's pk takes its place.
     */
    private String url;

    // Serves "study <pk>" for pks 1 and 2, and 404 for any other
    @Before
    public void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/study/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The rest of the path is the pk, so "/study/9" gives "9".
                String pk = exchange.getRequestURI().getPath().substring("/study/".length());
                boolean found = pk.equals("1") || pk.equals("2");
                // Length 0 sends a chunked body of any length, and -1 sends no body, as the 404
                // needs.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
                if (found)
                    exchange.getResponseBody().write(("study " + pk).getBytes());
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/study/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void initTellsThePageItIsReady()
    {
        DownloadApplet applet = page();
        applet.init();
        assertEquals(Arrays.asList("init()"), scripts(applet));
    }

    @Test
    public void browseTellsThePageOfAChosenFolderOnly()
    {
        DownloadApplet applet = page();
        // A cancelled dialog must send no script.
        browse(applet, null);
        assertEquals(0, scripts(applet).size());
        browse(applet, folder.getRoot());
        assertEquals(Arrays.asList("selected('" + folder.getRoot() + "')"), scripts(applet));
    }

    @Test
    public void downloadSavesEachStudyIntoTheFolderFirstChosen() throws Exception
    {
        DownloadApplet applet = page("url=" + url + "{0}", "pks=1,2", "files=a,b", "patients=Ann,O'Brien");
        browse(applet, folder.getRoot());
        // A later cancel must not replace the first choice, since the files are expected in the
        // root.
        browse(applet, null);
        download(applet);
        assertEquals("study 1", new String(Files.readAllBytes(new File(folder.getRoot(), "a.zip").toPath())));
        assertEquals("study 2", new String(Files.readAllBytes(new File(folder.getRoot(), "b.zip").toPath())));
        // The apostrophe is escaped inside the single-quoted script argument, and complete(null)
        // marks success.
        assertEquals(Arrays.asList("selected('" + folder.getRoot() + "')", "log('Downloading study 1/2: Ann')",
                "log('Downloading study 2/2: O\\'Brien')", "complete(null)"), scripts(applet));
    }

    @Test
    public void downloadStopsAtTheFirstFailureWithItsMessage() throws Exception
    {
        DownloadApplet notFound = page("url=" + url + "{0}", "pks=1,9,2", "files=a,b,c", "patients=Ann,Bob,Cy");
        browse(notFound, folder.getRoot());
        // Pk 9 gets a 404, and the message is that study's URL. a.zip was written before it, and
        // c.zip is never tried.
        assertEquals("complete('" + url + "9')", download(notFound));
        assertTrue(new File(folder.getRoot(), "a.zip").exists());
        assertFalse(new File(folder.getRoot(), "c.zip").exists());

        DownloadApplet outside = page("url=" + url + "{0}", "pks=1", "files=../x", "patients=Ann");
        browse(outside, folder.getRoot());
        // A file name that leads out of the chosen folder is refused.
        assertEquals("complete('Invalid file name: ../x.zip')", download(outside));

        // A URL with no protocol fails with this message even though no folder was chosen.
        assertEquals("complete('no protocol: study/1')", download(page("url=study/{0}", "pks=1", "files=a", "patients=Ann")));
        assertEquals("complete('No folder selected')", download(page("url=" + url + "{0}", "pks=1", "files=a", "patients=Ann")));
    }

    @Test
    public void copyTransfersEveryByteAndClosesOnlyAsAsked() throws IOException
    {
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        FileInputStream input = new FileInputStream(Files.write(folder.newFile().toPath(), data).toFile());
        File copied = folder.newFile();
        FileOutputStream output = new FileOutputStream(copied);
        // With these flags the input stays open and the output is closed, as the asserts check.
        DownloadApplet.copy(input, output, true, false);
        assertArrayEquals(data, Files.readAllBytes(copied.toPath()));
        assertTrue(input.getChannel().isOpen());
        assertFalse(output.getChannel().isOpen());
    }

    private static DownloadApplet page(String... parameters)
    {
        DownloadApplet applet = new DownloadApplet();
        applet.setStub(new AppletPage(parameters));
        return applet;
    }

    private static List<String> scripts(DownloadApplet applet)
    {
        // Each applet gets one window, whose scripts are recorded in the order they were sent.
        return JSObject.getWindow(applet).scripts;
    }

    // Presses Download, and waits for the script that ends it
    private static String download(DownloadApplet applet) throws InterruptedException
    {
        applet.download();
        List<String> scripts = scripts(applet);
        // The download ends on another thread, so this polls every 20 ms until a complete( script
        // arrives. If none arrives, only the timeout rule ends the wait.
        while (scripts.isEmpty() || !scripts.get(scripts.size() - 1).startsWith("complete("))
            Thread.sleep(20);
        return scripts.get(scripts.size() - 1);
    }

    // Presses Browse, while the event thread answers the folder dialog with the choice, or cancels it for null
    private static void browse(DownloadApplet applet, final File choice)
    {
        // browse blocks on a modal dialog, so the Timer ticks every 50 ms on the event thread and
        // answers whichever dialog is showing.
        Timer answer = new Timer(50, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window instanceof JDialog)
                    {
                        // Assumes the chooser is the dialog's first content component.
                        JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                        chooser.setSelectedFile(choice);
                        if (choice == null)
                            chooser.cancelSelection();
                        else
                            chooser.approveSelection();
                    }
            }
        });
        answer.start();
        applet.browse();
        // Stopping the timer keeps later ticks from answering a dialog opened by another test.
        answer.stop();
    }
}
