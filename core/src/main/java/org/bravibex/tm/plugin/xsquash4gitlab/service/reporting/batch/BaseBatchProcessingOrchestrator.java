/*
 * Cuts a list of notes into batches sized to the given processing units and hands each batch, with
 * its unit, to a callback. Subclasses supply the units and decide what the callback does.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch;

import java.util.List;
import java.util.function.BiConsumer;

public abstract class BaseBatchProcessingOrchestrator<T extends BatchProcessingUnit> {
	private final List<T> processingUnits;

	/**
	 * The units come largest first, and the last one handles a single note, so every list can be cut.
	 */
	protected BaseBatchProcessingOrchestrator(List<T> processingUnits) {
		this.processingUnits = processingUnits;
	}

	/**
	 * Cuts the notes, in their order, into consecutive batches, each for the largest unit that fits in
	 * what is left. Example: 66 notes give batches of 60, 5 and 1.
	 */
	protected void processBatches(List<NoteProcessInfo> notes, BiConsumer<T, List<NoteProcessInfo>> batchProcessor) {
		int start = 0;
		while (start < notes.size()) {
			int remaining = notes.size() - start;
			// Unit sizes must be positive, or start never advances; if no unit is small enough,
			// orElseThrow throws NoSuchElementException.
			T processingUnit = processingUnits.stream().filter(unit -> unit.getHandledBatchSize() <= remaining).findFirst().orElseThrow();
			// Each batch is a subList view of notes, not a copy.
			batchProcessor.accept(processingUnit, notes.subList(start, start + processingUnit.getHandledBatchSize()));
			start += processingUnit.getHandledBatchSize();
		}
	}
}
