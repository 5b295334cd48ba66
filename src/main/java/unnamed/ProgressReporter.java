package unnamed;

/**
 * The progress that MainActivity.extractApk reports: it hands each percent on to the listener it
 * wraps.
 */
public final class ProgressReporter extends wh implements dh<Integer, cg> {
    private final dh<? super Integer, cg> listener;

    public ProgressReporter(dh<? super Integer, cg> listener) {
        super(1);
        this.listener = listener;
    }

    @Override public cg c(Integer percent) {
        return listener.c(percent);
    }
}
