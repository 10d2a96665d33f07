/*
 * Updates issue notes in batches of exactly 5, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

class IssueNoteBatchUpdater5 extends AliasedIssueNoteBatchUpdater {
	IssueNoteBatchUpdater5() {
		super(5);
	}
}
