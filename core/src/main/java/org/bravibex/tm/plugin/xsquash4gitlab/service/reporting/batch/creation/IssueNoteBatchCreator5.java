/*
 * Creates issue notes in batches of exactly 5, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

class IssueNoteBatchCreator5 extends AliasedIssueNoteBatchCreator {
	IssueNoteBatchCreator5() {
		super(5);
	}
}
