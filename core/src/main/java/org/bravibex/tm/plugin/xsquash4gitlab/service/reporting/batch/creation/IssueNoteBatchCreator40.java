/*
 * Creates issue notes in batches of exactly 40, one aliased request each.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

class IssueNoteBatchCreator40 extends AliasedIssueNoteBatchCreator {
	IssueNoteBatchCreator40() {
		super(40);
	}
}
