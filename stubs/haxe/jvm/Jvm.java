// Stand-in for the Haxe JVM runtime's field access helpers.
package haxe.jvm;

import java.lang.reflect.Method;

public class Jvm {

    public static java.lang.Object readField(java.lang.Object obj, String name) { return ((Object) obj)._hx_getField(name); }

    /** A closure calling the named public method of obj, with no arguments or with two. */
    public static java.lang.Object readFieldClosure(java.lang.Object obj, String name, Class[] parameterTypes) {
        try {
            Method method = obj.getClass().getMethod(name, parameterTypes);
            return new Function() {
                @Override public java.lang.Object invoke_3() { return call(); }
                @Override public java.lang.Object invoke_5(java.lang.Object arg0, java.lang.Object arg1) { return call(arg0, arg1); }
                java.lang.Object call(java.lang.Object... args) {
                    try {
                        return method.invoke(obj, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
