// Stand-in for the Java Plug-in's JSException, which the Java 8 API lacks: the error of a page's script.
package netscape.javascript;

public class JSException extends RuntimeException
{
}
