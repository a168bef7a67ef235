package standin;

/** Stand-in server: where everything a player is shown is printed, so a run can be read. */
public final class Out {
    /** Per-tick lines such as camera teleports are printed only when this is on. */
    public static volatile boolean verbose;

    private Out() {}

    public static void println(String line) {
        System.out.println(line);
    }
}
