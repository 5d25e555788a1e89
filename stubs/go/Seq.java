// Stand-in for gomobile's go.Seq (part of the sing-box core binding).
package go;

public final class Seq {
    private static Object context;

    public static void setContext(Object ctx) { context = ctx; }
}
