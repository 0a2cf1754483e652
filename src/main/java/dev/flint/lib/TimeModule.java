/*
 * Registers the time module: now divides the wall-clock milliseconds by 1000.0, so the fraction
 * keeps the milliseconds, and pretty converts its argument with Values.millis before formatting it
 * with Values.durText.
 */
package dev.flint.lib;

import dev.flint.engine.FlintModule;
import dev.flint.vm.Values;

import java.time.Duration;

/** {@code time} — the current time and readable durations. */
final class TimeModule extends FlintModule {

	TimeModule() {
		super("time");
		fn("now", "()", "Seconds since 1 January 1970 (UTC), with the milliseconds as a fraction.",
			(f, a) -> System.currentTimeMillis() / 1000.0);
		fn("pretty", "(duration)", "A duration, or a number of seconds, as readable text, e.g. \"5 minutes\".",
			(f, a) -> Values.durText(Duration.ofMillis(Values.millis(a[0]))));
	}
}
