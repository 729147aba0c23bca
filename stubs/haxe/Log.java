// Stand-in for the Haxe JVM runtime's trace: prints "file:line: value".
package haxe;

import haxe.generated.Anon1;

public class Log {

    public static haxe.jvm.Function trace = new haxe.jvm.Function() {
        @Override public Object invoke_5(Object value, Object infos) {
            Anon1 pos = (Anon1) infos;
            System.out.println(pos == null ? String.valueOf(value) : pos.fileName + ":" + pos.lineNumber + ": " + value);
            return null;
        }
    };
}
