// Stand-in for the Haxe JVM runtime's class annotation.
package haxe.jvm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClassReflectionInformation {
    boolean hasSuperClass();
}
