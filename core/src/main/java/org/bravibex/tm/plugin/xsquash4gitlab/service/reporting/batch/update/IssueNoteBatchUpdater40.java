/*
 * Updates issue notes in batches of exactly 40, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

class IssueNoteBatchUpdater40 extends AliasedIssueNoteBatchUpdater {
	IssueNoteBatchUpdater40() {
		super(40);
	}
}
