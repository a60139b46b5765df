import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 *
 * Applet for selecting a folder and downloading multiple files to it. Downloads run in a separate thread.
 *
 */
public class DownloadApplet extends JApplet
{
    private String path;

    @Override
    public void init()
    {
        exec("init()");
    }

    public void browse()
    {
        // doPrivileged makes the file dialog run with the applet's own permissions rather than
        // those of the calling script.
        String chosen = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            @Override
            public String run()
            {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fileChooser.showOpenDialog(DownloadApplet.this) == JFileChooser.APPROVE_OPTION)
                    return fileChooser.getSelectedFile().getPath();
                else
                    return null;
            }
        });

        // Cancelling gives null, which keeps the earlier choice and tells the page nothing.
        if (chosen != null)
        {
            path = chosen;
            selected(path);
        }
    }

    public void download()
    {
        // Runs on its own thread so the script call returns at once; complete() gets null on
        // success or the first error's message.
        new Thread()
        {
            @Override
            public void run()
            {
                complete(AccessController.doPrivileged(new PrivilegedAction<String>()
                {
                    @Override
                    public String run()
                    {
                        try
                        {
                            String[] pks = getParameter("pks").split(",");
                            String[] files = getParameter("files").split(",");
                            String[] patients = getParameter("patients").split(",");

                            // pks, files and patients are read in parallel by index, and the first
                            // failure stops the remaining downloads.
                            for (int i = 0; i < pks.length; i++)
                            {
                                String pk = pks[i];

                                // {0} in the pattern is replaced by pk, e.g. "study/{0}" with "17"
                                // gives "study/17".
                                String url = MessageFormat.format(getParameter("url"), pk);
                                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                                log(String.format("Downloading study %s/%s: %s", i + 1, pks.length, patients[i]));
                                File target = resolve(path, files[i] + ".zip");
                                copy(connection.getInputStream(), new FileOutputStream(target), true, true);
                            }
                        }
                        catch (MalformedURLException e)
                        {
                            return e.getMessage();
                        }
                        catch (IOException e)
                        {
                            return e.getMessage();
                        }
                        return null;
                    }
                }));
            }
        }.start();
    }

    // Resolves a file name against the selected folder, keeping the result inside that folder
    private static File resolve(String base, String name) throws IOException
    {
        if (base == null)
            throw new IOException("No folder selected");
        File dir = new File(base).getCanonicalFile();
        // Canonical form resolves ".." and links, so a name like "../x" lands outside the folder
        // and is rejected below.
        File file = new File(dir, name).getCanonicalFile();
        // Appending the separator keeps a sibling such as "/data/dl2" from passing as inside
        // "/data/dl"; a root path already ends with one.
        String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
        if (!file.getPath().startsWith(prefix))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    private void log(String message)
    {
        exec(String.format("log('%s')", escape(message.trim())));
    }

    private void complete(String err)
    {
        exec(String.format("complete(%s)", err == null ? "null" : "'" + escape(err) + "'"));
    }

    private void selected(String path)
    {
        exec(String.format("selected('%s')", escape(path)));
    }

    // Makes text safe to embed in a single-quoted JavaScript string literal
    private static String escape(String text)
    {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    private void exec(String cmd)
    {
        System.out.println(cmd);
        try
        {
            // Script errors are ignored, so a missing page function does not stop the applet.
            JSObject.getWindow(this).eval(cmd);
        }
        catch (JSException e)
        {
        }
    }

    /**
     * Transfers the data in an <tt>InputStream</tt> to an <tt>OutputStream</tt>.
     * <p/>
     *
     * @param input       the <tt>InputStream</tt> to read from
     * @param output      the <tt>OutputStream</tt> to write to
     * @param closeOutput if <tt>true</tt> the output stream will be closed
     * @param closeInput  if <tt>true</tt> the input stream will be closed
     * @throws java.io.IOException if there is a Exception reading or writing data
     */
    public static void copy(InputStream input, OutputStream output, boolean closeOutput, boolean closeInput) throws IOException
    {
        final byte[] buffer = new byte[4096];

        int n = 0;

        try
        {
            while (-1 != (n = input.read(buffer)))
            {
                // Only n bytes are written because the last read may fill only part of the buffer.
                output.write(buffer, 0, n);
            }
        }
        finally
        {
            if (closeInput)
                input.close();

            if (closeOutput)
                output.close();
        }
    }

}
