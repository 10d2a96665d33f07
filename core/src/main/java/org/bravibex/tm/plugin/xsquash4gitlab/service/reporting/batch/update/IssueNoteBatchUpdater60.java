/*
 * Updates issue notes in batches of exactly 60, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

class IssueNoteBatchUpdater60 extends AliasedIssueNoteBatchUpdater {
	IssueNoteBatchUpdater60() {
		super(60);
	}
}
