/*
 * Adds two request-marked fields to ServiceDAO: a structured DiagnosticInfo object and a free-form
 * reader info string.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import my.com.elnefen.SSMobileMPOSCore.service.dao.tms.DiagnosticInfo;

import annotation.RequestField;

public class DiagnosticDAO extends ServiceDAO {

	@RequestField
	private DiagnosticInfo diagnosticInfo;

	@RequestField
	private String readerInfo;

	/**
	 * @return the diagnosticInfo
	 */
	public DiagnosticInfo getDiagnosticInfo() {
		return diagnosticInfo;
	}

	public String getReaderInfo() {
		return readerInfo;
	}

	/**
	 * @param diagnosticInfo
	 *            the diagnosticInfo to set
	 */
	public void setDiagnosticInfo(DiagnosticInfo diagnosticInfo) {
		// Stores the reference as given, without copying, so later changes to that object are seen
		// here.
		this.diagnosticInfo = diagnosticInfo;
	}

	public void setReaderInfo(String readerInfo) {
		this.readerInfo = readerInfo;
	}

}
