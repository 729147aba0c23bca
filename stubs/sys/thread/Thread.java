// Stand-in for the Haxe JVM runtime's threads.
package sys.thread;

public class Thread {

    public static class HaxeThread {

        public static void create(haxe.jvm.Function job, boolean withEventLoop) { new java.lang.Thread(job::invoke_2).start(); }
    }
}
