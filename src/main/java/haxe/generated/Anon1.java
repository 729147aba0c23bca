/*
 * Holds where a trace call came from; the Log stub prints only fileName and lineNumber from it,
 * and Webhooks passes null instead.
 */
package haxe.generated;

/** Position infos of a trace call. */
public class Anon1 extends haxe.jvm.Object {

    public String className;
    public String fileName;
    public int lineNumber;
    public String methodName;

    public Anon1(String className, String fileName, int lineNumber, String methodName) {
        this.className = className;
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.methodName = methodName;
    }
}
