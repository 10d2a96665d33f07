/*
 * The single size a unit handles, which BaseBatchProcessingOrchestrator uses to pick each batch's
 * unit.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch;

/**
 * Sends batches of exactly one size to GitLab.
 */
public interface BatchProcessingUnit {
	int getHandledBatchSize();
}
