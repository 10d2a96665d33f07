/*
 * Creates issue notes in batches of exactly 10, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

class IssueNoteBatchCreator10 extends AliasedIssueNoteBatchCreator {
	IssueNoteBatchCreator10() {
		super(10);
	}
}
