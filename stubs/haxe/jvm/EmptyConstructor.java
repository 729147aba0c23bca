// Stand-in for the Haxe JVM runtime's marker for constructors that skip initialization.
package haxe.jvm;

public class EmptyConstructor {}
