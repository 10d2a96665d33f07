/*
 * Updates issue notes in batches of exactly 10, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

class IssueNoteBatchUpdater10 extends AliasedIssueNoteBatchUpdater {
	IssueNoteBatchUpdater10() {
		super(10);
	}
}
