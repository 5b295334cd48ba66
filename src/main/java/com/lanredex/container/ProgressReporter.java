package com.lanredex.container;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The progress that MainActivity.extractApk reports: it hands each percent on to the listener it
 * wraps.
 */
public final class ProgressReporter extends Lambda<Unit> implements Function1<Integer, Unit> {
    private final Function1<? super Integer, Unit> listener;

    public ProgressReporter(Function1<? super Integer, Unit> listener) {
        super(1);
        this.listener = listener;
    }

    @Override public Unit invoke(Integer percent) {
        return listener.invoke(percent);
    }
}
