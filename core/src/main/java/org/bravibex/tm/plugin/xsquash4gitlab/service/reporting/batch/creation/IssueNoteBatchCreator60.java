/*
 * Creates issue notes in batches of exactly 60, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

class IssueNoteBatchCreator60 extends AliasedIssueNoteBatchCreator {
	IssueNoteBatchCreator60() {
		super(60);
	}
}
