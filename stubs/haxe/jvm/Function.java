// Stand-in for the Haxe JVM runtime's function value. A closure overrides the forms it answers to.
package haxe.jvm;

public class Function extends Object {

    public void invoke_2() { throw new UnsupportedOperationException(); }

    public java.lang.Object invoke_3() { throw new UnsupportedOperationException(); }

    public java.lang.Object invoke_5(java.lang.Object arg0, java.lang.Object arg1) { throw new UnsupportedOperationException(); }
}
